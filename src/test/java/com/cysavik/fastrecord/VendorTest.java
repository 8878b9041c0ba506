/*
 * Tests that the app reads its ad settings over HTTP and reports to a log, using VendorServer on
 * 127.0.0.1. Before each test the config folder gets one file per value, each holding a number;
 * the server serves these files and appends every log call to a file, which the tests read back.
 * Because the app's work finishes on other threads, the tests poll the preferences or the log file
 * with short sleeps.
 */
package com.cysavik.fastrecord;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import adstub.AdBanner;
import android.view.ViewGroup;
import vendorstub.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ad settings and reports, against the vendor-server stand-in. */
public class VendorTest extends AppTest {

	private HttpServer server;
	private Path config;
	private Path log;

	@Before
	public void startServer() throws Exception {
		config = tmp.newFolder("config").toPath();
		log = tmp.getRoot().toPath().resolve("vendor-log.txt");
		// The assertions show where each file lands: adday in adShowDay, admob in adMob, mobclix
		// in adMobclix, adpr in adShowPr.
		Files.write(config.resolve("adday"), "3\n".getBytes());
		Files.write(config.resolve("admob"), "60\n".getBytes());
		Files.write(config.resolve("mobclix"), "40\n".getBytes());
		Files.write(config.resolve("adpr"), "50\n".getBytes());
		// Port 80, the same port VendorServer.main uses by default.
		server = VendorServer.start(config, log, 80);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private String logged() throws Exception {
		// The log file appears only with the first logged call, so an empty string stands for no
		// calls yet.
		return Files.exists(log) ? new String(Files.readAllBytes(log)) : "";
	}

	private void waitFor(String key) throws Exception {
		// Polls for up to about 3 seconds (300 times 10 ms) and idles each time so that results
		// posted to the main looper can write the preference; on timeout it returns quietly and
		// the assertions fail instead.
		for (int i = 0; i < 300 && !prefs.contains(key); i++) {
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void launchReadsTheAdSettingsReportsTheVersionAndLogsBannerClicks() throws Exception {
		ViewGroup ads = (ViewGroup) launch().get().findViewById(R.id.layoutAds);
		waitFor("adUpdateDate");
		waitFor("iNewVersion");
		assertEquals(3, prefs.getInt("adShowDay", 0));
		assertEquals(60, prefs.getInt("adMob", 0));
		assertEquals(40, prefs.getInt("adMobclix", 0));
		assertEquals(50, prefs.getInt("adShowPr", 0));
		assertTrue(prefs.getLong("adUpdateDate", 0) > 0);
		assertEquals(1, prefs.getInt("iNewVersion", 0));
		assertTrue(logged(), logged().contains("/log/fastrecord/log.php\n"));
		assertTrue(logged(), logged().contains("/log/fastrecord/log_update_version.php?newVersion=1&id="));

		AdBanner banner = (AdBanner) ads.getChildAt(0);
		banner.performClick();
		// The click is logged by the server's own thread, so the file is polled rather than the
		// looper.
		for (int i = 0; i < 300 && !logged().contains("log_click"); i++)
			Thread.sleep(10);
		assertTrue(logged(), logged().contains("/log/fastrecord/log_click.php?adNet=admob\n"));
	}

	@Test
	public void aValueThatIsNoNumberCountsAnErrorAndKeepsWhatCameBefore() throws Exception {
		Files.write(config.resolve("admob"), "none\n".getBytes());
		prefs.edit().putInt("adMob", 7).putInt("adUpdateDateError", 2).commit();
		// get() waits for the task's background work, and idle() then runs what it posts to the
		// main looper.
		new AdUpdateAsyncTask.adUpdateAsuncTask(app).execute().get();
		idle();
		// Values read before the bad one are kept, adMob keeps its old 7, the values after it are
		// not stored, and the error count goes from 2 to 3.
		assertEquals(3, prefs.getInt("adShowDay", 0));
		assertEquals(7, prefs.getInt("adMob", 0));
		assertFalse(prefs.contains("adMobclix"));
		assertFalse(prefs.contains("adUpdateDate"));
		assertEquals(3, prefs.getInt("adUpdateDateError", 0));
	}
}
