/*
 * Sets Inputer's static fields for creating or editing a layout, then hosts a full-screen
 * MainGamePanel built at the screen size cached in Tools. A key code picked in the selector comes
 * back through onActivityResult and goes to the panel.
 */
package qualavex.btcontrollerfull;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;

public class Activity_ControllerBuilder extends Activity 
{
	// Hosts MainGamePanel, the controller builder: creates a new layout or edits the chosen one
	private static final int KEYCODE_SELECT = 1336;	//MainGamePanel's request to Activity_KeyCodeSelector
	private MainGamePanel gamePanel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// If the extra is missing, the default is the editor flag, so only an explicit creator
		// flag starts a new layout.
		if (getIntent().getIntExtra("intBuilderFlag", Tools.INT_FLAG_CONTROLLEREDITOR) == Tools.INT_FLAG_CONTROLLERCREATOR)
		{
			Inputer.bEditExisting = false;
			Inputer.sControllerName = getIntent().getStringExtra("sControllerName");
			// A new layout starts with both D-pads in standard mode.
			Inputer.bJoystick1 = false;
			Inputer.bJoystick2 = false;
		}
		else
		{
			Inputer.bEditExisting = true;
			// Editing opens the layout last stored in the preferences, or "snes" if none is
			// stored.
			Inputer.sControllerName = settings.getString("sControllerXml", "snes");
		}
		//the panel looks for the image in Tools.strBTControllerDir
		Inputer.sControllerImageFilename = new File(settings.getString("sControllerImageFile", "snescontroller_image.png")).getName();
		Tools.stat("Activity_ControllerBuilder", "Controller: " + Inputer.sControllerName + ", edit: " + Inputer.bEditExisting);
		
		// Inputer is filled in before the panel is built.
		gamePanel = new MainGamePanel(this, Tools.intScreenWidth, Tools.intScreenHeight);
		setContentView(gamePanel);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Tools.stat("Activity_ControllerBuilder", "onActivityResult: " + resultCode);
		// A cancelled selector returns result code 0 and is ignored, so a null data intent is
		// never read.
		if (requestCode == KEYCODE_SELECT && resultCode != 0)
		{
			// If the Keycode extra is missing, the panel gets 0.
			gamePanel.setKeycodeResult(data.getIntExtra("Keycode", 0));
		}
	}
}
