/*
 * Stand-in for the sherlock-navigationdrawer-compat library, which no registry serves: support-v4's
 * ActionBarDrawerToggle that also takes ActionBarSherlock's MenuItem, so the home button opens and
 * closes the drawer.
 */
package com.sherlock.navigationdrawer.compat;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

public class SherlockActionBarDrawerToggle extends ActionBarDrawerToggle
{
	private final DrawerLayout drawerLayout;

	public SherlockActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
			int openDrawerContentDescRes, int closeDrawerContentDescRes)
	{
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.drawerLayout = drawerLayout;
	}

	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		if (item == null || item.getItemId() != android.R.id.home || !isDrawerIndicatorEnabled())
		{
			return false;
		}
		if (drawerLayout.isDrawerVisible(GravityCompat.START))
		{
			drawerLayout.closeDrawer(GravityCompat.START);
		}
		else
		{
			drawerLayout.openDrawer(GravityCompat.START);
		}
		return true;
	}
}
