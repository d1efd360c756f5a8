package qualavex.btcontrollerfull;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starts the app in Robolectric as the launcher does and prints the screens it leads to: mvn -q test -Dtest=StartApp */
public class StartApp extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, BluetoothChat.class);
		// The loop ends at the first screen that starts no other one.
		while (intent != null)
		{
			// Each next screen is built from the intent that the previous screen started.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			System.out.println("screen: " + screen.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}
}
