/*
 * Checks that the device list reached from the connect wizard's Bluetooth tab shows each bonded
 * device as its name over its address. It also checks that clicking an entry stores that address,
 * sets the Bluetooth connect flag and starts BluetoothChat. The bonded set is seeded on the shadow
 * adapter before any activity is built, so the list finds it during setup.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class Activity_DeviceListActivityTest extends AppTestBase
{
	@Test
	public void thePairedDevicesAreListedAndAClickConnectsToOne()
	{
		BluetoothDevice pad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(pad).setName("Host tablet");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pad));

		Tools.SetConnectionMethod(Tools.USEBT);
		Wizard4_Connect connect = Robolectric.buildActivity(Wizard4_Connect.class).setup().get();
		// The list activity is launched with the intent the Bluetooth tab holds, so it starts the
		// same way the wizard starts it.
		Intent tab = shadowOf(shadowOf(connect.getTabHost()).getSpecByTag("Bluetooth")).getContentAsIntent();
		Activity_DeviceListActivity devices = Robolectric.buildActivity(Activity_DeviceListActivity.class, tab).setup().get();
		ListView list = devices.getListView();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Host tablet\n00:11:22:33:44:55", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());

		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		assertEquals("00:11:22:33:44:55", Tools.BLUETOOTHADDRESS);
		assertTrue(Tools.BLUETOOTHCONNECT);
		assertEquals(BluetoothChat.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
