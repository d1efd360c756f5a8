/*
 * Callbacks for joystick movement as pan and tilt values, release, return to center, and raw
 * motion events.
 */
package qualavex.btcontrollerfull;

import android.view.MotionEvent;

public interface Joystick_MovedListener {

	public void OnMoved(int pan, int tilt);
	public void OnReleased();
	public void OnReturnedToCenter();
	public void ProcessEvent(MotionEvent normalizedmotionEvent, int pan, int tilt);
	
}
