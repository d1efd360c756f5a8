/*
 * Checks the log mailer opened from the controller's menu: it lists the two .debug.txt files but
 * not notes.log, and a click checks one. Send then starts an activity whose wrapped mail intent
 * carries just the checked file as a stream attachment, and Cancel finishes the screen.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class Activity_SendLogsTest extends AppTestBase
{
	@Test
	public void theCheckedLogFilesGoIntoTheMailAndCancelFinishes() throws Exception
	{
		File logs = new File(Tools.strBTControllerDir, "logs");
		logs.mkdirs();
		// The .log file has to be left out of the list, which the count of two below checks.
		for (String sName : Arrays.asList("2026-12-01.debug.txt", "2026-12-02.debug.txt", "notes.log"))
			assertTrue(new File(logs, sName).createNewFile());

		BluetoothChat home = startController();
		shadowOf(home).clickMenuItem(BluetoothChat.MENU_SENDLOGS);
		Activity_SendLogs sendLogs = Robolectric.buildActivity(Activity_SendLogs.class, shadowOf(app).getNextStartedActivity()).setup().get();
		ListView list = (ListView) sendLogs.findViewById(R.id.mainListView);
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			listed.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.rowTextView)).getText().toString());
		assertEquals(2, listed.size());
		assertTrue(listed.containsAll(Arrays.asList("2026-12-01.debug.txt", "2026-12-02.debug.txt")));

		// Only one file is clicked, so exactly one attachment must come back.
		int iChecked = listed.indexOf("2026-12-02.debug.txt");
		list.performItemClick(list.getAdapter().getView(iChecked, null, list), iChecked, iChecked);
		sendLogs.findViewById(R.id.btnSend).performClick();
		// The started intent wraps the mail intent in EXTRA_INTENT, so it is unwrapped before the
		// attachments are read.
		Intent mail = (Intent) shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		ArrayList<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, attached.size());
		assertEquals(new File(logs, "2026-12-02.debug.txt").getPath(), new File(attached.get(0).getPath()).getPath());

		sendLogs.findViewById(R.id.btnCancel).performClick();
		assertTrue(sendLogs.isFinishing());
	}
}
