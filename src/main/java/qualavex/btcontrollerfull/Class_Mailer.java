/*
 * Builds a plain-text send intent for an error report and lets the user pick a mail app through a
 * chooser. The body is a localized prompt followed by device details, the app's version name and
 * the caller's error text. If the version lookup fails, the error is only logged and the report
 * still goes out with an empty version.
 */
package qualavex.btcontrollerfull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

public class Class_Mailer
{
	private static String[] sAddress = { "support@mail.example" };

	public static void ReportError(String sSubject, String sError, Context context)
	{
		PackageManager manager = null;
		PackageInfo info = null;
		String sVersion = "";
		try
		{
			manager = context.getPackageManager();
			info = manager.getPackageInfo(context.getPackageName(), 0);
			sVersion = info.versionName;
		}
		catch (Exception e)
		{
			Log.e("Mailer", "Error getting version");
		}

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		// EXTRA_EMAIL expects an array of recipients, which is why sAddress is a String array.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, sAddress);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);

		// Add some device info
		String strDeviceInfo = context.getResources().getString(R.string.please_type_problem) + "\n\n--------------------\n\nDevice info:";
		strDeviceInfo = strDeviceInfo + "\nOS Version: "		+ System.getProperty("os.version")	+ "("	+ android.os.Build.VERSION.INCREMENTAL	+ ")";
		strDeviceInfo = strDeviceInfo + "\nOS API Level: "	+ android.os.Build.VERSION.SDK_INT;
		strDeviceInfo = strDeviceInfo + "\nDevice: "			+ android.os.Build.DEVICE;
		strDeviceInfo = strDeviceInfo + "\nModel (and Product): " + android.os.Build.MODEL	+ " ("	+ android.os.Build.PRODUCT	+ ")";
		// Records Tools.bLicensed as 1 or 0.
		strDeviceInfo = strDeviceInfo + "\nConfig: "			+ (Tools.bLicensed ? 1 : 0);

		// Body order: a blank line, the prompt and device info, the version line, then sError on
		// its own line.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + strDeviceInfo + "\n\nBTController version: " + sVersion + "\n" + sError);

		context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.send_error_report)));
	}
}
