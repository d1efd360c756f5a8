/*
 * Checks the controller-choice step. The grid lists each controller XML in the controller
 * directory that has its picture. A click saves the controller's name and image path and opens
 * Wizard4_Connect. Pictures load in the background, so the tests wait for them before clicking.
 * Whether an ad is shown depends on the licence flag and BillingTools.lLastAdShown.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class Wizard3_ControllerSelectTest extends AppTestBase
{
	@Test
	public void theGridListsTheStoredControllersWithTheirPicturesAndAClickChoosesOne() throws Exception
	{
		final GridView grid = openWithTheBundledControllers();
		// The seven bundled controllers copied on first run each give one grid item.
		assertEquals(7, grid.getAdapter().getCount());

		// Items are located by their text, so the test does not depend on the order of the grid.
		int iSnes = gridTexts(grid).indexOf("snes");
		grid.performItemClick(grid.getAdapter().getView(iSnes, null, grid), iSnes, iSnes);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("snes", settings.getString("sControllerXml", ""));
		// Both paths are passed through File so that differences in separators do not matter.
		assertEquals(new File(Tools.strBTControllerDir, "snescontroller_image.png").getPath(), new File(settings.getString("sControllerImageFile", "")).getPath());
		assertEquals(Wizard4_Connect.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// No ad is logged for this click, unlike the ad test below, which sets the last ad far
		// enough in the past.
		assertTrue(ShadowLog.getLogsForTag("StartAppAd").isEmpty());
	}

	@Test
	public void aControllerFileWithoutItsImageIsPassedOverAndAnotherCanBeChosen() throws Exception
	{
		Tools.CreateRequiredDirectories();
		Tools.CopyControllersToSDCARD(app);
		// A controller file is added with no picture beside it, and the grid must still load and
		// allow a choice.
		Tools.WriteToSDNew(Tools.strBTControllerDir, "broken.xml", "<controller/>");
		Wizard3_ControllerSelect wizard = Robolectric.buildActivity(Wizard3_ControllerSelect.class).setup().get();
		// The wait ends once the step logs that it has left its picture-loading loop.
		waitFor(new Callable<Boolean>() { public Boolean call() { return logged("Wizard3", "Exited for loop"); } });		//the pictures are loaded

		GridView grid = (GridView) wizard.findViewById(R.id.gridView1);
		int iSnes = gridTexts(grid).indexOf("snes");
		grid.performItemClick(grid.getAdapter().getView(iSnes, null, grid), iSnes, iSnes);
		assertEquals(Wizard4_Connect.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRememberedControllerOpensTheNextStepOnce() throws Exception
	{
		// With a remembered controller, the step opens Wizard4_Connect during setup without a
		// click.
		Tools.SavePrefBool("bRememberController", true, app);
		Robolectric.buildActivity(Wizard3_ControllerSelect.class).setup();

		assertEquals(Wizard4_Connect.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The next start is opened only once; a second queued start would show up as a non-null
		// second intent.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void unlicensedAndPastTheAdIntervalOnlyTheFirstOfTwoClicksShowsAnAd() throws Exception
	{
		Tools.bLicensed = false;
		// Placing the last ad one second beyond lTimeBetweenAds in the past means the first click
		// is due an ad; since only one ad is counted, that ad restarts the interval and the second
		// click shows none.
		BillingTools.lLastAdShown = System.currentTimeMillis() - BillingTools.lTimeBetweenAds - 1000;
		for (int i = 0; i < 2; i++)
		{
			GridView grid = openWithTheBundledControllers();
			grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		}

		int iAds = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StartAppAd"))
			if (item.msg.equals("showAd"))
				iAds++;
		assertEquals(1, iAds);
	}

	/** The controller grid, after the first run's copy of the bundled controllers, once its pictures are loaded. */
	private GridView openWithTheBundledControllers() throws Exception
	{
		Tools.CreateRequiredDirectories();
		Tools.CopyControllersToSDCARD(app);
		Wizard3_ControllerSelect wizard = Robolectric.buildActivity(Wizard3_ControllerSelect.class).setup().get();
		final GridView grid = (GridView) wizard.findViewById(R.id.gridView1);
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Every item must have a picture, and the grid must not be empty; without the
				// count check, an empty grid would pass the loop at once.
				for (int i = 0; i < grid.getAdapter().getCount(); i++)
					if (((ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.grid_item_image)).getDrawable() == null)
						return false;
				return grid.getAdapter().getCount() > 0;
			}
		});
		return grid;
	}
}
