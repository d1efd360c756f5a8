/*
 * ProcessInput turns incoming controller messages into key events. A single message string may
 * hold several messages, each either two hex digits or JOY plus four digits, followed by D or U.
 * Each message becomes one event, and the events are recorded through the keyboard started for
 * each test.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ProcessInputTest extends AppTestBase
{
	@Test
	public void joinedMessagesAreSplitAndJoyMessagesSendTheirCode()
	{
		KeyRecorder keys = startKeyboard();
		ProcessInput input = new ProcessInput(app);

		// The first string splits into 60D, 61D and JOY0600D: 0x60 is 96, 0x61 is 97, and the JOY
		// code 0600 reaches the keyboard as 600.
		input.ProcessIncomingMsg("60D61DJOY0600D");
		input.ProcessIncomingMsg("JOY0600U60U");

		assertEquals(Arrays.asList("down 96", "down 97", "down 600", "up 600", "up 96"), keys.get());
	}

	@Test
	public void homeKeyOpensTheHomeScreenInsteadOfAKeyEvent()
	{
		KeyRecorder keys = startKeyboard();

		// The message 03D takes a separate path: it starts an activity with CATEGORY_HOME and
		// sends no key event.
		new ProcessInput(app).ProcessIncomingMsg("03D");

		Intent home = shadowOf(app).getNextStartedActivity();
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertEquals(Collections.emptyList(), keys.get());
	}

	@Test
	public void anUnknownCodeSendsNothingEvenAfterAKnownOne()
	{
		KeyRecorder keys = startKeyboard();
		ProcessInput input = new ProcessInput(app);

		input.ProcessIncomingMsg("60D");
		// ZZD is not hex, and it must not reuse the key from the earlier 60D; only one event is
		// recorded.
		input.ProcessIncomingMsg("ZZD");

		assertEquals(Arrays.asList("down 96"), keys.get());
	}
}
