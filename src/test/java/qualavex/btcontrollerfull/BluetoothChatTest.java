/*
 * Drives BluetoothChat in Robolectric in three roles: started from the launcher it must hand over
 * to the first wizard step, as a host it must turn controller messages into key events on the
 * app's keyboard, and behind a controller a tile tap must travel to that host as a down and an up
 * message. Wi-Fi tests use real loopback sockets on Tools.TCP_SERVER_PORT. Bluetooth tests use
 * Robolectric's shadow sockets, which connect only when a test calls deviceConnected. The
 * connection method, device purpose and target address are static Tools fields or preferences read
 * while an activity is set up, so each test sets them before building one.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class BluetoothChatTest extends AppTestBase
{
	@Test
	public void launcherStartChecksTheLicenceCopiesTheControllersAndOpensTheWizard()
	{
		// The remembered method is saved before the activity is built because the launch reads it
		// during setup; the check on GetConnectionMethod below shows it was loaded into Tools.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("intConnectionMethod", Tools.USEWIFI).commit();

		BluetoothChat activity = Robolectric.buildActivity(BluetoothChat.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

		assertFalse(Tools.bLicensed);
		// On first launch the seven bundled controller XML files are copied into the controller
		// directory, together with their pictures such as the SNES one checked next.
		assertEquals(7, new File(Tools.strBTControllerDir).list(new XMLFilter()).length);
		assertTrue(new File(Tools.strBTControllerDir, "snescontroller_image.png").isFile());
		assertEquals(Tools.USEWIFI, Tools.GetConnectionMethod());
		// Given the launcher intent, the activity starts the first wizard step and finishes itself
		// rather than staying as a screen.
		assertEquals(Wizard1_ConnectionMethod.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aTouchOnTheATileReachesTheHostKeyboardOverWifi() throws Exception
	{
		final KeyRecorder keys = startKeyboard();
		List<ServiceController<? extends Service>> hostServices = startWifiHost();
		try
		{
			// The controller takes its target address and connect flag from these static fields,
			// so they must be set before startController builds it.
			Tools.WIFIADDRESS = "127.0.0.1";
			Tools.WIFICONNECT = true;
			// Key code 96 is sent as the hex pair 60, first with D and then with U, and the host
			// turns each message into one key event, giving the two records compared below.
			tapTile(startController(), 96);

			// The host delivers the key events on its own threads, so the test waits for both
			// before comparing.
			waitFor(new Callable<Boolean>() { public Boolean call() { return keys.get().size() == 2; } });
			assertEquals(Arrays.asList("down 96", "up 96"), keys.get());
		}
		finally
		{
			destroyServices(hostServices);
		}
	}

	@Test
	public void aTouchOnTheATileReachesTheHostKeyboardOverBluetooth() throws Exception
	{
		final KeyRecorder keys = startKeyboard();
		// Unlike the Wi-Fi tests, this host is built without its services, because over Bluetooth
		// the activity itself holds btServerSocket.
		BluetoothChat host = startHost(Tools.USEBT);

		// getRemoteDevice accepts only a well-formed MAC address, so any valid one serves here.
		Tools.BLUETOOTHADDRESS = "00:11:22:33:44:55";
		Tools.BLUETOOTHCONNECT = true;
		tapTile(startController(), 96);

		// the radio: what the controller's socket writes, the host's socket reads
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Tools.BLUETOOTHADDRESS);
		BluetoothSocket controllerSocket = device.createRfcommSocketToServiceRecord(BluetoothChat.BT_UUID);
		// deviceConnected completes the host's pending accept on btServerSocket and returns the
		// host-side socket.
		BluetoothSocket hostSocket = shadowOf(host.btServerSocket).deviceConnected(device);
		InputStream sent = shadowOf(controllerSocket).getOutputStreamSink();
		// "60D60U" is six bytes, and a read may return fewer bytes than asked for, so the loop
		// keeps reading until the buffer is full.
		byte[] buffer = new byte[6];
		for (int n = 0; n < buffer.length; )
			n += sent.read(buffer, n, buffer.length - n);
		assertEquals("60D60U", new String(buffer));
		// The host receives both messages in one write and must split the joined "60D60U" itself.
		shadowOf(hostSocket).getInputStreamFeeder().write(buffer);

		waitFor(new Callable<Boolean>() { public Boolean call() { return keys.get().size() == 2; } });
		assertEquals(Arrays.asList("down 96", "up 96"), keys.get());
	}

	@Test
	public void aBluetoothControllerThatGoesAwayLeavesTheHostReadyForTheNext() throws Exception
	{
		final KeyRecorder keys = startKeyboard();
		BluetoothChat host = startHost(Tools.USEBT);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

		// the first controller sends a key and goes away: on the host its read then fails, as on a device
		final BluetoothSocket first = shadowOf(host.btServerSocket).deviceConnected(device);
		// The first half is written from a thread that then ends, so writer and reader are on
		// different threads as they are with a real link.
		Thread link = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					shadowOf(first).getInputStreamFeeder().write("60D".getBytes());
				}
				catch (Exception ex)
				{
					// Runnable.run cannot throw a checked exception, so any write failure is
					// rethrown unchecked and ends the thread.
					throw new RuntimeException(ex);
				}
			}
		});
		link.start();
		link.join();

		// This second connection reaches the host only if it went back to accepting after the
		// first read failed; its up message completes the pair.
		BluetoothSocket next = shadowOf(host.btServerSocket).deviceConnected(device);
		shadowOf(next).getInputStreamFeeder().write("60U".getBytes());
		waitFor(new Callable<Boolean>() { public Boolean call() { return keys.get().size() == 2; } });
		assertEquals(Arrays.asList("down 96", "up 96"), keys.get());
	}

	@Test
	public void aWifiControllerWhoseConnectionBreaksLeavesTheHostListeningForOthers() throws Exception
	{
		final KeyRecorder keys = startKeyboard();
		List<ServiceController<? extends Service>> hostServices = startWifiHost();
		try
		{
			Socket broken = new Socket("127.0.0.1", Tools.TCP_SERVER_PORT);
			broken.getOutputStream().write("60".getBytes());		//half a message, then the connection is reset
			// A linger of zero makes close send a reset instead of a normal close, so the host's
			// read ends in an exception rather than at end of stream.
			broken.setSoLinger(true, 0);
			broken.close();
			// The wait ensures the broken connection has been handled by the host's startLoop
			// before the next controller connects.
			waitFor(new Callable<Boolean>() { public Boolean call() { return logged("startLoop", "Exception"); } });

			Socket next = new Socket("127.0.0.1", Tools.TCP_SERVER_PORT);
			// Over Wi-Fi each message ends with a newline, unlike the raw Bluetooth bytes above.
			next.getOutputStream().write("60D\n".getBytes());
			waitFor(new Callable<Boolean>() { public Boolean call() { return keys.get().size() == 1; } });
			next.close();
		}
		finally
		{
			destroyServices(hostServices);
		}
	}

	@Test
	public void aStoppedWifiHostClosesTheConnectionsOfItsControllers() throws Exception
	{
		final KeyRecorder keys = startKeyboard();
		List<ServiceController<? extends Service>> hostServices = startWifiHost();
		Socket controller = new Socket("127.0.0.1", Tools.TCP_SERVER_PORT);
		try
		{
			controller.getOutputStream().write("60D\n".getBytes());
			waitFor(new Callable<Boolean>() { public Boolean call() { return keys.get().size() == 1; } });
		}
		finally
		{
			destroyServices(hostServices);
		}
		// A read of -1 means the host closed this connection; if it stayed open, the five-second
		// timeout makes the read throw instead of hanging the test.
		controller.setSoTimeout(5000);
		assertEquals(-1, controller.getInputStream().read());
		controller.close();
	}

	@Test
	public void theDpadSendsStandardKeysOrInFullModeJoyCodes() throws Exception
	{
		// The test itself listens on the host port, so the controller's messages can be read here
		// exactly as sent.
		ServerSocket host = listenAsHost();
		try
		{
			// The snesjoystick layout is chosen because it has a dpad.
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sControllerXml", "snesjoystick").commit();
			View controller = startController().findViewById(android.R.id.content);
			// A tap ten pixels above the dpad centre counts as up and is sent as 13D, then 13U.
			tap(controller, Inputer.dpad_xpos, Inputer.dpad_ypos - 10);		//up

			Socket connection = host.accept();
			BufferedReader messages = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			assertEquals("13D", messages.readLine());
			assertEquals("13U", messages.readLine());

			// With bJoystick1 set, the same dpad sends JOY codes instead of standard key codes,
			// here JOY0800 for left.
			Inputer.bJoystick1 = true;		//a dpad saved with type 1
			tap(controller, Inputer.dpad_xpos - 10, Inputer.dpad_ypos);		//left
			assertEquals("JOY0800D", messages.readLine());
			assertEquals("JOY0800U", messages.readLine());
			connection.close();
		}
		finally
		{
			host.close();
		}
	}

	@Test
	public void stopHostInTheMenuStopsTheWifiHost() throws Exception
	{
		BluetoothChat host = startHost(Tools.USEWIFI);
		// The host activity only requests its services, so they are started here to make the Wi-Fi
		// host actually listen and the ping succeed.
		List<ServiceController<? extends Service>> hostServices = startRequestedServices();
		try
		{
			assertTrue(Tools.pingtest("127.0.0.1", Tools.TCP_SERVER_PORT));

			// The menu item only asks for the service to stop, so the test checks that request for
			// Service_WifiHost.
			shadowOf(host).clickMenuItem(BluetoothChat.MENU_STOPHOST);
			assertEquals(Service_WifiHost.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		}
		finally
		{
			destroyServices(hostServices);		//the stopped host frees its port for the next host
		}
	}

	/** BluetoothChat as host over this connection method. */
	private static BluetoothChat startHost(int iConnectionMethod)
	{
		// Both settings are static and must be in place before setup, since the activity reads
		// them while it is created.
		Tools.SetConnectionMethod(iConnectionMethod);
		Tools.SetDevicePurpose(Tools.HOST);
		return Robolectric.buildActivity(BluetoothChat.class).setup().get();
	}

	/** BluetoothChat as Wi-Fi host, with the services that it starts: the HUD and the Wi-Fi host. */
	private List<ServiceController<? extends Service>> startWifiHost() throws Exception
	{
		startHost(Tools.USEWIFI);
		return startRequestedServices();
	}
}
