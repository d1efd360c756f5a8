/*
 * Static helpers that send the user to the system keyboard screens and check whether this app's
 * SoftKeyboard service is enabled or running. The three launch methods wrap their system calls in
 * try/catch and only log failures through Tools.stat, so callers get no sign that a screen failed
 * to open. The two checks read different system lists: IsKeyboardEnabled asks InputMethodManager
 * for the enabled input methods, while IsKeyboardRunningServices scans ActivityManager's running
 * services, so their answers can differ. The methods share no state.
 */
package qualavex.btcontrollerfull;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.Iterator;
import java.util.List;

public class Class_KeyboardSettings 
{
	/**
	 * Open the Input Method Setup Screen
	 */
	public static void LaunchKeyboardSettingsScreen(Context context)
	{
		Tools.stat("LaunchKeyboardSettingsScreen", "Launching kb settings");
		try
		{
			Intent enableIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
			// FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity;
			// starting an activity from a non-Activity context without it throws, and the catch
			// below would then only log it.
			enableIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(enableIntent);
		}
		catch (Exception e) 
		{
			Tools.stat("LaunchKeyboardSettingsScreen", "Exception: " + e.getMessage().toString());
		}
	}
	
	/**
	 * Open the Input Method Setup Screen
	 */
	public static void LaunchKeyboardSettingsScreenActivity(Activity activity)
	{
		Tools.stat("LaunchKeyboardSettingsScreen", "Launching kb settings");
		try
		{
			Intent enableIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
			// Started for result with request code 0, so the calling activity's onActivityResult
			// is called with that code when the user comes back from the settings screen.
			activity.startActivityForResult(enableIntent, 0);
		}
		catch (Exception e) 
		{
			Tools.stat("LaunchKeyboardSettingsScreen", "Exception: " + e.getMessage().toString());
		}
	}
	
	/**
	 * Open Input Method Selection Screen
	 */
	public static void LaunchInputMethodScreen(Context context)
	{
		Tools.stat("LaunchInputMethodScreen", "Launching Input selection");
		try
		{ 
			// showInputMethodPicker opens the system dialog that picks the current keyboard,
			// unlike the settings list above where keyboards are enabled.
			InputMethodManager im = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			im.showInputMethodPicker();
		}
		catch (Exception e) 
		{
			Tools.stat("LaunchInputMethodScreen", "Exception: " + e.getMessage().toString());
		}
	}
	
	/**
	 * Check if the virtual keyboard is enabled
	 */
	public static boolean IsKeyboardEnabled(Context context)
	{
		Log.e("HUD.IsKeyboardEnabled", "Checking if kb enabled");
		boolean bKbEnabled = false;
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		List<InputMethodInfo> imList = imm.getEnabledInputMethodList();
		for (int i=0; i<imList.size(); i++)
		{
			String sImeServiceName = imList.get(i).getServiceName().toString(); 
			Tools.stat("HUD.IsKeyboardEnabled", "Service: " + sImeServiceName);
			// Matches on the end of the service class name, so any package path ending in
			// btcontrollerfull.SoftKeyboard counts; the loop stops at the first match.
			if (sImeServiceName.endsWith("btcontrollerfull.SoftKeyboard"))
			{
				Tools.stat("HUD.IsKeyboardEnabled", "kb enabled");
				bKbEnabled = true;
				break;
			}
		}
		if (!bKbEnabled)
		{
			Tools.stat("HUD.IsKeyboardEnabled", "kb NOT enabled");
		}
		return bKbEnabled;
	}
	
	/**
	 * Check if the virtual keyboard is active
	 */
	public static boolean IsKeyboardRunningServices(Context context)
	{
		Tools.stat("HUD.IsKeyboardRunningServices", "Checking if kb active");
		boolean bKeyboardEnabled = false;
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only up to 50 running services are returned, so if the keyboard service is not among
		// them the method reports false.
		List<RunningServiceInfo> l = manager.getRunningServices(50);
		for (Iterator<RunningServiceInfo> i = l.iterator(); i.hasNext();) {
		    RunningServiceInfo runningServiceInfo = i.next();
		    // An exception on one entry is logged and the loop goes on to the next service.
		    try 
		    {
		        // Here the full class name is compared, ignoring case, unlike the suffix match in
		        // IsKeyboardEnabled.
		        if (runningServiceInfo.service.getClassName().equalsIgnoreCase("qualavex.btcontrollerfull.SoftKeyboard")) 
		        {
		        	Log.e("HUD.IsKeyboardRunningServices", "kb active");
		        	bKeyboardEnabled = true;
		            break;
		        }
		    } catch(Exception e) 
		    {
		    	Tools.stat("HUD.IsKeyboardRunningServices", "Exception: " + e.getMessage().toString());
		    }
		}
		
		if (!bKeyboardEnabled)
		{
			Tools.stat("HUD.IsKeyboardRunningServices", "kb NOT active");
		}
		return bKeyboardEnabled;
	}
}
