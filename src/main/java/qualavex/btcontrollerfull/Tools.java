package qualavex.btcontrollerfull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Static holder of process-wide state (connection method, device purpose, paths, flags) plus file,
 * preference, network and scaling helpers. Every field is shared, so a change made by one activity
 * is seen by all the others.
 */
public class Tools 
{
	/**
	 * Means no connection method has been chosen yet. Wizard1_ConnectionMethod shows its choices
	 * only while intConnectionMethod still equals this.
	 */
	public static final int UNKOWN = -1;
	protected static final int CONTROLLER = 1;
	protected static final int HOST = 2;
	/**
	 * Values for intConnectionMethod. IsUsingBT and IsUsingWifi each match only their own value,
	 * so USEBOTH makes both of them return false.
	 */
	protected static final int USEBOTH = 0;
	protected static final int USEWIFI = 1;
	protected static final int USEBT = 2;
	
	protected static final int INT_FLAG_CONTROLLERCREATOR = 1;	
	protected static final int INT_FLAG_CONTROLLEREDITOR= 2;
	
	/**
	 * Log target. It is resolved on the first stat call that writes to file and is reused for the
	 * rest of the process.
	 */
	static File sdCard;
    static File dir;
    static File file;
    
    
	
	/**
	 * Starts as UNKOWN, so the wizard asks for a method unless something sets one first.
	 */
	public static int intConnectionMethod = UNKOWN;	
	public static int intDeviceType = 0;
	public static int SDK = 0;
	
	public static ProcessInput processInput;
	protected static int iCancelThreads = 0;
	
	static boolean DEBUGGING = true;
	
	/**
	 * Read once, at class load. The paths below are built from it and do not follow later changes
	 * to external storage.
	 */
	public static String strExternalDataDir = Environment.getExternalStorageDirectory().toString();
	public static String strBTControllerDataDir = strExternalDataDir + "/btcontroller/data/";
	/**
	 * This is the same folder that CreateDataFolders makes as strCacheDir plus "images".
	 */
	public static String strImageCacheDir = strBTControllerDataDir + "cache/images/";		//full local image path
	public static String strTempImageCacheDir = strBTControllerDataDir + "cache/images/temp/";		//full local image path
	public static String strCacheDir = strBTControllerDataDir + "cache/";						//full local XML cache path

	public static String strTempCacheDir = strBTControllerDataDir + "temp/";		//full local Temp XML path
	
	
	public static String strBTControllerDir = strExternalDataDir + "/btcontroller/";
	
	//Controller download server, its files are under controllers/btcontroller_attachments/
	public static String strDownloadServer = "https://btcontroller.example/";
	
	public static String strWebVersionFile = "webversion_btcontroller.txt";
	public static String strWebFileList = "webfilelist_btcontroller.txt";
	
	public static String strWifiHostListFilename = "wifihosts.txt";
	public static String strBTHostListFileName = "bthosts.txt";
	
	public static boolean bLogToFile = false;
	
	public static String strPrevContollerImage;
	public static String strPrevControllerXML;
	
	protected static String BLUETOOTHADDRESS = "";
	protected static boolean BLUETOOTHCONNECT = false;
	
	protected static String WIFIADDRESS = "";
	protected static boolean WIFICONNECT = false;
	protected static String WIFIHOSTNAME = "";
	
	public static final int TCP_SERVER_PORT = 21111;	//TCP server port
	
	public static String[] controllersArray;	
	public static String[] imagesArray;
	
	public static boolean bAutoWIfi = true;
	public static boolean bStartWizardOnLoad = false;
	
	//Gamepad keycodes
	public static final int intDownCode = 73;
	public static final int intLeftCode = 74;
	public static final int intRightCode = 75;
	public static final int intUpCode = 76;
	
	//Screen dimensions
	public static int intScreenWidth = 0;
	public static int intScreenHeight = 0;
	
	//Menu variables
	public static final int MENUCOUNTDOWNSECONDS = 3; 
	public static boolean bMenuFingerDown = false;
	public static int iMenuFingerPointer = -1;	//keep track of when the finger is lifted so we can set on mouse up
	
	public static boolean bCancelCompressedDownload = false;
	
	public static boolean bRotatedRecreate = false;
	
	public static boolean bOldBluetoothConnectionMethod = false;
	
	public static boolean bLicensed = true;
	
	/*************************************************
	 Level: 1
     Description: Generic output method
     Function: stat
     Parameters: (String sTag, String sMsg)        
     Return: None
    *************************************************/
	public static void stat(String sTag, String sMsg) 
	{
		// Log.e is used for every message, so messages show at any logcat filter level. With
		// DEBUGGING false, turning on file logging still sends each message to logcat as well.
		if(DEBUGGING || bLogToFile)
		{
			//Log, in log cat, if debugging is enabled globally OR
			//Always log to file if file logging is enabled
			Log.e(sTag, sMsg);
			
			if(bLogToFile)
			{
				// Any failure, including missing external storage, is only reported to logcat and
				// is never thrown to the caller.
				try {
					// The name is year-month-day, then hour, minute and second, then "debug.txt".
					// Time.month is zero-based, hence the +1. Month and day are zero-padded to two
					// digits, but %k pads the hour with a space.
					if(file==null)	//only calculate the filename once per session, ie from 1st call to the stat method
					{
						Time today = new Time(Time.getCurrentTimezone());
				        today.setToNow();   			
				        sdCard = Environment.getExternalStorageDirectory(); 
				  
				        dir = new File (sdCard + "/btcontroller/logs");
				        file = new File(dir,  
				        		today.year + "-" + ((today.month + 1) < 10 ? "0" + (today.month + 1):(today.month + 1)) + 
        						"-" + (today.monthDay < 10 ? "0" + today.monthDay:today.monthDay) + "."
        						+ today.format("%k%M%S") + "debug.txt");	
					}
					
			        // Checked on every call, so the folder is made again if it is deleted during
			        // the session.
			        if(!dir.exists())
			        {
			        	dir.mkdirs();
			        }
			        
			        try {
			        	
						// The file is opened and closed for each message, so every line reaches
						// the file before stat returns, at the cost of one open per call.
						FileWriter fw=new FileWriter(file,true); //the true will append the new data
						fw.append(System.currentTimeMillis() + ", " + sTag + ", " +
								sMsg + "\n");
						fw.close();	//if this fails, no records
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} 
					
				} catch (Exception ex)	{
					Log.e("STAT", "Error logging to file" + ex.getMessage());
				}
			}
		}
			
	}
		
	/*************************************************
     Description: Parse a zero-terminated array of digit characters into an integer 
     Function: byteArrayToInt
     Parameters: (byte[] b, int offset)        
     Return: int
    *************************************************/
	public static int byteArrayToInt(byte[] b, int offset) 
	{
	    // Reads from index 0 up to the first zero byte or the end of the array, treating each byte
	    // as an ASCII digit ('0' is 48). Example: {'4','2',0,'7'} gives 42. An empty array, or a
	    // zero byte first, gives 0.
	    int iValue = 0;
	    
	    for(int i = 0; i < b.length; i++)
	    {
	    	if(b[i] == 0) break;
	    	
	    	if(i>=1) iValue = iValue * 10;	//shift one decimal place
	    	
	    	int iTemp = b[i] - 48;	//this is the integer value of the byte unicode
	    	iValue = iValue + iTemp;
	    }
	    
	    return iValue;
	}
	
	/*************************************************
     Description: Create the data folders
     Function: CreateDataFolders
     Parameters: None       
     Return: boolean
    *************************************************/
	public static boolean CreateDataFolders()
	{
		
		File fImageDir = new File(strCacheDir, "images");
    	boolean bPathExists = fImageDir.exists();

    	if(!bPathExists)
		{
			bPathExists = fImageDir.mkdirs();
		}
		
    	// .nomedia stops the Android media scanner from indexing the cached images. It is
    	// attempted even when the folder could not be made, in which case the error is only
    	// logged.
    	CreateNoMediaFile(fImageDir.getPath());
    					
		return bPathExists;
	}
	
	/*************************************************
     Description: Create the temp folders
     Function: CreateTempDirs
     Parameters: None       
     Return: boolean
    *************************************************/
	public static boolean CreateTempDirs()
	{
		//
		//XML folder
		File fDir = new File(strBTControllerDataDir, "temp");
    	boolean bPathExists = fDir.exists();

    	if(!bPathExists)
		{
			bPathExists = fDir.mkdirs();
		}

    	CreateNoMediaFile(fDir.getPath());
		
		//
		//Image temp folder
		File fDir1 = new File(strImageCacheDir, "temp");
    	boolean bTempPathExists = fDir1.exists();

    	if(!bTempPathExists)
		{
			bTempPathExists = fDir1.mkdirs();
		}

    	CreateNoMediaFile(fDir1.getPath());
		
		// True only when both the XML temp folder and the image temp folder exist.
		return bPathExists && bTempPathExists;
	}
	
	/*************************************************
     Description: Check if the cached filelist exists
     Function: CachedFileListExists
     Parameters: none           
     Return: boolean
    *************************************************/
	public static boolean CachedFileListExists()
	{
		// Checks presence only, so an empty or stale cached list still counts.
		File fCachedList = new File(strCacheDir, strWebFileList);
    	return fCachedList.exists();
	}
	
	
	/*************************************************
     Description: Check if we are connected to Internet
     Function: IsConnected
     Parameters: Context mContext           
     Return: boolean
     Params: mContext: the current context
    *************************************************/
	public static boolean IsConnected(Context mContext)
	{
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only WIFI and MOBILE count, and a connecting network counts as connected, so this can
		// return true before any traffic is possible.
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) 
		{
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				if (ni.isConnectedOrConnecting())
					return true;
				
			if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
				if (ni.isConnectedOrConnecting())
					return true;
		}
		
		return false;
	}//IsConnected
		
	/*************************************************
     Description: Write to the SD card the filename, directory and data
     Function: WriteToSDNew
     Parameters: (String strDirectory, String strFilename, String strData)        
     Return: void
     Params: strDirectory: the path to write to (assumes it already exists)
     		strFilename: the filename
     		strLine: the data to write to the file    
    *************************************************/
	public static void WriteToSDNew(String strDirectory, String strFilename, String strLine)	
	{	
		try {
			File fTextFile = new File(strDirectory, strFilename);
			
			// false truncates the file. No line separator is added, unlike WriteToSDAppend. If the
			// directory is missing, the IOException is logged and the data is dropped.
			FileWriter writer = new FileWriter(fTextFile, false);
			writer.append(strLine);
			writer.flush();
			writer.close();
			
		} catch (IOException e) {
			Tools.stat("WriteToSD", "Error occurred: " + e.getLocalizedMessage().toString());
			e.printStackTrace();
		}
	}

	/*************************************************
     Description: Write to the SD card the filename, directory and data
     Function: WriteToSDAppend
     Parameters: (String strDirectory, String strFilename, String strData)        
     Return: void
     Params: strDirectory: the path to write to (assumes it already exists)
     		strFilename: the filename
     		strLine: the data to write to the file    
    *************************************************/
	public static void WriteToSDAppend(String strDirectory, String strFilename, String strLine)	
	{	
		try {
			File fTextFile = new File(strDirectory, strFilename);
			
			// Appends and ends the text with the platform line separator, so each call adds one
			// line.
			FileWriter writer = new FileWriter(fTextFile, true);
			writer.append(strLine + System.getProperty("line.separator"));			
			writer.flush();
			writer.close();
			
		} catch (IOException e) {
			Tools.stat("WriteToSD", "Error occurred: " + e.getLocalizedMessage().toString());
			e.printStackTrace();
		}
	}

	
	
	/*************************************************
     Description: Delete a folder, recursively
     Function: DeleteRecursive
     Parameters: (File fileOrDirectory)        
     Return: void
    *************************************************/
	public static void DeleteRecursive(File fileOrDirectory) 
	{	
		// Children are deleted before their directory because File.delete fails on a non-empty
		// directory. Any delete failure is ignored.
		if (fileOrDirectory.isDirectory())
		{
			for (File child : fileOrDirectory.listFiles())
			{
				DeleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}
	
	/*************************************************
     Description: Copy the resource to the sdcard
     Function: CopyToSDCARD
     Parameters: (int Rid, File dest, String strOutFilename, Context context)        
     Return: void
    *************************************************/
	public static void CopyToSDCARD(int Rid, File dest, String strOutFilename, Context context) 
	{
	    try {
	        InputStream in = context.getResources().openRawResource(Rid);
	        // Copies in 1 KB chunks and overwrites an existing file of the same name. dest must
	        // already exist.
	        byte[] buf = new byte[1024];
	        OutputStream out = new FileOutputStream(new File(dest, strOutFilename));
	        int len;
	        while ((len = in.read(buf, 0, buf.length)) != -1) 
	        {
	            out.write(buf, 0, len);
	        }
	        in.close();
	        out.close();
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } 
	}
	
	/*************************************************
     Description: Copy the keyboard to the sdcard
     Function: CopyKeyboardToSDCARD
     Parameters: (Context context)        
     Return: void
    *************************************************/
	public static void CopyKeyboardToSDCARD(Context context) 
	{
		Tools.stat("Tools", "Copying controllers to SDCARD");
				
	    File dest = new File(Environment.getExternalStorageDirectory()+"/btcontroller/");
	    Tools.stat("Tools", "Dest: " + dest.getAbsolutePath());
	    
	    // CopyControllersToSDCARD also writes these same two files at the end of its list.
	    Tools.CopyToSDCARD(R.raw.keyboard, dest, "Keyboard.xml", context);
	    Tools.CopyToSDCARD(R.raw.keyboard2, dest, "keyboard2.png", context);
	    Tools.stat("Tools", "copy completed");
	}
	
	
	/*************************************************
     Description: Copy the controllers to the sdcard
     Function: CopyControllersToSDCARD
     Parameters: (Context context)        
     Return: void
    *************************************************/
	public static void CopyControllersToSDCARD(Context context) 
	{
		Tools.stat("Tools", "Copying controllers to SDCARD");
		
		// Files go to the btcontroller root, not to strBTControllerDataDir.
		File dest = new File(Environment.getExternalStorageDirectory()+"/btcontroller/");
	    Tools.stat("Tools", "Dest: " + dest.getAbsolutePath());
	    
	    Tools.CopyToSDCARD(R.raw.snes, dest, "snes.xml", context);
	    Tools.CopyToSDCARD(R.raw.snescontroller_image, dest, "snescontroller_image.png", context);
	    Tools.CopyToSDCARD(R.raw.snesjoystick, dest, "snesjoystick.xml", context);
	    Tools.CopyToSDCARD(R.raw.snesjoystickimg, dest, "snesjoystick.png", context);
	    Tools.CopyToSDCARD(R.raw.player1, dest, "Player1.xml", context);
	    Tools.CopyToSDCARD(R.raw.player2, dest, "Player2.xml", context);		   
	    Tools.CopyToSDCARD(R.raw.snescontrollerp1, dest, "snescontrollerP1.png", context);
	    Tools.CopyToSDCARD(R.raw.snescontrollerp2, dest, "snescontrollerP2.png", context);
	    Tools.CopyToSDCARD(R.raw.player1joy, dest, "Player1Joy.xml", context);
	    Tools.CopyToSDCARD(R.raw.player2joy, dest, "Player2Joy.xml", context);
	    Tools.CopyToSDCARD(R.raw.snesjp1, dest, "SNESJP1.png", context);
	    Tools.CopyToSDCARD(R.raw.snesjp2, dest, "SNESJP2.png", context);
	    Tools.CopyToSDCARD(R.raw.keyboard, dest, "Keyboard.xml", context);
	    Tools.CopyToSDCARD(R.raw.keyboard2, dest, "keyboard2.png", context);
	    Tools.stat("Tools", "copy completed");
	}
		
	
	/*************************************************
	    Description: sets the int value of the connection method
	    Function: SetConnectionMethod
	    Parameters: (int intMethod)	       
	    Return: None 
	   *************************************************/
	public static void SetConnectionMethod(int intMethod)
	{
		Tools.stat("Tools", "Setting connection method: " + intMethod);
		// Held in memory only. Saving it as the default is done separately, through SavePrefInt.
		intConnectionMethod = intMethod;
	}
	
	/*************************************************
     Description: returns the int value of the connection method
     Function: GetConnectionMethod
     Parameters: None	       
     Return: int 
    *************************************************/
	public static int GetConnectionMethod()
	{
		return intConnectionMethod;
	}
	
	/*************************************************
     Description: Set whether we are using the phone as a host or controller
     Function: SetDevicePurpose
     Parameters: (int _intDeviceType)        
     Return: None
     Params: _intDeviceType: integer, 0 = host/controller, 1 = controller, 2 = host
    *************************************************/
	public static void SetDevicePurpose(int _intDeviceType)
	{
		intDeviceType = _intDeviceType;		
	}
	
	/*************************************************
     Description: Get whether we are using the phone as a host or controller
     Function: GetDevicePurpose
     Parameters: None 
     Return: int, 0 = host/controller, 1 = controller, 2 = host
    *************************************************/
	public static int GetDevicePurpose()
	{
		return intDeviceType;
	}
	
	/*************************************************
     Description: Save an Int to the shared prefs
     Function: SavePrefInt
     Parameters: (String strXMLName, int intValue, Context context)        
     Return: None
     Params: strXMLName: the name of the prefs
             intValue: the int value to store    
    *************************************************/
	public static void SavePrefInt(String strXMLName, int intValue, Context context)
	{	
		Tools.stat("SavePrefInt", "Saving pref: " + strXMLName + ", value: " + intValue);
		
		// All the Save* methods write to the default shared preferences and use commit, which
		// blocks until the write is done. The value is also passed to stat as plain text.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putInt(strXMLName, intValue);
				
		// Commit the edits!
		editor.commit();
	}
	
	/*************************************************
     Description: Save a Long to the shared prefs
     Function: SavePrefLong
     Parameters: (String strXMLName, long lValue, Context context)        
     Return: None
     Params: strXMLName: the name of the prefs
             lValue: the Long value to store    
    *************************************************/
	public static void SavePrefLong(String strXMLName, long lValue, Context context)
	{	
		Tools.stat("SavePrefInt", "Saving pref: " + strXMLName + ", value: " + lValue);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putLong(strXMLName, lValue);
				
		// Commit the edits!
		editor.commit();
	}
	
	
	/*************************************************
     Description: Save an boolean value to the shared prefs
     Function: SavePrefBool
     Parameters: (String strXMLName, boolean bValue, Context context)        
     Return: None
     Params: strXMLName: the name of the prefs
             bValue: the boolean value to store
             context: application context
    *************************************************/
	public static void SavePrefBool(String strXMLName, boolean bValue, Context context)
	{	
		Tools.stat("SavePrefBool", "Saving pref: " + strXMLName + ", value: " + bValue);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean(strXMLName, bValue);
				
		// Commit the edits!
		editor.commit();
	}
	
	
	/*************************************************
     Description: Save an string value to the shared prefs
     Function: SavePrefString
     Parameters: (String strXMLName, String strValue, Context context)        
     Return: None
     Params: strXMLName: the name of the prefs
             strValue: the String value to store
             context: application context
    *************************************************/
	public static void SavePrefString(String strXMLName, String strValue, Context context)
	{	
		Tools.stat("SavePrefString", "Saving pref: " + strXMLName + ", value: " + strValue);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putString(strXMLName, strValue);
				
		// Commit the edits!
		editor.commit();
	}
	
	
	/*************************************************
     Description: Get the image file name for the given controller xml name
     Function: GetControllerImageByXMLName
     Parameters: (String strControllerName)        
     Return: String, empty if not found 
     Params: strControllerName: the name of the controller to match
    *************************************************/
	public static String GetControllerImageByXMLName(String strControllerName)
	{		
		Tools.stat("GetControllerImageByXMLName", "Finding control image for : " + strControllerName);
		
		// imagesArray must run parallel to controllersArray, with each controller's image at the
		// same index. Both arrays must be set before this call. The first exact match wins, and no
		// match returns "".
		for ( int i = 0; i < Tools.controllersArray.length; i++)
		{						
			if ( Tools.controllersArray[i].toString().equals(strControllerName) )
			{
				return Tools.imagesArray[i];
			}
		}

		return "";//Default if no file found			
	}
	
	/*************************************************
     Description: Create the btcontroller folder on the sdcard, plus cachedir and imagecachedir
     Function: CreateRequiredDirectories
     Parameters: None         
     Return: None
    *************************************************/
	public static void CreateRequiredDirectories()
	{
		//Check main btcontroller directory exists
		//
		Tools.stat("CreatedRequiredDirectories", "Creating btcontroller dir");
		// This local shadows the static field of the same name but holds the same path.
		String strExternalDataDir = Environment.getExternalStorageDirectory().toString();
		
		File fBTDir = new File(strExternalDataDir, "btcontroller");		
		if(!fBTDir.exists())
		{	
			Tools.stat("CreateRequiredDirectories", "Creating sdcard dirs");
			fBTDir.mkdirs();
		}
		
		// mkdirs in CreateDataFolders and CreateTempDirs would make this folder anyway. Making it
		// first here means the .nomedia file is also placed at the root.
		CreateNoMediaFile(fBTDir.getPath());
		
		//Create the data folders (cache, imagecache etc)
		CreateDataFolders();
		CreateTempDirs();
	}
	
	
	private static void CreateNoMediaFile(String strPath)
	{
		Tools.stat("nomedia", "Creating nomedia file in " + strPath);
		
		File f = new File(strPath, ".nomedia");
		
		try {
			// createNewFile leaves an existing .nomedia untouched and just returns false.
			f.createNewFile();
		} catch (IOException e) {
			Tools.stat("CreateNoMedia", "Error occurred: " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/*************************************************
	    Description: returns if we are using bluetooth
	    Function: IsUsingBT
	    Parameters: None	       
	    Return: boolean 
	   *************************************************/
	public static boolean IsUsingBT()
	{
		// Any other value, including UNKOWN and USEBOTH, gives false.
		return (intConnectionMethod == Tools.USEBT);
	}
	
	
	/*************************************************
	    Description: returns if we are using wifi
	    Function: IsUsingWifi
	    Parameters: None	       
	    Return: boolean 
	   *************************************************/
	public static boolean IsUsingWifi()
	{
		return (intConnectionMethod == Tools.USEWIFI);
	}
	
	/*************************************************
     Description: Apply a ratio based on the current screen size to a y coordinate
     Function: ApplyRatioY
     Parameters: (int iY, int height) 
     				height: the current height of the controller
     Return: integer
    *************************************************/
	public static int ApplyRatioY(int iY, int height)
	{
		//temporarily cast to float to perform sum, then later cast back to int
		
		//using hardcoded controller heights
		float fRatio = 480 / (float)height;			
		// Maps a coordinate in a space of the given height onto a 480-high one. Example: height
		// 240 and iY 100 give ratio 2.0 and a result of 200. The cast truncates toward zero. A
		// height of 0 makes the ratio infinite, and the cast then gives Integer.MAX_VALUE for a
		// positive iY.
		float fTemp = fRatio * iY;
		
		return (int)fTemp;
	}
	
	
	/*************************************************
     Description: Apply a ratio based on the current screen size to an x coordinate
     Function: ApplyRatioX
     Parameters: (int iX, int width) 
     				width: the current width of the controller
     Return: integer
    *************************************************/
	public static int ApplyRatioX(int iX, int width)
	{
		//temporarily cast to float to perform sum, then later cast back to int
		
		//using hardcoded controller widths
		float fRatio = 800 / (float)width;			
		// Same as ApplyRatioY, against a width of 800. Example: width 1600 and iX 400 give ratio
		// 0.5 and a result of 200.
		float fTemp = fRatio * iX;
		
		return (int)fTemp;
	}
	
	
	/*************************************************
     Description: Try connecting to the address and port given by the string
     Function: pingtest
     Parameters: (String strIPAddress, int intPort) 
     				strIPAddress: the ipaddress/domainname in format 127.0.0.1 or www.yahoo.com
     				intPort: the port to connect to
     Return: TRUE if successful, FALSE if unsuccessful
     Notes: there are many types of firewall or timeout settings, we can only return success or failure here
    *************************************************/
	public static boolean pingtest(String strIPAddress, int intPort)
	{
		Tools.stat("pingtest", "Testing: " + strIPAddress + ":" + intPort);
		Socket socket = null;
		boolean bReachable = false;
		
		try 
		{
			socket = new Socket();
			// 1000 ms connect timeout. Success only means a TCP connection was accepted; nothing
			// is sent. A name that cannot be resolved fails here with UnknownHostException.
			socket.connect(new InetSocketAddress(strIPAddress, intPort), 1000);//1 sec timeout
			bReachable = true;
			
			Tools.stat("pingtest", "Succeeded: " + strIPAddress + ":" + intPort);
			return bReachable;
		}
		catch ( UnknownHostException e )
		{
			Tools.stat("pingtest", "unknownhostexception: " + e.getMessage());
			e.printStackTrace();
		}	    
		catch ( IOException e )
		{
			Tools.stat("pingtest", "IOException: " + e.getMessage());
			e.printStackTrace();
		}	
	    finally
	    {
	    	// This also runs on the success return, so the probe socket is always closed. Errors
	    	// from close are ignored.
	    	if(socket != null) 
	    	{
	    		try
	    		{
	    			socket.close();
	    		}
	    		catch(java.io.IOException e){}
	    	}
	    }
		
		return bReachable;
		
	}//pingtest

	
	/*************************************************
     Description: Open the facebook page in a browser
     Function: OpenFacebookLink
     Parameters: (Context context) 
     Return: None
    *************************************************/
	public static void OpenFacebookLink(Context context)
	{
		Tools.stat("Tools", "Opening facebook link");	    
		OpenLink("https://www.facebook.com/ExampleControllerApp", context);
	}

	/*************************************************
     Description: Open the google plus page in a browser
     Function: OpenGPlusLink
     Parameters: (Context context) 
     Return: None
    *************************************************/
	public static void OpenGPlusLink(Context context)
	{
		Tools.stat("Tools", "Opening gplus link");	    
		OpenLink("https://plus.google.com/b/000000000000000000000/000000000000000000000", context);
	}
	
	public static void OpenYoutubeLink(Context context)
	{
		Tools.stat("Tools", "Opening youtube link");	    
		OpenLink("http://www.youtube.com/user/exampledeveloper", context);
	}
	
	
	private static void OpenLink(String strURL, Context context)
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(strURL));
		// Needed when context is not an Activity, such as the application context; without it,
		// startActivity from such a context throws.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	
	/*************************************************
     Description: Convert from descriptive name to keyboard code int
     Function: GetKeyCodeFromDescription
     Parameters: (Context context, String strKeyCodeDescription) 
     				context: base context
     				strKeyCodeDescription: the keycode description eg a,b,enter
     Return: the index of the keycode, 0 if not found
   *************************************************/
	public static int GetKeyCodeFromDescription(Context context, String strKeyCodeDescription)
	{
		Tools.stat("Tools.GetKeyCodeFromDescription", "Finding: " + strKeyCodeDescription);
		
		// Returns the position in aKeyCodes, not a key code value. A match at index 0 and no match
		// both return 0.
		String[] sKeyCodeArrayDescrips = context.getResources().getStringArray(R.array.aKeyCodes);
		if(sKeyCodeArrayDescrips  == null || sKeyCodeArrayDescrips.length <= 0 ) return 0;
		
		//
		//Use an index based method
		for(int i = 0; i < sKeyCodeArrayDescrips.length; i++)
		{
			if(sKeyCodeArrayDescrips[i].equals(strKeyCodeDescription))
			{
				// Class_KeyCodes.sKeyCodeArrayValues is read at the same index, so it must be at
				// least as long as aKeyCodes.
				Tools.stat("Tools.GetKeyCodeFromDescription", "Found: " + Class_KeyCodes.sKeyCodeArrayValues[i]);
				return i;
			}
		} //for
		
		//
		//No keycode found
		return 0;
		
	}//GetKeyCodeFromDescription

	
	/*************************************************
     Description: Convert to a hex message given an integer
     Function: ConvertToHexMsg
     Parameters: (int iIntegerValue) 
     				iIntegerValue: needs to be the integer value to convert
     Return: STRING containing the hex value  
   *************************************************/
	public static String ConvertToHexMsg(int iIntegerValue)
	{
		//Convert the hex value to a string	 		
		String strHex = Integer.toHexString(iIntegerValue);
		// Locale.US keeps the case mapping independent of the device locale. Examples: 255 gives
		// "FF" and 10 gives "A", with no leading zeros. Negative values give eight digits of two's
		// complement, so -1 gives "FFFFFFFF".
		strHex = strHex.toUpperCase(Locale.US);

		return strHex;
	}//ConvertToHexMsg
	
}//class
