/*
 * Checks the first wizard step. A Wi-Fi choice made with remember checked is saved under
 * intConnectionMethod and leads on to Wizard2_HostOrController. When a method is already saved, a
 * launch through BluetoothChat passes this step without a click.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Wizard1_ConnectionMethodTest extends AppTestBase
{
	@Test
	public void wifiChosenWithRememberCheckedIsSavedAndLeadsToHostOrController()
	{
		Wizard1_ConnectionMethod wizard = Robolectric.buildActivity(Wizard1_ConnectionMethod.class).setup().get();
		((CheckBox) wizard.findViewById(R.id.cbRememberConnectionMethod)).setChecked(true);
		// Clicking Wi-Fi both stores USEWIFI and starts the next step.
		wizard.findViewById(R.id.imgBtnWifi).performClick();

		assertEquals(Tools.USEWIFI, PreferenceManager.getDefaultSharedPreferences(app).getInt("intConnectionMethod", Tools.UNKOWN));
		assertEquals(Wizard2_HostOrController.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRememberedMethodSkipsTheStep()
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("intConnectionMethod", Tools.USEBT).commit();
		// Launching BluetoothChat with the saved method queues the start of this step, and that
		// queued intent is used to build it next.
		Robolectric.buildActivity(BluetoothChat.class, new Intent(Intent.ACTION_MAIN)).setup();

		Robolectric.buildActivity(Wizard1_ConnectionMethod.class, shadowOf(app).getNextStartedActivity()).setup();

		// The step loads the remembered method into Tools and goes straight on, with no click
		// needed.
		assertEquals(Tools.USEBT, Tools.GetConnectionMethod());
		assertEquals(Wizard2_HostOrController.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
