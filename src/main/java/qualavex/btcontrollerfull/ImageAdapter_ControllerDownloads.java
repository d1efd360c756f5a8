/*
 * Shows a grid of downloadable controllers for one category, each with a thumbnail that is fetched
 * in the background. The constructor reads a cached comma-separated list file and keeps the
 * records whose category field matches. It turns each kept record into a Class_ControllerInfo,
 * sizes the name and image arrays to match, and asks the grid to redraw. getView fills each cell.
 * When a cell has no cached thumbnail it shows a progress bar and starts an
 * AsyncCompressedImageDownloader, which writes to a temp file, moves it into the image cache and
 * triggers another redraw. The instance, the task and the static helpers share static state:
 * lControllers, gridView, the handler and the Tools.bCancelCompressedDownload flag, which the
 * constructor clears and finish() sets.
 */
package qualavex.btcontrollerfull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * run() only posts a grid redraw, so an instance can be handed to anything that takes a Runnable.
 */
public class ImageAdapter_ControllerDownloads extends BaseAdapter implements Runnable {
	
	//GLOBAL VARS
		static String[] sControllerNameArray = {"SNES Controller"};
		static String[] sControllerImageFile = {""};
		/**
		 * Static and shared with getView and the download task; each load assigns a new list, and
		 * a task keeps the list that was current when it was created.
		 */
		static ArrayList<Class_ControllerInfo> lControllers;
		/**
		 * Filled with the app icon for every entry by GenerateEmptyList.
		 */
		private static Bitmap[] imgid;
		private Context context;
		Document dControllerXML;
		AsyncCompressedImageDownloader asyncCompressedDlTask;
		static Bitmap bmIcon;
		static GridView gridView;
		/**
		 * Handler() binds to the Looper of the thread that first initializes this class, and every
		 * redraw is posted there.
		 */
		private static Handler mHandler = new Handler(); 
		String line = "";
		String sXmltext = "";
		static List<String> lWebFileList;
		boolean bReadingXml = false;

	public ImageAdapter_ControllerDownloads(Context c, GridView gvGridView, int intCategoryPosition) {
		Tools.stat("Adapter", "--- INSTANTIATE ---");
		// Cleared here so downloads can start again after an earlier adapter's finish() set the
		// flag.
		Tools.bCancelCompressedDownload = false;
		context = c;
		gridView = gvGridView;
		LoadBMIcon();
		
		// Example: spinner position 0 gives category ID 1, which must equal field 1 of a record
		// for that record to be kept.
		LoadExistingFile(intCategoryPosition + 1); //Add one to the spinner position to get the category ID
	}
	
	private void LoadBMIcon() {
		Tools.stat("LoadBMIcon","Loading bm icon");
		// The 72x72 sampled icon is the placeholder in imgid and is also returned when fetching a
		// thumbnail throws.
		bmIcon = BitmapTools.decodeSampledResourceBitmap(context.getResources(), R.drawable.app_icon, 72, 72);
	}
	
	
	//try to load file and push lines into global var list
	private static void LoadExistingFile(int intCategoryID) {
		Tools.stat("LoadExistingFile", "loading sdcard file - webfilelist");
		//load lControllers using webfilelist
		lWebFileList = new ArrayList<String>();
		
	    try {
	    	Tools.stat("LoadExistingFile", "loading: " + Tools.strCacheDir + Tools.strWebFileList);
	    	
	        // The path is built by plain concatenation, so strCacheDir must end with a separator.
	        // A missing file throws into the catch, and the adapter then keeps its previous
	        // arrays.
	        InputStream instream = new FileInputStream(Tools.strCacheDir + Tools.strWebFileList);

	        // if file the available for reading
	        if (instream != null) {
	          // prepare the file for reading
	          InputStreamReader inputreader = new InputStreamReader(instream);
	          BufferedReader buffreader = new BufferedReader(inputreader);

	          String line;
	          
	          // Each line is one controller record; all lines are kept and category filtering
	          // happens later.
	          while ( (line = buffreader.readLine()) != null) {
	        	  lWebFileList.add(line);
	          }
	          //close the file again
		      buffreader.close();
	        }
	        Tools.stat("LoadExistingFile", "load complete");
	        instream.close();
	        
	        // The list is published to Class_ControllerDownload and the arrays are rebuilt only if
	        // parsing succeeded; a false result leaves the grid arrays unchanged.
	        if (CreateControllerObjects(intCategoryID)) {
	        	Class_ControllerDownload.lControllers = lControllers;
	        	GenerateEmptyList();	
	        }
	        
	    } 
	    catch (Exception e) {
	    	Tools.stat("LoadExistingFile", "Error loading cached webfilelist: " + e.getMessage().toString());
	    }
	}
	
	private static boolean CreateControllerObjects(int intCategoryID) {
		Tools.stat("CreateControllerObjects", "Processing stored list");
		
		//quick cleanup
		if (lControllers != null) {
			lControllers.clear();
		}
		 
		lControllers = new ArrayList<Class_ControllerInfo>();
		
		try {
			//parse the list to build the controllers list
			if (lWebFileList.size() > 0) {
				
				for (int i = 0; i < lWebFileList.size(); i++) {
					
					// Fields: 0 is the display name and 1 is the category ID; fields 2 to 5 go to
					// the constructor. A line with fewer than six fields, or a non-numeric field
					// 1, throws, and the method then returns false.
					String[] strItem = lWebFileList.get(i).split(",");

					if (intCategoryID == Integer.parseInt(strItem[1].trim())) {
						
						//NOTE: i is being passed as the Position
						Class_ControllerInfo cinfo = new Class_ControllerInfo(i, strItem[0], strItem[1], strItem[2], strItem[3], strItem[4], strItem[5]);

						cinfo.CheckFilesExist();
						
						Tools.stat("CreateControllerObjects", "Adding to list: " + strItem[0].toString());
						lControllers.add(cinfo);
					}
				}
			}
			
			return true;
		}
		catch(Exception ex) {
			Tools.stat("CreateControllerObjects", "Error processing list: " + ex.getMessage());
			return false;
		}
	}
	
	/**
	 * Returns the decoded thumbnail if it is cached, null while a download is being started or is
	 * running, and bmIcon if anything throws, for example a position past the list. A null result
	 * makes getView show the progress bar.
	 */
	private Bitmap GetControllerCompressedImage(int position) {
		
		try {
			Class_ControllerInfo cinfo = lControllers.get(position);
			
		//cached image exists
			if (cinfo.bCompressedImageExists) {
				String strCompressedImageLocation = Tools.strBTControllerDataDir + cinfo.strCompressedFilename;
				Tools.stat("GetControllerCompressedImage", "Compressed image file: " + strCompressedImageLocation);
				// The image is decoded from the image cache directory, sampled toward 200x120.
				return BitmapTools.decodeSampledBitmap(Tools.strImageCacheDir + cinfo.strCompressedFilename, 200, 120);
			}
		//not downloading yet, do it...
			else if (!cinfo.bIsDownloadingCompressedImage) {
				cinfo.bIsDownloadingCompressedImage = true; //set immediately so a second download is not started
				lControllers.get(position).bIsDownloadingCompressedImage = true;
				
				Tools.stat("GetControllerCompressedImage", "Downloading compressed image");
				asyncCompressedDlTask = new AsyncCompressedImageDownloader();
				// Each position gets its own task; the flag set above stops repeated getView calls
				// from starting duplicates.
				asyncCompressedDlTask.execute(position);//must match doInBackground parameter types
				return null;
			}
		}
		catch (Exception ex) {
			Tools.stat("GetControllerCompressedImage", "Error occurred: " + ex.getMessage());
			return bmIcon;
		}
		// Reached while a download is already running, so the cell keeps its progress bar.
		return null;	
	}
	
	public static class AsyncCompressedImageDownloader extends AsyncTask<Integer, String, Boolean> {
		ArrayList<Class_ControllerInfo> lTaskControllers = lControllers;	//the category's list when the download was asked for
		
		@Override
		public Boolean doInBackground(Integer... iPosition) { 
			Tools.stat("AsyncCompressedImageDownloader", "doInBackground");
			Class_ControllerInfo cinfo = null;
			
			try {
				cinfo = lTaskControllers.get(iPosition[0]);
				
				// The same name is written under both the temp dir and the cache dir, so it must
				// resolve inside both. A name containing ".." that escapes either one aborts with
				// an exception.
				if (!isWithinDir(Tools.strTempImageCacheDir, cinfo.strCompressedFilename)
						|| !isWithinDir(Tools.strImageCacheDir, cinfo.strCompressedFilename)) {
					throw new IOException("Invalid image file name: " + cinfo.strCompressedFilename);
				}
				
				File fTempCompressedCacheImage = new File(Tools.strTempImageCacheDir, cinfo.strCompressedFilename);
				// Removes any partial file left by an earlier attempt before writing again.
				fTempCompressedCacheImage.delete();
				
				// If the image already exists or a cancel is pending, nothing is downloaded. The
				// method then returns true unless cancelled, which still triggers a redraw.
				if (!cinfo.bCompressedImageExists && !Tools.bCancelCompressedDownload) {
					 URL sourceUrl = new URL(cinfo.strCompressedImageLink);
					
					 Tools.stat("GetContentThread","Downloading: " + cinfo.strCompressedImageLink);
					 
					 FileOutputStream fos = new FileOutputStream(Tools.strTempImageCacheDir + cinfo.strCompressedFilename);
					 
					 byte[] buffer = new byte[512];
					 int read;
					 
					 Tools.stat("GetURLFile", "Opening URL: " + sourceUrl.toString());
					 HttpURLConnection conn = (HttpURLConnection) sourceUrl.openConnection();
					 conn.setDoInput(true);
					 conn.connect();
					 // The length is only logged; it is -1 when the server does not send it.
					 int length = conn.getContentLength();
					 Tools.stat("GetURLFile","size: " + length);
					 
					 InputStream is = conn.getInputStream();
					 Tools.stat("download","performing download loop");
					 // Reads up to 512 bytes per pass and stops at end of stream or as soon as the
					 // cancel flag is seen between reads.
					 do {
						 read = is.read(buffer);
						 if (read > 0) { fos.write(buffer, 0, read); }
					 } while (read != -1 && !Tools.bCancelCompressedDownload);

					Tools.stat("download", "download complete: " + cinfo.strCompressedFilename );

					fos.close();
					is.close();
					conn.disconnect();
					if (Tools.bCancelCompressedDownload) {
						fTempCompressedCacheImage.delete();	//a cancelled download may be incomplete
						return false;
					}
					
					File fCompressedCachedImage = new File(Tools.strImageCacheDir, cinfo.strCompressedFilename);
					// Removes any older cached copy so the rename target is free.
					fCompressedCachedImage.delete();
					Tools.stat("download", "Moving temp file to cache");
					fTempCompressedCacheImage.renameTo(new File(Tools.strImageCacheDir, cinfo.strCompressedFilename));
					
					//set Controller info so it knows that image DOES exist (for next pass through)
					cinfo.bCompressedImageExists = true;
					cinfo.bIsDownloadingCompressedImage = false;
					
					lTaskControllers.set(iPosition[0], cinfo);
				}
			}
			catch (Exception ex) {
				Tools.stat("AsyncCompressedImageDownloader", "Error occurred: " + ex.getLocalizedMessage() + "\n" +  ex.getMessage());
				if (cinfo != null) {
					cinfo.bIsDownloadingCompressedImage = false;	//try again when the grid asks next
				}
				return false;
			}
			// The cancel flag is checked again, so a cancel that arrives after the loop still
			// returns false and no redraw follows.
			return (!Tools.bCancelCompressedDownload ? true : false);
		}
		
		@Override
		protected void onPostExecute(Boolean bResult) {
			Tools.stat("AsyncCompressedImageDownloader", "bResult: " + bResult);
			if (bResult) {
				// The redraw makes getView call GetControllerCompressedImage again, which now
				// finds bCompressedImageExists set and decodes the file.
				ReloadGrid();	
			}
		}
	}
	
	/**
	 * Compares canonical paths, which resolves ".." and links. Example: dir "/c/img/" with name
	 * "../x.png" resolves to "/c/x.png", which does not start with "/c/img/", so the result is
	 * false. The separator is appended so that "/c/img2" does not pass as inside "/c/img". An
	 * empty dir is measured against "." as the base.
	 */
	private static boolean isWithinDir(String strDir, String strFilename) throws IOException {
		File fBase = new File(strDir.length() == 0 ? "." : strDir).getCanonicalFile();
		File fTarget = new File(strDir + strFilename).getCanonicalFile();
		String strBase = fBase.getPath();
		if (!strBase.endsWith(File.separator)) {
			strBase += File.separator;
		}
		return fTarget.getPath().startsWith(strBase);
	}
	
	/**
	 * Resizes the parallel arrays to lControllers. getCount reads the name array, so this sets the
	 * number of grid cells.
	 */
	private static void GenerateEmptyList() {
		Tools.stat("GenerateEmptyList", "Creating blank list");
		int iControllerListSize = lControllers.size();
		
		sControllerNameArray = new String[iControllerListSize];
		
		imgid = new Bitmap[iControllerListSize];
		sControllerImageFile = new String[iControllerListSize];
		
		for (int i = 0; i < iControllerListSize; i++) {
			try {
				sControllerNameArray[i] = lControllers.get(i).strDisplayName;

				imgid[i] = bmIcon;
				sControllerImageFile[i] = lControllers.get(i).strCompressedFilename;
			}
			catch(Exception e) {
				Log.e("Reading xml file", "Error reading xml file, may have moved or is missing: " + e.getMessage().toString());
				Tools.stat("Reading xml file", "Error reading xml file, may have moved or is missing: " + e.getMessage());
			}
		}
		ReloadGrid();
	}
	
	/**
	 * Reuses the recycled cell view when one is given and inflates a new one only for null.
	 */
	public View getView(int position, View thisView, ViewGroup parent) {
		View grid;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		if (thisView == null) {
			grid = inflater.inflate(R.layout.downloadergriditem, null);
			
		} else {
			grid = thisView;
		}
		
		// These placeholders show when the position is past the current list.
		String controllerName = "Loading";
		String strDescription = "Loading description";

		if (lControllers != null) {
			if (lControllers.size() > position ) {
				controllerName = lControllers.get(position).strDisplayName;
				strDescription = lControllers.get(position).strDescription;
			}
		}
		
		TextView textView = (TextView) grid.findViewById(R.id.grid_item_text);
		TextView tvDescription = (TextView) grid.findViewById(R.id.grid_item_description);
		textView.setText(controllerName);
		tvDescription.setText(strDescription.trim());
		
		ProgressBar pBar = (ProgressBar) grid.findViewById(R.id.pBar);
		ImageView imageView = (ImageView)grid.findViewById(R.id.grid_item_image);
		ImageView ivDownloaded = (ImageView)grid.findViewById(R.id.grid_item_dl_icon);
		
		// This call can start a background download as a side effect.
		Bitmap bTemp = GetControllerCompressedImage(position);
		
		if (bTemp == null) {
			imageView.setVisibility(View.GONE);
			pBar.setVisibility(View.VISIBLE);
		} 
		else {
			imageView.setVisibility(View.VISIBLE);
			pBar.setVisibility(View.GONE);
			imageView.setImageBitmap(bTemp);
		}
		
		if (lControllers != null) {
			if (lControllers.size() > position ) {
				// bXMLExists marks a controller that is already on the device: it shows a badge
				// and a blue background. Both branches set every property because recycled views
				// keep their old state.
				if (lControllers.get(position).bXMLExists) {
					
					ivDownloaded.setVisibility(View.VISIBLE);
					grid.setBackgroundColor(Color.rgb(55,149,175));
				} else {
					ivDownloaded.setVisibility(View.INVISIBLE);
					grid.setBackgroundColor(Color.BLACK);
				}
			}
		}
		
		return grid;
	}

	/**
	 * Before any list loads, the single default name gives one placeholder cell.
	 */
	public int getCount() {
		int intControllerCount = 0;
		try {
			intControllerCount = sControllerNameArray.length;
		}
		catch(Exception e) {
			//do not process, count is zero due to array not existing yet
		}
		return intControllerCount;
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
	 * Posting the redraw lets the constructor and the finished download task ask for it from any
	 * thread; it runs later on the handler's thread, not before this returns.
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
	
	/**
	 * Setting the flag stops a running download loop and blocks new downloads until the next
	 * adapter's constructor clears it.
	 */
	public void finish() {
		Tools.bCancelCompressedDownload = true;
	}
}
