/*
 * Starts and stops Service_WifiHost. A static flag makes repeated start calls launch the service
 * once, and the stored start intent lets stop target the same service. Both methods report failure
 * through their boolean result rather than by throwing.
 */
package qualavex.btcontrollerfull;

import android.content.Context;
import android.content.Intent;

public class Class_WifiHost
{
	// DEBUGGING
	public static final String TAG = "Class_WifiHost";
	public static boolean bIsWifiHostServiceRunning = false;
	
	static Intent intent_wifiservice;
	
	public static boolean StartWifiHostService(Context context)
	{
		boolean bResult = true;
		try
		{
			if (!bIsWifiHostServiceRunning)
			{
				Tools.stat("Class_WifiHost", "Starting WifiHostService");
				// The flag is set before startService; the catch clears it again, so a failed
				// start can be retried.
				bIsWifiHostServiceRunning = true;
				intent_wifiservice = new Intent(context, Service_WifiHost.class);
				context.startService(intent_wifiservice);
			}
			else
			{
				Tools.stat("Class_WifiHost", "StartWifiHostService, already running");
			}
		}
		catch (Exception ex)
		{
			bResult = false;
			bIsWifiHostServiceRunning = false;
			Tools.stat("Class_WifiHost", "StartWifiHostService failed: " + ex.getLocalizedMessage());
		}
		
		return bResult;
	}
	
	public static boolean StopWifiHostService(Context context)
	{
		boolean bResult = false;
		try
		{
			Tools.stat("Class_WifiHost", "StopWifiHostService");
			// If start never ran, the intent is null, so stop only clears the flag and still
			// returns true.
			if (intent_wifiservice != null)
				context.stopService(intent_wifiservice);
			bIsWifiHostServiceRunning = false;
			bResult = true;
		}
		catch (Exception ex)
		{
			Tools.stat("Class_WifiHost", "StopWifiHostService failed: " + ex.getLocalizedMessage());
		}
		
		return bResult;
	}
}
