/*
 * Checks the key code picker: its drawer lists the download object's key code titles in order, and
 * each drawer choice fills the grid from the aKeyCodes array. A click on a key finishes the
 * activity with result code 1 and puts the key's index in the full array into the Keycode extra.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Activity_KeyCodeSelectorTest extends AppTestBase
{
	@Test
	public void aCategoryFromTheDrawerFillsTheGridAndAClickReturnsTheKeysIndex()
	{
		Activity_KeyCodeSelector selector = Robolectric.buildActivity(Activity_KeyCodeSelector.class).setup().get();
		ListView drawer = (ListView) selector.findViewById(R.id.left_drawer);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			titles.add(drawer.getAdapter().getItem(i).toString());
		assertEquals(Arrays.asList(Class_DownloadObject.KEYCODETITLES), titles);

		List<String> all = Arrays.asList(app.getResources().getStringArray(R.array.aKeyCodes));
		assertEquals(all, gridTexts(chooseInDrawer(selector, 8, R.id.gvKeycodes)));
		GridView grid = chooseInDrawer(selector, 2, R.id.gvKeycodes);
		List<String> letters = gridTexts(grid);
		assertEquals(26, letters.size());
		assertEquals("A", letters.get(0));

		// The returned index is measured in the full array, not in this filtered grid.
		int iQ = letters.indexOf("Q");
		grid.performItemClick(grid.getAdapter().getView(iQ, null, grid), iQ, iQ);
		assertTrue(selector.isFinishing());
		assertEquals(1, shadowOf(selector).getResultCode());
		assertEquals(all.indexOf("Q"), shadowOf(selector).getResultIntent().getIntExtra("Keycode", -1));
	}
}
