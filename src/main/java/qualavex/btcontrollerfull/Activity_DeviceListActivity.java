/*
 * Lists the bonded Bluetooth devices as "name\naddress" rows. A parallel list keeps each row's
 * address, so a click can pick the address by its row position. The click then stores it in Tools,
 * turns on Bluetooth sending and opens BluetoothChat.
 */
package qualavex.btcontrollerfull;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class Activity_DeviceListActivity extends ListActivity 
{
	//Bluetooth tab of Wizard4_Connect: the paired devices, a click connects to one
	private List<String> lAddresses = new ArrayList<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		List<String> lDevices = new ArrayList<String>();
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device without Bluetooth has no default adapter, and then the list stays empty.
		if (btAdapter != null)
		{
			for (BluetoothDevice device : btAdapter.getBondedDevices())
			{
				lDevices.add(device.getName() + "\n" + device.getAddress());
				// This is added in the same order as lDevices, so row position n in the list view
				// is address n here.
				lAddresses.add(device.getAddress());
			}
		}
		Tools.stat("Activity_DeviceListActivity", "Paired devices: " + lDevices.size());
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lDevices));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		// Position comes from the adapter rows, which match lAddresses index for index.
		Tools.BLUETOOTHADDRESS = lAddresses.get(position);
		Tools.BLUETOOTHCONNECT = true;
		Tools.stat("Activity_DeviceListActivity", "Device: " + Tools.BLUETOOTHADDRESS);
		
		// This explicit intent has no ACTION_MAIN, so BluetoothChat.onCreate takes the host or
		// controller branch instead of the wizard.
		Intent mainActivity = new Intent(getBaseContext(), BluetoothChat.class);
		startActivity(mainActivity);
	}
}
