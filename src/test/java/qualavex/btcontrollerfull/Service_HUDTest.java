/*
 * Starts the HUD service over Wi-Fi and checks, in order, that it shows the host address, that an
 * incoming message changes its last-button picture, and that a touch on its close corner removes
 * the overlay and stops the service.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class Service_HUDTest extends AppTestBase
{
	@Test
	public void theHudShowsTheHostAddressAndTheLastButtonAndItsCloseButtonRemovesIt()
	{
		Tools.SetConnectionMethod(Tools.USEWIFI);
		startKeyboard();
		Service_HUD hud = Robolectric.setupService(Service_HUD.class);
		assertEquals("Host: 127.0.0.1", hud.tvIPAddress.getText().toString());

		new ProcessInput(app).ProcessIncomingMsg("60D");
		// ivInput is a private static field and is read by reflection; after a 60D message it
		// shows the btn_a picture.
		ImageView lastButton = ReflectionHelpers.getStaticField(Service_HUD.class, "ivInput");
		assertEquals(R.drawable.btn_a, shadowOf(lastButton.getBackground()).getCreatedFromResId());

		assertNotNull(hud.relativeLayout.getParent());
		View anchor = hud.relativeLayout.findViewById(402);
		// The x five pixels inside the right edge, with y at 5, places the touch in the top-right
		// corner.
		float fCloseX = hud.wmRelTouch_Params.width - 5;		//the close button, top right
		anchor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fCloseX, 5, 0));
		anchor.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, fCloseX, 5, 0));
		// Idling the main looper runs any work the touch posted before the checks below.
		shadowOf(Looper.getMainLooper()).idle();

		// A null parent means the overlay was removed from its window, and the service then
		// stopped itself.
		assertNull(hud.relativeLayout.getParent());
		assertTrue(shadowOf(hud).isStoppedBySelf());
	}
}
