package qualavex.btcontrollerfull;

import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

public class SoftKeyboard extends InputMethodService 
{
	//The host's input method: ProcessInput hands it the received keys (through Inputer), 
	//it sends them as key events to the app in front
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		Tools.stat("SoftKeyboard", "onCreate, registering with Inputer");
		// Registered on creation, so keys reach apps only while this input method is running.
		Inputer.SetInputer(this);
	}
	
	public void keyDown(int iKeyCode)
	{
		SendKeyEvent(KeyEvent.ACTION_DOWN, iKeyCode);
	}
	
	public void keyUp(int iKeyCode)
	{
		SendKeyEvent(KeyEvent.ACTION_UP, iKeyCode);
	}
	
	private void SendKeyEvent(int iAction, int iKeyCode)
	{
		InputConnection ic = getCurrentInputConnection();
		// With no input connection the key is dropped and only logged.
		if (ic != null)
		{
			ic.sendKeyEvent(new KeyEvent(iAction, iKeyCode));
		}
		else
		{
			Tools.stat("SoftKeyboard", "No input connection for key: " + iKeyCode);
		}
	}
}
