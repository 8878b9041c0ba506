/*
 * Checks that a launch restores the saved tab and that each tab records its own index. It also
 * checks that the ad-free item in both tabs' menus opens a store app when one answers its scheme
 * and the web page otherwise, and that the banner and the item are gone once "iUnlimited" is set.
 */
package com.cysavik.fastrecord;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch and the ad-free offer. */
public class LaunchTest extends AppTest {

	@Test
	public void launchOpensTheSavedTabAndEachTabSavesItsIndex() {
		// Saved before the launch so that onCreate reads 1.
		prefs.edit().putInt("currentTab", 1).commit();
		FastRecord fastRecord = launch().get();
		assertNotNull(fastRecord.findViewById(R.id.mainLayout));
		assertEquals(1, fastRecord.getTabHost().getCurrentTab());
		assertTrue(fastRecord.getLocalActivityManager().getCurrentActivity() instanceof ActivityRecordShow);

		// Switching to the Record tab creates ActivityRecordRec, which is expected to overwrite
		// "currentTab" with 0.
		fastRecord.getTabHost().setCurrentTab(0);
		idle();
		assertTrue(fastRecord.getLocalActivityManager().getCurrentActivity() instanceof ActivityRecordRec);
		assertEquals(0, prefs.getInt("currentTab", -1));
	}

	/**
	 * RoboMenu collects whatever items the activity adds, so findItem shows whether the ad-free
	 * item was added.
	 */
	private static Menu menuOf(android.app.Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Lets an app of the given package answer VIEW intents of the given scheme. */
	private void answerer(String uri, String packageName) {
		// Registers a resolver for the intent and adds the activity as well, so a checked
		// startActivity finds a target instead of failing.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Main";
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(packageName, packageName + ".Main"));
	}

	@Test
	public void adItemOpensTheStoreOrElseTheWebPage() {
		ActivityController<FastRecord> controller = launch();
		assertTrue(FastRecord.boolAdCreate);
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.layoutAds)).getChildCount());
		ActivityRecordRec rec = recTab(controller);
		assertNotNull(menuOf(rec).findItem(R.id.menuAdUnlimited));
		// From here on, a startActivity that no app answers throws, so each answerer decides which
		// intent can succeed.
		shadowOf(app).checkActivities(true);

		// Only the https page has an answerer at this point, so the item is expected to fall back
		// to the web page.
		answerer("https://market.android.com/details?id=com.cysavik.fastrecord.widget", "browser");
		rec.onOptionsItemSelected(new RoboMenuItem(R.id.menuAdUnlimited));
		assertEquals("https", shadowOf(app).getNextStartedActivity().getData().getScheme());

		// Once a store app answers the market scheme, the same item is expected to prefer it.
		answerer("market://details?id=com.cysavik.fastrecord.widget", "store");
		// Selecting tab 1 creates ActivityRecordShow, so showTab can return it.
		controller.get().getTabHost().setCurrentTab(1);
		ActivityRecordShow show = showTab(controller);
		assertNotNull(menuOf(show).findItem(R.id.menuAdUnlimited));
		show.onOptionsItemSelected(new RoboMenuItem(R.id.menuAdUnlimited));
		assertEquals("market", shadowOf(app).getNextStartedActivity().getData().getScheme());
	}

	@Test
	public void adFreeHasNeitherBannerNorAdItem() {
		// Any value other than 0 counts as ad-free for onCreate.
		prefs.edit().putInt("iUnlimited", 1).commit();
		ActivityController<FastRecord> controller = launch();
		assertFalse(FastRecord.boolAdCreate);
		assertEquals(0, ((ViewGroup) controller.get().findViewById(R.id.layoutAds)).getChildCount());
		assertNull(menuOf(recTab(controller)).findItem(R.id.menuAdUnlimited));
	}
}
