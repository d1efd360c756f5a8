/*
 * Drives the controller download screen against a local HTTP server that serves the
 * stubs/controller-server folder on a free loopback port, and Tools.strDownloadServer points at
 * it. Each test opens the screen through the wizard's download button. It waits on background work
 * by polling cache files, log lines or views while the main looper runs. It then checks the cached
 * version and list, the thumbnail cache, downloaded controller files and the saved selection.
 * Handlers registered per file through answer replace the folder handler to send empty, failing or
 * stalled responses.
 */
package qualavex.btcontrollerfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class Activity_DownloadControllersWithMenuTest extends AppTestBase
{
	/**
	 * Started before each test and stopped after it; one test stops it early to make the server
	 * unreachable.
	 */
	private HttpServer server;
	/**
	 * The folder handler, kept so that a replacing handler can fall back to it.
	 */
	private HttpHandler files;

	/** The download server stand-in, stubs/controller-server, served on 127.0.0.1. */
	@Before
	public void serveTheControllers() throws IOException
	{
		final File root = new File("stubs/controller-server").getCanonicalFile();
		// Port 0 lets the system pick a free port, which is read back below for the URL; the
		// second 0 asks for the default backlog.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", files = new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				// The request path is resolved under root and made canonical. A path whose ..
				// segments end outside root fails the prefix check and gets a 404, and so does a
				// folder or a missing file.
				File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
				byte[] body = file.getPath().startsWith(root.getPath()) && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null)
					exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		// From here on, the app's download requests go to this local server.
		Tools.strDownloadServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The emptied storage needs its cache and controller folders before the screen writes to
		// them.
		Tools.CreateRequiredDirectories();
	}

	@After
	public void stopServing()
	{
		server.stop(0);
	}

	@Test
	public void anOlderCachedVersionFetchesTheListWhoseCategoriesFillTheGridWithThumbnails() throws Exception
	{
		// The cached version starts at 1, and waiting until it reads 3 shows that the screen
		// fetched the newer served list.
		Tools.WriteToSDNew(Tools.strCacheDir, Tools.strWebVersionFile, "1");

		Activity downloads = openDownloads().get();
		waitFor(cachedVersionIs("3"));
		assertEquals(3, Files.readAllLines(new File(Tools.strCacheDir, Tools.strWebFileList).toPath()).size());

		// Drawer position 0 must show two entries and position 1 one, so the three list lines
		// split into categories of 2 and 1.
		assertEquals(Arrays.asList("SNES Classic", "NES Pad"), gridTexts(chooseInDrawer(downloads, 0, R.id.gvControllerDL)));
		assertEquals(Arrays.asList("Genesis Pad"), gridTexts(chooseInDrawer(downloads, 1, R.id.gvControllerDL)));
		// Each drawn item requests its thumbnail, and all three must end up in the image cache.
		waitFor(new Callable<Boolean>() { public Boolean call() { return new File(Tools.strImageCacheDir, "snesclassic_small.png").isFile() 
				&& new File(Tools.strImageCacheDir, "nespad_small.png").isFile() && new File(Tools.strImageCacheDir, "genesispad_small.png").isFile(); } });
	}

	@Test
	public void aControllerDownloadedFromItsOptionsCanBeSelectedAndTheWizardListsIt() throws Exception
	{
		ActivityController<Activity_DownloadControllersWithMenu> controller = openDownloads();
		Activity downloads = controller.get();
		waitFor(cachedVersionIs("3"));
		GridView grid = chooseInDrawer(downloads, 1, R.id.gvControllerDL);
		Fragment_DownloadOptions options = openOptions(downloads, grid, 0);
		assertTrue(options.ivDownload.isShown());
		assertFalse(options.ivSelect.isShown());

		options.ivDownload.performClick();
		Intent download = shadowOf(downloads).getNextStartedActivity();
		// The screen is paused and stopped as it would be under the download activity, and is
		// restarted below before the options are opened again.
		controller.pause().stop();
		final Activity_DownloadItem item = Robolectric.buildActivity(Activity_DownloadItem.class, download).setup().get();
		// Return becoming visible marks the end of a download, whether it succeeded or failed.
		waitFor(new Callable<Boolean>() { public Boolean call() { return item.findViewById(R.id.Return).getVisibility() == View.VISIBLE; } });
		assertTrue(new File(Tools.strBTControllerDir, "genesispad.xml").isFile());
		assertTrue(new File(Tools.strBTControllerDir, "genesispad.png").isFile());
		item.findViewById(R.id.Return).performClick();
		assertTrue(item.isFinishing());

		controller.start().resume();
		options = openOptions(downloads, grid, 0);
		assertTrue(options.ivSelect.isShown());
		options.ivSelect.performClick();
		// Selecting stores the XML name without its extension and the image's full path in the
		// default preferences.
		assertEquals("Genesis Pad will now be used", ShadowToast.getTextOfLatestToast());
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("genesispad", settings.getString("sControllerXml", ""));
		// Both paths pass through File, so separators are normalised before comparing.
		assertEquals(new File(Tools.strBTControllerDir, "genesispad.png").getPath(), new File(settings.getString("sControllerImageFile", "")).getPath());

		Wizard3_ControllerSelect wizard = Robolectric.buildActivity(Wizard3_ControllerSelect.class).setup().get();
		GridView controllers = (GridView) wizard.findViewById(R.id.gridView1);
		assertTrue(gridTexts(controllers).contains("genesispad"));
	}

	@Test
	public void anUnreachableServerShowsTheErrorAndKeepsTheCachedList() throws Exception
	{
		Tools.WriteToSDNew(Tools.strCacheDir, Tools.strWebVersionFile, "1");
		// A single cached list line, which the failed update must leave as it is.
		Tools.WriteToSDNew(Tools.strCacheDir, Tools.strWebFileList, "Old Pad,1,oldpad.xml,oldpad.png,oldpad_small.png,Cached");
		server.stop(0);

		openDownloads();
		final String sError = app.getString(R.string.an_error_occurred_while_processing_updates);
		// Waiting for this toast means the update attempt has ended.
		waitFor(new Callable<Boolean>() { public Boolean call() { return sError.equals(ShadowToast.getTextOfLatestToast()); } });
		assertEquals(Arrays.asList("Old Pad,1,oldpad.xml,oldpad.png,oldpad_small.png,Cached"),
				Files.readAllLines(new File(Tools.strCacheDir, Tools.strWebFileList).toPath()));
	}

	@Test
	public void aListLineWhoseFileNamesLeaveTheControllerFoldersIsRefused() throws Exception
	{
		Tools.WriteToSDNew(Tools.strCacheDir, Tools.strWebVersionFile, "3");
		// The cached version matches the served 3, and the list line carries names with ..
		// segments.
		Tools.WriteToSDNew(Tools.strCacheDir, Tools.strWebFileList, "Evil Pad,1,../evil.xml,../evil.png,../../../../../evil_small.png,Escapes");
		Activity downloads = openDownloads().get();
		GridView grid = chooseInDrawer(downloads, 0, R.id.gvControllerDL);
		// Drawing the item makes the image downloader ask for the thumbnail, which it must refuse
		// by name and log.
		gridTexts(grid);		//the grid asks for the thumbnail
		waitFor(new Callable<Boolean>() { public Boolean call() { return logged("AsyncCompressedImageDownloader", "Invalid image file name"); } });
		// Nothing may exist where the .. segments would reach from the temporary image folder.
		assertFalse(new File(Tools.strTempImageCacheDir + "../../../../../evil_small.png").exists());

		openOptions(downloads, grid, 0).ivDownload.performClick();
		final Activity_DownloadItem item = Robolectric.buildActivity(Activity_DownloadItem.class, shadowOf(downloads).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() { public Boolean call() { return item.findViewById(R.id.Return).getVisibility() == View.VISIBLE; } });
		// The item download ends with the connection error text and writes nothing outside the
		// controller folder.
		assertEquals(app.getString(R.string.error_check_connection), ((TextView) item.findViewById(R.id.TextView01)).getText().toString());
		assertFalse(new File(Tools.strBTControllerDir + "../evil.xml").exists());
		assertFalse(new File(Tools.strBTControllerDir + "../evil.png").exists());
	}

	@Test
	public void anEmptyControllerFileFromTheServerStillFinishesTheDownload() throws Exception
	{
		// A length of -1 sends a 200 with no body, so the controller file arrives empty.
		answer("genesispad.xml", new HttpHandler()		//no content, and a content length of 0
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		Activity downloads = openDownloads().get();
		waitFor(cachedVersionIs("3"));
		openOptions(downloads, chooseInDrawer(downloads, 1, R.id.gvControllerDL), 0).ivDownload.performClick();
		final Activity_DownloadItem item = Robolectric.buildActivity(Activity_DownloadItem.class, shadowOf(downloads).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() { public Boolean call() { return item.findViewById(R.id.Return).getVisibility() == View.VISIBLE; } });
		assertEquals(0, new File(Tools.strBTControllerDir, "genesispad.xml").length());
		assertTrue(new File(Tools.strBTControllerDir, "genesispad.png").isFile());
	}

	@Test
	public void aThumbnailDownloadCancelledByLeavingTheScreenIsNotCached() throws Exception
	{
		// The thumbnail is sent halfway and then held until released, so the screen can close
		// while the download is in flight.
		HeldBack thumbnail = holdBack("snesclassic_small.png");
		ActivityController<Activity_DownloadControllersWithMenu> controller = openDownloads();
		waitFor(cachedVersionIs("3"));
		gridTexts(chooseInDrawer(controller.get(), 0, R.id.gvControllerDL));		//the grid asks for the thumbnails
		// Waits until the server has begun sending, so the download is under way before the screen
		// goes.
		assertTrue(thumbnail.asked.await(10, TimeUnit.SECONDS));

		// The screen is destroyed first and the rest of the file is released afterwards, so the
		// download finishes only after its screen is gone.
		controller.pause().stop().destroy();
		thumbnail.release.countDown();
		// The downloader's result log line marks the end of the task; only then is the cache
		// checked.
		waitFor(new Callable<Boolean>() { public Boolean call() { return logged("AsyncCompressedImageDownloader", "bResult"); } });
		assertFalse(new File(Tools.strImageCacheDir, "snesclassic_small.png").exists());
	}

	@Test
	public void aThumbnailStillDownloadingWhenAnotherCategoryIsPickedLeavesTheNewCategoryAsItIs() throws Exception
	{
		HeldBack thumbnail = holdBack("snesclassic_small.png");
		Activity downloads = openDownloads().get();
		waitFor(cachedVersionIs("3"));
		gridTexts(chooseInDrawer(downloads, 0, R.id.gvControllerDL));
		assertTrue(thumbnail.asked.await(10, TimeUnit.SECONDS));

		// The second category is picked while the first category's thumbnail is still held.
		GridView grid = chooseInDrawer(downloads, 1, R.id.gvControllerDL);
		gridTexts(grid);
		thumbnail.release.countDown();
		waitFor(new Callable<Boolean>() { public Boolean call() { return new File(Tools.strImageCacheDir, "genesispad_small.png").isFile(); } });
		// After the late thumbnail lands, the grid must still show only the new category's item.
		assertEquals(Arrays.asList("Genesis Pad"), gridTexts(grid));
	}

	@Test
	public void aThumbnailWhoseDownloadFailedIsFetchedAgainWhenTheGridAsksNext() throws Exception
	{
		// Fails the first thumbnail request with a 500 and passes later ones to the folder
		// handler.
		answer("genesispad_small.png", new HttpHandler()
		{
			// Set on the first call; the same handler instance answers every request to this path.
			boolean bFailed = false;

			public void handle(HttpExchange exchange) throws IOException
			{
				if (bFailed)
				{
					files.handle(exchange);
					return;
				}
				bFailed = true;
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			}
		});
		Activity downloads = openDownloads().get();
		waitFor(cachedVersionIs("3"));
		GridView grid = chooseInDrawer(downloads, 1, R.id.gvControllerDL);
		gridTexts(grid);
		waitFor(new Callable<Boolean>() { public Boolean call() { return logged("AsyncCompressedImageDownloader", "bResult: false"); } });

		gridTexts(grid);		//drawn again, as when it scrolls
		// The second draw must request the thumbnail again and cache it this time.
		waitFor(new Callable<Boolean>() { public Boolean call() { return new File(Tools.strImageCacheDir, "genesispad_small.png").isFile(); } });
	}

	@Test
	public void clearCacheInTheMenuEmptiesTheCacheAndChecksAgain() throws Exception
	{
		Activity downloads = openDownloads().get();
		waitFor(cachedVersionIs("3"));
		File stale = new File(Tools.strImageCacheDir, "stale_small.png");
		assertTrue(stale.createNewFile());

		// Clear cache removes the image file at once, and the list is then fetched again up to
		// version 3 with its three lines.
		shadowOf(downloads).clickMenuItem(R.id.action_clearcache);
		assertFalse(stale.exists());
		waitFor(cachedVersionIs("3"));
		assertEquals(3, Files.readAllLines(new File(Tools.strCacheDir, Tools.strWebFileList).toPath()).size());
	}

	/** The server's answer for this controller file, in place of the stand-in's. */
	private void answer(String sFile, HttpHandler handler)
	{
		// This context is more specific than the root one, so the server routes this file's
		// requests here instead of to the folder handler.
		server.createContext("/controllers/btcontroller_attachments/" + sFile, handler);
	}

	/** A file that the server sends in part, then holds back until released. */
	private HeldBack holdBack(String sFile)
	{
		HeldBack heldBack = new HeldBack(new File("stubs/controller-server/controllers/btcontroller_attachments", sFile));
		answer(sFile, heldBack);
		return heldBack;
	}

	private static class HeldBack implements HttpHandler
	{
		final CountDownLatch asked = new CountDownLatch(1);
		/**
		 * Counted down by the test to send the rest; the handler waits at most ten seconds for it
		 * either way.
		 */
		final CountDownLatch release = new CountDownLatch(1);
		private final File file;

		HeldBack(File file)
		{
			this.file = file;
		}

		public void handle(HttpExchange exchange) throws IOException
		{
			byte[] body = Files.readAllBytes(file.toPath());
			// The full length is announced, so the client keeps waiting for the second half
			// instead of seeing the body end.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body, 0, body.length / 2);
			// The flush makes the first half reach the client before the handler blocks.
			exchange.getResponseBody().flush();
			asked.countDown();
			try
			{
				release.await(10, TimeUnit.SECONDS);
			}
			catch (InterruptedException ex)
			{
				// An interruption surfaces as an IOException, which is the checked exception that
				// handle declares.
				throw new IOException(ex);
			}
			exchange.getResponseBody().write(body, body.length / 2, body.length - body.length / 2);
			exchange.close();
		}
	}

	/** The download screen as the wizard's download button opens it. */
	private static ActivityController<Activity_DownloadControllersWithMenu> openDownloads()
	{
		Wizard3_ControllerSelect wizard = Robolectric.buildActivity(Wizard3_ControllerSelect.class).setup().get();
		wizard.findViewById(R.id.btnDownloadControllers).performClick();
		// The screen is built from the intent the wizard started, so it sees the same extras as in
		// the app.
		return Robolectric.buildActivity(Activity_DownloadControllersWithMenu.class, shadowOf(wizard).getNextStartedActivity()).setup();
	}

	private static Callable<Boolean> cachedVersionIs(final String sVersion)
	{
		return new Callable<Boolean>()
		{
			public Boolean call() throws IOException
			{
				File version = new File(Tools.strCacheDir, Tools.strWebVersionFile);
				// True only once the version file exists and holds exactly this text, with no
				// newline around it.
				return version.isFile() && sVersion.equals(new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8));
			}
		};
	}

	/** A click on the grid's controller opens its options dialog. */
	private static Fragment_DownloadOptions openOptions(Activity downloads, GridView grid, int iPosition)
	{
		View item = grid.getAdapter().getView(iPosition, null, grid);
		grid.performItemClick(item, iPosition, iPosition);
		// The click shows the options dialog through the main looper, so the looper is run before
		// the fragment is looked up by the item's shown name.
		shadowOf(Looper.getMainLooper()).idle();
		String sName = ((TextView) item.findViewById(R.id.grid_item_text)).getText().toString();
		return (Fragment_DownloadOptions) ((Activity_DownloadControllersWithMenu) downloads).getSupportFragmentManager().findFragmentByTag(sName);
	}
}
