/*
 * Stand-in for the Android licence library (com.android.vending.licensing), which no registry serves.
 * It acts like a licence server that always refuses: checkAccess answers dontAllow().
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
	{
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback)
	{
		// Always refuses without a server, unlike the library.
		callback.dontAllow();
	}

	public synchronized void onDestroy()
	{
	}
}
