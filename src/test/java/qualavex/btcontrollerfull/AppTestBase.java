package qualavex.btcontrollerfull;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Runs each test on a fresh app: storage mounted and empty, the app's static state reset, Wi-Fi on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected Application app;

	@Before
	public void resetApp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Every Tools folder lies under this directory. Deleting and recreating it gives each test
		// empty storage.
		File external = new File(Tools.strExternalDataDir);
		Tools.DeleteRecursive(external);
		external.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(external.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		// These statics would otherwise carry over from the previous test in the same run.
		Tools.SetConnectionMethod(Tools.UNKOWN);
		Tools.SetDevicePurpose(0);
		Tools.WIFICONNECT = false;
		Tools.BLUETOOTHCONNECT = false;
		Tools.bLicensed = true;
		Inputer.softKeyboard = null;
		Class_WifiHost.bIsWifiHostServiceRunning = false;

		// a device on Wi-Fi, whose networks have their type names as on a device
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Every network gets a name: "WIFI" for the Wi-Fi type and "MOBILE" for any other.
		for (NetworkInfo network : connectivity.getAllNetworkInfo())
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");

		// host scans and pings stay on loopback
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf((WifiManager) app.getSystemService(Application.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

		sleepForRealOffTheMainThread();
	}

	/**
	 * Robolectric's SystemClock.sleep only moves its clock on. Off the main thread let it also sleep, as a
	 * device does, so that the Wi-Fi host's read loop waits for input instead of timing out at once.
	 */
	private static void sleepForRealOffTheMainThread() throws Exception
	{
		// Listener is an interface nested in ShadowPausedSystemClock and reached by reflection. It
		// is loaded through the shadow's class loader, so the proxy has the type the shadow
		// expects.
		Class<?> listener = Class.forName(ShadowPausedSystemClock.class.getName() + "$Listener", true, ShadowPausedSystemClock.class.getClassLoader());
		Object realSleep = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] { listener }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
			{
				// On the main thread, a sleep still only moves the clock, so loopers stay instant.
				if (method.getName().equals("onClockAdvanced") && Looper.myLooper() != Looper.getMainLooper())
					Thread.sleep(((Duration) args[0]).toMillis());
				return null;
			}
		});
		ReflectionHelpers.callStaticMethod(ShadowPausedSystemClock.class, "addListener", ClassParameter.from(listener, realSleep));
	}

	/**
	 * Destroys the services, as the system does when they are stopped, and waits until the Wi-Fi host's port
	 * is free for a new host (a listen socket closed under a blocked accept() goes a moment later).
	 */
	protected static void destroyServices(List<ServiceController<? extends Service>> services) throws Exception
	{
		for (ServiceController<? extends Service> service : services)
			service.destroy();
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				try
				{
					// Binding succeeds only once the port is free, and the trial socket is closed
					// at once.
					new ServerSocket(Tools.TCP_SERVER_PORT, 1, InetAddress.getByName("127.0.0.1")).close();
					return true;
				}
				catch (IOException ex)
				{
					return false;
				}
			}
		});
	}

	/** Creates and starts the services that the app asked for, as the system would. */
	protected List<ServiceController<? extends Service>> startRequestedServices() throws Exception
	{
		List<ServiceController<? extends Service>> started = new ArrayList<ServiceController<? extends Service>>();
		Intent intent;
		// Drains every queued service start. Each one is created, then started with flags 0 and
		// start id 1.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			started.add(Robolectric.buildService(service, intent).create().startCommand(0, 1));
		}
		return started;
	}

	/** The host's keyboard, with an input connection that records the key events it sends. */
	protected KeyRecorder startKeyboard()
	{
		SoftKeyboard keyboard = Robolectric.setupService(SoftKeyboard.class);
		KeyRecorder recorder = new KeyRecorder(new View(app));
		// Key events that the keyboard sends land in the recorder instead of a real input
		// connection.
		ReflectionHelpers.setField(keyboard, "mStartedInputConnection", recorder);
		return recorder;
	}

	protected static class KeyRecorder extends BaseInputConnection
	{
		final List<String> events = new ArrayList<String>();

		KeyRecorder(View view)
		{
			// false: the view is not a full editor.
			super(view, false);
		}

		/**
		 * Synchronized because the keyboard may send from another thread. get() returns a copy, so
		 * callers can read it while events keep coming.
		 */
		@Override
		public synchronized boolean sendKeyEvent(KeyEvent event)
		{
			events.add((event.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + event.getKeyCode());
			return true;
		}

		synchronized List<String> get()
		{
			return new ArrayList<String>(events);
		}
	}

	/** Runs the main looper until the condition holds, for work that other threads hand to it. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// A 10-second deadline. Past it, the assertion fails with "timed out".
		long lEnd = System.currentTimeMillis() + 10000;
		while (!condition.call())
		{
			// The condition is checked before any idle, so one that already holds returns at once.
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			shadowOf(Looper.getMainLooper()).idle();
			// The pause gives other threads time to hand in their work.
			Thread.sleep(20);
		}
	}

	/** Whether the app logged this text under this tag. */
	protected static boolean logged(String sTag, String sText)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(sTag))
			if (item.msg.contains(sText))
				return true;
		return false;
	}

	/** A finger down and up at this point of the view. */
	protected static void tap(View view, float x, float y)
	{
		// The up event comes 10 ms after the down at the same point, with meta state 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** BluetoothChat as controller, as the wizard leaves it (the SNES layout when none is chosen). */
	protected static BluetoothChat startController()
	{
		Tools.SetDevicePurpose(Tools.CONTROLLER);
		return Robolectric.buildActivity(BluetoothChat.class).setup().get();
	}

	/** A finger down and up on the controller's tile with this key code. */
	protected static void tapTile(Activity controller, int iKeycode)
	{
		// Taps the centre of every tile with this key code. If none matches, nothing happens.
		for (Class_Tile tile : Inputer.tiles)
			if (tile.iKeycode == iKeycode)
				tap(controller.findViewById(android.R.id.content), (tile.LEFT + tile.RIGHT) / 2, (tile.TOP + tile.BOTTOM) / 2);
	}

	/** A plain listener on 127.0.0.1 in the host's place; the controller's Wi-Fi messages go to it. */
	protected static ServerSocket listenAsHost() throws IOException
	{
		Tools.WIFIADDRESS = "127.0.0.1";
		Tools.WIFICONNECT = true;
		return new ServerSocket(Tools.TCP_SERVER_PORT, 1, InetAddress.getByName("127.0.0.1"));
	}

	/** The first view of this type under root, with this text when one is given. */
	protected static <T extends View> T findView(View root, Class<T> type, CharSequence text)
	{
		// Depth first, and root before its children. A given text is read through TextView, so
		// text only suits TextView types.
		if (type.isInstance(root) && (text == null || text.toString().equals(((TextView) root).getText().toString())))
			return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			T found = findView(((ViewGroup) root).getChildAt(i), type, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Clicks a button of the latest alert; alerts hand their clicks on through the main looper. */
	protected static void clickAlertButton(int iWhich)
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(iWhich).performClick();
		// The button's listener runs only after this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A category picked in the activity's drawer; returns the grid that it fills. */
	protected static GridView chooseInDrawer(Activity activity, int iPosition, int iGridId)
	{
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// The position serves as the row id too.
		drawer.performItemClick(drawer.getAdapter().getView(iPosition, null, drawer), iPosition, iPosition);
		// The idle lets the click's posted work run before the grid is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		return (GridView) activity.findViewById(iGridId);
	}

	/** The text of each grid item, each item asked for as the grid does. */
	protected static List<String> gridTexts(GridView grid)
	{
		List<String> texts = new ArrayList<String>();
		// A null convertView builds a fresh view each time. Building it also starts that item's
		// thumbnail load, which some tests rely on.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			texts.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_item_text)).getText().toString());
		return texts;
	}
}
