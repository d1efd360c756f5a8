/*
 * Runs the controller-download screen. On a fresh start it checks storage and network, makes sure
 * the directories exist, starts a background version check and places the download drawer fragment
 * in a frame built in code. The check compares an integer read from the cached version file with
 * one fetched from the download server. When the server's number is larger, it streams the
 * server's file list line by line into a temp file and moves that file over the cached list, and
 * onPostExecute then stores the new number. One static ProgressDialog is shared by the activity
 * and the task, which moves it from 10 to 100 and then cancels it.
 */
package qualavex.btcontrollerfull;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class Activity_DownloadControllersWithMenu extends SherlockFragmentActivity {
	/**
	 * Both paths are appended to Tools.strDownloadServer, and the query string is sent with every
	 * request.
	 */
	private static final String WEB_VERSION_URL = "controllers/btcontroller_attachments/webversion_btcontroller2.txt?" 
    		+ "attredirects=0&d=1";
    	private static final String WEB_FILELIST_URL = "controllers/btcontroller_attachments/webfilelist_btcontroller2.txt?" 
    		+ "attredirects=0&d=1";
    	
	/**
	 * Id given to the code-built FrameLayout so that setInitialFragment can add the fragment into
	 * a known container.
	 */
	private static final int CONTENT_VIEW_ID = 777;     
    /**
     * Static so the static nested task can reach it; the task replaces it with a new empty list
     * before each file-list download.
     */
    static List<String> lWebFileList;
    /**
     * Static so the static AsyncNewVersionCheckTask can move and cancel it; each
     * CheckForNewVersion call replaces it with a new dialog.
     */
    private static ProgressDialog dlgDownloadList;
    /**
     * Handler() binds to the looper of the thread that initialises the class; the background code
     * posts its Toasts through it.
     */
    private static Handler mHandler = new Handler(); 
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//create the content view as a FrameLayout with the
		//desired id. This is so that the fragment created later
		//can be added to the activity into a known id inside it.
		FrameLayout frame = new FrameLayout(this);
        frame.setId(CONTENT_VIEW_ID);
        setContentView(frame, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		//if we're first starting up.
		//only create the new list if the activity state is empty,
		//otherwise the fragment has auto-added itself already
		if (savedInstanceState == null) {
			// The boolean result is ignored: on failure a warning is shown and setup still goes
			// on.
			CheckNetAndSD(this);
			Tools.CreateRequiredDirectories();
			// The check starts before the fragment is added, so its dialog appears over the screen
			// while the task runs.
			CheckForNewVersion();
			setInitialFragment();
		}
	}
    
	/**
	 * Builds a fresh horizontal dialog, shows it at 10 and starts the task with this activity as
	 * its Context. When a cached file list exists, Skip, back or an outside touch dismiss the
	 * dialog while the task keeps running. Without a cached list the dialog stays up until
	 * onPostExecute cancels it.
	 */
	private void CheckForNewVersion(){      
    	dlgDownloadList = new ProgressDialog(Activity_DownloadControllersWithMenu.this);    
        dlgDownloadList.setTitle(getResources().getString(R.string.checking_for_updates));
    	dlgDownloadList.setIndeterminate(false);
        dlgDownloadList.setMax(100);
       
        // horizontal determinate bar
    	dlgDownloadList.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
        
       //If we can skip this
        if (Tools.CachedFileListExists()){
        	dlgDownloadList.setCancelable(true);
            dlgDownloadList.setCanceledOnTouchOutside(true);
            dlgDownloadList.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.skip), 
            		new DialogInterface.OnClickListener() {

            	@Override
                public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
                }
           });
        } else {
        //Going to have to force an update
        	dlgDownloadList.setCancelable(false);
            dlgDownloadList.setCanceledOnTouchOutside(false);
        }
        dlgDownloadList.show();
    	// Set after show. The task then moves it to 15 and 20, adds one per list line, and sets 90
    	// and 100; for example, three lines go 20→23→90→100.
    	dlgDownloadList.setProgress(10);
    
    	Tools.stat("Adapter", "Start Async New version check");
        AsyncNewVersionCheckTask newversionTask = new AsyncNewVersionCheckTask();
        newversionTask.execute(Activity_DownloadControllersWithMenu.this);
	}
    
    /**
     * Checks in this order: external storage mounted, Tools.CreateDataFolders succeeding,
     * Tools.IsConnected. Only when all three pass does it return true; the first failing step
     * shows its own warning and the method returns false.
     */
    private boolean CheckNetAndSD(Context context) {
		Tools.stat("CreateRequiredDirectories", "Check if sdcard mounted");
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
		
			Tools.stat("CreateRequiredDirectories", "create data dirs");
			if (Tools.CreateDataFolders()){	
				Tools.stat("CreateRequiredDirectories", "Check for internet");
				if (Tools.IsConnected(context)){	
					Tools.stat("CreateRequiredDirectories", "Connected, getting content files");
					return true;
				// Not connected
				} else {
					Class_Warning.Show(this, getResources().getString(R.string.no_internet_warning));
				}
			} else {
				Class_Warning.Show(this, getResources().getString(R.string.error_while_accessing_sdcard_warning));
			}
		} else {
			Class_Warning.Show(this, getResources().getString(R.string.no_storage_warning));
		}
		return false;
	}	
    

    /**
     * commitAllowingStateLoss lets the transaction commit even after the activity's state has been
     * saved.
     */
    private void setInitialFragment() {

    	FragmentManager fragmentManager = getSupportFragmentManager();
    	FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(Fragment_DownloadDrawer.newInstance());
        fragmentTransaction.add(CONTENT_VIEW_ID, Fragment_DownloadDrawer.newInstance()).commitAllowingStateLoss();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            // Each handled id returns true to consume the event; unknown ids go to the superclass.
            switch(item.getItemId()) {
                    case R.id.action_update:
                    	
                    	CheckForNewVersion();
                        return true;
                        
                    case R.id.action_clearcache:
                    	
                    	ClearCache();
                        return true;
                        
                    case R.id.action_help:
       			    	Class_Warning.Show(this, 
       			    			getResources().getString(R.string.download_controllers_help), getResources().getString(R.string.help));
       	                return true;
                    default: 

                          return super.onOptionsItemSelected(item);

            }

    }
    
    /**
     * Deleting the whole cache dir removes the stored version file, so GetStoredVersion returns 0
     * and any positive web version triggers a new list download. The directories are recreated
     * before the check runs.
     */
    private void ClearCache(){
    	Tools.DeleteRecursive(new File(Tools.strCacheDir));	
    	Tools.CreateRequiredDirectories();
    	CheckForNewVersion();
    }
    
    /**
     * Takes the first non-empty read of up to 512 bytes and converts it with Tools.byteArrayToInt
     * from offset 0. It returns -1 on an empty response or any exception. Against a stored 0 the
     * comparison 0 < -1 is false, so a failed fetch downloads no list.
     */
    private static int GetWebVersion(final Context context){
	    int iWebVersion = -1;
    	    	
    	try {

    		Tools.stat("GetWebVersion", "Get web version file from http");
            URL sourceUrl = new URL(Tools.strDownloadServer + WEB_VERSION_URL);
           
        	byte[] buffer = new byte[512];   
        	int ret = 0;
        
    		HttpURLConnection conn = (HttpURLConnection)sourceUrl.openConnection();
        	conn.setDoInput(true);
        	conn.connect();
        	  	
        	InputStream is = conn.getInputStream();      	
        
        	while (true) {
        		ret = is.read(buffer);
        	    // Only the first chunk is used; the rest of the response is left unread.
        	    if (ret > 0) {
        	    iWebVersion = Tools.byteArrayToInt(buffer, 0);
        	    Tools.stat("GetContent", "web version = " + iWebVersion);
        	    is.close();
        	    conn.disconnect();
        	    return iWebVersion; 
        	    }
       	    // There is nothing more to read
        	    if (ret == -1) {
        	    	break;
        	    }
        	}   	
        } catch (UnknownHostException uhe){
        	Tools.stat("GetWebVersion", "UnknownHostException Error occurred: " + uhe.toString());
        	//Show a Toast message
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
        			Toast.makeText(context, 
        					context.getResources().getString(R.string.unable_to_connect_to_server), 
        					Toast.LENGTH_LONG).show();
        		}
        	});
        } catch (Exception e) {
        	Tools.stat("GetWebVersion", "Error occurred: " + e.toString());
        	//Show a Toast message
        	mHandler.post(new Runnable() {
        		@Override
        		public void run() {
           			Toast.makeText(context, 
           					context.getResources().getString(R.string.an_error_occurred_while_processing_updates), 
           					Toast.LENGTH_LONG).show();
           		}
           	});       	
        }
        return iWebVersion;
	}
    
    /**
     * Parses each line of the cached version file with Integer.parseInt, and the last line wins:
     * lines "3" then "5" give 5. A missing file gives 0. A line that fails to parse stops the
     * reading, and the value from earlier lines is returned.
     */
    private static int GetStoredVersion(){
	    int iVersion = 0;
    	    	
    	try {

        	//Open the cached web version file from sd card
	    	Tools.stat("GetStoredVersion", "loading: " + Tools.strCacheDir+Tools.strWebVersionFile);
	    	
	    	//Reads in the version file
	    	InputStream instream = new FileInputStream(Tools.strCacheDir+Tools.strWebVersionFile);
			
			//if file the available for reading
			if (instream != null) {
	   
				//Preparing a content stream
				InputStreamReader inputreader = new InputStreamReader(instream);
	       
				//The Buffered Reader allows us to read a line at a time
				BufferedReader buffreader = new BufferedReader(inputreader, 8192); // 8KB buffer
			
				//Reading a line at a time, cycle through until end of file
				while (true) {
	       
					String line = buffreader.readLine();
				
					if (line == null) break;
					
					Tools.stat("GetStoredVersion", "loaded: " + line);
					iVersion = Integer.parseInt(line);
					Tools.stat("GetStoredVersion", "iVersion="+iVersion);
				}
				buffreader.close();			
			}
						
			Tools.stat("GetStoredVersion", "load complete");
			instream.close();	
    	
        } catch (Exception e) {
        	Tools.stat("GetStoredVersion", "Error loading cached web version: " + e.getMessage().toString());
        }
        return iVersion;
	}
    
    @Override
    public void onDestroy() {
    super.onDestroy();
    }
    
    /**
     * Takes a Context and returns true when the web version was newer and the file list was
     * replaced. The fields keep both versions and the context for onPostExecute. Being static, the
     * task reaches the activity only through that Context and the static fields.
     */
    public static class AsyncNewVersionCheckTask extends AsyncTask<Context, String, Boolean>{
        int iLocalVersion = 0;
        int iWebVersion = 0;
        Context context;
  
        @Override
        public Boolean doInBackground(final Context... ctx){
            Tools.stat("AsyncNewVersionCheckTask", "doInBackground");
            
            context = ctx[0];
            
        	iLocalVersion = GetStoredVersion(); 
        	dlgDownloadList.setProgress(15);
        	iWebVersion = GetWebVersion(context);
        	dlgDownloadList.setProgress(20);
        	Tools.stat("doInBackground", "Result: " + (iLocalVersion<iWebVersion));
        	
			// With stored 4 and web 5 the list is downloaded. With stored 5 and web 5, or web -1,
			// the task returns false without touching the list.
			if (iLocalVersion < iWebVersion){
			//get web file list to a temp file
			Tools.stat("DownloadLatestWebFileList", "Getting latest web file list");
			lWebFileList = new ArrayList<String>();
	
			try {
					File fTempWebFileList = new File(Tools.strTempCacheDir, Tools.strWebFileList);
					// Lines are added with WriteToSDAppend, so a leftover temp file would keep old
					// lines ahead of the new ones.
					fTempWebFileList.delete();
				    URL sourceUrl = new URL(Tools.strDownloadServer + WEB_FILELIST_URL);   
		
				    Tools.stat("DownloadLatestWebFileList", "Connecting to http");
		
					HttpURLConnection conn2 = (HttpURLConnection)sourceUrl.openConnection();
					conn2.connect();
					
					//The Buffered Reader allows us to read a line at a time
					BufferedReader in = new BufferedReader(new InputStreamReader(
	                        conn2.getInputStream()));
				
			        while (true) {
			        	String inputLine = in.readLine();
			        	// Each non-null line is appended to the temp file and raises the progress
			        	// by one. At null the streams close, the cached list is deleted and the
			        	// temp file is renamed into its place.
			        	if (inputLine != null){
			        		Tools.WriteToSDAppend(Tools.strTempCacheDir, Tools.strWebFileList, inputLine);
			        		dlgDownloadList.setProgress(dlgDownloadList.getProgress()+1);
			        	}
			        // There is nothing more to read
			            if (inputLine == null) {
			               	Tools.stat("DownloadLatestWebFileList", "Cleaning up");
			               	in.close();
			               	conn2.disconnect();
			        	    
			        	    //Copy temp file
				        	Tools.stat("DownloadLatestWebFileList", "Deleting existing list file");
				        	File fWebFileList = new File(Tools.strCacheDir, 
				        			Tools.strWebFileList);
				        	fWebFileList.delete();
				           		        	    
				    	    //Rename temp file to regular file
				    	    Tools.stat("DownloadLatestWebFileList", "Moving temp file to cache");
				    	    fTempWebFileList.renameTo(fWebFileList);
			            	dlgDownloadList.setProgress(90);
			            	Tools.stat("DownloadLatestWebFileList", "Finished");
			            	break;
			            }
			        }	             
	                          
				} catch (Exception e) {
						Tools.stat("GetWebFileList", "Error occurred: " + e.getMessage().toString());
						//Show a Toast message
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(context,
										context.getResources().getString(R.string.error_occurred_while_downloading), 
										Toast.LENGTH_LONG).show();
							}
						});       	
						return false;
				} 
			}
			// Reached only when no exception occurred; true exactly when the web version is
			// larger.
			if (iLocalVersion < iWebVersion){
				return true;
            }
			return false;
            
        }
        
        @Override
        protected void onPostExecute(final Boolean bResult){
        	Tools.stat("onPostExecute", "bResult: " + bResult);
        	if (bResult){
    			//A newer controller list has been found
    			Toast.makeText(context,
							context.getResources().getString(R.string.new_controllers_available), 
							Toast.LENGTH_SHORT).show();
    			//Save new version to disk
				Tools.WriteToSDNew(Tools.strCacheDir, 
						Tools.strWebVersionFile, String.valueOf(iWebVersion));
    		}
        	
        	Tools.stat("NewversionCheck", "Cancelling Progress Dialog");
            dlgDownloadList.setProgress(100);
            dlgDownloadList.cancel();
            
        }
	}
}
