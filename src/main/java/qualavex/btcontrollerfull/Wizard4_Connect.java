package qualavex.btcontrollerfull;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

/**
 * Tabs follow the saved connection method: Bluetooth for USEBT, Wifi for USEWIFI, both for
 * USEBOTH.
 */
public class Wizard4_Connect extends TabActivity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.wizard4connect);

		try {
			TabHost tabHost = getTabHost();
			
			// Tab for bluetooth
		    TabSpec tsBluetooth = tabHost.newTabSpec("Bluetooth");
		    
		    // setting Title and Icon for the Tab
		    tsBluetooth.setIndicator("Bluetooth", getResources().getDrawable(R.drawable.tabicon_bluetooth));
		    Intent bluetoothIntent = new Intent(this, Activity_DeviceListActivity.class);
		    tsBluetooth.setContent(bluetoothIntent);
		    
		    // Tab for wifi
		    TabSpec tsWifi = tabHost.newTabSpec("Wifi");
		    
		    // setting Title and wifi for the Tab
		    tsWifi.setIndicator("Wifi", getResources().getDrawable(R.drawable.tabicon_wifi));
		    Intent wifiIntent = new Intent(this, Wizard4_WifiActivity2.class);
		    tsWifi.setContent(wifiIntent);
	
		    // Adding all TabSpec to TabHost
		    if(Tools.GetConnectionMethod() == Tools.USEBT || Tools.GetConnectionMethod() == Tools.USEBOTH)
		    	tabHost.addTab(tsBluetooth); // Adding bluetooth tab
		    if(Tools.GetConnectionMethod() == Tools.USEWIFI || Tools.GetConnectionMethod() == Tools.USEBOTH)
		    	tabHost.addTab(tsWifi); 	// Adding wifi tab
		    // An unset method is saved as Bluetooth in controller mode, and only the Bluetooth tab
		    // is shown.
		    if(Tools.GetConnectionMethod() == Tools.UNKOWN){
		    	
		    	// no connection method set, default to bluetooth tab
		    	Tools.SetConnectionMethod(Tools.USEBT);
		    	Tools.SetDevicePurpose(Tools.CONTROLLER);
		    	tabHost.addTab(tsBluetooth); // Adding bluetooth tab
		    }
		    
		}catch(Exception ex){Tools.stat("TabHOst", "Exc: " + ex.getMessage());}

	}

}
