/*
 * Lets the user pick a keycode: a drawer lists the category titles from
 * Class_DownloadObject.KEYCODETITLES, and a grid shows the keycodes of the chosen category.
 * Tapping a grid cell turns its visible text into a keycode through
 * Tools.GetKeyCodeFromDescription. That keycode is returned to the caller as the activity result
 * under "Keycode" with result code 1, and the hosting activity is then finished.
 * intTmpCategoryPosition remembers the last category, so resume and configuration changes rebuild
 * the grid for it. DemoDrawerListener passes drawer events to the toggle and to ActionBarHelper,
 * which switches the action bar title between the activity title and the chosen category.
 */
package qualavex.btcontrollerfull;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;

public class Fragment_KeycodeDrawer extends SherlockFragment {

	private DrawerLayout mDrawerLayout;
	private ListView listView;
	private SherlockActionBarDrawerToggle mDrawerToggle;
	private ActionBarHelper mActionBar;
	
	GridView gvKeycodes;
	ImageAdapter_Keycodes imgAdapter;
	FragmentManager fm;
	Bitmap bmController;
	String strControllerName;
	
	/**
	 * Starts at 0, so the first category's grid is shown before the user picks anything from the
	 * drawer.
	 */
	int intTmpCategoryPosition = 0;
	
	public static Fragment newInstance() { 
		return new Fragment_KeycodeDrawer();
	}
	
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across activity recreation, so the remembered category survives
		// rotation.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		fm = this.getActivity().getSupportFragmentManager();
	}
	
	@Override public void onResume() { 
		super.onResume();
		Tools.stat("FragmentDownloadDrawer","RESUME---------------------");
		// Rebuilds the grid on every resume; this runs after onCreateView, so gvKeycodes is
		// already set.
		SetupGrid(intTmpCategoryPosition);
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_keycode_layout, container, false);
		mDrawerLayout = (DrawerLayout)view.findViewById(R.id.keycode_drawer_layout);
		listView = (ListView)view.findViewById(R.id.left_drawer);
		gvKeycodes = (GridView)view.findViewById(R.id.gvKeycodes);
		
		// The listener uses mActionBar and mDrawerToggle, and both are created below before
		// openDrawer is called, so the open event finds them ready.
		mDrawerLayout.setDrawerListener(new DemoDrawerListener());
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, Class_DownloadObject.KEYCODETITLES));
		listView.setOnItemClickListener(new DrawerItemClickListener());
		// A cache color hint of 0 is transparent, which avoids a solid background while the list
		// scrolls.
		listView.setCacheColorHint(0);
		listView.setScrollingCacheEnabled(false);
		listView.setScrollContainer(false);
		listView.setFastScrollEnabled(true);
		listView.setSmoothScrollbarEnabled(true);
		
		mActionBar = createActionBarHelper();
		mActionBar.init();
		
		mDrawerToggle = new SherlockActionBarDrawerToggle(getActivity(), mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
		// Sets the drawer indicator to match the drawer's current open or closed state.
		mDrawerToggle.syncState();
		
		mDrawerLayout.openDrawer(listView);
		
		return view;
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuInflater supportMenuInflater = ((SherlockFragmentActivity)getActivity()).getSupportMenuInflater();
		supportMenuInflater.inflate(R.menu.menu_downloads, menu);
		super.onCreateOptionsMenu(menu, supportMenuInflater);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) { 
		// The toggle consumes the home button to open or close the drawer; other items go to the
		// default handling.
		return (mDrawerToggle.onOptionsItemSelected(item)) ? true : super.onOptionsItemSelected(item);
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
		// The column count depends on orientation, so the grid is rebuilt for the same category.
		SetupGrid(intTmpCategoryPosition);
	}
	
	/**
	 * Remembers the category and builds a fresh adapter on each call, for example portrait with
	 * category 3 gives one column of category 3's keycodes, and landscape gives two columns.
	 */
	private void SetupGrid(int intCategoryPosition) {
	    // Check device orientation and set the number of grid columns
	    final Context tmpcontext = this.getActivity().getBaseContext();
		intTmpCategoryPosition = intCategoryPosition;
	    if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	        gvKeycodes.setNumColumns(1);
	    } else {
	        gvKeycodes.setNumColumns(2);
	    }

	    
	    imgAdapter = new ImageAdapter_Keycodes(tmpcontext, gvKeycodes, intCategoryPosition);
		gvKeycodes.setAdapter(imgAdapter);
	    
	    gvKeycodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
  	
        @Override public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
            // The keycode is derived from the text shown in the cell, so the lookup only works if
            // that text matches a description that Tools knows.
            String strKeyCodeDescription = ((TextView)v.findViewById(R.id.grid_item_text)).getText().toString();
            Intent returnIntent = new Intent();
			int intKeycode = Tools.GetKeyCodeFromDescription(getActivity().getBaseContext(), strKeyCodeDescription);
            returnIntent.putExtra("Keycode",intKeycode);
    		// Result code 1 with the "Keycode" extra is what the calling activity receives.
    		getActivity().setResult(1, returnIntent);      
    		Tools.stat("onItemClick","Returning keycode: " + intKeycode);
    		getActivity().finish();
            
	        }
		});
	    
	}
	
    private ActionBarHelper createActionBarHelper() {
 		return new ActionBarHelper();
 	}
 	
 	private class DemoDrawerListener implements DrawerLayout.DrawerListener {

		@Override public void onDrawerOpened(View drawerView) {
			mDrawerToggle.onDrawerOpened(drawerView);
			mActionBar.onDrawerOpened();
		}

 		@Override public void onDrawerClosed(View drawerView) {
 			mDrawerToggle.onDrawerClosed(drawerView);
 			mActionBar.onDrawerClosed();
 		}

		@Override
		public void onDrawerStateChanged(int newState) {
 			mDrawerToggle.onDrawerStateChanged(newState);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
 			mDrawerToggle.onDrawerSlide(drawerView, slideOffset);
		}
 	}
 	
 	private class DrawerItemClickListener implements ListView.OnItemClickListener {
 		@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
 	 			SetupGrid(position); 
 	 			// Only the stored title changes here; it appears on the action bar when the
 	 			// drawer-closed event fires after closeDrawer.
 	 			mActionBar.setTitle(Class_DownloadObject.KEYCODETITLES[position]);
 	 			mDrawerLayout.closeDrawer(listView);
 	 			
 	 		}
 	 	}
 	
 	/**
 	 * Keeps two titles: mDrawerTitle is shown while the drawer is open, and mTitle, the chosen
 	 * category, is shown while it is closed.
 	 */
 	private class ActionBarHelper {
 		private final ActionBar mActionBar;
 		private CharSequence mDrawerTitle;
 		private CharSequence mTitle;
 		
 		private ActionBarHelper() {
 			
 			// Reads the activity's action bar, so it must be built while the fragment is attached;
 			// onCreateView satisfies this.
 			mActionBar = ((SherlockFragmentActivity)getActivity()).getSupportActionBar();
 		}
 		
 		public void init() {
 			mActionBar.setDisplayHomeAsUpEnabled(true);
 			mActionBar.setHomeButtonEnabled(true);
 			// Both titles start as the activity title until a category is chosen.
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
	
}
