package qualavex.btcontrollerfull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

/**
 * Subclasses start licensing through derpn(), which creates mHandler and mChecker; doCheck and
 * displayResult need both.
 */
public abstract class Wizard9_Close extends Activity{


	// Salt for the license obfuscator
	private static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	// Public key used to verify license responses
	static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";		


	/**
	 * Shared by all instances. licensed starts true, so access holds until a response denies it;
	 * didCheck turns true once any callback has answered.
	 */
	static boolean licensed = true;
	static boolean didCheck = false;
	static boolean checkingLicense = false;

	LicenseCheckerCallback mLicenseCheckerCallback;
	LicenseChecker mChecker;
	// A handler on the UI thread.
	Handler mHandler;
	SharedPreferences prefs;

	/**
	 * Posted through mHandler so the progress indicator changes on the thread that created the
	 * handler.
	 */
	private void displayResult() {
		mHandler.post(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
			}
		});

	}

	protected void doCheck() {
			

		didCheck = false;
		checkingLicense = true;

		setProgressBarIndeterminateVisibility(true);

		mChecker.checkAccess(mLicenseCheckerCallback);
	}


	protected void derpn(SharedPreferences settings)
	{	
		mHandler = new Handler();
		
		String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

		// Construct the LicenseCheckerCallback. The library calls this when done.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();

		// Construct the LicenseChecker with a policy.
		mChecker = new LicenseChecker(
			this, new ServerManagedPolicy(this,
				new AESObfuscator(SALT, getPackageName(), deviceId)),
			BASE64_PUBLIC_KEY);

		doCheck();
	}


	protected class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow() {
			Tools.stat("MARKET", "allow");
			// Should allow user access.

			if (!isFinishing()) {
				displayResult();
				licensed = true;
				checkingLicense = false;
				didCheck = true;
			}
		}

		public void dontAllow() {
			Tools.stat("MARKET", "dontAllow");
			// If the activity is finishing, no flag is updated and checkingLicense stays true.
			if (!isFinishing()) {
				// Don't update UI if Activity is finishing.
				displayResult();
				//State the user does not have access
				licensed = false;
				checkingLicense = false;
				didCheck = true;
				Tools.bLicensed = false;
			}
		}

		public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
			// Log error

			Tools.stat("LICENSE", "error: " + errorCode);
			if (!isFinishing()) {
				licensed = false;
				checkingLicense = false;
				didCheck = true;
				Tools.bLicensed = false;
			}
		}

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// mChecker is null when derpn() never ran.
		if (mChecker != null){
			Tools.stat("LIcense", "distroy checker");
			mChecker.onDestroy();
		}
	}

}
