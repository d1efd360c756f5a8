/*
 * Checks the host-or-controller step. Each button sets the static device purpose and opens its
 * next screen. With remember checked, the purpose is saved under intDevicePurpose, so a later
 * visit sets it again and moves on by itself.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Wizard2_HostOrControllerTest extends AppTestBase
{
	@Test
	public void controllerLeadsToControllerSelectAndHostToKeyboardSetup()
	{
		// A fresh activity is built for each button, so the first click cannot affect the second.
		Robolectric.buildActivity(Wizard2_HostOrController.class).setup().get().findViewById(R.id.imgBtnController).performClick();
		assertEquals(Tools.CONTROLLER, Tools.GetDevicePurpose());
		assertEquals(Wizard3_ControllerSelect.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		Robolectric.buildActivity(Wizard2_HostOrController.class).setup().get().findViewById(R.id.imgBtnHost).performClick();
		assertEquals(Tools.HOST, Tools.GetDevicePurpose());
		assertEquals(Wizard2_HostSetupKeyboard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRememberedChoiceSkipsTheStep()
	{
		Wizard2_HostOrController wizard = Robolectric.buildActivity(Wizard2_HostOrController.class).setup().get();
		((CheckBox) wizard.findViewById(R.id.cbRememberDeviceChoice)).setChecked(true);
		wizard.findViewById(R.id.imgBtnHost).performClick();
		assertEquals(Tools.HOST, PreferenceManager.getDefaultSharedPreferences(app).getInt("intDevicePurpose", 0));
		// The queued start is cleared and the static purpose reset to 0, so the assertions below
		// pass only if the new activity restores the purpose from the preference and starts the
		// next step itself.
		shadowOf(app).clearNextStartedActivities();
		Tools.SetDevicePurpose(0);

		Robolectric.buildActivity(Wizard2_HostOrController.class).setup();

		assertEquals(Tools.HOST, Tools.GetDevicePurpose());
		assertEquals(Wizard2_HostSetupKeyboard.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
