/*
 * Base class for the app's Robolectric tests. setUpApp swaps in fake feature flags, points both
 * folders at a temporary folder, marks storage as mounted and resets every static the app keeps,
 * because statics outlive a single test. restoreFlags cancels any MainService timer and then puts
 * the real flags back. The helpers launch FastRecord, fetch its tab activities by tag, and run
 * queued service starts. runStarted records each controller, so teardown can find the timers.
 */
package com.cysavik.fastrecord;

import android.app.Application;
import android.app.TabActivity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as its host runs it: storage mounted, record and read folders in a fresh folder, the
 * app's static state back at its start values, and TabActivity's own code creating the tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.TabActivityShadow.class, AppTest.TabHostShadow.class, AppTest.TabSpecShadow.class})
public abstract class AppTest {

	/** Pass-through shadows: TabActivity and TabHost run their real code, so the tabs start. */
	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	// Each test gets a new folder that is deleted afterwards, so files from one test never collide
	// with names in another.
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	protected Application app;
	protected SharedPreferences prefs;
	protected File recFolder;
	// The real flags object, kept so that restoreFlags can reinstall it.
	private Object savedFlags;
	private final List<ServiceController<?>> started = new ArrayList<>();

	@Before
	public void setUpApp() throws Exception {
		savedFlags = ReflectionHelpers.getStaticField(Flags.class, "FEATURE_FLAGS");
		// A fake that wraps the real flags, with this one flag forced off, is installed in the
		// static field for this test only.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);

		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Start checks storage before recording; RecordTest switches this to read-only to see
		// Start refuse.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		recFolder = tmp.newFolder("FastRecord");
		// Recording and listing both use the temporary folder, so tests can place files there and
		// see them in the names the app picks.
		prefs.edit().putString("prefWriteFolder", recFolder.getPath())
				.putString("prefReadFolder", recFolder.getPath()).commit();

		// Set by reflection because the field can't be reached directly; without the reset it
		// keeps the format from the last test.
		ReflectionHelpers.setStaticField(MainService.class, "strOutputFormat", ".3gp");
		MainService.boolServiceRecStart = false;
		MainService.extStopService = false;
		MainService.extErrorService = false;
		MainService.iService = null;
		MainService.boolStartActivity = false;
		ActivityRecordRec.boolStartActivity = false;
		ButtonWidgetLight.boolWidgetActivity = false;
		FastRecord.boolAdCreate = false;
		FastRecord.setHideRecordShowPause(0);
		FastRecord.setHideRecordShowPauseFile(-1);
		// Null again, so boolShowToast stays false until a context passes through FastRecord.
		ReflectionHelpers.setStaticField(FastRecord.class, "preferences", null);
		ReflectionHelpers.setStaticField(FastRecord.class, "wakeLock", null);
	}

	@After
	public void restoreFlags() {
		// A MainService's timer is a thread of its own: none may tick into the next test.
		for (ServiceController<?> controller : started)
			if (controller.get() instanceof MainService && ((MainService) controller.get()).timerTick != null)
				((MainService) controller.get()).timerTick.cancel();
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", savedFlags);
	}

	/** Launches FastRecord the way the launcher does and lets its tabs come up. */
	protected ActivityController<FastRecord> launch() {
		// setup() takes the activity through create, start, resume and visible.
		ActivityController<FastRecord> controller = Robolectric.buildActivity(FastRecord.class).setup();
		// The tab activities come up through tasks queued on the main looper, and idle runs them.
		idle();
		return controller;
	}

	protected ActivityRecordRec recTab(ActivityController<FastRecord> controller) {
		// "record" and "show" are the tags FastRecord gave its tab specs.
		return (ActivityRecordRec) controller.get().getLocalActivityManager().getActivity("record");
	}

	protected ActivityRecordShow showTab(ActivityController<FastRecord> controller) {
		return (ActivityRecordShow) controller.get().getLocalActivityManager().getActivity("show");
	}

	/** Runs the service the app asked Android to start last, as Android would: create, then start. */
	protected <T extends Service> ServiceController<T> runStarted(Class<T> cls) {
		// Takes the next queued start and fails unless it names cls, so callers must run the
		// services in the order the app started them: MainService, then RecordService.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// startCommand(0, 1) delivers the intent with no flags and start id 1.
		ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		started.add(controller);
		return controller;
	}

	/** A context-menu item for the list row at position. */
	protected static MenuItem contextItem(int id, int position) {
		// There is no target view, and the position also serves as the row id.
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	protected static void idle() {
		// Runs only the tasks that are already due; delayed tasks need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
