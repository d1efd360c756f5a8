/*
 * Robolectric tests that open the builder through the home screen's menu, as a user would. They
 * tap the MainGamePanel and work its dialogs, then check the XML that the save writes into
 * Tools.strBTControllerDir. Where a test also plays the controller, a ServerSocket from
 * listenAsHost receives the messages that the touch sends.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Activity_ControllerBuilderTest extends AppTestBase
{
	/**
	 * Remapping the SNES A tile to Button C should save key code 98 instead of 96. Playing that
	 * tile should then send "62D", which is 98 in hex followed by the down suffix.
	 */
	@Test
	public void theEditorSavesAKeyGivenToATileAndTheControllerThenSendsIt() throws Exception
	{
		Activity_ControllerBuilder builder = openBuilder(BluetoothChat.MENU_EDIT);
		MainGamePanel panel = panel(builder);

		Spinner keys = openTileMenu(panel, Inputer.tiles.get(0));		//the A tile of the SNES layout
		keys.setSelection(keyIndex("Button C"));
		tileMenuButton(R.string.save_key).performClick();
		saveFromSettings(panel);

		// A successful save finishes the builder.
		assertTrue(builder.isFinishing());
		String xml = new String(Files.readAllBytes(new File(Tools.strBTControllerDir, "snes.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("keycode=\"98\""));
		assertFalse(xml.contains("keycode=\"96\""));

		ServerSocket host = listenAsHost();
		try
		{
			tapTile(startController(), 98);
			BufferedReader messages = new BufferedReader(new InputStreamReader(host.accept().getInputStream()));
			// The host socket is TCP, so sending takes SendMessage's Wi-Fi path, whose trailing
			// newline lets readLine return exactly "62D".
			assertEquals("62D", messages.readLine());
		}
		finally
		{
			host.close();
		}
	}

	@Test
	public void theCreatorSavesTheNewLayoutWithItsMappedTileAndTheChosenImage() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sControllerImageFile", Tools.strBTControllerDir + "SNESJP1.png").commit();
		BluetoothChat home = startController();
		shadowOf(home).clickMenuItem(BluetoothChat.MENU_CREATE);
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		// Confirming the dialog with an empty name starts no builder.
		assertNull(shadowOf(home).getNextStartedActivity());		//no name, no builder

		Activity_ControllerBuilder builder = openBuilder(BluetoothChat.MENU_CREATE, "MyPad");
		MainGamePanel panel = panel(builder);
		int iPanelHeight = Tools.intScreenHeight;
		tap(panel, 5, iPanelHeight - 5);		// + adds a tile in the middle, on top of the others
		Spinner keys = openTileMenu(panel, null);
		keys.setSelection(keyIndex("Button X"));
		tileMenuButton(R.string.save_key).performClick();
		saveFromSettings(panel);
		// The creator layout has other tiles without a key. This confirms saving without them.
		clickAlertButton(AlertDialog.BUTTON_POSITIVE);	//save without the unmapped tiles

		String xml = new String(Files.readAllBytes(new File(Tools.strBTControllerDir, "MyPad.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.startsWith("<btcontroller name=\"MyPad\""));
		// Only the image's file name is stored, because the builder keeps just getName() of the
		// stored path.
		assertTrue(xml.contains("controller_image=\"SNESJP1.png\""));
		// Splitting on "<tile " gives 2 parts exactly when the file holds one tile element.
		assertEquals(2, xml.split("<tile ").length);
		assertTrue(xml.contains("<tile keycode=\"99\""));
	}

	@Test
	public void aKeyCodePickedInTheSelectorShowsInTheTileMenu()
	{
		Activity_ControllerBuilder builder = openBuilder(BluetoothChat.MENU_EDIT);
		Spinner keys = openTileMenu(panel(builder), Inputer.tiles.get(0));
		tileMenuButton(R.string.change).performClick();

		// "Change" starts the key code selector for a result. The test builds that selector from
		// the captured intent.
		ShadowActivity.IntentForResult pick = shadowOf(builder).getNextStartedActivityForResult();
		Activity_KeyCodeSelector selector = Robolectric.buildActivity(Activity_KeyCodeSelector.class, pick.intent).setup().get();
		GridView grid = (GridView) selector.findViewById(R.id.gvKeycodes);
		int iButtonY = gridTexts(grid).indexOf("Button Y");
		grid.performItemClick(grid.getAdapter().getView(iButtonY, null, grid), iButtonY, iButtonY);
		assertTrue(selector.isFinishing());

		// Delivering the selector's result calls the builder's onActivityResult. It reaches the
		// panel only because the result code is non-zero.
		shadowOf(builder).receiveResult(pick.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		assertEquals(keyIndex("Button Y"), keys.getSelectedItemPosition());
	}

	@Test
	public void aSaveThatCannotWriteTheFileSaysSoAndKeepsTheEditorOpen() throws Exception
	{
		Activity_ControllerBuilder builder = openBuilder(BluetoothChat.MENU_EDIT);
		File snes = new File(Tools.strBTControllerDir, "snes.xml");
		// With a directory in place of snes.xml, the save cannot open the file for writing.
		assertTrue(snes.delete() && snes.mkdir());		//the file cannot be written
		saveFromSettings(panel(builder));

		assertEquals(app.getString(R.string.error_while_accessing_sdcard_warning), ShadowToast.getTextOfLatestToast());
		// After a failed save, the editor stays open, so the user's changes are kept.
		assertFalse(builder.isFinishing());
	}

	/**
	 * When the stored layout's file does not exist, the editor opens a blank tile in the middle.
	 * Saving writes gone.xml with just that mapped tile.
	 */
	@Test
	public void editingAControllerWhoseFileIsGoneStartsWithABlankTileThatCanBeMapped() throws Exception
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sControllerXml", "gone").commit();
		MainGamePanel panel = panel(openBuilder(BluetoothChat.MENU_EDIT));
		openTileMenu(panel, null).setSelection(keyIndex("Button X"));
		tileMenuButton(R.string.save_key).performClick();
		saveFromSettings(panel);

		String xml = new String(Files.readAllBytes(new File(Tools.strBTControllerDir, "gone.xml").toPath()), StandardCharsets.UTF_8);
		assertEquals(2, xml.split("<tile ").length);
		assertTrue(xml.contains("<tile keycode=\"99\""));
	}

	private Activity_ControllerBuilder openBuilder(int iMenuItem)
	{
		return openBuilder(iMenuItem, null);
	}

	/** The builder as the home menu starts it; a new controller gets its name in the menu's dialog. */
	private Activity_ControllerBuilder openBuilder(int iMenuItem, String sNewName)
	{
		BluetoothChat home = startController();
		shadowOf(home).clickMenuItem(iMenuItem);
		if (sNewName != null)
		{
			// The name is typed into the menu's name dialog before OK, so the builder intent
			// carries it.
			findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class, null).setText(sNewName);
			clickAlertButton(AlertDialog.BUTTON_POSITIVE);
		}
		// This is the intent StartControllerBuilder built, with the builder flag and the name
		// extras.
		Intent intent = shadowOf(home).getNextStartedActivity();
		return Robolectric.buildActivity(Activity_ControllerBuilder.class, intent).setup().get();
	}

	private static MainGamePanel panel(Activity_ControllerBuilder builder)
	{
		// The builder's content view is the panel, so it is the first child of
		// android.R.id.content.
		return (MainGamePanel) ((ViewGroup) builder.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A double tap on the tile (or the middle of the panel) opens its menu; returns the menu's key spinner. */
	private static Spinner openTileMenu(MainGamePanel panel, Class_Tile tile)
	{
		// Integer division gives the panel's middle, for example 1080 / 2 = 540.
		float x = tile == null ? Tools.intScreenWidth / 2 : tile.fxpos;
		float y = tile == null ? Tools.intScreenHeight / 2 : tile.fypos;
		// Two quick taps on the same spot make the double tap that opens the tile menu.
		tap(panel, x, y);
		tap(panel, x, y);
		return findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Spinner.class, null);
	}

	private Button tileMenuButton(int iText)
	{
		Dialog menu = ShadowDialog.getLatestDialog();
		return findView(menu.getWindow().getDecorView(), Button.class, app.getString(iText));
	}

	/** The settings button in the panel's bottom right corner, then its save button. */
	private void saveFromSettings(MainGamePanel panel)
	{
		// The tap lands 5 pixels inside the bottom right corner, where the settings button sits.
		tap(panel, Tools.intScreenWidth - 5, Tools.intScreenHeight - 5);
		tileMenuButton(R.string.save_controller).performClick();
	}

	private int keyIndex(String sDescription)
	{
		// This is the description's index in R.array.aKeyCodes, the order the spinner lists. It is
		// -1 if the description is not listed.
		return Arrays.asList(app.getResources().getStringArray(R.array.aKeyCodes)).indexOf(sDescription);
	}
}
