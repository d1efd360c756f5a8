/*
 * A retained fragment that shows downloadable controllers in a grid, with a navigation drawer
 * listing the categories in Class_DownloadObject.TITLES. Choosing a category rebuilds the grid
 * adapter through SetupGrid. SetupGrid also runs on resume and on configuration change, using the
 * last category kept in intTmpCategoryPosition. Tapping a loaded grid item reads its title, image
 * and description from the item's views and passes them to one reused Fragment_DownloadOptions
 * dialog. DemoDrawerListener forwards drawer events to the drawer toggle and to ActionBarHelper,
 * which shows the activity title while the drawer is open and the chosen category once it closes.
 */
package qualavex.btcontrollerfull;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

public class Fragment_DownloadDrawer extends SherlockFragment 
{
	private DrawerLayout mDrawerLayout;
	private ListView listView;
	private ActionBarHelper mActionBar;
	private SherlockActionBarDrawerToggle mDrawerToggle;
	FragmentManager fm;
	GridView gvControllerDL;
	ImageAdapter_ControllerDownloads imgAdapter;
	String strControllerName;
	Fragment_DownloadOptions fmDLOptions;
	int intTmpCategoryPosition = 0;
	
	public static Fragment newInstance() {
		return new Fragment_DownloadDrawer();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it the chosen category and the options dialog, across
		// configuration changes while its view is rebuilt.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// One dialog fragment is created here and reused for every grid item; its title, image and
		// description are overwritten before each show.
		fmDLOptions = new Fragment_DownloadOptions();
		fm = getActivity().getSupportFragmentManager();
	}

	@Override
	public void onDestroy() 
	{
		if (imgAdapter != null)
		{
			imgAdapter.finish();
		}
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Tools.stat("FragmentDownloadDrawer", "RESUME---------------------");
		// Rebuilds the grid for the remembered category, which is 0 on first display.
		SetupGrid(intTmpCategoryPosition);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main_layout, container,
				false);
		mDrawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
		listView = (ListView) view.findViewById(R.id.left_drawer);
		gvControllerDL = (GridView)view.findViewById(R.id.gvControllerDL);

		mDrawerLayout.setDrawerListener(new DemoDrawerListener());
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		// A row's position in this list is the category index that SetupGrid and the title lookup
		// receive.
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, Class_DownloadObject.TITLES));
		listView.setOnItemClickListener(new DrawerItemClickListener());
		listView.setCacheColorHint(0);
		listView.setScrollingCacheEnabled(false);
		listView.setScrollContainer(false);
		listView.setFastScrollEnabled(true);
		listView.setSmoothScrollbarEnabled(true);
		
		// The helper's constructor reads the activity's support action bar, so it must run while
		// the fragment is attached, as it is here.
		mActionBar = createActionBarHelper();
		mActionBar.init();

		mDrawerToggle = new SherlockActionBarDrawerToggle(getActivity(),
				mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close);
		// Aligns the toggle's drawer indicator with the drawer's current open or closed state.
		mDrawerToggle.syncState();

		// Default the drawer open
		mDrawerLayout.openDrawer(listView);
		
		return view;
	}
	
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) 
	{
		 MenuInflater supportMenuInflater = ((SherlockFragmentActivity) getActivity()).getSupportMenuInflater();
		 supportMenuInflater.inflate(R.menu.menu_downloads, menu);
		 super.onCreateOptionsMenu(menu, supportMenuInflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{
	    // The toggle consumes the home button to open or close the drawer; other items go to the
	    // superclass.
	    if (mDrawerToggle.onOptionsItemSelected(item)) 
	    {
	        return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		// Rebuilding the grid lets the column count follow the new orientation.
		SetupGrid(intTmpCategoryPosition);
	}
	
	private void SetupGrid(int intCategoryPosition)
	{
		final Context tmpcontext = this.getActivity().getBaseContext();
		// Stored so that resume and configuration changes rebuild the same category.
		intTmpCategoryPosition = intCategoryPosition;
		
		// check the screen orientation to modify the GridView
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait gives one column; any other orientation gives two.
			gvControllerDL.setNumColumns(1);
		} else {
			gvControllerDL.setNumColumns(2);
		}
		// A new adapter is built on every call and replaces the one the grid held.
		imgAdapter = new ImageAdapter_ControllerDownloads(tmpcontext, gvControllerDL, intCategoryPosition);
		gvControllerDL.setAdapter(imgAdapter);
		gvControllerDL.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				String strControllerName = ((TextView)v.findViewById(R.id.grid_item_text)).getText().toString();
				// Items still showing the placeholder text "Loading" are ignored, so no dialog
				// opens before an item has loaded.
				if (!strControllerName.equals("Loading"))
				{
					ImageView ivController = (ImageView)v.findViewById(R.id.grid_item_image);
					// The bitmap comes from the item's own ImageView, so the dialog shows the same
					// image as the grid.
					Bitmap bmController = ((BitmapDrawable)ivController.getDrawable()).getBitmap();
					TextView tvDescription = (TextView)v.findViewById(R.id.grid_item_description);
					try
					{
						// An IllegalStateException while showing the dialog is dropped, so the tap
						// does nothing.
						ShowControllerOptionsDialog(position, id, strControllerName, tmpcontext, bmController, tvDescription.getText().toString());
					}
					catch (IllegalStateException e)
					{
						
					}
				}
			}
		});
	}
	
	public void ShowControllerOptionsDialog(int position, long id, String _strControllerName, Context tmpcontext, Bitmap _bmController, String strDescription)
	{
		try
		{
			Tools.stat("ShowOptionsDialog", "Showing controller options: " + _strControllerName);
			strControllerName = _strControllerName;
			fmDLOptions.SetFragTitle(strControllerName);
			fmDLOptions.setFragImage(_bmController);
			fmDLOptions.setDescription(strDescription);
			// Holo themes exist only from API 11, so older devices get the plain dialog theme.
			if (Tools.SDK < 11)
			{
				fmDLOptions.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Dialog);
			}
			else
			{
				fmDLOptions.setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
			}
			// The controller name is also the fragment tag.
			fmDLOptions.show(fm, strControllerName);
		}
		catch (IllegalStateException ex)
		{
			Tools.stat("Download Options Fragment", "Ex occurred: " + ex.getMessage());
		}
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		{
			try
			{
				// Out-of-range positions fall back to 0 so that the TITLES lookup below stays in
				// range.
				if (position >= Class_DownloadObject.TITLES.length || position < 0)
				{
					position = 0;
				}

				//refresh grid with new data
				SetupGrid(position);
				
				// setTitle only stores the title; the action bar shows it when the drawer closes,
				// which closeDrawer on the next line triggers.
				mActionBar.setTitle(Class_DownloadObject.TITLES[position]);
				mDrawerLayout.closeDrawer(listView);
			}
			catch (Exception ex)
			{
				Tools.stat("Frag.DownloadDrawer", "Exc: " + ex.getMessage());
			}
		}
	}

	private ActionBarHelper createActionBarHelper() {
		return new ActionBarHelper();
	}

	private class ActionBarHelper {
		private final ActionBar mActionBar;
		private CharSequence mDrawerTitle;
		private CharSequence mTitle;

		private ActionBarHelper() {
			mActionBar = ((SherlockFragmentActivity) getActivity())
					.getSupportActionBar();
		}

		public void init() {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			// Both titles start as the activity title; only mTitle changes later, through
			// setTitle.
			mTitle = mDrawerTitle = getActivity().getTitle();
		}

		public void onDrawerClosed() {
			mActionBar.setTitle(mTitle);
		}

		public void onDrawerOpened() {
			mActionBar.setTitle(mDrawerTitle);
		}

		public void setTitle(CharSequence title) {
			mTitle = title;
		}
	}

	private class DemoDrawerListener implements DrawerLayout.DrawerListener {
		@Override
		public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
			mActionBar.onDrawerOpened();
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			mDrawerToggle.onDrawerClosed(drawerView);
			mActionBar.onDrawerClosed();
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			mDrawerToggle.onDrawerStateChanged(newState);
		}
	}
}
