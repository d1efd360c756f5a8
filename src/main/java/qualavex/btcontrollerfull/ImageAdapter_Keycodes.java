/*
 * Shows a grid of key codes for one category. The constructor stores the context statically, joins
 * each key code value with its description from parallel resource arrays, keeps the entries of the
 * chosen category, copies them into sKeycodeArray and posts a grid redraw. getView splits each
 * entry to show the key name with "ID: value" beneath it.
 */
package qualavex.btcontrollerfull;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter_Keycodes extends BaseAdapter implements Runnable {
	
	//GLOBAL VARS
		static String[] sKeycodeArray = {"Loading"};
		static String[] sControllerImageFile = {""};
		static List<String> lKeycodeList;
		/**
		 * Static because the static LoadKeycodeList reads it, so it must be assigned before that
		 * call, as the constructor does.
		 */
		private static Context context;
		static GridView gridView;
		private static Handler mHandler = new Handler(); 
		String line = "";
		String sXmltext = "";

	public ImageAdapter_Keycodes(Context c, GridView gvGridView, int intCategoryPosition) {

		Tools.stat("Adapter", "--- INSTANTIATE ---");
		context = c;
		gridView = gvGridView;
		
		// The position is passed unchanged here, so category IDs match spinner positions directly.
		LoadKeycodeList(intCategoryPosition);
	}

	//build the key code list for the category from the resource arrays
	private static void LoadKeycodeList(int intCategoryID) {
		Tools.stat("LoadExistingFile", "loading sdcard file - webfilelist");
		lKeycodeList = new ArrayList<String>();
		
	    try {
	    	Tools.stat("LoadExistingFile", "loading lKeycodeList");
	    	
	    	String[] sKeyCodeArrayDescrips = context.getResources().getStringArray(R.array.aKeyCodes);
			String[] sKeyCodeArrayCategories = context.getResources().getStringArray(R.array.aKeyCodeCategories);
	    	
	    	
			//category 8 lists every key code
			for (int i = 0; i < sKeyCodeArrayDescrips.length; i++) {
				// The three arrays are matched by index. Example: category 3 keeps index i when
				// the category string at i parses to 3. If the category array is shorter or holds
				// a non-number, an exception ends the loop and GenerateEmptyList is skipped, so
				// the previous arrays stay.
				if (intCategoryID == 8 || Integer.parseInt(sKeyCodeArrayCategories[i]) == intCategoryID )
				lKeycodeList.add( Class_KeyCodes.sKeyCodeArrayValues[i] + "," + sKeyCodeArrayDescrips[i]);
			}

	        Tools.stat("LoadExistingFile", "load complete");
	        
	        GenerateEmptyList();
	    } 
	    catch (Exception e) {
	    	Tools.stat("LoadExistingFile", "Error loading cached webfilelist: " + e.getMessage().toString());
	    }
	}
	
	private static void GenerateEmptyList() {
		Tools.stat("GenerateEmptyList", "Creating blank list");
		int iKeycodeListSize = lKeycodeList.size();
		
		// getCount reads this array, so its length sets the number of cells.
		sKeycodeArray = new String[iKeycodeListSize];
		
		for (int i = 0; i < iKeycodeListSize; i++) {
			try {
				sKeycodeArray[i] = lKeycodeList.get(i);
			}
			catch(Exception e) {
				Log.e("Reading xml file", "Error reading xml file, may have moved or is missing: " + e.getMessage().toString());
				Tools.stat("Reading xml file", "Error reading xml file, may have moved or is missing: " + e.getMessage());
			}
		}
		ReloadGrid();
	}
	
	public View getView(int position, View thisView, ViewGroup parent) {
		View grid;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		if (thisView == null) {
			grid = inflater.inflate(R.layout.keycodegriditem, null);
			
		} else {
			grid = thisView;
		}
		
		String strKeyName = "Loading";
		String strDescription = "Loading description";

		if (lKeycodeList != null) {
			if (lKeycodeList.size() > position ) {
				// Field 0 is the value and field 1 is the description; only the text before any
				// later comma in the description is shown.
				strKeyName = lKeycodeList.get(position).split(",")[1].toString().trim();
				strDescription = "ID: " + lKeycodeList.get(position).split(",")[0].toString().trim();
			}
		}
		
		TextView textView = (TextView) grid.findViewById(R.id.grid_item_text);
		TextView tvDescription = (TextView) grid.findViewById(R.id.grid_item_description);
		textView.setText(strKeyName);
		tvDescription.setText(strDescription.trim());
		
		return grid;
	}

	/**
	 * Before loading, the single default "Loading" entry gives one cell.
	 */
	public int getCount() {
		int intKeycodeCount = 0;
		try {
			intKeycodeCount = sKeycodeArray.length;
		}
		catch(Exception e) {
			//do not process, count is zero due to array not existing yet
		}
		return intKeycodeCount;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	public void run() {
		ReloadGrid();
	}
	
	/**
	 * Posted through the handler, so the redraw runs later on the handler's thread.
	 */
	private static void ReloadGrid() {
		Tools.stat("LoadControllerInfoFromXML", "Reloading grid");
		try {
			mHandler.post(new Runnable() {
				public void run() {	
					gridView.invalidateViews();
				}
			});
		}
		catch(Exception ex) {
			Tools.stat("ReloadGrid", ex.getMessage());
		}
	}
}
