/*
 * Checks the Wi-Fi host list. Hosts are stored one per line as "name,address" in
 * strWifiHostListFilename in the controller directory, and each open rebuilds the list from that
 * file. The list can grow by the add dialog or by a scan of the subnet, and shrinks by a confirmed
 * long press. A host that answers on its port gets the alive icon. A click with remember checked
 * saves the host and moves on to BluetoothChat.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Wizard4_WifiActivity2Test extends AppTestBase
{
	@Before
	public void chooseWifi()
	{
		// The directories must exist before the host file can be written, and Wi-Fi is chosen so
		// that the activity opens in Wi-Fi mode.
		Tools.CreateRequiredDirectories();
		Tools.SetConnectionMethod(Tools.USEWIFI);
	}

	@Test
	public void hostsAreAddedDeletedWithALongPressAndReloadedFromTheirFile() throws Exception
	{
		Wizard4_WifiActivity2 wifi = open();
		addHost(wifi, "Den", "127.0.0.2");
		addHost(wifi, "Lab", "127.0.0.3");
		// Each save adds one line, in the order the hosts were added.
		assertEquals(Arrays.asList("Den,127.0.0.2", "Lab,127.0.0.3"), hostFile());

		ListView list = list(wifi);
		// A long press on the first row asks for confirmation, and the positive button then
		// removes Den from both the list and the file.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(Arrays.asList("Lab,127.0.0.3"), hostFile());

		// A new activity sees only what was kept in the file.
		ListView reloaded = list(open());
		assertEquals(1, reloaded.getAdapter().getCount());
		assertEquals("Lab", ((TextView) reloaded.getAdapter().getView(0, null, reloaded).findViewById(R.id.TextView02)).getText().toString());
	}

	@Test
	public void aHostListeningOnItsPortGetsTheAliveIcon() throws Exception
	{
		ServerSocket host = listenAsHost();
		try
		{
			Tools.WriteToSDAppend(Tools.strBTControllerDir, Tools.strWifiHostListFilename, "Host,127.0.0.1");
			ListView list = list(open());
			final TextView icon = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.TextView01);
			// The icon changes only after a background check of the port, so the test waits for
			// the alive picture.
			waitFor(new Callable<Boolean>() { public Boolean call() { return shadowOf(icon.getBackground()).getCreatedFromResId() == R.drawable.host_alive; } });
		}
		finally
		{
			host.close();
		}
	}

	@Test
	public void aHostClickedWithRememberCheckedIsUsedStraightAwayNextTime()
	{
		Tools.WriteToSDAppend(Tools.strBTControllerDir, Tools.strWifiHostListFilename, "Host,127.0.0.1");
		Wizard4_WifiActivity2 wifi = open();
		((CheckBox) wifi.findViewById(R.id.cbRememberWifiHost)).setChecked(true);
		ListView list = list(wifi);
		// Clicking the host sets the static address and connect flag and starts BluetoothChat.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertEquals("127.0.0.1", Tools.WIFIADDRESS);
		assertTrue(Tools.WIFICONNECT);
		assertEquals(BluetoothChat.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// The statics are cleared, so the second open can only pass by restoring them from the
		// remembered host and moving on again.
		Tools.WIFIADDRESS = "";
		Tools.WIFICONNECT = false;
		open();
		assertEquals("127.0.0.1", Tools.WIFIADDRESS);
		assertTrue(Tools.WIFICONNECT);
		assertEquals(BluetoothChat.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aClickOnAnEmptyListShowsTheHostAddressError()
	{
		// Clicking position 0 of an empty list, with no view, shows the host address error toast
		// instead of failing.
		list(open()).performItemClick(null, 0, 0);
		assertEquals(app.getString(R.string.host_address_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theScanOfTheOwnSubnetFindsTheLoopbackHost() throws Exception
	{
		final Wizard4_WifiActivity2 wifi = open();		//the device's address is 127.0.0.1: the scan covers 127.0.0.x
		wifi.findViewById(R.id.btnScanWifi).performClick();
		// The scan button is disabled while a scan runs, so the scan is over once the button is
		// enabled again.
		waitFor(new Callable<Boolean>() { public Boolean call() { return wifi.findViewById(R.id.btnScanWifi).isEnabled(); } });
		assertTrue(hostFile().contains("127.0.0.1,127.0.0.1"));
		assertEquals(hostFile().size(), list(wifi).getAdapter().getCount());		//each host found is listed once, as in its file
	}

	private static Wizard4_WifiActivity2 open()
	{
		return Robolectric.buildActivity(Wizard4_WifiActivity2.class).setup().get();
	}

	private static ListView list(Wizard4_WifiActivity2 wifi)
	{
		return (ListView) wifi.findViewById(R.id.ListView01);
	}

	private static void addHost(Wizard4_WifiActivity2 wifi, String sName, String sAddress)
	{
		wifi.findViewById(R.id.btnAddHost).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.etHostName)).setText(sName);
		((EditText) add.findViewById(R.id.etHostIPAddress)).setText(sAddress);
		// Saving the dialog adds the host to the list and appends it to the file.
		add.findViewById(R.id.btnSaveWifiHost).performClick();
	}

	private static List<String> hostFile() throws Exception
	{
		// The lines of the file are read directly, so the checks do not depend on what the
		// activity displays.
		return Files.readAllLines(new File(Tools.strBTControllerDir, Tools.strWifiHostListFilename).toPath());
	}
}
