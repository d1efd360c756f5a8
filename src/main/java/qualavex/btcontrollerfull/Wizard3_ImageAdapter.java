/*
 * Builds a grid of controllers from the XML files in a btcontroller folder on external storage,
 * then fills in each controller's image on a background thread. The constructor creates the folder
 * under Tools.strExternalDataDir if it is absent, lists the XML files, sizes the shared Tools
 * arrays, takes names from the file names and starts the worker. The worker parses each file,
 * reads the controller_image attribute of the first btcontroller element, stores image paths by
 * the same index, and posts a grid redraw. Destroy raises a stop flag and blocks until the worker
 * leaves its loop, then drops references.
 */
package qualavex.btcontrollerfull;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Wizard3_ImageAdapter extends BaseAdapter implements Runnable{ 
    GridView gridView;
	String[] aExtControllersArray;
	Document dControllerXML;
	private String[] imgidControllerImagePath;
	/**
	 * Created with the adapter, so it binds to the constructing thread's Looper; runnables posted
	 * from the worker run there.
	 */
	private Handler 	mHandler = new Handler();

	/**
	 * Both fields are used only by the worker; sXmltext collects one file's text and is reset to
	 * "" after it is parsed.
	 */
	String line = "";
	String sXmltext = "";

    /**
     * Volatile so each thread sees the other's writes: Destroy sets the stop flag, the worker sets
     * the exit flag that Destroy waits on.
     */
    private volatile boolean blnStopLoading = false;
    private volatile boolean blnExitedForLoop = false;
     
    public Wizard3_ImageAdapter(Context c, GridView gv) { 
		gridView = gv;

		// Order matters: PopulateArraysFromSDCard sizes the arrays and then starts the worker that
		// reads them.
		CreateRequiredDirectories();
		PopulateArraysFromSDCard();
    }


	public static void CreateRequiredDirectories(){
		String strExternalDataDir = Tools.strExternalDataDir;


		// create external sd card directories
		File fImageDir = new File(strExternalDataDir, "btcontroller");
		if (!fImageDir.exists()) {
			Tools.stat("CreateRequiredDirectories", "Creating sdcard dirs");
			fImageDir.mkdirs();
		}
	}
    
	public static String[] getExtControllerList(File dir){
		List<String> lModels = new ArrayList<String>();

		// Only file names are kept, for example "robot.xml".
		if (dir.listFiles(new XMLFilter()).length > 0) {
		    for (File file : dir.listFiles(new XMLFilter())){
				lModels.add(file.getName());
			}
		}

		return ConvertToArray(lModels);
	}

	/**
	 * An empty list gives a zero-length array, so getCount later returns 0.
	 */
	private static String[] ConvertToArray(List<String> lModels){
		String[] aTemp = new String[lModels.size()];
		
		for (int i = 0; i < lModels.size(); i++)
			aTemp[i] = lModels.get(i);
		
		return aTemp;   
	}
    
   private void PopulateArraysFromSDCard()
    {  		  
	   try{
		   // When storage is not mounted nothing is listed, but the finally block still starts the
		   // worker, which finds aExtControllersArray null and sets the exit flag at once.
		   if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {  
	            File libFolder = new File(Environment.getExternalStorageDirectory(),"btcontroller");  
	            if(libFolder.exists()==true && libFolder.isDirectory() == true)
	            {
					aExtControllersArray = getExtControllerList(libFolder);

					// make space for ext controllers
					int iExtControllerCount = aExtControllersArray.length;
					// These three arrays share index i: display name, path handed to the bitmap
					// decoder, and path under the external storage root; the worker fills the last
					// two.
					Tools.controllersArray = new String[iExtControllerCount];
					imgidControllerImagePath = new String[iExtControllerCount];
					Tools.imagesArray = new String[iExtControllerCount];

	           		for (int i=0; i < iExtControllerCount; i++)
	           		{
	               		try{
		       				// Every ".xml" in the name is removed, so "robot.xml" shows as
		       				// "robot".
		       				Tools.controllersArray[i] = aExtControllersArray[i].replace(".xml", "");

		       				// Stays empty for any file whose image the worker cannot read.
		       				Tools.imagesArray[i] = "";
	               		}
	    				catch(Exception ex)
	    				{
	    					Log.e("Reading xml file", "Error reading xml file, may have moved or is missing: " + ex.getMessage().toString());
	    				}
					}
	            }
	        }
	   }catch(Exception e)
	   {
		   Log.e("Wizard3.External controllers", "Error occurred: " + e.toString());
	   }finally
	   {
			Tools.stat("Wizard3", "Starting contoller wizard thread");
				
			// Started in finally so the worker runs and sets blnExitedForLoop even after an error,
			// which Destroy depends on.
			Thread thread =  new Thread(this);
			thread.start();
	   }  
    }
        
    public View getView(int position, View convertView, ViewGroup parent) { 
		View v;
		try {
			LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
	
			if (convertView == null) {
				// inflate grid item layout
				v = vi.inflate(R.layout.wizard3griditem, null);
	
			}else{v = convertView;}
	
	
	
			// get controller name
			String controllerName = Tools.controllersArray[position];
	
	
	
	
			//controller name
			TextView textView = (TextView) v.findViewById(R.id.grid_item_text);
			textView.setText(controllerName);
	
			// get image from the string path
			ImageView imageView = (ImageView) v.findViewById(R.id.grid_item_image);
			// Decodes a sampled bitmap for a 150 by 80 target from the path the worker stored for
			// this position; the redraw posted by the worker calls getView again once that path is
			// set.
			imageView.setImageBitmap(BitmapTools.decodeSampledBitmap(imgidControllerImagePath[position], 150,80));
		}catch(Exception ex) {
			v = null;
			Tools.stat("Wizard3_Imageadapater", "GetView error: " + ex.getMessage());
		}
        return v; 
    } 
    
    public int getCount() { 
		int intControllerCount=0;

		try{
			// Covers controllersArray still being null, which yields a count of 0.
			intControllerCount=Tools.controllersArray.length;
		}catch(Exception ex){}

		return intControllerCount;
    } 
     
    public Object getItem(int position) { 
        return null; 
    } 
     
    public long getItemId(int position) { 
        return 0; 
    } 



	@Override
	public void run() {
		GetControllerImages();
	}


	/**
	 * Parses an in-memory string into a DOM tree; a parser configuration, SAX or I/O error returns
	 * null, and any other exception is logged and the still-null doc returned.
	 */
	public static Document XMLfromString(String xml){

        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
        try {
            
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is); 

            } catch (ParserConfigurationException e) {
                System.out.println("XML parse error: " + e.getMessage());
            	return null;
            } catch (SAXException e) {
                System.out.println("Wrong XML file structure: " + e.getMessage());
            	return null;
            } catch (IOException e) {
                System.out.println("I/O exeption: " + e.getMessage());
            	return null;
            }
        catch(Exception e){Tools.stat("XMLParser", "Doc: e: " + e.getMessage().toString());}
            
            return doc;

    }

	private void GetControllerImages() {
		boolean bCompletedXmlRead = false;

		// load controllers from sdcard
		Tools.stat("LoadControllerInfoFromXML", "Starting Thread for processing XMLs");

		// read external sdcard controller files
			
		if(aExtControllersArray!=null && aExtControllersArray.length>0)
		{
			blnStopLoading = false;
			blnExitedForLoop = false;
			
			// The stop flag is checked once per file, so Destroy waits at most for the file in
			// progress.
			for (int i=0; i<aExtControllersArray.length && !blnStopLoading; i++)
			{
				if(blnStopLoading == true)
				{
					Tools.stat("Wizard3","breaking from loop");
					break;
				}
				Tools.stat("Controllers", "Processing xml files: [" + i +"] = " + aExtControllersArray[i].toString());

				bCompletedXmlRead = false;
			
				InputStream instream = null;
				try {
					// open the controller xml file
					instream = new FileInputStream(Environment.getExternalStorageDirectory() + "/btcontroller/" + aExtControllersArray[i].toString());
				}
				catch (FileNotFoundException e) {
					Tools.stat("Wizard3","Controller loop e: " + e.getMessage());}
						
				// A file that could not be opened leaves instream null; its index is skipped and
				// its image stays "".
				if(instream != null)
				{
											
					InputStreamReader inputreader = new InputStreamReader(instream);
			 		BufferedReader buffreader = new BufferedReader(inputreader, 8192);
			 		
					try {
						// Each line is appended with "\n", rebuilding the whole file before
						// parsing.
						while (( line = buffreader.readLine()) != null) {
				 			sXmltext = sXmltext + line + "\n";
						}
						
						// set flag for xml file loaded ok
						bCompletedXmlRead = true;	
						instream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			 		
				// Parsing happens only after a full read; sXmltext is then cleared so the next
				// file starts empty.
				if(bCompletedXmlRead == true)
				{
					dControllerXML = XMLfromString(sXmltext);
					sXmltext = "";


					if(dControllerXML != null)
					{
						Tools.stat("XMLNodes", "Processing xml tree [" + i + "]");
						
				        NodeList nodes = dControllerXML.getElementsByTagName("btcontroller");
						        
				        String sControllerImage;
						
						try {	//a file without the controller or its image is passed over
						// read controller image
				        Node controllerImageNode = nodes.item(0).getAttributes().getNamedItem("controller_image");
				        // If the file has no btcontroller element or no controller_image
				        // attribute, a null here throws and the catch below skips this index.
				        sControllerImage = controllerImageNode.getNodeValue().toString();	
												
							// Two forms of the same image: Tools.strBTControllerDir plus the
							// attribute for getView, and the external storage root plus
							// "/btcontroller/" for Tools.imagesArray; controller_image="car.png"
							// gives ".../btcontroller/car.png".
							imgidControllerImagePath[i] = Tools.strBTControllerDir + sControllerImage;
							Tools.imagesArray[i] = Environment.getExternalStorageDirectory() + "/btcontroller/"+sControllerImage;
							
							// invalidateViews must run on the UI thread, so it is posted; posting
							// after each file lets images appear one at a time.
							mHandler.post(new Runnable() {
					            @Override
					            public void run() {
									if (gridView != null){
								    	gridView.invalidateViews();}
					            }
					        });

												
						} catch (Exception e) {
							Tools.stat("Wizard3", "Controller loop error: " + e.getMessage());
						}
					}			
				}				
			}
			
			Tools.stat("Wizard3","Exited for loop");
			// Set after the loop ends, whether it finished or was stopped, releasing the wait in
			// Destroy.
			blnExitedForLoop = true;
		}
		else
		{
			// nothing to load, let Destroy() return
			blnExitedForLoop = true;
		}
	}
	
	/**
	 * Blocks the calling thread, polling every 100 ms, until the worker reports it has left its
	 * loop; only then are the handler, file list, grid and document cleared, so the worker never
	 * sees them null mid-loop.
	 */
	public void Destroy()
	{	
		Tools.stat("Wizard3_ImageAdapter", "--------------DESTROY-------------");
		blnStopLoading = true;
		
		// allow time for thread to stop processing
		while(blnExitedForLoop == false){
			try {Thread.sleep (100); }
				catch (InterruptedException ex) {ex.printStackTrace();}
		}
		
		mHandler = null;
		aExtControllersArray = null;
		gridView = null;	
		dControllerXML = null;
	}
}
