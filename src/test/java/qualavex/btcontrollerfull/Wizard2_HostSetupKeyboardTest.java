/*
 * Checks the keyboard-setup step for hosts. A ShowcaseView hint appears on the first visit only,
 * so whatever marks it as seen must outlive the activity. When the system reports the app's
 * SoftKeyboard as enabled and its service as running, the step moves on to BluetoothChat by
 * itself.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.github.espiandev.showcaseview.ShowcaseView;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class Wizard2_HostSetupKeyboardTest extends AppTestBase
{
	@Test
	public void theShowcaseHintAppearsOnlyTheFirstTime()
	{
		ActivityController<Wizard2_HostSetupKeyboard> first = Robolectric.buildActivity(Wizard2_HostSetupKeyboard.class).setup();
		assertNotNull(findView(first.get().getWindow().getDecorView(), ShowcaseView.class, null));
		// The first activity is taken down fully before the second is built, so the second can
		// only learn from what the first left behind.
		first.pause().stop().destroy();

		ActivityController<Wizard2_HostSetupKeyboard> second = Robolectric.buildActivity(Wizard2_HostSetupKeyboard.class).setup();
		assertNull(findView(second.get().getWindow().getDecorView(), ShowcaseView.class, null));
		second.pause().stop().destroy();
	}

	@Test
	public void withTheKeyboardEnabledAndRunningTheCheckGoesOnToTheHost() throws Exception
	{
		String sKeyboard = SoftKeyboard.class.getName();
		// Both system lists are set before setup, because the activity checks the keyboard's state
		// while starting.
		shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE))
				.setEnabledInputMethodInfoList(Arrays.asList(new InputMethodInfo(app.getPackageName(), sKeyboard, "BT Controller", null)));
		RunningServiceInfo running = new RunningServiceInfo();
		running.service = new ComponentName(app, sKeyboard);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));

		ActivityController<Wizard2_HostSetupKeyboard> wizard = Robolectric.buildActivity(Wizard2_HostSetupKeyboard.class).setup();
		// An anonymous class cannot assign a local variable, so a one-element array carries the
		// intent out of the wait.
		final Intent[] next = new Intent[1];
		// The move to BluetoothChat happens after setup returns, so the test waits until a start
		// is queued.
		waitFor(new Callable<Boolean>() { public Boolean call() { return (next[0] = shadowOf(app).getNextStartedActivity()) != null; } });
		assertEquals(BluetoothChat.class.getName(), next[0].getComponent().getClassName());
		// Destroying the activity ends this test's instance before the next test starts.
		wizard.pause().stop().destroy();
	}
}
