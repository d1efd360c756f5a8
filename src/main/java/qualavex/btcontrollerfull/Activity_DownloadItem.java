/*
 * Downloads up to two files, a controller XML and a controller image, whose URLs and local paths
 * come as intent extras, and reports the outcome to the caller. onCreate starts one worker thread
 * that fetches each non-empty link in turn with GetURLFile. GetURLFile streams 512-byte chunks
 * into the local file and posts progress text to the UI through mHandler. bObjectDone and
 * bSkinDone record whether each file exists afterwards or was never requested. Return, Cancel and
 * back finish with RESULT_OK when both flags are true; otherwise they delete the files and return
 * FAILURE_RETURN_CODE, and Cancel and back also set iCancelThreads so the worker stops.
 */
package qualavex.btcontrollerfull;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Activity_DownloadItem extends Activity {
	
	protected final int SUCCESS_RETURN_CODE = 1;
	/**
	 * Returned on the failure paths; the success paths use RESULT_OK instead.
	 */
	protected final int FAILURE_RETURN_CODE = 0;
	/**
	 * Set to 1 by Cancel or back. The download loop checks it after each chunk, then closes the
	 * streams and deletes the partial files.
	 */
	protected int iCancelThreads = 0;
	private TextView tv1;
	private TextView tvItem;
	
	private int mProgressStatus = 0;
	private ProgressBar mProgress;
	private Handler mHandler = new Handler();
	Button buttonReturn;
	Button buttonCancel;
	
	/**
	 * Written by the worker thread and read by the posted Runnable that shows the byte counter.
	 */
	private String sState = "";
	
	private String strXMLFilename = "";
	private String strXMLLink = "";
	private String strControllerImageFilename = "";
	private String strControllerImageLink = "";
	private String strDetermineFilename = "";
	
	/**
	 * Each is true when its file exists after download or its link was empty; both true counts as
	 * success.
	 */
	private boolean bObjectDone = false;
	private boolean bSkinDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.download);
	  tv1 = (TextView) findViewById(R.id.TextView01);
	  tvItem = (TextView) findViewById(R.id.tvItem);
	  buttonReturn = (Button)findViewById(R.id.Return);
	  buttonReturn.setOnClickListener(mButtonReturnListener);
	  buttonCancel = (Button)findViewById(R.id.Cancel);
	  buttonCancel.setOnClickListener(mButtonCancelListener);
	  
	  Bundle extras = this.getIntent().getExtras();
      if (extras != null) {
    	    strXMLFilename = extras.getString("xmlfile");
    	    strXMLLink = extras.getString("xmllink");
    	    strControllerImageFilename = extras.getString("controllerimagefile");
    	    strControllerImageLink = extras.getString("controllerimagelink");
    	    Tools.stat("Bar.onCreate", "strXMLLink: " + strXMLLink);
    	    Tools.stat("Bar.onCreate", "strSkinLink: " + strControllerImageLink);
      }		
      	tv1.setText("starting download");
      	// lastIndexOf gives -1 when there is no '/', so +1 starts at 0 and the whole name is kept;
      	// "a/b/pad.xml" gives "pad.xml".
      	strDetermineFilename = 
      			strXMLFilename.substring(strXMLFilename.lastIndexOf('/')+1);
      	tvItem.setText("Downloading " + strDetermineFilename);
      	mProgress = (ProgressBar) findViewById(R.id.ProgressBar01);
	  	mProgress.setMax(100);
		// Start lengthy operation in a background thread
		new Thread(new Runnable() {
			// Starts at 0, so the first doWork call takes the download branch; GetURLFile later
			// updates it from the bytes read.
			private int iProgress = 0;
			public void run() {			
	    		
			// Do the downloads and get the resulting progress value
	    	mProgressStatus = doWork();
	    	// Update the progress bar
	    	mHandler.post(new Runnable() {
	    		public void run() {		    			
	    			mProgress.setProgress(mProgressStatus);		    			
	    		}
	    	});
	    	
			}
	    
			private int doWork() {
				int iResult = 0;

				if (iProgress == 0){
					bObjectDone = false;
					if (!strXMLLink.equals("")){
						
						// The return value is not used; success is judged by whether the file
						// exists on disk.
						GetURLFile(strXMLLink, strXMLFilename);
						//check the file exists
						File f = new File(strXMLFilename);
						if (f.exists()){
							bObjectDone = true;
						}
					} else {
						bObjectDone = true;
					}
				
					if (!strControllerImageLink.equals("")){
						bSkinDone = false;
						Tools.stat("doWork", "downloading strlink: " + strControllerImageLink);
						// Before the image download, resets the bar, shows the image name and
						// swaps Return for Cancel.
						mHandler.post(new Runnable() {
				    		public void run() {		    			
				    			mProgress.setProgress(0);	
				    			strDetermineFilename = 
				    	      			strControllerImageFilename.substring(
				    	      					strControllerImageFilename.lastIndexOf('/')+1);
				    	      	tvItem.setText("Downloading " + strDetermineFilename); 					
				    			HideReturnButton();
				    		}
				    	});
						
						GetURLFile(strControllerImageLink, strControllerImageFilename);
						//check the file exists
						File f = new File(strControllerImageFilename);
						if (f.exists()){
							bSkinDone = true;
						}
					
					} else {
						Tools.stat("doWork", "strSkinLink is blank");
						bSkinDone = true;
					}
					//Finish the download and show/enable return button
					
				//hide progress bar
					mHandler.post(new Runnable() {
		    		public void run() {		    			
		    			mProgress.setVisibility(View.INVISIBLE);
		    			ShowReturnButton();
		    			
		    		}
		    	});
				} else {
					iResult = iProgress;
				}

			return iResult;
			}

			// Returns true only if the file exists afterwards. A bad URL or an I/O error posts an
			// error message, shows Return and returns false. The target path is checked after
			// connecting and before the output file is created, so a path outside the controller
			// directory throws IOException and takes the error path.
			public boolean GetURLFile(String sURL, String sFilename){
				
				int iBufferSize = 512;
				
				try {
					
				    URL sourceUrl = new URL(sURL);
				
				    byte[] buffer = new byte[iBufferSize];   
				
		        	//Download from the specified URL
		        	Tools.stat("GetURLFile", "Opening URL: " + sourceUrl.toString());
				    
				    HttpURLConnection conn1 = (HttpURLConnection)sourceUrl.openConnection();
		    	    conn1.setDoInput(true);
		    	    conn1.connect();
		        		
		        	//Create the output file to write to
		        	Tools.stat("GetURLFile", "Creating file");
		        	if (!isInsideControllerDir(sFilename)) {
		        		throw new IOException("Invalid file name: " + sFilename);
		        	}
		        	FileOutputStream fos = new FileOutputStream(sFilename);

		        	int length = conn1.getContentLength();
				    Tools.stat("GetURLFile", "File size: " + length);
				    	
				    InputStream is = conn1.getInputStream();
		        	 
				    long lTotalBuffer = 0;
				    int ret = 0;
				    Tools.stat("Download", "performing download loop");
		        
					while (true) {
				    	ret = is.read(buffer);
				     	if (ret > 0) {
				      		fos.write(buffer, 0, ret);
				     	}
					
				     	lTotalBuffer += ret;
				     	
				     	// length is -1 when the server sends no Content-Length, and the guard
				     	// avoids dividing by it. In long arithmetic, 2048 of 4096 gives
				     	// (2048/4096)*10 = 0, and all 4096 gives 10.
				     	long lProg = length > 0 ? ((lTotalBuffer/length) * 10) : 0;	//the server may give no length
				     	iProgress = (int) lProg;
				     	
				     	// After the first 512-byte chunk of 4096 this reads "513/4096 bytes".
				     	sState = String.valueOf(lTotalBuffer+1) + "/" + length + " bytes";
				     	
				     	mHandler.post(new Runnable() {
				     		public void run() {		    			
				     			// Each chunk adds 512 whatever its real size; the max follows
				     			// Content-Length, or 100 when it is unknown.
				     			mProgress.incrementProgressBy(512);
				     			mProgress.setMax(length > 0 ? length : 100);
				     			tv1.setText(sState);	
				     		}
				     	});
				     	// There is nothing more to read
				     	if (ret == -1 || iCancelThreads != 0) {
				     		if (iCancelThreads != 0){
				     			Tools.stat("Download", "Thread cancelled");
				     			if (fos != null){
				     				fos.close();
				     			}
				     			DeleteFiles();
				     		} else {
				     			fos.close();
				     		}
				     		is.close();
				     		conn1.disconnect();
				     		Tools.stat("Download","download complete");			     					    	    
				     		mHandler.post(new Runnable() {
				     			public void run() {		    			
				     				tvItem.setText("Download complete");	
				     			}
				     		});
				     	break;
				     	}
				    }
				    	
				} catch (MalformedURLException e) {
				    mHandler.post(new Runnable() {
				    	public void run() {		    			
				    		mProgress.setMax(100);
			      			mProgress.incrementProgressBy(100);
			      			tv1.setText(getResources().getString(R.string.error_check_connection));	
			      			tvItem.setText("");
			      			ShowReturnButton();
			      			
			      		}
				    });						
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					Tools.stat("GetURLFile", "IOException: " + e.getLocalizedMessage().toString());
				    mHandler.post(new Runnable() {
				    	public void run() {		    			
				    		mProgress.setMax(100);
			      			mProgress.incrementProgressBy(100);
			      			tv1.setText(getResources().getString(R.string.error_check_connection));	
			      			tvItem.setText("");
			      			ShowReturnButton();
			      							      			
			      		}
		
				    });			
					e.printStackTrace();
					return false;
				}
				
				//check the file exists
				if (sFilename != ""){
					File f = new File(sFilename);
						
					// The result depends on the file being on disk, not on how the loop ended.
					if (f.exists()){
						return true;
					}
				}	
				return false;
			}
	    }).start();

		tv1.setText(getResources().getString(R.string.starting_download));
	}
	
	/**
	 * getCanonicalPath resolves "..", so "dir/../x" ends up outside the base and fails. The
	 * appended separator stops a sibling directory whose name only begins with the base name from
	 * matching. The base path itself does not match either.
	 */
	private static boolean isInsideControllerDir(String sFilename) throws IOException {
		String sBase = new File(Tools.strBTControllerDir).getCanonicalPath();
		String sTarget = new File(sFilename).getCanonicalPath();
		String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
		return sTarget.startsWith(sPrefix);
	}
	
	/**
	 * Deletes by the last path segment inside Tools.strBTControllerDir rather than by the full
	 * given path. The image is skipped when its name is empty, and errors are only logged.
	 */
	private void DeleteFiles(){
		Tools.stat("DeleteFiles", "Deleting files");
		File fCurrentObject;
		File fCurrentSkin;
		try{
			
			 //If the XML File exists, delete it
        	fCurrentObject = new File(Tools.strBTControllerDir, 
        			strXMLFilename.substring(strXMLFilename.lastIndexOf('/')+1));
			fCurrentObject.delete();
			    		
			
			//If the Skin File exists, delete it
			if (!strControllerImageFilename.equals("")){
			fCurrentSkin = new File(Tools.strBTControllerDir, 
        			strControllerImageFilename.substring(strControllerImageFilename.lastIndexOf('/')+1));
        	fCurrentSkin.delete();
			}
			
		}catch(Exception e){
			Tools.stat("DeleteFiles", "There was a problem deleting the file: " + e.getMessage().toString());
		}
	}
	
	/**
	 * Counts as success when both files are done. Otherwise it stops the worker through
	 * iCancelThreads, deletes the files and returns FAILURE_RETURN_CODE.
	 */
	private View.OnClickListener mButtonCancelListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View arg0) {
			
			if (bObjectDone && bSkinDone){
		    	Intent resultIntent = new Intent();
		    	// Sets the result you want to send back
		    	setResult(RESULT_OK, resultIntent);
			} else {

				iCancelThreads = 1;
		    	DeleteFiles();
		    	setResult(FAILURE_RETURN_CODE);
			}
	     // closes the activity
			finish();
		}};
	
		/**
		 * Unlike Cancel, it does not set iCancelThreads; it is shown only after the downloads end
		 * or fail.
		 */
		private View.OnClickListener mButtonReturnListener = new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
			
				if (bObjectDone && bSkinDone){
				Intent resultIntent = new Intent();
		    	// Sets the result you want to send back
		    	setResult(RESULT_OK, resultIntent);
				} else {
					
					DeleteFiles();
					setResult(FAILURE_RETURN_CODE);
				}
		     // closes the activity
				finish();
			}
		};
		
	/**
	 * Exactly one of the two buttons is visible at a time. The worker thread calls both methods
	 * only through mHandler.
	 */
	public void HideReturnButton(){
		buttonReturn.setVisibility(View.INVISIBLE);
		buttonCancel.setVisibility(View.VISIBLE);
	}
	
	public void ShowReturnButton(){
		buttonReturn.setVisibility(View.VISIBLE);
		buttonCancel.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Behaves like Cancel, so leaving during a download stops the worker and removes the partial
	 * files.
	 */
	@Override
	public void onBackPressed() {
		if (bObjectDone && bSkinDone){
			Intent resultIntent = new Intent();
	    	// Sets the result you want to send back
	    	setResult(RESULT_OK, resultIntent);
		} else {
			iCancelThreads = 1;
			DeleteFiles();
	    	
	    	setResult(FAILURE_RETURN_CODE);
		}
     // closes the activity
		finish();
	}
}
