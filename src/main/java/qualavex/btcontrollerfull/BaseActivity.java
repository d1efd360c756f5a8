/*
 * Gives every subclass a field holding the shared ImageLoader singleton.
 */
package qualavex.btcontrollerfull;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;

public abstract class BaseActivity extends Activity
{
    protected ImageLoader imageLoader = ImageLoader.getInstance();
}
