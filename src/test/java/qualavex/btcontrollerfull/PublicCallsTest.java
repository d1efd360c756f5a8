/*
 * Checks the intents sent by two app-wide calls. An error report wraps an ACTION_SEND mail in a
 * chooser, carrying the subject as given and the error text in the body. The link call starts
 * ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PublicCallsTest extends AppTestBase
{
	@Test
	public void anErrorReportOpensTheMailChooserWithTheError()
	{
		// ReportError takes a running activity as its third argument, so a wizard screen is built
		// just to provide one.
		Wizard1_ConnectionMethod screen = Robolectric.buildActivity(Wizard1_ConnectionMethod.class).setup().get();
		Class_Mailer.ReportError("Controller crash", "at MainGamePanel.render", screen);

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail intent is carried inside the chooser as its EXTRA_INTENT.
		Intent mail = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "support@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Controller crash", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body only needs to contain the error text, because the report may add more around
		// it.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("at MainGamePanel.render"));
	}

	@Test
	public void theFacebookLinkOpensInABrowser()
	{
		Tools.OpenFacebookLink(app);

		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.facebook.com/ExampleControllerApp"), view.getData());
		// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
		// is not an activity, as the application context passed here is not.
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
