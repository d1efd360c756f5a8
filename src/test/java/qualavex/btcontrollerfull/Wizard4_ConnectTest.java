/*
 * Checks that the connect step adds a Bluetooth tab, a Wi-Fi tab or both to match the static
 * connection method, and that an unset method falls back to Bluetooth with the device acting as
 * controller.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Wizard4_ConnectTest extends AppTestBase
{
	@Test
	public void theTabsFollowTheConnectionMethod()
	{
		assertEquals(Arrays.asList("Bluetooth"), tabsFor(Tools.USEBT));
		assertEquals(Arrays.asList("Wifi"), tabsFor(Tools.USEWIFI));
		assertEquals(Arrays.asList("Bluetooth", "Wifi"), tabsFor(Tools.USEBOTH));
	}

	@Test
	public void noConnectionMethodFallsBackToBluetooth()
	{
		// UNKOWN shows only Bluetooth, and it also writes USEBT and CONTROLLER back into Tools, as
		// the next two checks show.
		assertEquals(Arrays.asList("Bluetooth"), tabsFor(Tools.UNKOWN));
		assertEquals(Tools.USEBT, Tools.GetConnectionMethod());
		assertEquals(Tools.CONTROLLER, Tools.GetDevicePurpose());
	}

	/** The tabs that the connect step adds (Robolectric's TabHost keeps them as specs). */
	private static List<String> tabsFor(int iConnectionMethod)
	{
		// The method is set before the activity is built, since the tabs are added during setup.
		Tools.SetConnectionMethod(iConnectionMethod);
		TabHost tabs = Robolectric.buildActivity(Wizard4_Connect.class).setup().get().getTabHost();
		List<String> tags = new ArrayList<String>();
		// Robolectric's TabHost shadow returns null for a tag that was never added, so only the
		// tags present are collected, in a fixed order.
		for (String sTag : Arrays.asList("Bluetooth", "Wifi"))
			if (shadowOf(tabs).getSpecByTag(sTag) != null)
				tags.add(sTag);
		return tags;
	}
}
