/*
 * Checks that the key-code resources and the tables in Class_KeyCodes line up index by index. The
 * values, descriptions, categories and hex strings have equal lengths, and each hex string is its
 * decimal value as two uppercase hex digits, so 96 gives "60".
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.util.Locale;

import org.junit.Test;

public class Class_KeyCodesTest extends AppTestBase
{
	@Test
	public void theKeyCodeTablesAgree()
	{
		Resources res = app.getResources();
		String[] values = res.getStringArray(R.array.aKeyCodesvalues);
		String[] descriptions = res.getStringArray(R.array.aKeyCodes);
		String[] categories = res.getStringArray(R.array.aKeyCodeCategories);

		assertArrayEquals(values, Class_KeyCodes.sKeyCodeArrayValues);
		assertEquals(values.length, descriptions.length);
		assertEquals(values.length, categories.length);
		assertEquals(values.length, Class_KeyCodes.sKeyCodesHexChars.length);
		assertEquals("0", values[0]);
		for (int i = 0; i < values.length; i++)
		{
			assertEquals(String.format(Locale.US, "%02X", Integer.parseInt(values[i])), Class_KeyCodes.sKeyCodesHexChars[i]);
			// No description may contain a comma.
			assertFalse(descriptions[i], descriptions[i].contains(","));
			int iCategory = Integer.parseInt(categories[i]);
			// Valid categories run from 0 to KEYCODETITLES.length - 2, so the last title is never
			// used as a category.
			assertTrue(iCategory >= 0 && iCategory < Class_DownloadObject.KEYCODETITLES.length - 1);
		}
	}
}
