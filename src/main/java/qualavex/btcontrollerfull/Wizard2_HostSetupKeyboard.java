/*
 * Walks a host device through enabling the app's keyboard and then activating it, and goes to the
 * chat screen once both are true. Each onResume starts a KeyboardCheckTask unless one is already
 * flagged as running. That task's background loop posts CheckKBConditions to the main thread
 * through mHandler every two seconds. CheckKBConditions redraws the two checkbox images. When both
 * states hold, it clears bContinue and launches the next step. bContinue is shared by the UI
 * thread and the task: it gates new tasks in onResume and ends the loop, and onPause and onDestroy
 * clear it and cancel the task. Two one-time showcase overlays are tracked with preference flags.
 */
package qualavex.btcontrollerfull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import com.github.espiandev.showcaseview.ShowcaseView;

public class Wizard2_HostSetupKeyboard extends Activity {

	// This class walks the host through enabling and activating the keyboard

	ImageButton imgBtnEnableKB, imgBtnActivateKB;
	Button btnSkipKBSetup, btnWiz2KBHelp;
	final String TAG = "Wizard2_HostSetupKeyboard";
	Context context;
	 ShowcaseView sv;
	/**
	 * Created on the main thread in onCreate, so posted runnables run on the UI thread, where
	 * CheckKBConditions may safely change views; each onCreate replaces the static instance.
	 */
	private static Handler mHandler;
	/**
	 * True while a check loop should keep running; onResume starts a new task only when it is
	 * false.
	 */
	public boolean bContinue = false;
	KeyboardCheckTask task;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.wizard2hostsetupkeyboard);
		Tools.stat(TAG, "onCreate");
		
		imgBtnEnableKB = (ImageButton) findViewById(R.id.imgBtnEnableKB);
		imgBtnActivateKB = (ImageButton) findViewById(R.id.imgBtnActivateKB);

		btnWiz2KBHelp = (Button) findViewById(R.id.btnWiz2KBHelp);
		btnSkipKBSetup = (Button) findViewById(R.id.btnSkipKBSetup);
		btnSkipKBSetup.setOnClickListener(mbtnSkip);
		imgBtnEnableKB.setOnClickListener(mbtnEnable);
		imgBtnActivateKB.setOnClickListener(mbtnActivate);
		btnWiz2KBHelp.setOnClickListener(mbtnWiz2KBHelp);
		
		context = this;
		
		mHandler = new Handler();
	       
		SharedPreferences settings = android.preference.PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		boolean bHasKeyboardShowcaseRun = settings.getBoolean(
				"bHasKeyboardShowcaseRun", false);

		// The flag is committed right after the overlay is built, so the first showcase appears on
		// only one run.
		if (!bHasKeyboardShowcaseRun) {
			// First run: point the user at the enable button
			ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
			sv = ShowcaseView.insertShowcaseView(R.id.imgBtnEnableKB, this,
					getResources().getString(R.string.setting_up_the_keyboard),
					getResources().getString(R.string.keyboard_setup_showcase), co);
			sv.setBackgroundColor(Color.argb(128, 80, 80, 80));
			sv.setShowcaseIndicatorScale(0.5f);
			sv.setTextColors(Color.WHITE, Color.WHITE);

			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("bHasKeyboardShowcaseRun", true);
			editor.commit();
		}

	}
	
	private OnClickListener mbtnWiz2KBHelp = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Class_Warning.Show(Wizard2_HostSetupKeyboard.this,
					getResources().getString(R.string.wizard2kbhelp),
					getResources().getString(R.string.help));
		}
	};

	private OnClickListener mbtnSkip = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent homeActivity = new Intent(getBaseContext(),
					BluetoothChat.class);
			startActivity(homeActivity);
		}
	};

	private OnClickListener mbtnEnable = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// sv stays null when the first showcase was already shown on an earlier run, hence the
			// null check.
			if (null != sv && sv.isShown()) {
	            sv.hide();
	        }
			Class_KeyboardSettings.LaunchKeyboardSettingsScreenActivity(Wizard2_HostSetupKeyboard.this);
		}
	};

	private OnClickListener mbtnActivate = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Class_KeyboardSettings.LaunchInputMethodScreen(context);
		}
	};

	@Override
	   public void onResume() {
	   	try {
	   		Tools.stat(TAG,"onResume: " + bContinue);
	   		// onPause always clears bContinue, so every resume after a pause starts a fresh task,
	   		// while a resume without a pause does not start a second one.
	   		if (bContinue == false) {
	   			task = new KeyboardCheckTask();
	   			Tools.stat(TAG,"onResume: Starting async task");
				bContinue = true;
				task.execute(new String[] { "" });
			}
		} catch (Exception ex) 
	    {
			Tools.stat(TAG +".onResume", "ex: " + ex.getMessage());
		}
		super.onResume();
	}
    
    @Override
	   public void onPause() {	
    	Tools.stat("Wizard2_HostSetupKeyboard", "onPause - stopping thread");	

    	// Clearing the flag ends the loop at its next check, and cancel(true) interrupts the
    	// two-second sleep; the catch there swallows the interrupt and the loop sees false.
    	bContinue = false;	
    	try {
    		if (task != null) {
    			task.cancel(true);
    		}
		} catch (Exception ex) {
			Tools.stat("Wizard2_Keyboard", "onPause ex: " + ex.getMessage());
		}
		super.onPause();
	}
    
    @Override
	   public void onDestroy() {
    	
    	Tools.stat(TAG, "onDestroy");
    	
    	bContinue = false;
		
    	try {
    		if (task != null) {task.cancel(true);}
		} catch (Exception ex) {
			Tools.stat("Wizard2_Keyboard", "onDestroy ex: " + ex.getMessage());
		}
		super.onDestroy();
	}
	
	 /**
	  * Runs on the UI thread, either from a handler post or from onPostExecute.
	  */
	 private void CheckKBConditions() {
		
	    	Tools.stat("CheckKBConditions", "Checking kb conditions activity");
	    	boolean bIsKBEnabled, bIsKBActive;
	    	bIsKBEnabled = Class_KeyboardSettings.IsKeyboardEnabled(context);
	    	bIsKBActive = Class_KeyboardSettings.IsKeyboardRunningServices(context);
	    	
	    	// Stopping the loop here means the task exits after its current sleep, instead of
	    	// polling again once setup is complete.
	    	if (bIsKBEnabled && bIsKBActive) {
	    		bContinue = false;
	    	}
	    	
	    	// Check if enabled
			if (bIsKBEnabled) {
				// KB IS ENABLED!
				try {
					imgBtnEnableKB.setBackgroundResource(R.drawable.btn_kb_chkbox_checked);

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					boolean bHasKeyboardShowcaseRun2 = settings.getBoolean("bHasKeyboardShowcaseRun2",false);

					// The second flag is committed before the overlay is built, so the second
					// showcase is attempted at most once.
					if (!bHasKeyboardShowcaseRun2) {
						 Editor editor = settings.edit();
						 editor.putBoolean("bHasKeyboardShowcaseRun2", true);
						 editor.commit();
						 
						// Only appears when this activity instance built the first showcase and it
						// is now hidden, for example after the enable tap. If sv is null, no
						// overlay appears, yet the flag above is already set.
						if (null != sv && !sv.isShown()) {
					        ShowcaseView.ConfigOptions co = new ShowcaseView.ConfigOptions();
							sv = ShowcaseView.insertShowcaseView(
									R.id.imgBtnActivateKB, 
									this,
									getResources().getString(R.string.setting_up_the_keyboard),
									getResources().getString(R.string.keyboard_setup_showcase2),
									co);
							sv.setBackgroundColor(Color.argb(128, 80, 80, 80));
							sv.setShowcaseIndicatorScale(0.5f);
							sv.setTextColors(Color.WHITE, Color.WHITE);

							
					    }
					 }
						}catch (Exception ex) { 
						Tools.stat("WizardHostKB","Exception: " + ex.getMessage());
						Log.e("WizardHostKB","Exception: " + ex.getMessage());
					}
			} else {
				imgBtnEnableKB.setBackgroundResource(R.drawable.btn_kb_chkbox);
			}
			
			if (bIsKBActive) {
				imgBtnActivateKB.setBackgroundResource(R.drawable.btn_kb_chkbox_checked);
			} else {
				imgBtnActivateKB.setBackgroundResource(R.drawable.btn_kb_chkbox);
			}
			
			// Both states must be true in the same check; enabled but not active keeps polling.
			if (bIsKBEnabled && bIsKBActive) {
				LaunchNextStep();
			}
			
		}
	    
		 private void LaunchNextStep() {
			Tools.stat(TAG,"LaunchNextStep - Going Home");
			// Clears the global wizard-on-load flag before going to the chat screen.
			Tools.bStartWizardOnLoad = false;
			Intent homeActivity = new Intent(getBaseContext(),BluetoothChat.class);
			startActivity(homeActivity);
		}
		
	    	
	    
	    /**
	     * The String parameter is ignored; the background thread only sleeps and posts checks, and
	     * all view work happens on the UI thread.
	     */
	    private class KeyboardCheckTask extends AsyncTask<String, String, Void> {
	    	
			   @Override
			   protected Void doInBackground(String... params) {
				   
				   Tools.stat("KeyboardCheckTask", "doInBackground");
				   	try {
						Log.e("StartKBCheckThread", "dowork()");
						bContinue = true;

						int i = 0;
						while (bContinue) {
							// The check runs before the post, so i goes 0 through 101: 102 posts,
							// roughly 204 seconds of polling, unless a successful check or onPause
							// clears the flag sooner.
							if (i > 100) {bContinue = false;}
							
							mHandler.post(new Runnable() {
								public void run() {
									Log.e("StartKBCheckThread", "Checking KB states");
									CheckKBConditions();
								}
							});
							i++;
							try { 
								// Polling interval between posted checks.
								Thread.sleep(2000); // Checks every 2 secs
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
						}
					} catch (Exception e) {
						Tools.stat("KeyboardCheckTask", "Exception: " + e.getMessage());
						e.printStackTrace();
					}
					return null;
			   }

			   /**
			    * Runs on the UI thread only when the loop ends without cancellation, giving one
			    * last check after polling times out.
			    */
			   @Override
			   protected void onPostExecute(Void nothing) {
				   Tools.stat("onPostExecute","Checking KB states");
				   CheckKBConditions();

			   }
	}
}
