/*
 * Keeps static unlock flags, the billing key string and the ad throttle. The throttle's state is
 * the time stamp lLastAdShown, loaded from preferences by LoadLastAdShownTime and checked and
 * advanced by EnoughTimePassed.
 */
package qualavex.btcontrollerfull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BillingTools 
{
	public static boolean bUnlocked = false;
	public static boolean bTransactionsRestored = false;
	private static String sMidKey = "x6";
	private static String sKeyMid2 = "Y0U";
	/**
	 * 9,000,000 ms is exactly 2.5 hours.
	 */
	static final long lTimeBetweenAds = 9000000; //~2.5hrs in ms
	/**
	 * An ad needs now > lLastAdShown + interval. Starting at startup + 2.5 h, the first ad can
	 * come 5 hours after startup.
	 */
	static long lLastAdShown = System.currentTimeMillis()+lTimeBetweenAds; //delays the first ad after startup
	
    /**
    * Remove the shared pref indicating that donor is valid
    * @param context
    */
    public static void RemovePurchaseXML(Context context)
    {
	    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	    SharedPreferences.Editor editor = settings.edit();
	    // Writes false rather than deleting the key, and commit blocks until the write is done.
	    editor.putBoolean("bRotateX",false);
		boolean bEditResult = editor.commit();
		Tools.stat("Unlock removed", "bEditResult: " + bEditResult);
    }
    /**
	* return entire String key thats used for billing
	* 
	*/
	public static String GetMarketKey( )
	{
		// The key is assembled from three literal pieces with the two static fields spliced
		// between them.
		String sEncodedMarketKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoAuHnXyhJLmOUVyXlKVnzkSvAEOXc499SZPPYsWQvRywB4apowMGqNvKTOWbPGRqnoVsHsOrBee11nShnnlJea1PxWhIes4usvGj6bAwfw9Q+2vlSeV9HxRskA6pEs/ygF3vaJKAp8esS3KwweeYk5D5VOGL2COndfWv88fQ+FqDcQlEehLtqumwAn" + sMidKey 
				+ "hTDUppNErkyx6HRcmobr7WQXjrl83rhyZFgfGdh" + sKeyMid2 + "UUItN3P+avz/kRzlk/EvbZB2K9POesaUjnrPBY/YoihGiW+QtiQn7N6/XthzTizoEkVPQKzm9Z/ANaTPFxAxdWkcFLcnIIVBu00Y1SLPR9ZZCE3QIDAQAB";
		return sEncodedMarketKey;
	}
	public static void LoadLastAdShownTime(SharedPreferences settings, Context context)
	{
    	lLastAdShown = settings.getLong("lLastAdShown", 0);
    	// 0 is the default for a missing key, so the first run stores now + interval and then gets
    	// the same 5-hour delay.
    	if(lLastAdShown == 0)
    	{
    		lLastAdShown = System.currentTimeMillis()+lTimeBetweenAds;
    		Tools.SavePrefLong("lLastAdShown", lLastAdShown, context);
    	}
	}
	public static boolean EnoughTimePassed() 
	{
		boolean bShowAd = false;
		long lCurrentTime = System.currentTimeMillis();
		// When this passes, the time is updated only in the static field; this method does not
		// save it to preferences.
		if(lCurrentTime > lLastAdShown+lTimeBetweenAds)
		{
			//allow it
			Tools.stat("EnoughTimePassed","Allow ad, save ad time");
			bShowAd = true;
			lLastAdShown = lCurrentTime;
		}
		return bShowAd;
	}
	
}
