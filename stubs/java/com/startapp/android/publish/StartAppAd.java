/*
 * Stand-in for the StartApp ad service (com.startapp.android.publish), which no registry serves.
 * It shows no real ad: each call is only written to the log under the tag "StartAppAd".
 */
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppAd
{
	private static final String TAG = "StartAppAd";

	/**
	 * The context is ignored, unlike the service's class, which loads ads with it.
	 */
	public StartAppAd(Context context)
	{
	}

	public void onResume()
	{
		Log.i(TAG, "onResume");
	}

	public void showAd()
	{
		Log.i(TAG, "showAd");
	}
}
