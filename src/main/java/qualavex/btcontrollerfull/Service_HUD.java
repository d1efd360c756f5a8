/*
 * Runs a floating overlay that stays above other apps and shows a translucent box, a title, an
 * input icon, the host address and two corner buttons. onCreate builds the views, works out the
 * address text and adds the layout to the WindowManager. The static setters change the icon from
 * outside the service and depend on onCreate having set ivInput. A transparent anchor button on
 * top catches touches: it drags the window by rewriting x/y in wmRelTouch_Params, and on release
 * it closes the overlay, opens the home activity, or restarts the Wi-Fi host. Orientation changes
 * refresh the screen size in Tools and move the window back to its origin.
 */
package qualavex.btcontrollerfull;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Random;

import org.apache.http.conn.util.InetAddressUtils;

@SuppressWarnings("deprecation")
public class Service_HUD extends Service {

	/**
	 * Default display, read again on each configuration change for orientation and screen size.
	 */
	Display display;
	/**
	 * Screen density used to turn dp sizes into pixels; at density 2.0, the 160 dp panel becomes
	 * 320 px and the 20 dp corners become 40 px.
	 */
	private float fdpiScale = 1.0F;
	private static final int START_DRAGGING = 0;
	private static final int STOP_DRAGGING = 1;
	/**
	 * Application context, kept static so the touch listener and StartWifiHost can start the home
	 * activity and the Wi-Fi host service.
	 */
	static Context context;
	/**
	 * Set by SetHUDDisconnected; while true, a release outside both corners calls StartWifiHost.
	 */
	static boolean bIdleDisconnected  = false;
	/**
	 * Static so the static setters can reach it; it stays null until onCreate runs.
	 */
	private static ImageView ivInput;
	Button btnHome;
	Button btnClose;
	
	TextView tvIPAddress;
	TextView tvTitle;
	TextView tvTransparentBox;
	WindowManager wm;
	/**
	 * Window parameters of the overlay; dragging writes x/y and ResetHudPosition zeroes them.
	 */
	WindowManager.LayoutParams wmRelTouch_Params;
	/**
	 * Passed only to relativeLayout.addView for the translucent box, so only its 160 dp width and
	 * height act there.
	 */
	WindowManager.LayoutParams wmpTransparencyOverlay_Params;
	RelativeLayout relativeLayout ;
	private int status;
	int orientation = 0;
	/**
	 * Touch-down point in the anchor's own coordinates, used as the grab offset while dragging and
	 * for the corner hit tests on release.
	 */
	int view_x=0;
    int view_y=0;
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		Tools.stat("Hud","HUD Started");
		WindowManager WM =(WindowManager) getSystemService(Context.WINDOW_SERVICE);
		display = WM.getDefaultDisplay();
		orientation = display.getOrientation();
		fdpiScale = getBaseContext().getResources().getDisplayMetrics().density;
		Tools.stat("onCreate","fdpiScale:" + fdpiScale);
		relativeLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams lrellparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Close and home corners are 20 dp squares; the title, box and anchor are 160 dp wide,
		// matching the 160 dp window.
		RelativeLayout.LayoutParams lcloseparams = new RelativeLayout.LayoutParams((int)(20 * fdpiScale), (int)(20 * fdpiScale));
		RelativeLayout.LayoutParams lhomeparams = new RelativeLayout.LayoutParams((int)(20 * fdpiScale), (int)(20 * fdpiScale));
		RelativeLayout.LayoutParams ltransparentboxparms = new RelativeLayout.LayoutParams((int)(160 * fdpiScale), LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams ltransparentanchorboxparms = new RelativeLayout.LayoutParams((int)(160 * fdpiScale), LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams ltitleparams = new RelativeLayout.LayoutParams((int)(160 * fdpiScale), LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams lbtnanchorparams = new RelativeLayout.LayoutParams((int)(160 * fdpiScale), (int)(160 * fdpiScale));
		
		context = getApplicationContext();
		tvTransparentBox = new TextView(this);
		// Alpha 100 of 255 gives a partly see-through black backing.
		tvTransparentBox.setBackgroundColor(Color.argb(100, 0, 0, 0)); 
		// Ids let RelativeLayout rules point at views; tvTitle's id 1 is the anchor for the
		// ALIGN_LEFT and BELOW rules below.
		tvTransparentBox.setId(93);
		tvTransparentBox.setClickable(true);
		
		Button btnAnchor = new Button(this);
		btnAnchor.setId(402);
		btnAnchor.setOnTouchListener(tlDragging);
		// Alpha 1 keeps the anchor almost invisible while it still receives touches over the whole
		// 160 dp square.
		btnAnchor.setBackgroundColor(Color.argb(1, 0, 0, 0)); 
		btnAnchor.setGravity(Gravity.LEFT);
		
		tvTitle = new TextView(this);
		tvTitle.setTextColor(Color.WHITE); 
		tvTitle.setBackgroundColor(Color.argb(0, 0, 0, 0)); 
		tvTitle.setText(" ");
		tvTitle.setTextSize(22);
		tvTitle.setId(1); 
			
		WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		// The int holds the first octet in its low byte, so masking from bit 0 upward gives dotted
		// order: 0x0101A8C0 becomes 192.168.1.1.
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		String ipString = String.format(
			Locale.US,
			"%d.%d.%d.%d",
			(ip & 0xff),
			(ip >> 8 & 0xff),
			(ip >> 16 & 0xff),
			(ip >> 24 & 0xff));
		
		if(Tools.IsUsingWifi() == false) ipString = "";
		else if (ipString.equals("0.0.0.0")) 
		{
			ipString = getResources().getString(R.string.error_no_wifi);
			
			// No Wi-Fi address; fall back to any non-loopback IPv4 address
			try {
				// Each non-loopback IPv4 address found overwrites ipString, so the last one wins;
				// if none is found, the error text stays, and an exception is logged and leaves
				// the current text.
				for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
					
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							String sAddr = inetAddress.getHostAddress().toUpperCase(Locale.ENGLISH);
							// Filters out IPv6 strings, which also pass the loopback check.
							if(InetAddressUtils.isIPv4Address(sAddr))
							{
								ipString = getResources().getString(R.string.host_ip) + sAddr;
							}
						}
					}
				}
				
			} catch (Exception ex) {
				Tools.stat("Service_HUD","Eth0 error: " + ex.getMessage());
			}
		}
		else
		{
			ipString = "Host: " + ipString;
		}
		
		 
		tvIPAddress = new TextView(this);
		tvIPAddress.setTextColor(Color.WHITE); 
		tvIPAddress.setBackgroundColor(Color.argb(0, 0, 0, 0)); 
		tvIPAddress.setText(ipString);
		tvIPAddress.setTextSize(15);
		tvIPAddress.setId(108); 
		
		btnClose = new Button(this);
		btnClose.setId(0);
		btnClose.setBackgroundResource(R.drawable.btn_hud_close);
		btnClose.setText(R.string.exit);
		btnClose.setTextSize(6);
		btnClose.setTextColor(Color.WHITE);
		btnClose.setHeight((int)(20 *  fdpiScale));
		btnClose.setWidth((int)(20 * fdpiScale));
		
		btnHome = new Button(this);
		btnHome.setId(2);
		btnHome.setBackgroundResource(R.drawable.btn_hud_home);
		btnHome.setText(R.string.home);
		btnHome.setTextSize(6);
		btnHome.setTextColor(Color.WHITE);
		btnHome.setHeight((int)(20 *  fdpiScale));
		btnHome.setWidth((int)(20 * fdpiScale));
		
		ivInput = new ImageView(this);
		ivInput.setBackgroundResource(R.drawable.btinputicon);
		
		ltitleparams.addRule(RelativeLayout.ALIGN_TOP);
		ltitleparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		lbtnanchorparams.addRule(RelativeLayout.ALIGN_TOP);
		lbtnanchorparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		RelativeLayout.LayoutParams lokparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lokparams.addRule(RelativeLayout.ALIGN_LEFT, tvTitle.getId());
		lokparams.addRule(RelativeLayout.BELOW, tvTitle.getId());

		
		// FILL_PARENT stretches the input icon over the whole layout.
		RelativeLayout.LayoutParams lbtinputparams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lbtinputparams.addRule(RelativeLayout.ALIGN_LEFT, tvTitle.getId());
		
		RelativeLayout.LayoutParams ltvipparams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ltvipparams.addRule(RelativeLayout.ALIGN_LEFT, tvTitle.getId());
		ltvipparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
		lcloseparams.addRule(RelativeLayout.ALIGN_TOP);
		lcloseparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		lhomeparams.addRule(RelativeLayout.ALIGN_TOP);
		lhomeparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		
		// TYPE_SYSTEM_ALERT puts the window above other apps; FLAG_NOT_FOCUSABLE leaves key input
		// with the app underneath; FLAG_LAYOUT_NO_LIMITS lets the window reach past the screen
		// edges.
		wmRelTouch_Params = new WindowManager.LayoutParams( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,PixelFormat.TRANSLUCENT);
		wmRelTouch_Params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmRelTouch_Params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		// With RIGHT gravity, x counts leftward from the right screen edge, which the drag math
		// relies on.
		wmRelTouch_Params.gravity = Gravity.TOP | Gravity.RIGHT;
		wmRelTouch_Params.setTitle("sControllerNameArray");
		wmRelTouch_Params.height = (int) (160 * fdpiScale);
		wmRelTouch_Params.width = (int) (160 * fdpiScale);

		wmpTransparencyOverlay_Params = new WindowManager.LayoutParams( WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,PixelFormat.TRANSLUCENT);
		wmpTransparencyOverlay_Params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		wmpTransparencyOverlay_Params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		wmpTransparencyOverlay_Params.gravity = Gravity.TOP | Gravity.RIGHT;
		wmpTransparencyOverlay_Params.setTitle("sControllerNameArray");
		wmpTransparencyOverlay_Params.height = (int) (160 * fdpiScale);
		wmpTransparencyOverlay_Params.width = (int) (160 * fdpiScale);

		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// Children are added in drawing order, so the anchor, added last, lies on top and gets
		// touches first.
		relativeLayout.addView(tvTransparentBox, wmpTransparencyOverlay_Params);
		relativeLayout.addView(tvTitle, ltitleparams);
		relativeLayout.addView(ivInput, lbtinputparams);
		relativeLayout.addView(tvIPAddress, ltvipparams);
		relativeLayout.addView(btnClose, lcloseparams);
		relativeLayout.addView(btnHome, lhomeparams);
		relativeLayout.addView(btnAnchor, lbtnanchorparams);
		// From here until removeView in KillServiceAndView, the overlay is on screen.
		wm.addView(relativeLayout, wmRelTouch_Params);

		
	}
	
	@SuppressLint("NewApi")
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		orientation = display.getOrientation();
		
		Tools.stat("Service_HUD", "Orientation changed; " + orientation);
		// Display.getSize exists only from API 13; older devices use the deprecated
		// getWidth/getHeight.
		if(Tools.SDK >= 13)
		{
			Point size = new Point();
			display.getSize(size);
			// These sizes are the bounds that the drag code checks the window against.
			Tools.intScreenWidth = size.x;
			Tools.intScreenHeight = size.y;
		}
		else
		{
			Tools.intScreenWidth = display.getWidth();
			Tools.intScreenHeight = display.getHeight();
		}
		
		// Zeroing the offsets keeps the window from sitting off-screen at coordinates measured for
		// the old orientation.
		ResetHudPosition();
	}

	private void ResetHudPosition()
	{
		Tools.stat("Service_HUD", "Resetting HUD position");
		wmRelTouch_Params.x = 0;
		wmRelTouch_Params.y = 0;
		wm.updateViewLayout(relativeLayout, wmRelTouch_Params);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		KillServiceAndView();
	}
	
	/**
	 * Maps a gamepad keycode to its icon. Any other code picks one of four images at random:
	 * nextFloat is in [0,1), so times 4 it lies in [0,4) and truncates to 0–3 with equal chance
	 * (0.6 gives 2.4, so btn_2). Exceptions are logged.
	 */
	public static void SetHUDInputButtonTile(int iKeyCode){
		try {
			if(iKeyCode == KeyEvent.KEYCODE_BUTTON_A) ivInput.setBackgroundResource(R.drawable.btn_a);
			else if(iKeyCode == KeyEvent.KEYCODE_BUTTON_B) ivInput.setBackgroundResource(R.drawable.btn_b);
			else if(iKeyCode == KeyEvent.KEYCODE_BUTTON_X) ivInput.setBackgroundResource(R.drawable.btn_x);
			else if(iKeyCode == KeyEvent.KEYCODE_BUTTON_Y) ivInput.setBackgroundResource(R.drawable.btn_y);
			else if(iKeyCode == KeyEvent.KEYCODE_BUTTON_SELECT) ivInput.setBackgroundResource(R.drawable.btn_select);
			else if(iKeyCode == KeyEvent.KEYCODE_BUTTON_START) ivInput.setBackgroundResource(R.drawable.btn_start);
			else if(iKeyCode == KeyEvent.KEYCODE_DPAD_UP) ivInput.setBackgroundResource(R.drawable.dpad_up);
			else if(iKeyCode == KeyEvent.KEYCODE_DPAD_DOWN) ivInput.setBackgroundResource(R.drawable.dpad_down);
			else if(iKeyCode == KeyEvent.KEYCODE_DPAD_LEFT) ivInput.setBackgroundResource(R.drawable.dpad_left);
			else if(iKeyCode == KeyEvent.KEYCODE_DPAD_RIGHT) ivInput.setBackgroundResource(R.drawable.dpad_right);
			else if(iKeyCode == KeyEvent.KEYCODE_BUTTON_L1) ivInput.setBackgroundResource(R.drawable.btn_lshoulder);
			else if(iKeyCode == KeyEvent.KEYCODE_BUTTON_R1) ivInput.setBackgroundResource(R.drawable.btn_rshoulder);
			else if(iKeyCode == KeyEvent.KEYCODE_BUTTON_L2) ivInput.setBackgroundResource(R.drawable.btn_l2shoulder);
			else if(iKeyCode == KeyEvent.KEYCODE_BUTTON_R2) ivInput.setBackgroundResource(R.drawable.btn_r2shoulder);
			else{
				
				Random rand = new Random();
				float fCase = rand.nextFloat() * 4;
				if((int)fCase == 0) ivInput.setBackgroundResource(R.drawable.btn_0);
				else if((int)fCase == 1) ivInput.setBackgroundResource(R.drawable.btn_1);
				else if((int)fCase == 2) ivInput.setBackgroundResource(R.drawable.btn_2);
				else ivInput.setBackgroundResource(R.drawable.btn_3);
			}
		}
		catch (Exception ex) {
			Tools.stat("SetHudInputButtonTile","Exception: " + ex.getMessage());
		}
	}
	
	/**
	 * Has no try block, so it needs onCreate to have run first.
	 */
	public static void SetHUDDisconnected(){
		ivInput.setBackgroundResource(R.drawable.hud_disconnected);
		bIdleDisconnected = true;
	}
	
	/**
	 * Same mapping by image name, plus four diagonal D-pad names. An unknown name leaves the icon
	 * unchanged, and a null name or icon throws a NullPointerException that is caught and ignored.
	 */
	public static void SetHUDInputButton(String sImage){
		try {
			
			if(sImage.equals("btn_a")) ivInput.setBackgroundResource(R.drawable.btn_a);
			else if(sImage.equals("btn_b")) ivInput.setBackgroundResource(R.drawable.btn_b);
			else if(sImage.equals("btn_x")) ivInput.setBackgroundResource(R.drawable.btn_x);
			else if(sImage.equals("btn_y")) ivInput.setBackgroundResource(R.drawable.btn_y);
			else if(sImage.equals("btn_select")) ivInput.setBackgroundResource(R.drawable.btn_select);
			else if(sImage.equals("btn_start")) ivInput.setBackgroundResource(R.drawable.btn_start);
			else if(sImage.equals("dpad_up")) ivInput.setBackgroundResource(R.drawable.dpad_up);
			else if(sImage.equals("dpad_down")) ivInput.setBackgroundResource(R.drawable.dpad_down);
			else if(sImage.equals("dpad_left")) ivInput.setBackgroundResource(R.drawable.dpad_left);
			else if(sImage.equals("dpad_right")) ivInput.setBackgroundResource(R.drawable.dpad_right);
			else if(sImage.equals("dpad_leftup")) ivInput.setBackgroundResource(R.drawable.dpad_leftup);
			else if(sImage.equals("dpad_rightup")) ivInput.setBackgroundResource(R.drawable.dpad_rightup);
			else if(sImage.equals("dpad_leftdown")) ivInput.setBackgroundResource(R.drawable.dpad_leftdown);
			else if(sImage.equals("dpad_rightdown")) ivInput.setBackgroundResource(R.drawable.dpad_rightdown);
			else if(sImage.equals("btn_lshoulder")) ivInput.setBackgroundResource(R.drawable.btn_lshoulder);
			else if(sImage.equals("btn_rshoulder")) ivInput.setBackgroundResource(R.drawable.btn_rshoulder);
			else if(sImage.equals("btn_l2shoulder")) ivInput.setBackgroundResource(R.drawable.btn_l2shoulder);
			else if(sImage.equals("btn_r2shoulder")) ivInput.setBackgroundResource(R.drawable.btn_r2shoulder);
			
		}
		catch (NullPointerException ex) {}
	}
	
	/**
	 * Handles both dragging and the corner buttons; btnClose and btnHome have no listeners of
	 * their own.
	 */
	private View.OnTouchListener tlDragging = new View.OnTouchListener() {

        
		@Override
        public boolean onTouch(View v, MotionEvent event) {
                
                int wlx;
                int wly;

                
                
                // Records the grab offset and arms dragging for the following MOVE events.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                	status=START_DRAGGING;
                    view_x=(int)event.getX();
                    view_y=(int)event.getY();
                }
                // The hit tests use the touch-down point, not the release point. At density 2 and
                // width 320, the close corner needs view_x >= 270 and view_y <= 50.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                	status=STOP_DRAGGING;
                	
                	//Kill view
                	if(view_x >= relativeLayout.getWidth() - (25*fdpiScale) && view_y <= 25*fdpiScale)     
                	{
                		Tools.stat("HUD","X clicked, ending");
						KillServiceAndView();
                	}
                	else if(view_x <= 25*fdpiScale && view_y <= 25*fdpiScale)    
                	{
                		Tools.stat("HUD","Home clicked, returning");
                		Intent HomeActivity = new Intent(context, BluetoothChat.class);
                		// NEW_TASK is needed to start an activity from a non-activity context.
                		HomeActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                		context.startActivity(HomeActivity);
                	}
                	
                	else if(bIdleDisconnected){
                		StartWifiHost();
                	}
                    
                }
                
                else if (event.getAction() == MotionEvent.ACTION_MOVE)
                    {
                        if (status == START_DRAGGING) {
                                boolean bUpdateLayout = false;
                                // wlx is the finger's distance from the right screen edge, the
                                // axis x is measured on under RIGHT gravity.
                                wlx = (int) -(event.getRawX() - Tools.intScreenWidth);
                                wly = (int) (event.getRawY());
                                // Drag X
                                if (event.getRawX() - view_x > 0 && (event.getRawX() + (relativeLayout.getWidth() - view_x ) < Tools.intScreenWidth))
                                {
                                        // Keeps the grab point under the finger: with a 1080 px
                                        // screen, 320 px width, view_x 100 and rawX 600, wlx is
                                        // 480 and x is 260, so the window spans 500–820 and the
                                        // finger sits at 600.
                                        wmRelTouch_Params.x = wlx - relativeLayout.getWidth() + view_x ;
                                        bUpdateLayout = true;
                                }

                                // Drag Y
                                if ((event.getRawY() - view_y) > 0 && (event.getRawY() + (relativeLayout.getHeight() - view_y ) < Tools.intScreenHeight)) {
                                        // y is measured from the top edge, so subtracting view_y
                                        // keeps the grabbed point under the finger vertically.
                                        wmRelTouch_Params.y = wly - view_y;
                                        bUpdateLayout = true;
                                }                        
                                
                                if(bUpdateLayout)
                                wm.updateViewLayout(relativeLayout, wmRelTouch_Params);
                        }
                }

                // Returning false leaves the event unconsumed, so the Button's own touch handling
                // still runs.
                return false;
        }
        
        private void StartWifiHost(){
        	Tools.stat("HUD","StartWifiHost");
			// bWifiConnected is set only when the start call reports success.
			if(Class_WifiHost.StartWifiHostService(context)){
				BluetoothChat.bWifiConnected =  true;
			}
        }
	};
	
	/**
	 * Removes the overlay window and then stops the service. stopSelf leads to onDestroy, which
	 * calls this again; by then the view is gone and removeView throws, and the catch logs it.
	 */
	private void KillServiceAndView()
	{
		try
		{
			if (wm != null) {
				wm.removeView(relativeLayout);
			}
			
			this.stopSelf();
		}
		catch(Exception ex){
			Tools.stat("HUD.KillServiceAndView","Exception: " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
