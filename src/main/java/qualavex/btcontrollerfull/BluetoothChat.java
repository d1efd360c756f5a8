/*
 * The activity takes one of three roles, chosen in onCreate. From the launcher it forwards to the
 * setup wizard and finishes. As host it accepts controllers and passes each received chunk to
 * Tools.processInput on the UI thread. As controller it loads an XML layout into Inputer and shows
 * the layout's image full screen. Touches are matched against Inputer's tiles and D-pads, and the
 * keys each finger pressed are kept by pointer id. Key-down and key-up messages are queued on a
 * single-thread sender, which opens a Wi-Fi or Bluetooth socket on first use. onDestroy stops the
 * sender and closes the sockets.
 */
package qualavex.btcontrollerfull;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BluetoothChat extends Wizard9_Close 
{
	// The launcher and the home screen: runs the host, or plays the chosen controller layout
	public static boolean bWifiConnected = false;
	
	// RFCOMM service record shared by the host and the controller
	static final UUID BT_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	/**
	 * The host registers this name with BT_UUID, and the controller connects by the UUID.
	 */
	static final String BT_SERVICE_NAME = "BTController";
	
	/**
	 * These are menu item ids. onOptionsItemSelected switches on them and the tests click them, so
	 * each must stay distinct.
	 */
	static final int MENU_WIZARD = 1;
	static final int MENU_CREATE = 2;
	static final int MENU_EDIT = 3;
	static final int MENU_SENDLOGS = 4;
	static final int MENU_STOPHOST = 5;
	
	BluetoothServerSocket btServerSocket;	//host
	private BluetoothSocket btClientSocket;	//host: the connected controller
	private BluetoothSocket btSocket;		//controller
	private Socket wifiSocket;				//controller
	/**
	 * One worker thread keeps messages in the order they were sent and keeps socket connects and
	 * writes off the UI thread. wifiSocket and btSocket are opened and reset only on this thread.
	 */
	private ExecutorService sender = Executors.newSingleThreadExecutor();
	/**
	 * Each finger's pressed keys are stored under its pointer id. When that finger lifts, the same
	 * keys are released even if it has moved off the tile.
	 */
	private SparseArray<Class_Pointer> pointers = new SparseArray<Class_Pointer>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Tools.stat("BluetoothChat", "onCreate, action: " + getIntent().getAction());
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		derpn(settings);	//licence check
		
		// The screen size is cached in Tools for scaling layouts and for sampling the controller
		// bitmap.
		Tools.SDK = Build.VERSION.SDK_INT;
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		Tools.intScreenWidth = size.x;
		Tools.intScreenHeight = size.y;
		BillingTools.LoadLastAdShownTime(settings, this);
		
		// File.list returns null if the directory is missing or unreadable, so both null and an
		// empty result count as a first run.
		String[] aControllers = new File(Tools.strBTControllerDir).list(new XMLFilter());
		if (aControllers == null || aControllers.length == 0)
		{
			//first run: copy the bundled controllers
			Tools.CreateRequiredDirectories();
			Tools.CopyControllersToSDCARD(this);
		}
		
		// After forwarding to the wizard, finish() removes this screen, so Back does not return to
		// a blank activity.
		if (Intent.ACTION_MAIN.equals(getIntent().getAction()))
		{
			//started from the launcher: the wizard's remembered choices carry the user through
			Tools.SetConnectionMethod(settings.getInt("intConnectionMethod", Tools.UNKOWN));
			startActivity(new Intent(getBaseContext(), Wizard1_ConnectionMethod.class));
			finish();
		}
		else if (Tools.GetDevicePurpose() == Tools.HOST)
		{
			StartHost();
		}
		else
		{
			StartController(settings);
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// shutdown lets tasks already queued run but accepts no new messages.
		sender.shutdown();
		try
		{
			// Closing the server socket makes a blocked accept() in the listener thread throw,
			// which ends that thread.
			if (btServerSocket != null) btServerSocket.close();
			if (btClientSocket != null) btClientSocket.close();
			if (wifiSocket != null) wifiSocket.close();
			if (btSocket != null) btSocket.close();
		}
		catch (IOException ex)
		{
			Tools.stat("BluetoothChat", "onDestroy: " + ex.getMessage());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0, MENU_WIZARD, 0, R.string.setup_wizard);
		menu.add(0, MENU_CREATE, 0, R.string.create_controller);
		menu.add(0, MENU_EDIT, 0, R.string.edit_controller);
		menu.add(0, MENU_SENDLOGS, 0, R.string.send_logs);
		menu.add(0, MENU_STOPHOST, 0, R.string.stop_host);
		// Returning true makes the menu show.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case MENU_WIZARD:
				startActivity(new Intent(getBaseContext(), Wizard1_ConnectionMethod.class));
				return true;
			case MENU_CREATE:
				AskNewControllerName();
				return true;
			case MENU_EDIT:
				// No name is passed, because in editor mode the builder takes the layout name from
				// the preferences.
				StartControllerBuilder(Tools.INT_FLAG_CONTROLLEREDITOR, null);
				return true;
			case MENU_SENDLOGS:
				startActivity(new Intent(getBaseContext(), Activity_SendLogs.class));
				return true;
			case MENU_STOPHOST:
				Class_WifiHost.StopWifiHostService(this);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void AskNewControllerName()
	{
		final EditText etName = new EditText(this);
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.create_controller));
		alert.setMessage(getResources().getString(R.string.controller_name));
		alert.setView(etName);
		alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// The name is trimmed, and a blank name closes the dialog without opening the
				// builder.
				String sName = etName.getText().toString().trim();
				if (sName.length() > 0)
					StartControllerBuilder(Tools.INT_FLAG_CONTROLLERCREATOR, sName);
			}
		});
		alert.setNegativeButton(getResources().getString(R.string.cancel), null);
		alert.show();
	}
	
	private void StartControllerBuilder(int iFlag, String sControllerName)
	{
		Intent builder = new Intent(getBaseContext(), Activity_ControllerBuilder.class);
		builder.putExtra("intBuilderFlag", iFlag);
		builder.putExtra("sControllerName", sControllerName);
		startActivity(builder);
	}
	
	/*************************************************
     Description: Host: receive the controllers' messages and turn them into key events
     Function: StartHost
     Parameters: None
     Return: None
    *************************************************/
	private void StartHost()
	{
		Tools.stat("BluetoothChat", "Starting host");
		// processInput is created before listening starts, because the listener's posted runnables
		// call it.
		Tools.processInput = new ProcessInput(getApplicationContext());
		startService(new Intent(this, Service_HUD.class));
		
		if (Tools.IsUsingBT())
		{
			ListenForBluetoothController();
		}
		else
		{
			Class_WifiHost.StartWifiHostService(this);
			// This flag is set as soon as the Wi-Fi host service is started, not when a controller
			// connects.
			bWifiConnected = true;
		}
		
		TextView tvHost = new TextView(this);
		tvHost.setText(R.string.host_service_running);
		setContentView(tvHost);
	}
	
	private void ListenForBluetoothController()
	{
		try
		{
			btServerSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(BT_SERVICE_NAME, BT_UUID);
		}
		catch (IOException ex)
		{
			Tools.stat("BluetoothChat", "Bluetooth listen failed: " + ex.getMessage());
			return;
		}
		
		new Thread(new Runnable()
		{
			public void run()
			{
				// One buffer is reused for every read. Each chunk is copied into a new String
				// before it is posted, so the next read cannot overwrite a message still waiting
				// on the UI thread.
				byte[] buffer = new byte[1024];
				try
				{
					// Only one controller is served at a time: the next accept() runs only after
					// the current controller's stream ends.
					while (true)
					{
						btClientSocket = btServerSocket.accept();
						InputStream in = btClientSocket.getInputStream();
						Tools.stat("BluetoothChat", "Bluetooth controller connected");
						int iLength;
						try
						{
							// read returns -1 at end of stream, which ends this controller's loop
							// as well.
							while ((iLength = in.read(buffer)) > 0)
							{
								//a chunk may hold several messages, ProcessIncomingMsg splits them
								final String sMsg = new String(buffer, 0, iLength);
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										Tools.processInput.ProcessIncomingMsg(sMsg);
									}
								});
							}
						}
						catch (IOException ex)
						{
							//a controller that goes away ends its read with an error: wait for the next one
							Tools.stat("BluetoothChat", "Bluetooth controller disconnected: " + ex.getMessage());
						}
						// The finished client is closed, then the loop goes back to accept() for
						// the next one.
						btClientSocket.close();
					}
				}
				catch (IOException ex)
				{
					Tools.stat("BluetoothChat", "Bluetooth host stopped: " + ex.getMessage());
				}
			}
		}).start();
	}
	
	/*************************************************
     Description: Controller: show the chosen layout and send its keys
     Function: StartController
     Parameters: (SharedPreferences settings)
     Return: None
    *************************************************/
	private void StartController(SharedPreferences settings)
	{
		// Full screen is set only in controller mode; the host shows a plain status text.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LoadController(settings.getString("sControllerXml", "snes"));
		
		ImageView ivController = new ImageView(this);
		ivController.setScaleType(ImageView.ScaleType.FIT_XY);
		// The preference holds a full path, and the default is built from
		// Tools.strBTControllerDir. The bitmap is sampled down toward the screen size.
		ivController.setImageBitmap(BitmapTools.decodeSampledBitmap(settings.getString("sControllerImageFile", 
				Tools.strBTControllerDir + "snescontroller_image.png"), Tools.intScreenWidth, Tools.intScreenHeight));
		ivController.setOnTouchListener(mControllerTouch);
		setContentView(ivController);
	}
	
	private void LoadController(String sControllerName)
	{
		Tools.stat("BluetoothChat", "Loading controller: " + sControllerName);
		// State from a previously loaded layout is cleared before parsing, so its tiles and D-pad
		// codes never carry over.
		Inputer.ClearTiles();
		Inputer.bJoystick1TileExists = false;
		Inputer.bJoystick2TileExists = false;
		Inputer.ResetJoystickCodes();
		Inputer.ResetJoystickCodes2();
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// With this feature, a document that has a DOCTYPE declaration fails to parse. If the
			// parser does not support the feature, setFeature throws, and the catch below shows
			// the load-error toast.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// Adding ".xml" after removing it accepts names with or without the extension: "snes"
			// and "snes.xml" both open snes.xml.
			Document doc = dbf.newDocumentBuilder().parse(new File(Tools.strBTControllerDir, sControllerName.replace(".xml", "") + ".xml"));
			
			// If there is no btcontroller element, root is null and the next line throws, which
			// ends in the error toast.
			Element root = (Element)doc.getElementsByTagName("btcontroller").item(0);
			float fXmlWidth = Float.parseFloat(root.getAttribute("screen_width"));
			float fXmlHeight = Float.parseFloat(root.getAttribute("screen_height"));
			
			NodeList tiles = doc.getElementsByTagName("tile");
			for (int i = 0; i < tiles.getLength(); i++)
			{
				Element tile = (Element)tiles.item(i);
				Inputer.AddTile(Integer.parseInt(tile.getAttribute("keycode")), Attr(tile, "x_position"), Attr(tile, "y_position"), 
						Attr(tile, "x_scale"), Attr(tile, "y_scale"), fXmlWidth, fXmlHeight, Tools.intScreenWidth, Tools.intScreenHeight);
			}
			
			// Ratios map layout coordinates to this screen. For example, a layout saved at 800x480
			// shown on 1600x960 gives 2.0 and 2.0, so a D-pad at x 100 is placed at x 200, and its
			// scales double as well.
			float fRatioX = Tools.intScreenWidth / fXmlWidth;
			float fRatioY = Tools.intScreenHeight / fXmlHeight;
			Element dpad = (Element)doc.getElementsByTagName("dpad").item(0);
			if (dpad != null)
			{
				Inputer.SetDpad1(Integer.parseInt(dpad.getAttribute("type")), Attr(dpad, "x_position") * fRatioX, Attr(dpad, "y_position") * fRatioY, 
						Attr(dpad, "x_scale") * fRatioX, Attr(dpad, "y_scale") * fRatioY);
				// Code keeps the value left by the resets above whenever the layout omits that
				// attribute.
				Inputer.iJoyUpKeycode = Code(dpad, "up_keycode", Inputer.iJoyUpKeycode);
				Inputer.iJoyDownKeycode = Code(dpad, "down_keycode", Inputer.iJoyDownKeycode);
				Inputer.iJoyLeftKeycode = Code(dpad, "left_keycode", Inputer.iJoyLeftKeycode);
				Inputer.iJoyRightKeycode = Code(dpad, "right_keycode", Inputer.iJoyRightKeycode);
				Inputer.iJoyUpKeycodeStandard = Code(dpad, "up_std_keycode", Inputer.iJoyUpKeycodeStandard);
				Inputer.iJoyDownKeycodeStandard = Code(dpad, "down_std_keycode", Inputer.iJoyDownKeycodeStandard);
				Inputer.iJoyLeftKeycodeStandard = Code(dpad, "left_std_keycode", Inputer.iJoyLeftKeycodeStandard);
				Inputer.iJoyRightKeycodeStandard = Code(dpad, "right_std_keycode", Inputer.iJoyRightKeycodeStandard);
			}
			
			Element dpad2 = (Element)doc.getElementsByTagName("dpad2").item(0);
			if (dpad2 != null)
			{
				Inputer.SetDpad2(Integer.parseInt(dpad2.getAttribute("type")), Attr(dpad2, "x_position") * fRatioX, Attr(dpad2, "y_position") * fRatioY, 
						Attr(dpad2, "x_scale") * fRatioX, Attr(dpad2, "y_scale") * fRatioY);
				Inputer.iJoy2UpKeycode = Code(dpad2, "up_keycode", Inputer.iJoy2UpKeycode);
				Inputer.iJoy2DownKeycode = Code(dpad2, "down_keycode", Inputer.iJoy2DownKeycode);
				Inputer.iJoy2LeftKeycode = Code(dpad2, "left_keycode", Inputer.iJoy2LeftKeycode);
				Inputer.iJoy2RightKeycode = Code(dpad2, "right_keycode", Inputer.iJoy2RightKeycode);
				Inputer.iJoy2UpKeycodeStandard = Code(dpad2, "up_std_keycode", Inputer.iJoy2UpKeycodeStandard);
				Inputer.iJoy2DownKeycodeStandard = Code(dpad2, "down_std_keycode", Inputer.iJoy2DownKeycodeStandard);
				Inputer.iJoy2LeftKeycodeStandard = Code(dpad2, "left_std_keycode", Inputer.iJoy2LeftKeycodeStandard);
				Inputer.iJoy2RightKeycodeStandard = Code(dpad2, "right_std_keycode", Inputer.iJoy2RightKeycodeStandard);
			}
		}
		catch (Exception ex)
		{
			Tools.stat("BluetoothChat", "Error loading controller: " + ex.getMessage());
			Toast.makeText(this, getResources().getString(R.string.error_while_loading_controller), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * A missing or non-numeric attribute makes parseFloat throw NumberFormatException, which ends
	 * LoadController's load.
	 */
	private static float Attr(Element element, String sName)
	{
		return Float.parseFloat(element.getAttribute(sName));
	}
	
	/**
	 * Optional integer attribute: the default is returned when the attribute is absent. A present
	 * but non-numeric value still throws.
	 */
	private static int Code(Element element, String sName, int iDefault)
	{
		return element.hasAttribute(sName) ? Integer.parseInt(element.getAttribute(sName)) : iDefault;
	}
	
	// A finger down inside a tile or a D-pad sends its key down, the same finger's lift its key up
	private View.OnTouchListener mControllerTouch = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// For ACTION_POINTER_DOWN and ACTION_POINTER_UP, the action index points to the finger
			// that changed. For ACTION_DOWN and ACTION_UP it is 0.
			int iIndex = event.getActionIndex();
			int iPointerId = event.getPointerId(iIndex);
			int iAction = event.getActionMasked();
			
			// ACTION_MOVE matches neither branch, so sliding a finger never changes which keys it
			// holds.
			if (iAction == MotionEvent.ACTION_DOWN || iAction == MotionEvent.ACTION_POINTER_DOWN)
			{
				float x = event.getX(iIndex);
				float y = event.getY(iIndex);
				Class_Pointer pointer = new Class_Pointer();
				// Every tile that contains the point is pressed, so overlapping tiles send all
				// their keys together.
				for (Class_Tile tile : Inputer.tiles)
				{
					if (x >= tile.LEFT && x <= tile.RIGHT && y >= tile.TOP && y <= tile.BOTTOM)
						pointer.AddKeyDown(KeyMsg(tile.iKeycode));
				}
				if (Inputer.bJoystick1TileExists) AddDpadKey(pointer, x, y, false);
				if (Inputer.bJoystick2TileExists) AddDpadKey(pointer, x, y, true);
				
				// Each key is sent with a "D" suffix. For example, key code 98 becomes "62" and
				// the message is "62D".
				for (int i = 0; i < pointer.GetSize(); i++)
				{
					SendMessage(pointer.GetKeyDown(i) + "D");
				}
				// If this pointer id already has an entry, put replaces it.
				pointers.put(iPointerId, pointer);
			}
			else if (iAction == MotionEvent.ACTION_UP || iAction == MotionEvent.ACTION_POINTER_UP || iAction == MotionEvent.ACTION_CANCEL)
			{
				Class_Pointer pointer = pointers.get(iPointerId);
				// An up event with no recorded down finds null and sends nothing.
				while (pointer != null && pointer.GetSize() > 0)
				{
					// Keys are released from the first one, each sent with a "U" suffix, until the
					// finger's list is empty.
					SendMessage(pointer.GetKeyDown(0) + "U");
					pointer.ClearKeyDown(0);
				}
				pointers.remove(iPointerId);
			}
			// Returning true for ACTION_DOWN is what keeps this view receiving the gesture's later
			// pointer and up events.
			return true;
		}
	};
	
	// A key as the host reads it: the key code as two upper-case hex digits
	private static String KeyMsg(int iKeycode)
	{
		// A one-digit result such as "7" is padded to "07". Results of two or more digits pass
		// through unchanged.
		String sHex = Tools.ConvertToHexMsg(iKeycode);
		return (sHex.length() < 2 ? "0" : "") + sHex;
	}
	
	// The D-pad direction under the finger: a standard key (type 0) or a JOY code (type 1, full mode)
	private void AddDpadKey(Class_Pointer pointer, float x, float y, boolean bSecond)
	{
		// dx and dy are the touch's offset from the stored D-pad position. The touch counts only
		// within scale times 25 of it on each axis, so an x scale of 2 accepts offsets up to 50.
		float dx = x - (bSecond ? Inputer.dpad2_xpos : Inputer.dpad_xpos);
		float dy = y - (bSecond ? Inputer.dpad2_ypos : Inputer.dpad_ypos);
		if (Math.abs(dx) > (bSecond ? Inputer.dpad2_xscale : Inputer.dpad_xscale) * 25 
				|| Math.abs(dy) > (bSecond ? Inputer.dpad2_yscale : Inputer.dpad_yscale) * 25)
			return;
		
		boolean bFullMode = bSecond ? Inputer.bJoystick2 : Inputer.bJoystick1;
		int[] iCodes;	//up, down, left, right
		if (bSecond)
			iCodes = bFullMode ? new int[] { Inputer.iJoy2UpKeycode, Inputer.iJoy2DownKeycode, Inputer.iJoy2LeftKeycode, Inputer.iJoy2RightKeycode }
				: new int[] { Inputer.iJoy2UpKeycodeStandard, Inputer.iJoy2DownKeycodeStandard, Inputer.iJoy2LeftKeycodeStandard, Inputer.iJoy2RightKeycodeStandard };
		else
			iCodes = bFullMode ? new int[] { Inputer.iJoyUpKeycode, Inputer.iJoyDownKeycode, Inputer.iJoyLeftKeycode, Inputer.iJoyRightKeycode }
				: new int[] { Inputer.iJoyUpKeycodeStandard, Inputer.iJoyDownKeycodeStandard, Inputer.iJoyLeftKeycodeStandard, Inputer.iJoyRightKeycodeStandard };
		
		// The larger axis wins, and a tie goes vertical. Screen y grows downward, so dy < 0 means
		// up. For example, dx -30 and dy 10 gives index 2, left.
		int iDirection = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
		// Full mode sends the code as four decimal digits, so 7 becomes "JOY0007". Standard mode
		// sends the hex key message.
		pointer.AddKeyDown(bFullMode ? String.format(Locale.US, "JOY%04d", iCodes[iDirection]) : KeyMsg(iCodes[iDirection]));
	}
	
	/*************************************************
     Description: Send one message to the host, off the UI thread
     Function: SendMessage
     Parameters: (String sMsg)
     Return: None
    *************************************************/
	private void SendMessage(final String sMsg)
	{
		sender.execute(new Runnable()
		{
			public void run()
			{
				try
				{
					// Wi-Fi is checked first, so it wins if both connection flags are set. If
					// neither flag is set, the message is dropped.
					if (Tools.WIFICONNECT)
					{
						// The socket connects on the first message. The Socket constructor blocks
						// until it connects, which happens on the sender thread.
						if (wifiSocket == null) wifiSocket = new Socket(Tools.WIFIADDRESS, Tools.TCP_SERVER_PORT);
						// Wi-Fi messages end with a newline.
						wifiSocket.getOutputStream().write((sMsg + "\n").getBytes());
					}
					else if (Tools.BLUETOOTHCONNECT)
					{
						if (btSocket == null)
						{
							btSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Tools.BLUETOOTHADDRESS).createRfcommSocketToServiceRecord(BT_UUID);
							btSocket.connect();
						}
						// Bluetooth messages go without a separator, so several can arrive in one
						// chunk at the host.
						btSocket.getOutputStream().write(sMsg.getBytes());
					}
				}
				catch (IOException ex)
				{
					//connect again with the next message
					Tools.stat("BluetoothChat", "Send failed: " + sMsg + ", " + ex.getMessage());
					// Both sockets are cleared so the next message reconnects on whichever path is
					// active. The failed message is not resent.
					wifiSocket = null;
					btSocket = null;
				}
			}
		});
	}
}
