/*
 * Hosts the keycode picker and hands the chosen keycode back to whichever activity started it.
 * onCreate builds a full-screen FrameLayout with a fixed id and, on a fresh start only, adds
 * Fragment_KeycodeDrawer into it. When a request with code 99 comes back with a non-zero result,
 * its "Keycode" extra goes to ReturnResult. ReturnResult returns it under the same key with result
 * code 1 and finishes.
 */
package qualavex.btcontrollerfull;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class Activity_KeyCodeSelector extends SherlockFragmentActivity {
	/**
	 * The frame is built in code rather than from a layout, so this fixed id is the only way the
	 * fragment transaction can target it.
	 */
	private static final int CONTENT_VIEW_ID = 779;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            
            frame.setId(CONTENT_VIEW_ID);
            setContentView(frame, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // After a recreation the fragment manager restores the fragment on its own, so adding
            // it again would stack a second copy.
            if (savedInstanceState == null) {
            	setInitialFragment();
            }
    }

    private void setInitialFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(Fragment_KeycodeDrawer.newInstance());
        fragmentTransaction.add(CONTENT_VIEW_ID, Fragment_KeycodeDrawer.newInstance()).commitAllowingStateLoss();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	Tools.stat("Activity_ControllerBuilder", "onActivityResult: " + resultCode);
    	switch(requestCode) 
    	{
    		case 99://(a keycode was selected)
    			// A result of 0 (RESULT_CANCELED) leaves this activity open; a missing extra
    			// yields keycode 0.
    			if(resultCode != 0)
    			{
    				int intKeyCode = data.getIntExtra("Keycode", 0);
					Tools.stat("onActivityResult", "keycode selected: " +  intKeyCode);
	   				ReturnResult(intKeyCode);
    			}
    		break;
    		
    	}
    }
	
    public void ReturnResult(int intKeycode)
    {
    	Intent returnIntent = new Intent();
    	returnIntent.putExtra("Keycode",intKeycode);
    	// When running inside a parent activity, the result must be set on the parent for the
    	// original caller to receive it.
    	if(getParent() == null){
    		setResult(1,returnIntent);
        } else {
        	getParent().setResult(1, returnIntent);
        }
        finish();
    }
}
