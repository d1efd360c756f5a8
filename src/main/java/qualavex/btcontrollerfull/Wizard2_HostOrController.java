/*
 * Asks whether this device acts as the host or as a controller, and sends the user down the
 * matching branch of the setup wizard. onCreate reads the saved "intDevicePurpose" preference. Any
 * nonzero value sets the device purpose in Tools and moves on at once, without waiting for a tap.
 * The host and controller buttons also set the purpose, then call LaunchNextStep. LaunchNextStep
 * saves the purpose only when the remember box is ticked, then opens controller selection or host
 * keyboard setup. Skip forces controller mode and jumps to the chat screen without saving
 * anything.
 */
package qualavex.btcontrollerfull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;

public class Wizard2_HostOrController extends Activity {

	// This class is the Host Or Controller chooser - saves the choice to preferences
	ImageButton imgBtnController, imgBtnHost;
	Button btnSkipHostOrController, btnWiz2Help;
	CheckBox cbRememberDeviceChoice;
	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.wizard2hostorcontroller);
		int intDevicePurpose = PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext()).getInt("intDevicePurpose", 0);

		cbRememberDeviceChoice = (CheckBox) this
				.findViewById(R.id.cbRememberDeviceChoice);
		cbRememberDeviceChoice
				.setOnCheckedChangeListener(mcbRememberDeviceChoice);
		imgBtnController = (ImageButton) findViewById(R.id.imgBtnController);
		imgBtnHost = (ImageButton) findViewById(R.id.imgBtnHost);
		btnWiz2Help = (Button) findViewById(R.id.btnWiz2Help);
		btnSkipHostOrController = (Button) findViewById(R.id.btnSkipHostOrController);
		btnSkipHostOrController.setOnClickListener(mbtnSkip);
		imgBtnHost.setOnClickListener(mbtnHost);
		imgBtnController.setOnClickListener(mbtnController);
		btnWiz2Help.setOnClickListener(mbtnWiz2Help);
		context = this;

		// This check must stay after the checkbox lookup, because LaunchNextStep reads
		// cbRememberDeviceChoice and would hit a null field if called earlier in onCreate.
		if (intDevicePurpose == 0) {
			// No pref was saved - ask user
		} else {
			// Pref says we need to go somewhere - so lets go! (2 = host, 1 = controller)
			if (intDevicePurpose == Tools.HOST) {
				// Only an exact match with Tools.HOST picks host mode; any other nonzero stored
				// value, such as 1 or 5, falls through to controller mode.
				Tools.SetDevicePurpose(Tools.HOST);
			} else {
				Tools.SetDevicePurpose(Tools.CONTROLLER);
			}
			LaunchNextStep();
		}

	}

	private OnClickListener mbtnWiz2Help = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Class_Warning
					.Show(Wizard2_HostOrController.this, getResources()
							.getString(R.string.wizard2help), getResources()
							.getString(R.string.help));
		}
	};

	private CompoundButton.OnCheckedChangeListener mcbRememberDeviceChoice = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// Unticking does nothing, and ticking only shows a warning; the actual save happens
			// later in LaunchNextStep.
			if (isChecked) {
				Class_Warning
						.ShowRememberChoiceMsg(Wizard2_HostOrController.this);
			}
		}
	};

	private OnClickListener mbtnSkip = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Skip bypasses LaunchNextStep, so the choice is never saved and controller selection
			// is skipped.
			Tools.SetDevicePurpose(Tools.CONTROLLER);
			Intent homeActivity = new Intent(getBaseContext(),
					BluetoothChat.class);
			startActivity(homeActivity);
		}
	};

	private OnClickListener mbtnHost = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Tools.SetDevicePurpose(Tools.HOST);
			LaunchNextStep();
		}
	};

	private OnClickListener mbtnController = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Tools.SetDevicePurpose(Tools.CONTROLLER);
			LaunchNextStep();
		}
	};

	/**
	 * Reads the purpose back from Tools, so callers must set it with SetDevicePurpose before
	 * calling this.
	 */
	private void LaunchNextStep() {
		if (cbRememberDeviceChoice.isChecked()) {
			Tools.SavePrefInt("intDevicePurpose", Tools.GetDevicePurpose(),
					getApplicationContext());
		}

		if (Tools.GetDevicePurpose() == Tools.CONTROLLER) {
			Intent controllersActivity = new Intent(getBaseContext(),
					Wizard3_ControllerSelect.class);
			startActivity(controllersActivity);
		} else {
			// The host path starts with no connection target: both addresses are emptied and both
			// connect flags are cleared.
			Tools.BLUETOOTHADDRESS = "";
			Tools.BLUETOOTHCONNECT = false;
			Tools.WIFICONNECT = false;
			Tools.WIFIADDRESS = "";

			Intent keyboardSetupActivity = new Intent(getBaseContext(),
					Wizard2_HostSetupKeyboard.class);
			// Only the host intent carries FLAG_ACTIVITY_NEW_TASK; the controller intent above
			// starts without extra flags.
			keyboardSetupActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(keyboardSetupActivity);

		}
	}

}
