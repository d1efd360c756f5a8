/*
 * Provides the editing surface for an on-screen controller layout: a SurfaceView that draws a
 * background image, a set of key tiles, up to two joystick tiles and a bottom row of Add tile,
 * Joystick and Settings buttons, and lets the user drag, resize and configure them. Setup loads
 * the bitmaps first, then the key code list, then the tiles. The tiles are either built fresh or
 * read from a saved XML file together with the screen size it was saved at. Touch events move or
 * resize the grabbed tile, open a menu on a double tap, and act on a bottom-row button only when
 * the finger lifts inside the button it went down on. The square array with iTileCount, the two
 * joystick tiles and the static Inputer fields are the state that the loaders, the touch handler,
 * the dialogs, render and SaveController all read and write. SaveController writes the layout back
 * as XML and stops the MainThread, which surfaceCreated starts and surfaceDestroyed joins before
 * recycling the bitmaps.
 */
package qualavex.btcontrollerfull;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Lint's ViewConstructor warning is suppressed because the only constructor takes the screen width
 * and height as extra arguments, so this view is built in code and cannot be inflated from a
 * layout file.
 */
@SuppressLint("ViewConstructor")
public class MainGamePanel extends SurfaceView implements SurfaceHolder.Callback 
{
	/**
	 * Log tag used for the shutdown messages in surfaceDestroyed.
	 */
	private static final String TAG = MainGamePanel.class.getSimpleName();
	/**
	 * Request code passed to startActivityForResult when the key code selector activity is opened
	 * from a tile menu, so its result can be told apart from others.
	 */
	private static final int KEYCODE_SELECT = 1336;
	
	/**
	 * Drawing thread bound to this view's holder; a new one is made on every surfaceCreated, and
	 * it is told to stop in surfaceDestroyed, on Exit and after a successful save.
	 */
	private MainThread thread;	
	Context context;
	/**
	 * Key tiles, drawn in index order so higher indices appear on top; every path that rebuilds
	 * this array also sets iTileCount to its length.
	 */
	private Class_Square[] square;	
	/**
	 * Starts at 4, so the first load of a new controller makes four tiles stacked at the screen
	 * center; later it always equals square.length.
	 */
	private int iTileCount = 4;	
	/**
	 * Result of handleActionDown: 0 for no hit, 1 for a hit that starts a move, 2 for a hit that
	 * starts a resize; reset to 0 at the end of every ACTION_DOWN.
	 */
	private int iTouchFound = 0;
	/**
	 * Index of the square being dragged; ACTION_MOVE and ACTION_UP read square[iSquareTouched],
	 * and release puts it back to 0.
	 */
	private int iSquareTouched = 0;
	/**
	 * Chooses, during ACTION_MOVE, between scaling and moving the grabbed tile; one flag serves
	 * the squares and both joystick tiles.
	 */
	private boolean bResize = false;
	/**
	 * Set when a finger goes down on the joystick tile, so ACTION_UP knows to restore that tile's
	 * bitmap and clear its touched state.
	 */
	private boolean bJoystick1Touched = false;
	private boolean bJoystick2Touched = false;
	/**
	 * True once some square has a real key code; the settings Save button refuses to write the
	 * file while it is false.
	 */
	boolean bOkToSave = false;
	/**
	 * GetNextUnusedKeyCodeAndPos starts its search at this index and nothing here changes it, so
	 * entry 0 of the key code list is never handed out by Assign unset tiles.
	 */
	int iPrevUnusedCodePos = 1;
	/**
	 * Index of the square whose tile menu is open; the menu's listeners read this field rather
	 * than their own argument.
	 */
	private int gClickedSquareId = 0;
	/**
	 * Double-tap memory shared by all instances because IsDoubleTap is static: time, position and
	 * id of the last tap that was not a double tap.
	 */
	private static long lprevTimeMillis = 0;
	private static long DOUBLETAPTIME = 700;
	private static float fPrevX = 0;
	private static float fPrevY = 0;
	/**
	 * Holds integer tile ids in a float; -1 is both the starting value and the id both joystick
	 * tiles report.
	 */
	private static float iPrevID = -1;
	/**
	 * Largest distance in pixels, on each axis separately, between two taps that still counts as a
	 * double tap.
	 */
	private static float DOUBLETAPDIST = 50;
	/**
	 * Per-move pointer deltas, converted into scale steps while resizing.
	 */
	private float xdiff = 0f;
	private float ydiff = 0f;
	/**
	 * Last pointer position seen while resizing, so each ACTION_MOVE adds only the movement since
	 * the previous event.
	 */
	private float prevx = 0f;
	private float prevy = 0f;
	/**
	 * Tile position minus the touch point at ACTION_DOWN, so a dragged tile keeps the spot where
	 * it was grabbed under the finger instead of jumping its corner to it.
	 */
	private float xoffset = 0f;
	private float yoffset = 0f;
	/**
	 * Defaults only; the constructor replaces them with its arguments and surfaceChanged does not
	 * update them, so all hit tests and saved sizes use the constructor's values.
	 */
	private int width = 480;
	private int height = 800;
	/**
	 * Scale given to new and reset key tiles; INITIALDPADSCALE does the same for joystick tiles.
	 */
	private float INITIALSCALE = 3.0f;
	private float INITIALDPADSCALE = 3.0f;
	/**
	 * Set on ACTION_DOWN over a bottom-row button and cleared on ACTION_UP, where the button only
	 * acts if the release is still inside it.
	 */
	boolean bPlusDown = false;
	boolean bSettingsDown = false;
	boolean bJoystick1ButtonDown = false;
	boolean bJoystick2ButtonDown = false;
	int iNextUnusedKey = 1;
	
	/**
	 * Tile and button bitmaps, all decoded in LoadBitmaps and recycled in surfaceDestroyed before
	 * the next surfaceCreated decodes them again.
	 */
	private Bitmap bmBlue;
	private Bitmap bmRed;
	private Bitmap bmWhite;
	private Bitmap bmGreen;
	private Bitmap bmController;
	private Bitmap bmPlus;
	private Bitmap bmCEdit;
	private Bitmap bmJoystickButton;
	/**
	 * Paint for the button labels; LoadBitmaps sets its size from the settings button width so the
	 * words scale with the buttons.
	 */
	private Paint pButtonWord;
	private String sAddTileWord, sJoystickWord, sSettingsWord;
	private Bitmap bmJoystick;
	private Class_Square joystickTile1;
	private Class_Square joystickTile2;
	/**
	 * Screen density, used to turn fixed dialog sizes in dp into pixels.
	 */
	float fDpiscale = 1.0f;
	/**
	 * Numeric key codes as strings; index j here is treated as the same key as entry j of the
	 * aKeyCodes list shown in the spinners, so both resource arrays must stay in the same order.
	 */
	String[] sKeyCodesArray;
	/**
	 * Spinner of the most recently opened tile menu, kept so setKeycodeResult can change its
	 * selection after the selector activity returns.
	 */
	private Spinner spKeys;
	
	/**
	 * Loads bitmaps before tiles because the tiles are built with them, and reads the key code
	 * list before LoadTiles because loading a saved file looks up each code in it; the thread is
	 * created but only started in surfaceCreated.
	 */
	public MainGamePanel(Context context, int w, int h) 
	{
		super(context);
		// Registers for the surface callbacks, which drive the thread start and shutdown.
		getHolder().addCallback(this);
		Tools.stat("MaingGamePanel", "MainGamePanel constructor: w=" + w + ", h=" + h);
		this.context = context;
		width = w;
		height = h;
		fDpiscale = this.context.getResources().getDisplayMetrics().density;
		LoadBitmaps();		
		// Must be filled before LoadTiles, which parses every entry when matching saved key codes
		// to list positions.
		sKeyCodesArray = getResources().getStringArray(R.array.aKeyCodesvalues);		
		LoadTiles(Inputer.sControllerName);
		thread = new MainThread(getHolder(), this);
		// Focus is requested so onKeyDown receives the back key.
		requestFocus();
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	/**
	 * The back key on its first press, not its auto-repeats, opens the exit dialog and is
	 * consumed; every other key, and repeats, go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
		boolean bReturn = true;
		if (Tools.SDK < 5)
		{
		    if (keyCode == KeyEvent.KEYCODE_BACK && msg.getRepeatCount() == 0) 
		    {
		        onBackPressed();
		    } 
		    else
		        bReturn = super.onKeyDown(keyCode, msg);
		}
		else
		{
		    if (keyCode == KeyEvent.KEYCODE_BACK && msg.getRepeatCount() == 0) 
		    {
		        onBackPressed();
		    }
		    else
		        bReturn = super.onKeyDown(keyCode, msg);
		}
		return bReturn;
	}
	
	/**
	 * Builds the tiles either fresh or from the saved file; because surfaceCreated calls it again,
	 * a new controller is rebuilt from the current iTileCount, so tiles added or deleted so far
	 * keep their count but return to the center without key codes.
	 */
	private void LoadTiles(String sControllerName)
	{
		
		Tools.stat("LoadTiles", "Loading tiles for: " + sControllerName);
		if (!Inputer.bEditExisting)
		{
			// A zero count is raised to one so there is always a tile to touch and index 0 of the
			// array is valid for the touch handler.
			Tools.stat("LoadTiles", "New controller, adding 4 tiles");
			// new controller loaded, add 4 tiles
			if (iTileCount == 0)
				iTileCount = 1; // start with at least 1 tile
				// All squares start at the same center point with the initial scale, so they lie
				// stacked until dragged apart.
				square = new Class_Square[iTileCount];
				for (int i=0; i<iTileCount; i++)
				{
					square[i] = new Class_Square(bmBlue,
									  width/2, 
									  height/2);
					square[i].setScale(INITIALSCALE, INITIALSCALE);
				}
				// Joystick tiles are made only when Inputer asks for them, and the matching
				// TileExists flag is kept in step because render and the touch handler use it to
				// show or hide the bottom-row joystick buttons.
				if (Inputer.bJoystick1)
				{
					joystickTile1 = new Class_Square(bmJoystick,
									  100, 
									  150);
					joystickTile1.setScale(INITIALDPADSCALE, INITIALDPADSCALE);
					Inputer.bJoystick1TileExists = true;
				}
				else
				{
					Inputer.bJoystick1TileExists = false;
				}
				
				if (Inputer.bJoystick2)
				{
					joystickTile2 = new Class_Square(bmJoystick,
									  100, 
									  150);
					joystickTile2.setScale(INITIALDPADSCALE, INITIALDPADSCALE);
					Inputer.bJoystick2TileExists = true;
				}
				else
				{
					Inputer.bJoystick2TileExists = false;
				}
		}
		else
		{
			// Editing an existing controller: everything, joysticks included, comes from the XML
			// file.
			Tools.stat("LoadTiles", "Loading pre-existing tiles: " + sControllerName);
			LoadExistingXMLTiles(sControllerName);
		}
	}

	/**
	 * Reads the controller file, parses it as DOM and copies tiles and joystick data into Inputer,
	 * then rebuilds the square array from Inputer.tiles; on any read or parse failure it shows a
	 * toast and still ends with at least one square.
	 */
	private void LoadExistingXMLTiles(String sControllerNameWithExt)
	{
		// The name may arrive with or without the extension; only one .xml is ever appended.
		if (!sControllerNameWithExt.endsWith(".xml"))
			sControllerNameWithExt += ".xml";
		boolean bCompletedXmlRead = false;
		String sXmltext = "";
		// Inputer's tile list and joystick codes are cleared first so a failed or partial read
		// does not mix with a previous controller's data.
		Inputer.ClearTiles();
		Inputer.ResetJoystickCodes();
		
		InputStream instream = null;
		try 
		{
			// A missing file leaves instream null, which skips the read and parse and falls
			// through to the one-blank-tile fallback below.
			instream = new FileInputStream(Tools.strBTControllerDir + sControllerNameWithExt.toString());	
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			Toast.makeText(context, getResources().getString(R.string.error_while_loading_controller), Toast.LENGTH_LONG).show();
		}
		
		if (instream != null)
		{
		    InputStreamReader inputreader = new InputStreamReader(instream);
		    BufferedReader buffreader = new BufferedReader(inputreader, 8192);
		    String line = null;
	
		    try 
		    {
		        while (( line = buffreader.readLine()) != null) 
		               sXmltext += line + "\n"; 
		        bCompletedXmlRead = true;
		        instream.close();
		     } 
		     catch (IOException e) 
		     {
		    	 e.printStackTrace();
		    }
		}
		
		// Parsing only starts if the read loop reached end of file without an IOException.
		if (bCompletedXmlRead)
		{
	     	Document dControllerXML = XMLfromString(sXmltext);
	     	if (dControllerXML != null)
	     	{	
	     		// The root element's attributes record the screen size the layout was saved at; a
	     		// file with no btcontroller element makes item(0) null, and the resulting
	     		// exception ends up in the catch below with a toast.
	     		NodeList nodes = dControllerXML.getElementsByTagName("btcontroller"); 									//Get the root node
	     		try
	     		{	     		
		     		float xmlScreenWidth = Float.parseFloat(nodes.item(0).getAttributes().getNamedItem("screen_width").getNodeValue().toString());
		     		float xmlScreenHeight = Float.parseFloat(nodes.item(0).getAttributes().getNamedItem("screen_height").getNodeValue());
		     		// Ratios map saved pixels to this screen, e.g. a layout saved at width 480
		     		// shown at width 720 gives fRatioX 1.5.
		     		float fRatioX = (float)width/xmlScreenWidth;
		     		float fRatioY = (float)height/xmlScreenHeight;
		     		nodes = dControllerXML.getElementsByTagName("tile"); 							//Refine nodes to scan for just tile items
		     		// iTileCount is set here only as the loop bound; it is set again from
		     		// Inputer.iTileCount once loading ends.
		     		iTileCount = nodes.getLength();
		     		for (int i = 0 ; i < iTileCount; i++)
		    	 	{
		     			// Every tile needs all five attributes; a missing or non-numeric one
		     			// throws and stops the remaining tiles, keeping those already added.
		     			int iKeycode = Integer.parseInt(nodes.item(i).getAttributes().getNamedItem("keycode").getNodeValue());	// get keycode
		     			float fxpos = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem("x_position").getNodeValue().toString()); // get x_pos
		     			float fypos = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem("y_position").getNodeValue()); 	// get y_pos
		    			float fxscale = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem("x_scale").getNodeValue()); 	// get x_scale
		    			float fyscale = Float.parseFloat(nodes.item(i).getAttributes().getNamedItem("y_scale").getNodeValue()); 	// get y_scale
		     			// Both the saved and the current screen sizes are passed so Inputer can
		     			// place the tile for this screen.
		     			Inputer.AddTile(iKeycode,fxpos,fypos,fxscale,fyscale,xmlScreenWidth, xmlScreenHeight, width, height);
		    	 	}
		     		
		     		//////// Load D-Pad (Joystick 1) tile
		     		NodeList dpad_node = dControllerXML.getElementsByTagName("dpad"); 							//Scan for the dpad item
		    	 	// Only the first dpad element is used; its absence switches joystick 1 off
		    	 	// entirely.
		    	 	if (dpad_node.getLength() > 0) // if there is a dpad in the xml file, add it to the interface
		    	 	{
		    	 		int dpad_x_pos = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("x_position").getNodeValue().toString()); // get x_pos
		    			int dpad_y_pos = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("y_position").getNodeValue());
		    			float dpad_x_scale = Float.parseFloat(dpad_node.item(0).getAttributes().getNamedItem("x_scale").getNodeValue());
		    			float dpad_y_scale = Float.parseFloat(dpad_node.item(0).getAttributes().getNamedItem("y_scale").getNodeValue());
		    			
		    			// Key codes are read in their own try so a file without them still loads
		    			// the joystick tile, keeping the values ResetJoystickCodes set.
		    			try
		    			{
			    			int intJoyUpKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("up_keycode").getNodeValue());
			    			int intJoyDownKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("down_keycode").getNodeValue());
			    			int intJoyLeftKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("left_keycode").getNodeValue());
			    			int intJoyRightKeycode = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("right_keycode").getNodeValue());
			    			Inputer.iJoyUpKeycode = intJoyUpKeycode;
			    			Inputer.iJoyDownKeycode =intJoyDownKeycode;
			    			Inputer.iJoyLeftKeycode = intJoyLeftKeycode;
			    			Inputer.iJoyRightKeycode = intJoyRightKeycode;
		    			}
		    			catch(Exception ex)
		    			{
		    				Log.e("ProcessTiles", "Error parsing J keycodes");
		    			}
		    			
		    			// Same for the standard key codes, which are read separately so one
		    			// missing set does not lose the other.
		    			try
			    		{				
		    				int intJoyUpKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("up_std_keycode").getNodeValue());
			    			int intJoyDownKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("down_std_keycode").getNodeValue());
			    			int intJoyLeftKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("left_std_keycode").getNodeValue());
			    			int intJoyRightKeycodeStandard = Integer.parseInt(dpad_node.item(0).getAttributes().getNamedItem("right_std_keycode").getNodeValue());			
			    			Inputer.iJoyUpKeycodeStandard = intJoyUpKeycodeStandard;
			    			Inputer.iJoyDownKeycodeStandard =intJoyDownKeycodeStandard;
			    			Inputer.iJoyLeftKeycodeStandard = intJoyLeftKeycodeStandard;
			    			Inputer.iJoyRightKeycodeStandard = intJoyRightKeycodeStandard;	    			
			    		}
			    		catch(Exception ex)
			    		{
			    			Log.e("ProcessTiles", "Error parsing J std keycodes");
			    		}	
		    			// The position variables are ints, so the compound assignment truncates: a
		    			// saved x of 101 with ratio 1.5 gives 151.5, stored as 151; scales stay
		    			// float, so 3.0 becomes 4.5.
		    			dpad_x_scale *= fRatioX;
		    			dpad_y_scale *= fRatioY;
		    			dpad_x_pos *= fRatioX;
		    			dpad_y_pos *= fRatioY;
		    			
		    			
		    			// The tile is created from the scaled values and both joystick flags are
		    			// raised so the bottom-row joystick button is hidden.
		    			joystickTile1 = new Class_Square(bmJoystick, dpad_x_pos, dpad_y_pos);
		    			joystickTile1.setScale(dpad_x_scale, dpad_y_scale);
		    			Inputer.bJoystick1 = true;
		    			Inputer.bJoystick1TileExists = true;
		    	 	}
		    	 	else
		    	 	{
		    	 		Inputer.bJoystick1 = false;
		    	 		Inputer.bJoystick1TileExists = false;
		    	 	}
		    	 	
		    	 	//////// Load Joystick 2 tile
		    	 	NodeList dpad2_node = dControllerXML.getElementsByTagName("dpad2"); 				//Scan for the dpad2 item
		    	 	// The second joystick follows the same rules as the first, reading the dpad2
		    	 	// element into Inputer's Joy2 fields.
		    	 	if (dpad2_node.getLength() > 0) // if there is a dpad2 in the xml file, add it to the interface
		    	 	{
		    	 		int dpad2_x_pos = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("x_position").getNodeValue().toString()); // get x_pos
		    			int dpad2_y_pos = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("y_position").getNodeValue());
		    			float dpad2_x_scale = Float.parseFloat(dpad2_node.item(0).getAttributes().getNamedItem("x_scale").getNodeValue());
		    			float dpad2_y_scale = Float.parseFloat(dpad2_node.item(0).getAttributes().getNamedItem("y_scale").getNodeValue());
		    			
		    			try
		    			{
			    			int intJoyUpKeycode = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("up_keycode").getNodeValue());
			    			int intJoyDownKeycode = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("down_keycode").getNodeValue());
			    			int intJoyLeftKeycode = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("left_keycode").getNodeValue());
			    			int intJoyRightKeycode = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("right_keycode").getNodeValue());
			    			Inputer.iJoy2UpKeycode = intJoyUpKeycode;
			    			Inputer.iJoy2DownKeycode =intJoyDownKeycode;
			    			Inputer.iJoy2LeftKeycode = intJoyLeftKeycode;
			    			Inputer.iJoy2RightKeycode = intJoyRightKeycode;
		    			}
		    			catch(Exception ex)
		    			{
		    				Log.e("ProcessTiles", "Error parsing J keycodes");
		    			}
		    			
		    			try
			    		{				
		    				int intJoyUpKeycodeStandard = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("up_std_keycode").getNodeValue());
			    			int intJoyDownKeycodeStandard = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("down_std_keycode").getNodeValue());
			    			int intJoyLeftKeycodeStandard = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("left_std_keycode").getNodeValue());
			    			int intJoyRightKeycodeStandard = Integer.parseInt(dpad2_node.item(0).getAttributes().getNamedItem("right_std_keycode").getNodeValue());			
			    			Inputer.iJoy2UpKeycodeStandard = intJoyUpKeycodeStandard;
			    			Inputer.iJoy2DownKeycodeStandard =intJoyDownKeycodeStandard;
			    			Inputer.iJoy2LeftKeycodeStandard = intJoyLeftKeycodeStandard;
			    			Inputer.iJoy2RightKeycodeStandard = intJoyRightKeycodeStandard;	    			
			    		}
			    		catch(Exception ex)
			    		{
			    			Log.e("ProcessTiles", "Error parsing J std keycodes");
			    		}	
		    			// The same int truncation applies to the second joystick's position.
		    			dpad2_x_scale *= fRatioX;
		    			dpad2_y_scale *= fRatioY;
		    			dpad2_x_pos *= fRatioX;
		    			dpad2_y_pos *= fRatioY;
		    			joystickTile2 = new Class_Square(bmJoystick, dpad2_x_pos, dpad2_y_pos);
		    			joystickTile2.setScale(dpad2_x_scale, dpad2_y_scale);
		    			Inputer.bJoystick2 = true;
		    			Inputer.bJoystick2TileExists = true;
		    	 	}
		    	 	else
		    	 	{
		    	 		Inputer.bJoystick2 = false;
		    	 		Inputer.bJoystick2TileExists = false;
		    	 	}
	     		}
	     		catch (Exception ex)
	     		{	     		
      			// Any exception in the attribute parsing lands here, so a damaged file reports the
      			// generic loading error and keeps whatever tiles were added before the failure.
      			Toast.makeText(context, getResources().getString(R.string.error_while_loading_controller), Toast.LENGTH_LONG).show();
      			Tools.stat("MainGamePanel", "error: " + ex.getMessage());	     	
	     		}
	     	}
	     	else
	     	{
          		// A null document means XMLfromString could not parse the text.
          		Toast.makeText(context, getResources().getString(R.string.error_while_loading_controller_tiles), Toast.LENGTH_LONG).show();
	     	}
		}
		// The current width and height fill both screen-size slots, the same pairing the tile
		// would have had if it had been saved on this screen.
		if (Inputer.iTileCount == 0)	// none read: start with one blank tile, as a new controller does
			Inputer.AddTile(0, width/2, height/2, INITIALSCALE, INITIALSCALE, width, height, width, height);
		// The array is rebuilt from Inputer rather than from the XML nodes, so tiles from the
		// fallback and from a partial read are handled the same way.
		square = new Class_Square[Inputer.iTileCount];
		iTileCount = Inputer.iTileCount;	// one square a tile
  		for (int i=0; i<Inputer.iTileCount; i++)
  		{	
  			Class_Tile tTmp = Inputer.tiles.get(i);
  			// Key codes 0 and -1 mark an unassigned tile: it stays blue and not completed, while
  			// any other code makes it green and completed and allows saving.
  			if ((tTmp.iKeycode != 0) && (tTmp.iKeycode != -1))
  			{
  				square[i] = new Class_Square(bmGreen,
  								  width/2, 
  								  height/2);
  				square[i].iColor = Color.GREEN;
  				square[i].bCompleted = true;
  				bOkToSave = true;
  			}
  			else
  			{
  				square[i] = new Class_Square(bmBlue,
	  							  width/2, 
	  							  height/2);
  				square[i].iColor = Color.BLUE;
  			}
  			
  			// Finds the spinner position of the tile's key code; a code not in the list leaves
  			// position 0, so its menu preselects the first entry.
  			int iPos = 0;
  			for (int j=0; j<sKeyCodesArray.length; j++)
  			{
  				if (tTmp.iKeycode == Integer.parseInt(sKeyCodesArray[j]))
  				{
  					iPos = j;
  					break;
  				}
  			}
  			// Squares are created at the center and then moved, so the saved position and scale
  			// override the defaults.
  			square[i].setScale(tTmp.fxscale, tTmp.fyscale);
  			square[i].setKeyCode(tTmp.iKeycode, iPos);
  			// Positions are truncated to whole pixels.
  			square[i].setX((int)tTmp.fxpos);
  			square[i].setY((int)tTmp.fypos);
  		}
	}

	//Parse xml
	public Document XMLfromString(String xml)
	{

	    // Parses the given text into a DOM document; DOCTYPE declarations are refused when the
	    // parser supports that feature, and a configuration, structure or I/O error makes it
	    // return null, which the caller reports with a toast.
	    Document doc = null;
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    try
	    {
	    	// reject DOCTYPE declarations so no external entities get resolved
	    	dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
	    }
	    catch (ParserConfigurationException e)
	    {
	    	// feature not supported by this parser, continue with its defaults
	    }
	     try 
	     {
		     DocumentBuilder db = dbf.newDocumentBuilder();
		     InputSource is = new InputSource();
		     is.setCharacterStream(new StringReader(xml));
		     doc = db.parse(is); 
	     } 
	     catch (ParserConfigurationException e) 
	     {
		     System.out.println("XML parse error: " + e.getMessage());
		     return null;
	     } 
	     catch (SAXException e) 
	     {
	    	 System.out.println("Wrong XML file structure: " + e.getMessage());
		     return null;
	     } 
	     catch (IOException e) 
	     {
	    	 System.out.println("I/O exeption: " + e.getMessage());
		     return null;
	     }
	     catch (Exception e)
	     {
	    	// Any other exception is only logged, and doc keeps whatever value it had, which is
	    	// null unless parse returned.
	    	Log.e("XMLParser", "Doc: e: " + e.getMessage().toString());
	     }
		return doc;
	}
	
	/**
	 * Decodes every bitmap and button label; all steps share one try, so an exception leaves the
	 * later fields null, and render and onTouchEvent catch the errors that follow.
	 */
	private void LoadBitmaps()
	{
		try
		{
			Tools.stat("LoadBitmaps", "Loading tile bm's");
			bmBlue = BitmapFactory.decodeResource(getResources(), R.drawable.blue_square);
			bmRed = BitmapFactory.decodeResource(getResources(), R.drawable.red_square);
			bmWhite = BitmapFactory.decodeResource(getResources(), R.drawable.white_square);
			bmGreen = BitmapFactory.decodeResource(getResources(), R.drawable.green_square);
			bmJoystick = BitmapFactory.decodeResource(getResources(), R.drawable.joystick_square);
			
			// The controller background is read from the controller directory, downsampled to
			// about 800 by 480, then stretched below to the full screen size.
			bmController = BitmapTools.decodeSampledBitmap(Tools.strBTControllerDir + Inputer.sControllerImageFilename, 800, 480);
			Tools.stat("LoadBitmaps", "Loading controller bm: " + Environment.getExternalStorageDirectory() + "/btcontroller/" + Inputer.sControllerImageFilename);
			// An unreadable or missing image falls back to the bundled error image, which is not
			// stretched.
			if (bmController == null)
				bmController = BitmapTools.decodeSampledResourceBitmap(getResources(), R.drawable.errorcontroller, 800, 480);
			else
			{
				Matrix matrix = new Matrix();
				// Separate x and y factors stretch the image to the screen without keeping its
				// aspect ratio, e.g. 800x480 onto 1280x720 gives 1.6 and 1.5.
				matrix.postScale((float)Tools.intScreenWidth / bmController.getWidth(), (float)Tools.intScreenHeight / bmController.getHeight());
				bmController = Bitmap.createBitmap(bmController, 0, 0, bmController.getWidth(), bmController.getHeight(), matrix, true);
			}
			
			Tools.stat("LoadBitmaps", "Loading screen settings bm's");
			bmPlus = BitmapFactory.decodeResource(getResources(), R.drawable.plusbutton);
			bmJoystickButton = BitmapFactory.decodeResource(getResources(), R.drawable.joystickbutton);
			
			bmCEdit = BitmapFactory.decodeResource(getResources(), R.drawable.cedit_settingsbutton);
			pButtonWord = new Paint(Paint.ANTI_ALIAS_FLAG);
			pButtonWord.setColor(Color.WHITE);
			pButtonWord.setTextAlign(Paint.Align.CENTER);
			// Integer division: a 120 px wide settings button gives 24 px text.
			pButtonWord.setTextSize(bmCEdit.getWidth() / 5);
			sAddTileWord = getResources().getString(R.string.add_tile);
			sJoystickWord = getResources().getString(R.string.joystick);
			sSettingsWord = getResources().getString(R.string.settings);
		}
		catch(Exception ex)
		{
			Tools.stat("MainGamePanel", "Error in getbitmaps(): " + ex.getMessage());
		}
	}
	
	/**
	 * Shows the leave dialog: Exit stops the thread and closes the activity without saving, Cancel
	 * only closes the dialog, and Save writes the file first.
	 */
	public void onBackPressed() 
	{
	       AlertDialog.Builder alert = new AlertDialog.Builder(context);	 
	        alert.setTitle(getResources().getString(R.string.exit));
	        alert.setMessage(getResources().getString(R.string.exit_and_discard));
	 
	        alert.setPositiveButton(getResources().getString(R.string.exit), new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int whichButton) 
	            {
	               thread.setRunning(false);
		           ((Activity)context).finish();
	            }
	        });
	 
	        alert.setNegativeButton(getResources().getString(R.string.cancel),
	                new DialogInterface.OnClickListener() 
	        	{
	                    public void onClick(DialogInterface dialog, int whichButton) 
	                    {
	                    }
	                });
	        
	        // Save writes only tiles that have key codes, and a failed write returns early so the
	        // activity stays open and the layout is not lost.
	        alert.setNeutralButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() 
	        {
	            public void onClick(DialogInterface dialog, int whichButton) 
	            {
	            	if (!SaveController(false))
	            		return;
    	        	thread.setRunning(false);
		            ((Activity)context).finish();                    
	            }
	        });
	        
	        
	        alert.show();
	}

	/**
	 * Size changes are ignored; width and height keep the values given to the constructor.
	 */
	@Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
	}

	/**
	 * Every new surface reloads bitmaps, the key code list and tiles, because surfaceDestroyed
	 * recycled the bitmaps and dropped the squares.
	 */
	@Override public void surfaceCreated(SurfaceHolder holder) 
	{
		Tools.stat("MainGamePanel", "surfaceCreated");
		Tools.stat("MainGamePanel", "Thread state: " + thread.getState());
		fDpiscale = context.getResources().getDisplayMetrics().density;
		LoadBitmaps();		
		
		sKeyCodesArray = getResources().getStringArray(R.array.aKeyCodesvalues);
		
		LoadTiles(Inputer.sControllerName);
		
		// A fresh thread is made each time because a Java Thread cannot be started twice;
		// setRunning(true) comes before start so the loop sees the flag from its first pass.
		thread = new MainThread(getHolder(), this);
		Tools.stat("MainGamePanel", "starting thread");
		// start the game loop thread
	    thread.setRunning(true);
	    thread.start();
	}
		
	/**
	 * Stops the drawing thread before freeing anything it draws, then recycles the bitmaps and
	 * drops the squares.
	 */
	@Override public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Tools.stat("surfaceDestroyed", "Surface is being destroyed");
		boolean retry = true;
		// Retries the join until it completes without interruption, sleeping 200 ms after each
		// attempt, the successful one included.
		while(retry) 
		{
			try 
			{
				Tools.stat("surfaceDestroyed", "trying to kill game thread");
				thread.setRunning(false);
				thread.join();
				retry = false;
			} 
			catch (InterruptedException e) 
			{
				Log.e("surfaceDestroyed", e.getMessage().toString());
			}
			
	    	try 
	    	{
				Thread.sleep(200);
			} 
	    	catch (InterruptedException e)
	    	{
				e.printStackTrace();
			}
		}
		Tools.stat(TAG, "Thread was shut down cleanly");
		
		Tools.stat(TAG, "Cleaning up bitmaps");
		
		// Cleanup Bitmaps
		if (bmBlue != null)
			bmBlue.recycle();
		if (bmRed != null)
			bmRed.recycle();
		if (bmWhite != null)
			bmWhite.recycle();
		if (bmGreen != null)
			bmGreen.recycle();
		if (bmController != null)
			bmController.recycle();
		if (bmPlus != null)
			bmPlus.recycle();
		if (bmCEdit != null)
			bmCEdit.recycle();
		if (bmJoystickButton != null)
			bmJoystickButton.recycle();
		// Each square is destroyed and the array set to null; iTileCount is left as it is and
		// LoadTiles rebuilds both on the next surfaceCreated.
		if (square != null)
		{
			for (int i=0; i<square.length; i++)
			{
				square[i].destroy();
				square[i] = null;
			}
		}
		square = null;
	}

	// Click events
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		// Handles one touch event per call; every exception is only logged and the method always
		// returns true so the view keeps getting the rest of the gesture.
		try
		{
			// The bottom row is split into slots one settings-button wide: the first is Add tile,
			// the last is Settings, and the second and third are the joystick buttons, live only
			// while that joystick tile is absent.
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				//Settings + button
				if (event.getX() >= 0 && event.getX() <= bmCEdit.getWidth()
						&& event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height) 
				{
					bPlusDown = true;
				}
				//Settings. button
				else if (event.getX() >= width-bmCEdit.getWidth() && event.getX() <= width
						&& event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height) 
				{
					bSettingsDown = true;
				}
				// Joystick 1 button
				else if (event.getX() > bmCEdit.getWidth() && event.getX() <= bmCEdit.getWidth()*2
						&& event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height
						&& !Inputer.bJoystick1TileExists) 
				{
					bJoystick1ButtonDown = true;
				}
				// Joystick 2 button
				else if (event.getX() > bmCEdit.getWidth()*2 && event.getX() <= bmCEdit.getWidth()*3
						&& event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height
						&& !Inputer.bJoystick2TileExists) 
				{
					bJoystick2ButtonDown = true;
				}
				else // check to see if a tile was pressed
				{
					// Joystick tiles are tested before squares because render draws them last, so
					// they lie on top.
					if (joystickTile1 != null)
					{
						iTouchFound = joystickTile1.handleActionDown((int)event.getX(), (int)event.getY());
						if (iTouchFound == 1)
						{
							bJoystick1Touched = true;
							joystickTile1.setBitmap(bmRed, Color.RED);
							bResize = false;
							xoffset = joystickTile1.getX() - event.getX();
							yoffset = joystickTile1.getY() - event.getY();
							// Only a grab on the tile body, not a resize grab, counts toward a
							// double tap; both joysticks report id -1.
							if (IsDoubleTap(System.currentTimeMillis(), -1, event.getX(), event.getY()))
								ShowJoystickTileMenu(1);								
						}
						else if (iTouchFound == 2)
						{
							bJoystick1Touched = true;
							joystickTile1.setBitmap(bmRed, Color.RED);
							bResize = true;
							prevx = event.getX();
							prevy = event.getY();
						}
					}
										
					// The second joystick is tested only if the first was missed.
					if (iTouchFound == 0) // joystick 1 was not pressed, check joystick 2
					{
						if (joystickTile2 != null)
						{
							iTouchFound = joystickTile2.handleActionDown((int)event.getX(), (int)event.getY());
							if (iTouchFound == 1)
							{
								bJoystick2Touched = true;
								joystickTile2.setBitmap(bmRed, Color.RED);
								bResize = false;
								xoffset = joystickTile2.getX() - event.getX();
								yoffset = joystickTile2.getY() - event.getY();
								if (IsDoubleTap(System.currentTimeMillis(), -1, event.getX(), event.getY()))
									ShowJoystickTileMenu(2);
							}
							else if (iTouchFound == 2)
							{
								bJoystick2Touched = true;
								joystickTile2.setBitmap(bmRed, Color.RED);
								bResize = true;
								prevx = event.getX();
								prevy = event.getY();
							}
						}
					}
							
					if (iTouchFound == 0)
					{					
						// Squares are searched from the last to the first so the one drawn on top
						// wins when tiles overlap; the first hit stops the search.
						for (int i=iTileCount-1; i>=0; --i)
						{
							iTouchFound = square[i].handleActionDown((int)event.getX(), (int)event.getY());
							if (iTouchFound == 1)
							{						
								iSquareTouched = i;
								square[iSquareTouched].setBitmap(bmRed, Color.RED);
								bResize = false;
								xoffset = square[iSquareTouched].getX() - event.getX();
								yoffset = square[iSquareTouched].getY() - event.getY();
								
								if (IsDoubleTap(System.currentTimeMillis(), iSquareTouched, event.getX(), event.getY()))
									ShowTileMenu(iSquareTouched);
								break;
							}
							else if (iTouchFound == 2)
							{
								iSquareTouched = i;
								square[iSquareTouched].setBitmap(bmRed, Color.RED);
								bResize = true;
								prevx = event.getX();
								prevy = event.getY();
								break;
							}
						}
					}				
				}
				// Cleared so the next ACTION_DOWN starts with no hit.
				iTouchFound = 0;			
			}
			
			// A move affects only tiles marked as touched by handleActionDown; the square check
			// comes first and uses the last touched index.
			if(event.getAction() == MotionEvent.ACTION_MOVE)
			{
				if (iTileCount > 0)
				{
					if (square[iSquareTouched].isTouched())
					{
						if (bResize)
						{
							xdiff = (event.getX() - prevx);
							ydiff = (event.getY() - prevy);
							// The deltas are divided by integer steps: at height 800 and width 480
							// the divisors are 40 and 16, so 40 px to the right adds 1.0 to the x
							// scale and 16 px down adds 1.0 to the y scale.
							xdiff /= (height/20);
							ydiff /= (width/30);
							prevx = event.getX();
							prevy = event.getY();
							square[iSquareTouched].setScale(square[iSquareTouched].getScaleX()+xdiff, square[iSquareTouched].getScaleY()+ydiff);
						}
						else
						{
							// A square turns white while it is being dragged, and release restores
							// its color.
							square[iSquareTouched].setBitmap(bmWhite, Color.WHITE);
							square[iSquareTouched].setX((int)(event.getX() + xoffset));
							square[iSquareTouched].setY((int)(event.getY() + yoffset));
						}
					}
				}
				
				if (joystickTile1 != null)
				{
					if (joystickTile1.isTouched())
					{
						if (bResize)
						{
							xdiff = (event.getX() - prevx);
							ydiff = (event.getY() - prevy);
							xdiff /= (height/20);
							ydiff /= (width/30);
							prevx = event.getX();
							prevy = event.getY();
							// Joystick tiles add the x step to both scales, so horizontal drag
							// alone changes their size and both axes grow by the same amount.
							joystickTile1.setScale(joystickTile1.getScaleX()+xdiff, joystickTile1.getScaleY()+xdiff);
						}
						else
						{
							joystickTile1.setBitmap(bmWhite, Color.WHITE);
							joystickTile1.setX((int)(event.getX() + xoffset));
							joystickTile1.setY((int)(event.getY() + yoffset));
						}
					}
				}
				
				if (joystickTile2 != null)
				{
					if (joystickTile2.isTouched())
					{
						if (bResize)
						{
							xdiff = (event.getX() - prevx);
							ydiff = (event.getY() - prevy);
							xdiff /= (height/20);
							ydiff /= (width/30);
							prevx = event.getX();
							prevy = event.getY();
							joystickTile2.setScale(joystickTile2.getScaleX()+xdiff, joystickTile2.getScaleY()+xdiff);
						}
						else
						{
							joystickTile2.setBitmap(bmWhite, Color.WHITE);
							joystickTile2.setX((int)(event.getX() + xoffset));
							joystickTile2.setY((int)(event.getY() + yoffset));
						}
					}
				}
			}
			
			// Release handling runs as one chain: a touched square first, then the bottom-row
			// buttons and joystick tiles, so only one branch acts per release.
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				if (square[iSquareTouched].isTouched())
				{
					// The tile goes back to green if it has a key code and to blue if not.
					if (square[iSquareTouched].bCompleted)
						square[iSquareTouched].setBitmap(bmGreen, Color.GREEN);
					else
						square[iSquareTouched].setBitmap(bmBlue, Color.BLUE);
					square[iSquareTouched].setTouched(false);
					iSquareTouched = 0;
					bResize = false;
				}
				else if (bPlusDown)
				{
					bPlusDown = false;
					//Settings + button
					if (event.getX() >= 0 && event.getX() <= bmCEdit.getWidth()
							&& event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height)
					{
						
						// The array grows by one: existing references are copied, and the new
						// blank square goes last, so it is drawn on top and found first by the hit
						// test.
						iTileCount++;
						Class_Square[] tmpSquare = new Class_Square[iTileCount];
						for (int i=0; i < iTileCount-1; i++)
							tmpSquare[i] = square[i];
						tmpSquare[iTileCount-1] = new Class_Square(bmBlue,
  								  					width/2, 
  								  					height/2);
						tmpSquare[iTileCount-1].setScale(INITIALSCALE, INITIALSCALE);
						square = tmpSquare;
					}
				}
				else if (bSettingsDown)
				{
					bSettingsDown = false;
					//Settings. button
					if (event.getX() >= width-bmCEdit.getWidth() && event.getX() <= width
							&& event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height) 
					{
						ShowSettingsMenu();
					}	
				}
				else if (bJoystick1ButtonDown)
				{
					bJoystick1ButtonDown = false;
					// Joystick 1 button
					if (event.getX() > bmCEdit.getWidth() && event.getX() <= bmCEdit.getWidth()*2
							&& event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height) 
					{
						// A new joystick tile appears at a fixed spot with the initial scale, and
						// its flags hide this button.
						Inputer.bJoystick1 = true;
						Inputer.bJoystick1TileExists = true;
						joystickTile1 = new Class_Square(bmJoystick,
						  100, 
						  150);
						joystickTile1.setScale(INITIALDPADSCALE, INITIALDPADSCALE);
					}
				}
				else if (bJoystick1Touched)
				{
					// An uncompleted joystick tile returns to the joystick bitmap rather than
					// blue.
					if (joystickTile1.bCompleted)
						joystickTile1.setBitmap(bmGreen, Color.GREEN);
					else
						joystickTile1.setBitmap(bmJoystick, Color.BLUE);
					joystickTile1.setTouched(false);
					bJoystick1Touched = false;
					bResize = false;
				}
				else if (bJoystick2ButtonDown)
				{
					bJoystick2ButtonDown = false;
					// Joystick 2 button
					if (event.getX() > bmCEdit.getWidth()*2 && event.getX() <= bmCEdit.getWidth()*3
							&& event.getY() >= height-bmCEdit.getHeight() && event.getY() <= height) 
					{
						Inputer.bJoystick2 = true;
						Inputer.bJoystick2TileExists = true;
						joystickTile2 = new Class_Square(bmJoystick,
						  100, 
						  150);
						joystickTile2.setScale(INITIALDPADSCALE, INITIALDPADSCALE);
					}
				}
				else if (bJoystick2Touched)
				{
					if (joystickTile2.bCompleted)
						joystickTile2.setBitmap(bmGreen, Color.GREEN);
					else
						joystickTile2.setBitmap(bmJoystick, Color.BLUE);
					joystickTile2.setTouched(false);
					bJoystick2Touched = false;
					bResize = false;
				}
			}
			// On API level 10 and below each event holds the UI thread for 100 ms before
			// returning, which limits how many move events are handled.
			if (Tools.SDK <= 10)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		catch(Exception ex)
		{
			Tools.stat("MainGamePanel", "Error: " + ex.getMessage());
		}
		return true;
	}
	
	/**
	 * Builds the settings dialog in code: Save, Assign unset tiles, Clear all tiles, Exit and
	 * Cancel, stacked vertically.
	 */
	void ShowSettingsMenu()
	{
			final Dialog dSettings = new Dialog(context);		
			dSettings.setTitle(getResources().getString(R.string.settings));
			
			final Button btnSave = new Button(context);
	        btnSave.setText(getResources().getString(R.string.save_controller));
	        LinearLayout.LayoutParams lpbtnSaveLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	        btnSave.setLayoutParams(lpbtnSaveLayoutParams);
	        
	        final Button btnAssignBlank = new Button(context);
	        btnAssignBlank.setText(getResources().getString(R.string.assign_unsest_tiles));
	        LinearLayout.LayoutParams lpbtnAssignBlankLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	        btnAssignBlank.setLayoutParams(lpbtnAssignBlankLayoutParams);
	        
	        final Button btnClear = new Button(context);
	        btnClear.setText(getResources().getString(R.string.clear_all_tiles));
	        LinearLayout.LayoutParams lpbtnClearLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	        btnClear.setLayoutParams(lpbtnClearLayoutParams);
	        
	        final Button btnExit = new Button(context);
	        btnExit.setText(getResources().getString(R.string.exit));
	        LinearLayout.LayoutParams lpbtnExitLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	        btnExit.setLayoutParams(lpbtnExitLayoutParams);
	        
	        final Button btnCancel = new Button(context);
	        btnCancel.setText(getResources().getString(R.string.cancel));
	        LinearLayout.LayoutParams lpbtnCancelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	        btnCancel.setLayoutParams(lpbtnCancelLayoutParams);
	        
	        LinearLayout.LayoutParams lpDialogLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
	        
	        LinearLayout dialogLayout = new LinearLayout(context);
	        dialogLayout.setLayoutParams(lpDialogLayoutParams);
	        dialogLayout.setOrientation(LinearLayout.VERTICAL);
	        dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	        
	        dialogLayout.addView(btnSave);
	        dialogLayout.addView(btnAssignBlank);
	        dialogLayout.addView(btnClear);
	        dialogLayout.addView(btnExit);
	        dialogLayout.addView(btnCancel);
	        
	        dSettings.setContentView(dialogLayout, lpDialogLayoutParams);
	    
	        btnSave.setOnClickListener(new OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					DoSave();
				}
				
				// Saving requires at least one assigned tile; with unassigned tiles present it
				// asks first, and the save drops them because SaveController is called with false.
				private void DoSave()
				{
					if (bOkToSave)
					{
						boolean bTilesWithoutMappings = false;
						for (int i=0; i<iTileCount; i++)
						{
							if ((square[i].getKeyCode() == 0) || (square[i].getKeyCode() == -1))
								bTilesWithoutMappings = true;
						}				
												
						if (!bTilesWithoutMappings)
						{
							// A failed write returns with the dialog still open; a successful one
							// closes the activity.
							if (!SaveController(false))
								return;
							dSettings.dismiss();
							Tools.stat("MainGamePanel.Save", "Killing context");
							((Activity)context).finish();
						}
						else
						{
					        AlertDialog.Builder alert = new AlertDialog.Builder(context);
							alert.setTitle(getResources().getString(R.string.saving));
							alert.setMessage(getResources().getString(R.string.tiles_without_mappings));
				 
					        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
					        {
					            public void onClick(DialogInterface dialog, int whichButton) 
					            {
					            	if (!SaveController(false))
					            		return;
						            dSettings.dismiss();
						            Tools.stat("MainGamePanel.Save", "Killing context");
						            ((Activity)context).finish();
					            }
					        });
					 
					        alert.setNegativeButton(getResources().getString(R.string.cancel),
					                new DialogInterface.OnClickListener() 
			                	{
					                    public void onClick(DialogInterface dialog, int whichButton) 
					                    {
					                    	dSettings.dismiss();
					                    }
					                });
					        alert.show();
						}
					}
					else
					{
				        // Nothing assigned yet: only a warning, no file is written.
				        AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle(getResources().getString(R.string.warning));
						alert.setMessage(getResources().getString(R.string.no_keycodes_set));
				 
				        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
				        {
				            public void onClick(DialogInterface dialog, int whichButton) 
				            {
				            	dSettings.dismiss();
				            }
				        });
				        alert.show();
					}					
				}
			});
	        
	        btnAssignBlank.setOnClickListener(new OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					// Each unassigned square gets the first list code no square uses yet; since
					// each assignment is visible to the next search, the codes given out are
					// distinct.
					for (int i=0; i<iTileCount; i++)
					{
						if ((square[i].getKeyCode() == 0) || (square[i].getKeyCode() == -1))
						{
							// When the list is exhausted the helper returns {0, 0}, so the tile
							// still gets code 0 at position 0 while being marked completed.
							square[i].setKeyCode(GetNextUnusedKeyCodeAndPos());
							square[i].setCompleted(bmGreen);
						}
					}
					dSettings.dismiss();
				}
	        });
	        
	        btnClear.setOnClickListener(new OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					// Clear leaves one blank square and resets the save gate; the joystick tiles
					// and their codes are left untouched.
					iTileCount = 1;
					square = new Class_Square[iTileCount];
					for (int i=0; i<iTileCount; i++)
					{
						square[i] = new Class_Square(bmBlue,
										  width/2, 
										  height/2);
						square[i].setScale(INITIALSCALE, INITIALSCALE);
					}
					bOkToSave = false;
					dSettings.dismiss();
				}
	        });
	        
	        btnCancel.setOnClickListener(new OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					dSettings.dismiss();	
				}
	        });	
	        
	        btnExit.setOnClickListener(new OnClickListener() 
	        {
				@Override
				public void onClick(View v)
				{
					// Exit goes through the same confirm dialog as the back key; the settings
					// dialog is not dismissed first.
					onBackPressed();					
				}
			});
			dSettings.show();
	}
	
	/**
	 * Returns {code, list position} for the first entry, from iPrevUnusedCodePos on, that no
	 * square uses, e.g. codes "0","10","20" with 10 in use give {20, 2}; none free or a parse
	 * error gives {0, 0}.
	 */
	private int[] GetNextUnusedKeyCodeAndPos()
	{
		try
		{
			final String[] aKeyCodeArray = context.getResources().getStringArray(R.array.aKeyCodesvalues);
			for (int i=iPrevUnusedCodePos; i<aKeyCodeArray.length; i++)
			{
				if (!CheckIfCodeInUse(Integer.parseInt(aKeyCodeArray[i])))
				{
					int[] iReturn = new int[2];
					iReturn[0] = Integer.parseInt(aKeyCodeArray[i]);
					iReturn[1] = i;
					return iReturn;
				}
			}
		}
		catch(Exception ex)
		{
			Log.e("GetNextUnusedKeyCodeAndPos", "Error occurred: " + ex.getMessage());
		}
		
		return new int[2];
	}
	
	/**
	 * Compares against the squares only; joystick key codes are not included.
	 */
	private boolean CheckIfCodeInUse(int iKeyCode)
	{
		for (int i=0; i<iTileCount; i++)
		{
			if (square[i].getKeyCode() == iKeyCode)
				return true;
		}
		return false;
	}

	/**
	 * Joystick tile menu: edit its key codes, reset its size, delete it, or cancel; iJoystickID 1
	 * or 2 selects which tile each action applies to.
	 */
	private void ShowJoystickTileMenu(final int iJoystickID) 
	{
		final Dialog dTileOptions = new Dialog(context);		
		dTileOptions.setTitle(getResources().getString(R.string.tile_options));
		
		final Button btnCustomJoystickCodes = new Button(context);
		btnCustomJoystickCodes.setText(getResources().getString(R.string.edit_keycodes));
        LinearLayout.LayoutParams lpbtnCustomJoystickCodesLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        btnCustomJoystickCodes.setLayoutParams(lpbtnCustomJoystickCodesLayoutParams);
        btnCustomJoystickCodes.setId(56);
        
        final Button btnResetTile = new Button(context);
        btnResetTile.setText(getResources().getString(R.string.reset_tile));
        LinearLayout.LayoutParams lpbtnResetTileLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        btnResetTile.setLayoutParams(lpbtnResetTileLayoutParams);
        btnResetTile.setId(82);
                
        final Button btnCancel = new Button(context);
        btnCancel.setText(getResources().getString(R.string.cancel));
        LinearLayout.LayoutParams lpbtnCancelLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        btnCancel.setLayoutParams(lpbtnCancelLayoutParams);
        btnCancel.setId(84);
        
        final Button btnDeleteTile = new Button(context);
        btnDeleteTile.setText(getResources().getString(R.string.delete_tile));
        LinearLayout.LayoutParams lpbtnDeleteTileLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        btnDeleteTile.setLayoutParams(lpbtnDeleteTileLayoutParams);
        btnDeleteTile.setId(93);
                
        LinearLayout.LayoutParams lpDialogLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
         
        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setLayoutParams(lpDialogLayoutParams);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        
        dialogLayout.addView(btnCustomJoystickCodes);
        dialogLayout.addView(btnResetTile);
        dialogLayout.addView(btnDeleteTile);
        dialogLayout.addView(btnCancel);
        
        dTileOptions.setContentView(dialogLayout, lpDialogLayoutParams);    
        
        // The size is given in dp and turned into pixels with the screen density.
        dTileOptions.getWindow().setLayout((int)(200*fDpiscale), (int)(280*fDpiscale));
		
		btnCustomJoystickCodes.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				// The code editor is opened before this menu is dismissed, so the two dialogs do
				// not both need to be open.
				ShowJoystickCodeMenu(iJoystickID);
				dTileOptions.dismiss();
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				dTileOptions.dismiss();	
			}
		});
        
        btnResetTile.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				// Reset restores only the scale; the position stays where it was dragged.
				if (iJoystickID == 1)
					joystickTile1.setScale(INITIALDPADSCALE, INITIALDPADSCALE);
				else if (iJoystickID == 2)
					joystickTile2.setScale(INITIALDPADSCALE, INITIALDPADSCALE);
				dTileOptions.dismiss();	
			}
		});
        
        btnDeleteTile.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				// Deleting also clears the Inputer flags, which brings the joystick button back
				// and leaves the dpad out of the next save.
				DeleteDpadTile(iJoystickID);
				dTileOptions.dismiss();	
			}
		});
        
        dTileOptions.show();
	}
	
	/**
	 * Edits the four full-mode and four standard key codes of one joystick, loading the dialog
	 * from the joystickcodes layout and writing the result to Inputer only when every value is
	 * valid.
	 */
	private void ShowJoystickCodeMenu(final int iJoystickID) 
	{
		final Dialog dJoystickCodesMenu = new Dialog(context);		
		dJoystickCodesMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dJoystickCodesMenu.setContentView(R.layout.joystickcodes);
		
		final Button btnSaveJoystickCodes = (Button)dJoystickCodesMenu.findViewById(R.id.btnSaveJCodes);
		final Button btnCancelJoystickCodes = (Button)dJoystickCodesMenu.findViewById(R.id.btnCancelJCodes);
		final EditText etUp = (EditText)dJoystickCodesMenu.findViewById(R.id.etUp);
		final EditText etDown = (EditText)dJoystickCodesMenu.findViewById(R.id.etDown);
		final EditText etLeft = (EditText)dJoystickCodesMenu.findViewById(R.id.etLeft);
		final EditText etRight = (EditText)dJoystickCodesMenu.findViewById(R.id.etRight);
		
		// Populate spinners with keycodes
		final Spinner spJKeysUp = (Spinner)dJoystickCodesMenu.findViewById(R.id.spJUp);
		final Spinner spJKeysDown = (Spinner)dJoystickCodesMenu.findViewById(R.id.spJDown);
		final Spinner spJKeysLeft = (Spinner)dJoystickCodesMenu.findViewById(R.id.spJLeft);
		final Spinner spJKeysRight = (Spinner)dJoystickCodesMenu.findViewById(R.id.spJRight);
		// All four spinners share one adapter over the key name list, whose positions match
		// sKeyCodesArray.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.aKeyCodes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spJKeysUp.setAdapter(adapter);
		spJKeysDown.setAdapter(adapter);
		spJKeysLeft.setAdapter(adapter);
		spJKeysRight.setAdapter(adapter);
		
		// Spinners show the stored standard codes by list position; the text fields show the
		// full-mode codes as numbers.
		if (iJoystickID == 1)
		{
			spJKeysUp.setSelection(GetKeyCodePosition(Inputer.iJoyUpKeycodeStandard));
			spJKeysDown.setSelection(GetKeyCodePosition(Inputer.iJoyDownKeycodeStandard));
			spJKeysLeft.setSelection(GetKeyCodePosition(Inputer.iJoyLeftKeycodeStandard));
			spJKeysRight.setSelection(GetKeyCodePosition(Inputer.iJoyRightKeycodeStandard));
			
			etUp.setText(String.valueOf(Inputer.iJoyUpKeycode));
			etDown.setText(String.valueOf(Inputer.iJoyDownKeycode));
			etLeft.setText(String.valueOf(Inputer.iJoyLeftKeycode));
			etRight.setText(String.valueOf(Inputer.iJoyRightKeycode));
		}
		else if (iJoystickID == 2)
		{	
			spJKeysUp.setSelection(GetKeyCodePosition(Inputer.iJoy2UpKeycodeStandard));
			spJKeysDown.setSelection(GetKeyCodePosition(Inputer.iJoy2DownKeycodeStandard));
			spJKeysLeft.setSelection(GetKeyCodePosition(Inputer.iJoy2LeftKeycodeStandard));
			spJKeysRight.setSelection(GetKeyCodePosition(Inputer.iJoy2RightKeycodeStandard));
			
			etUp.setText(String.valueOf(Inputer.iJoy2UpKeycode));
			etDown.setText(String.valueOf(Inputer.iJoy2DownKeycode));
			etLeft.setText(String.valueOf(Inputer.iJoy2LeftKeycode));
			etRight.setText(String.valueOf(Inputer.iJoy2RightKeycode));
		}
		
		btnSaveJoystickCodes.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				// All four start at 0, so a field left out of parsing would still pass the
				// divisibility test below.
				int intJUp = 0;
				int intJDown = 0;
				int intJLeft = 0;
				int intJRight = 0;
				
				try
				{
					intJUp = Integer.parseInt(etUp.getText().toString());
					intJDown = Integer.parseInt(etDown.getText().toString());
					intJLeft = Integer.parseInt(etLeft.getText().toString());
					intJRight = Integer.parseInt(etRight.getText().toString());
				}
				catch (Exception ex)
				{
					// there was an error parsing a value
					intJUp = -1;	// not a full mode keycode, so the warning shows
				}								
				
				
				// Every full-mode code must be a multiple of 100: 800 passes, 850 gives 50 and
				// shows the warning, and 0 or negative multiples such as -200 also pass.
				if ((intJUp%100 != 0) || (intJDown%100 != 0) || (intJLeft%100 != 0) || (intJRight%100 != 0))
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(context);
	 
			        alert.setTitle(getResources().getString(R.string.warning));
			        alert.setMessage("Full mode keycodes must be divisible by 100, Eg: 800, 900, 1000, 1100 etc.");
			 
			        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
			        {
			            public void onClick(DialogInterface dialog, int whichButton) 
			            {
			            	
			            }
			        });
			        alert.show();					
				}
				else
				{
					try
					{
						if (iJoystickID == 1)
						{
							Inputer.iJoyUpKeycode = intJUp;
							Inputer.iJoyDownKeycode = intJDown;
							Inputer.iJoyLeftKeycode = intJLeft;
							Inputer.iJoyRightKeycode = intJRight;
							
							// For an ArrayAdapter the selected item id equals the position, so it
							// indexes the matching code string.
							Inputer.iJoyUpKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysUp.getSelectedItemId()].toString());					
							Inputer.iJoyDownKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysDown.getSelectedItemId()].toString());
							Inputer.iJoyLeftKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysLeft.getSelectedItemId()].toString());
							Inputer.iJoyRightKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysRight.getSelectedItemId()].toString());
						}
						else if (iJoystickID == 2)
						{	
							Inputer.iJoy2UpKeycode = intJUp;
							Inputer.iJoy2DownKeycode = intJDown;
							Inputer.iJoy2LeftKeycode = intJLeft;
							Inputer.iJoy2RightKeycode = intJRight;
							
							Inputer.iJoy2UpKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysUp.getSelectedItemId()].toString());					
							Inputer.iJoy2DownKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysDown.getSelectedItemId()].toString());
							Inputer.iJoy2LeftKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysLeft.getSelectedItemId()].toString());
							Inputer.iJoy2RightKeycodeStandard = Integer.parseInt(sKeyCodesArray[(int)spJKeysRight.getSelectedItemId()].toString());
						}								
						dJoystickCodesMenu.dismiss();
					}
					catch (Exception ex)
					{
						// A failure here leaves the dialog open; the full-mode codes assigned
						// above are kept even if a standard code failed.
						Log.e("SaveJCodes", "Exception: " + ex.getMessage());
						Toast.makeText(context, getResources().getString(R.string.error_saving_codes), Toast.LENGTH_SHORT).show();
					}
				}	
			}
		});
		
		btnCancelJoystickCodes.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				dJoystickCodesMenu.dismiss();	
			}
		});
		
		// Width and height in dp are converted to pixels before showing.
		dJoystickCodesMenu.getWindow().setLayout((int)(500*fDpiscale), (int)(320*fDpiscale));
        dJoystickCodesMenu.show();
		
	}
	
	/**
	 * Linear search for a key code's list position; a code not in the list returns 0, which
	 * selects the first spinner entry.
	 */
	private int GetKeyCodePosition(int iKeycode)
	{	
		int iPos = 0;
		for (int j=0; j<sKeyCodesArray.length; j++)
		{
			if (iKeycode == Integer.parseInt(sKeyCodesArray[j]))
			{
				iPos = j;
				break;
			}
		}
		Tools.stat("GetKeyCodePosition", "Setting spinner keycode: " + iKeycode + ", pos: " + iPos);
		return iPos;
	}

	/**
	 * Tile menu for one square: a key spinner with a Change button on top, then Save key and
	 * Reset, then Delete and Cancel; the square's index is stored in gClickedSquareId for all
	 * listeners.
	 */
	private void ShowTileMenu(final int iSquareId) 
	{
		gClickedSquareId = iSquareId;
		final Dialog dTileOptions = new Dialog(context);		
		dTileOptions.setTitle(getResources().getString(R.string.tile_options));
		
		TextView TextOut = new TextView(context);
		TextOut.setText(getResources().getString(R.string.select_key_mapping));
        LinearLayout.LayoutParams textOutLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        TextOut.setLayoutParams(textOutLayoutParams);        
        
        spKeys = new Spinner(context);
        LinearLayout.LayoutParams lpspKeysLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lpspKeysLayoutParams.weight = 1.0f;
        spKeys.setLayoutParams(lpspKeysLayoutParams);
        spKeys.setPrompt(getResources().getString(R.string.select_key_mapping));
        
        Button btnGetKeycode = new Button(context);
        btnGetKeycode.setText(getResources().getString(R.string.change));
        LinearLayout.LayoutParams lpbtnGetKeycode = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lpbtnGetKeycode.weight = 0.2f;
        btnGetKeycode.setLayoutParams(lpbtnGetKeycode);
        btnGetKeycode.setId(951);
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.aKeyCodes, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spKeys.setAdapter(adapter);
		// Preselects the position stored on the square, not a fresh search of its code.
		spKeys.setSelection(square[gClickedSquareId].getKeyCodePosition());
		
		final Button btnSave = new Button(context);
        btnSave.setText(getResources().getString(R.string.save_key));
        LinearLayout.LayoutParams lpbtnSaveLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lpbtnSaveLayoutParams.weight = 1.0f;
        btnSave.setLayoutParams(lpbtnSaveLayoutParams);
        btnSave.setId(90);
        
        final Button btnResetTile = new Button(context);
        btnResetTile.setText(getResources().getString(R.string.reset_tile));
        LinearLayout.LayoutParams lpbtnResetTileLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lpbtnResetTileLayoutParams.weight = 1.0f;
        btnResetTile.setLayoutParams(lpbtnResetTileLayoutParams);
        btnResetTile.setId(92);
        
        final Button btnDeleteTile = new Button(context);
        btnDeleteTile.setText(getResources().getString(R.string.delete_tile));
        LinearLayout.LayoutParams lpbtnDeleteTileLayoutParams = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
        lpbtnDeleteTileLayoutParams.weight = 1.0f;
        btnDeleteTile.setLayoutParams(lpbtnDeleteTileLayoutParams);
        btnDeleteTile.setId(93);
        
        final Button btnCancel = new Button(context);
        btnCancel.setText(getResources().getString(R.string.cancel));
        LinearLayout.LayoutParams lpbtnCancelLayoutParams = new LinearLayout.LayoutParams(0,LayoutParams.WRAP_CONTENT);
        lpbtnCancelLayoutParams.weight = 1.0f;
        btnCancel.setLayoutParams(lpbtnCancelLayoutParams);
        btnCancel.setId(94);
        
        LinearLayout.LayoutParams lpButtons1LayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams lpButtons2LayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        
        LinearLayout button1Layout = new LinearLayout(context);
        button1Layout.setLayoutParams(lpButtons1LayoutParams);
        button1Layout.setOrientation(LinearLayout.HORIZONTAL);
        button1Layout.addView(btnSave);
        button1Layout.addView(btnResetTile);
        
        LinearLayout button2Layout = new LinearLayout(context);
        button2Layout.setLayoutParams(lpButtons2LayoutParams);
        button2Layout.setOrientation(LinearLayout.HORIZONTAL);
        button2Layout.addView(btnDeleteTile);
        button2Layout.addView(btnCancel);
        
        LinearLayout.LayoutParams lpSpinnerLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
        
        LinearLayout spinnerLayout = new LinearLayout(context);
        spinnerLayout.setLayoutParams(lpSpinnerLayoutParams);
        spinnerLayout.setOrientation(LinearLayout.HORIZONTAL);
        spinnerLayout.addView(spKeys);
        spinnerLayout.addView(btnGetKeycode);
        
        LinearLayout.LayoutParams lpDialogLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
         
        LinearLayout dialogLayout = new LinearLayout(context);
        dialogLayout.setLayoutParams(lpDialogLayoutParams);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        dialogLayout.addView(spinnerLayout);
        dialogLayout.addView(button1Layout);
        dialogLayout.addView(button2Layout);
        
        dTileOptions.setContentView(dialogLayout, lpDialogLayoutParams);
         
        dTileOptions.getWindow().setLayout((int)(400*fDpiscale), (int)(250*fDpiscale));
        
        // Change first saves the whole layout, blank tiles included so none are lost; a failed
        // save cancels the selector.
        btnGetKeycode.setOnClickListener(new OnClickListener()
        {
        	@Override
        	public void onClick(View arg0)
        	{
        		if (!SaveController(true))
        			return;
        		// With this set, the next LoadTiles call reads the controller from file instead of
        		// building a new one.
        		Inputer.bEditExisting = true;
        		Intent keycodeIntent = new Intent();
        		keycodeIntent.setClass(context, Activity_KeyCodeSelector.class);
        		((Activity)context).startActivityForResult(keycodeIntent, KEYCODE_SELECT);
        	}
        });
        
        btnSave.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				// The spinner position picks the code string from the parallel sKeyCodesArray.
				String sKeyCodeString = sKeyCodesArray[(int)spKeys.getSelectedItemId()];
				final int iKeycode = Integer.parseInt(sKeyCodeString.toString());
				boolean bKeyInUse = false;
				Tools.stat("Saving", "iKeycode: " + iKeycode);
				// Any other square already using this code triggers a confirmation; the loop stops
				// at the first such square.
				for (int i=0; i<iTileCount; i++)
				{
					if (i != gClickedSquareId)
					{
						if (square[i].getKeyCode() == iKeycode)
						{
							bKeyInUse = true;
							AlertDialog.Builder alert = new AlertDialog.Builder(context);
				 
					        alert.setTitle(getResources().getString(R.string.warning));
					        alert.setMessage(getResources().getString(R.string.keycode_in_use));
					 
					        // Save in the warning assigns the code anyway, so two tiles can share
					        // it.
					        alert.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() 
					        {
					            public void onClick(DialogInterface dialog, int whichButton) 
					            {
					            	square[gClickedSquareId].setKeyCode(iKeycode, (int)spKeys.getSelectedItemId());
					            	square[gClickedSquareId].setCompleted(bmGreen);
					            	bOkToSave = true;
					            	dTileOptions.dismiss();
					            }
					        });
					 
					        // Cancel leaves the tile unchanged and the tile menu open.
					        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() 
					        {
					            public void onClick(DialogInterface dialog, int whichButton) 
					            {

					            }
					        });
							alert.show();
							break; // break out of the for
						}
					}
				}				
				// No clash: assign, mark completed and allow saving.
				if (!bKeyInUse)
				{
					square[gClickedSquareId].setKeyCode(iKeycode, (int)spKeys.getSelectedItemId());
					square[gClickedSquareId].setCompleted(bmGreen);
					bOkToSave = true;
					dTileOptions.dismiss();
				}
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				dTileOptions.dismiss();	
			}
		});
        
        btnResetTile.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				square[gClickedSquareId].setScale(INITIALSCALE, INITIALSCALE);
				dTileOptions.dismiss();	
			}
		});
        
        btnDeleteTile.setOnClickListener(new OnClickListener() 
        {
			@Override
			public void onClick(View v)
			{
				// Deleting the last square leaves zero; a blank square is made so there is always
				// at least one.
				DeleteTile(gClickedSquareId);
				if (iTileCount == 0)
				{
					iTileCount = 1;
					square = new Class_Square[iTileCount];
					square[0] = new Class_Square(bmBlue,
									  width/2, 
									  height/2);
					square[0].setScale(INITIALSCALE, INITIALSCALE);
				}
				
				dTileOptions.dismiss();	
			}
		});
        
        dTileOptions.show();
	}
	 
	/**
	 * Drops the chosen joystick tile and clears both its flags; ids other than 1 and 2 do nothing.
	 */
	private void DeleteDpadTile(int iJoystickID)
	{
		if (iJoystickID == 1)
		{
			joystickTile1 = null;
			Inputer.bJoystick1 = false;
			Inputer.bJoystick1TileExists = false;
		}
		else if (iJoystickID == 2)
		{
			joystickTile2 = null;
			Inputer.bJoystick2 = false;
			Inputer.bJoystick2TileExists = false;
		}
	}
	
	/**
	 * Shifts the squares after id left by one, then copies into an array one shorter, e.g.
	 * [A,B,C,D] with id 1 becomes [A,C,D,D] and then [A,C,D]; id must be a valid index.
	 */
	private void DeleteTile(int id)
	{
		int i;
		for (i=id; i < iTileCount-1; i++)
		{
			square[i] = square[i+1];
		}
		iTileCount--;
		Class_Square[] tmpSquare = new Class_Square[iTileCount];
		for (i=0; i < iTileCount; i++)
		{
			tmpSquare[i] = square[i];
		}
		square = tmpSquare;
	}
	
	/**
	 * Reports a double tap when the same id is tapped again within DOUBLETAPTIME ms and within
	 * DOUBLETAPDIST px on both axes, e.g. square 2 tapped at 1000 ms at (100,100) and at 1500 ms
	 * at (130,90); any other tap is recorded as the new first tap.
	 */
	public static boolean IsDoubleTap(long lcurrentTimeMillis, int iSquareID, float x, float y) 
	{
		if (iPrevID == iSquareID)
		{
			if (lcurrentTimeMillis - lprevTimeMillis < DOUBLETAPTIME) 
			{
				float xDist = fPrevX - x;
				float yDist = fPrevY - y;
				
				// Absolute differences make the test a square box around the first tap rather than
				// a circle.
				if (xDist < 0)
					xDist *= -1;
				
				if (yDist < 0)
					yDist *= -1;
				
				if ((xDist <= DOUBLETAPDIST) && (yDist <= DOUBLETAPDIST))
				{
					// Zeroing the time after a hit means a third quick tap starts a new pair
					// instead of counting again.
					lprevTimeMillis = 0;
					return true;
				}
			}
		}
		
		lprevTimeMillis = lcurrentTimeMillis;
		fPrevX = x;
		fPrevY = y;
		iPrevID = iSquareID;
		return false;
	}
	
	/**
	 * Draws the layout onto the given canvas: background, squares, bottom-row buttons and labels,
	 * then joystick tiles on top.
	 */
	public void render(Canvas canvas)
	{
		// The background has its own try, so a missing controller image does not stop the tiles
		// from being drawn.
		try
		{
			canvas.drawBitmap(bmController, 0, 0, null);
		}
		catch(Exception ex)
		{
			
		}
		try
		{
			// Squares draw in index order, so higher indices cover lower ones, matching the
			// reverse search in onTouchEvent.
			for (int i=0; i<iTileCount; i++)
			{
				square[i].draw(canvas);
			}
			
			//Settings + button
			canvas.drawBitmap(bmPlus, 0, height-bmPlus.getHeight(), null);
			// The joystick 1 button sits in the second slot; the joystick 2 button appears in the
			// third slot only after joystick 1 exists.
			if (!Inputer.bJoystick1TileExists)
				canvas.drawBitmap(bmJoystickButton, bmJoystickButton.getWidth(), height-bmJoystickButton.getHeight(), null);
			if (!Inputer.bJoystick2TileExists && Inputer.bJoystick1TileExists)
				canvas.drawBitmap(bmJoystickButton, bmJoystickButton.getWidth()*2, height-bmJoystickButton.getHeight(), null);
			canvas.drawBitmap(bmCEdit, width-bmCEdit.getWidth(), height-bmCEdit.getHeight(), null);
			//each button's word on its image
			float fWordY = height - bmCEdit.getHeight() / 2 + pButtonWord.getTextSize() / 3;
			// The label baseline is the button's vertical middle plus a third of the text size,
			// e.g. height 800, button 120, text 24 gives 748.
			canvas.drawText(sAddTileWord, bmPlus.getWidth() / 2, fWordY, pButtonWord);
			// One Joystick label is drawn at the middle of whichever joystick slot is showing: 1.5
			// or 2.5 button widths.
			if (!Inputer.bJoystick1TileExists || !Inputer.bJoystick2TileExists)
				canvas.drawText(sJoystickWord, bmJoystickButton.getWidth() * (Inputer.bJoystick1TileExists ? 2.5f : 1.5f), fWordY, pButtonWord);
			canvas.drawText(sSettingsWord, width - bmCEdit.getWidth() / 2, fWordY, pButtonWord);
			
			// Joystick tiles are drawn last so they stay on top of the squares.
			if (joystickTile1 != null)
				joystickTile1.draw(canvas);
			
			if (joystickTile2 != null)
				joystickTile2.draw(canvas);
		}
		catch(Exception ex)
		{
			
		}
	}
	
	/**
	 * Writes the layout as XML to the btcontroller folder on external storage; bSaveBlanks decides
	 * whether unassigned squares are kept, and success stops the drawing thread and returns true.
	 */
	private boolean SaveController(boolean bSaveBlanks) 
	{
	   File sdCard = Environment.getExternalStorageDirectory();
	   File dir = new File (sdCard + "/btcontroller");
	   // Removing .xml and adding it back gives exactly one extension whatever form the name has.
	   File file = new File(dir, Inputer.sControllerName.replace(".xml", "") + ".xml");
	   if (!dir.exists())
	   {
		   boolean bTest = dir.mkdirs();
		   Tools.stat("Create dirs", "bTest:" + bTest);
	   }
	    try 
	    {
	        FileOutputStream f = new FileOutputStream(file);
	        OutputStreamWriter myOutWriter =  new OutputStreamWriter(f);
	        // Names and the image filename are HTML-encoded so quotes or ampersands keep the
	        // attributes well formed; the current screen size is stored for rescaling when the
	        // file is loaded.
	        myOutWriter.append("<btcontroller name=\"" + TextUtils.htmlEncode(Inputer.sControllerName.replace(".xml","")) + "\" \nscreen_width=\"" + width + "\" \nscreen_height=\"" + height + "\" \nanalog=\"" + Inputer.bJoystick1 + "\" \nanalog2=\"" + Inputer.bJoystick2 + "\" \ncontroller_image=\"" + TextUtils.htmlEncode(Inputer.sControllerImageFilename) + "\"> \n");
	        	        
	        // Save tiles
	        for (int i=0; i<iTileCount; i++)
	        {
	        	// Blank tiles are written only when asked, so a normal save drops squares with
	        	// code 0 or -1.
	        	if (bSaveBlanks)
	        	{
	        		myOutWriter.append("<tile keycode=\"" + square[i].getKeyCode() + "\" \nx_position=\"" + square[i].getX() + "\" \ny_position=\"" + square[i].getY() + "\" \nx_scale=\"" + square[i].getScaleX() + "\" \ny_scale=\"" + square[i].getScaleY() + "\"/> \n");
	        	}
	        	else
	        	{
	        		if ((square[i].getKeyCode() != 0) && (square[i].getKeyCode() != -1))
		        		myOutWriter.append("<tile keycode=\"" + square[i].getKeyCode() + "\" \nx_position=\"" + square[i].getX() + "\" \ny_position=\"" + square[i].getY() + "\" \nx_scale=\"" + square[i].getScaleX() + "\" \ny_scale=\"" + square[i].getScaleY() + "\"/> \n");
	        	}        		
	        }
	        
	        // Joystick elements are written only for tiles that exist, which is how a deleted
	        // joystick stays off after reloading.
	        if (joystickTile1 != null)
            {
            	myOutWriter.append("<dpad type=\"" + (Inputer.bJoystick1 ? 1 : 0) + "\" \n" + 
            							"x_position=\"" + joystickTile1.getX() + "\" \n" + 
            							"y_position=\"" + joystickTile1.getY() + "\" \n" + 
            							"x_scale=\"" + joystickTile1.getScaleX() + "\" \n" + 
            							"y_scale=\"" + joystickTile1.getScaleY() + "\"\n" + 
            							"up_keycode=\"" + Inputer.iJoyUpKeycode + "\" \n" + 
            							"down_keycode=\"" + Inputer.iJoyDownKeycode + "\" \n" + 
            							"left_keycode=\"" + Inputer.iJoyLeftKeycode + "\" \n" + 
            							"right_keycode=\"" + Inputer.iJoyRightKeycode + "\" \n" + 
            							"up_std_keycode=\"" + Inputer.iJoyUpKeycodeStandard + "\" \n" + 
    	            					"down_std_keycode=\"" + Inputer.iJoyDownKeycodeStandard + "\" \n" +
    	            					"left_std_keycode=\"" + Inputer.iJoyLeftKeycodeStandard + "\" \n" + 
    	            					"right_std_keycode=\"" + Inputer.iJoyRightKeycodeStandard + "\" \n" + 
            							"/> \n");
            }	        
	        if (joystickTile2 != null)
            {
            	myOutWriter.append("<dpad2 type=\"" + (Inputer.bJoystick2 ? 1 : 0) + "\" \n" +
            							"x_position=\"" + joystickTile2.getX() + "\" \n" + 
            							"y_position=\"" + joystickTile2.getY() + "\" \n" + 
            							"x_scale=\"" + joystickTile2.getScaleX() + "\" \n" + 
            							"y_scale=\"" + joystickTile2.getScaleY() + "\" \n" + 
            							"up_keycode=\"" + Inputer.iJoy2UpKeycode + "\" \n" + 
    	            					"down_keycode=\"" + Inputer.iJoy2DownKeycode + "\" \n" + 
    	            					"left_keycode=\"" + Inputer.iJoy2LeftKeycode + "\" \n" + 
    	            					"right_keycode=\"" + Inputer.iJoy2RightKeycode + "\" \n" + 
    	            					"up_std_keycode=\"" + Inputer.iJoy2UpKeycodeStandard + "\" \n" + 
    	            					"down_std_keycode=\"" + Inputer.iJoy2DownKeycodeStandard + "\" \n" +
    	            					"left_std_keycode=\"" + Inputer.iJoy2LeftKeycodeStandard + "\" \n" + 
    	            					"right_std_keycode=\"" + Inputer.iJoy2RightKeycodeStandard + "\" \n" + 
            							"/> \n");
            }

	        // The root is closed last, after all tile and joystick elements.
	        myOutWriter.append("</btcontroller>");
	        myOutWriter.close();
	        f.close();
	   } 
	   catch (FileNotFoundException e) 
	   {
	       // A write failure shows a toast and returns false with the thread still running, so
	       // callers keep the editor open.
	       e.printStackTrace();
	       Toast.makeText(context, getResources().getString(R.string.error_while_accessing_sdcard_warning), Toast.LENGTH_LONG).show();
	       return false;
	   }
	   catch (IOException e) 
	   {		   
	       e.printStackTrace();
	       Toast.makeText(context, getResources().getString(R.string.error_while_accessing_sdcard_warning), Toast.LENGTH_LONG).show();
	       return false;
	   }
	   Toast.makeText(context, getResources().getString(R.string.save_complete), Toast.LENGTH_SHORT).show();
	   Tools.stat("MainGamePanel.Save", "setRunning false");
	   // Only a completed write stops the thread.
	   thread.setRunning(false);
	   return true;
	}

	/**
	 * The value is applied as a spinner position, so it must be an index into the key list, not a
	 * key code value; it does nothing if no tile menu has been opened yet.
	 */
	public void setKeycodeResult(int intKeyCode)
	{
		Tools.stat("setKeycodeResult", "keycode selected: " + intKeyCode);
		if (spKeys != null)
		{
			spKeys.setSelection(intKeyCode);
		}
	}
}
