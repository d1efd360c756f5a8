/*
 * Callback for a control being pressed and then released.
 */
package qualavex.btcontrollerfull;

public interface Joystick_ClickedListener {

	public void OnClicked();
	public void OnReleased();

}
