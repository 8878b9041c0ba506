/*
 * Checks how each saved setting reaches the recorder or the services: format, max duration, max
 * size, name numbering, splitting, the status-bar notification and audio mode. It also covers the
 * About item. Most tests save preferences, click Start through startRecording, and run the queued
 * services in the order they were started. Tests that need more than one recording clear
 * MainService.boolServiceRecStart by hand between them. Minute-long timings use the looper's clock
 * through idleFor, while the per-second timer needs real sleeps.
 */
package com.cysavik.fastrecord;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recording options, the settings screen, About, and the status-bar notification. */
public class SettingsTest extends AppTest {

	/**
	 * Only clicks Start; each caller runs the queued services itself.
	 */
	private ActivityRecordRec startRecording() {
		ActivityRecordRec rec = recTab(launch());
		rec.findViewById(R.id.buttStart).performClick();
		return rec;
	}

	@Test
	public void settingsScreenChangesWhatTheRecorderGets() {
		ActivityRecordRec rec = recTab(launch());
		rec.onOptionsItemSelected(new RoboMenuItem(R.id.menuPreference));
		Intent settings = shadowOf(app).getNextStartedActivity();
		// The settings screen is built from the intent the menu item started; the values set below
		// are saved to preferences and read by the next Start.
		Preferences screen = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		((ListPreference) screen.findPreference("output_format_id")).setValue("mp4");
		((EditTextPreference) screen.findPreference("max_duration_id")).setText("5");
		((EditTextPreference) screen.findPreference("max_file_size_id")).setText("3000");

		rec.findViewById(R.id.buttStart).performClick();
		runStarted(MainService.class);
		ShadowMediaRecorder recorder = shadowOf(runStarted(RecordService.class).get().recorder);
		assertTrue(recorder.getOutputPath().endsWith(".mp4"));
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
		// The duration is saved in minutes: 5 becomes 5 * 60 * 1000 = 300000 ms.
		assertEquals(5 * 60 * 1000, recorder.getMaxDuration());
		// The size is saved in megabytes: 3000 becomes 3000 * 1024 * 1024 = 3145728000 bytes,
		// which is past the int range, hence the long literal.
		assertEquals(3000L * 1024 * 1024, recorder.getMaxFileSize());
	}

	@Test
	public void formatPicksTheRecorderAndAnUnknownOneFallsBackTo3gp() {
		prefs.edit().putString("output_format_id", "wav").commit();
		startRecording();
		runStarted(MainService.class);
		assertTrue(MainService.getPathNewFileForService().endsWith(".wav"));
		// Only the start request for the WAV service is checked; that service is never run here.
		assertEquals(RecordServiceWAV.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The first recording was never stopped, so the flag is cleared by hand to let Start begin
		// a new one.
		MainService.boolServiceRecStart = false;
		// "ogg" is an unknown format, and empty limits are expected to mean no limit, which the
		// recorder receives as 0.
		prefs.edit().putString("output_format_id", "ogg").putString("max_duration_id", "").putString("max_file_size_id", "").commit();
		startRecording();
		runStarted(MainService.class);
		ShadowMediaRecorder recorder = shadowOf(runStarted(RecordService.class).get().recorder);
		assertTrue(recorder.getOutputPath().endsWith(".3gp"));
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
		assertEquals(0, recorder.getMaxDuration());
		assertEquals(0, recorder.getMaxFileSize());
	}

	@Test
	public void takenNamesGetANumber() throws Exception {
		ActivityRecordRec rec = recTab(launch());
		// The same pattern the app uses for names, so the files created here take the names Start
		// would pick.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-(HH-mm-ss)", Locale.getDefault());
		long now = System.currentTimeMillis();
		// Covers both this second and the next, so the names are taken even if the clock ticks
		// over before Start.
		for (long time : new long[] {now, now + 1000}) {
			String base = "Rec_" + format.format(new Date(time));
			new File(recFolder, base + ".3gp").createNewFile();
			new File(recFolder, base + "_1.3gp").createNewFile();
		}
		rec.findViewById(R.id.buttStart).performClick();
		runStarted(MainService.class);
		String path = shadowOf(runStarted(RecordService.class).get().recorder).getOutputPath();
		// With both base and base_1 taken, the next free suffix is _2.
		assertTrue(path, path.startsWith(recFolder.getPath() + "/Rec_") && path.endsWith("_2.3gp"));

		// The first recording after a format change checks the chosen format's extension.
		MainService.boolServiceRecStart = false;
		prefs.edit().putString("output_format_id", "amr").commit();
		now = System.currentTimeMillis();
		for (long time : new long[] {now, now + 1000})
			new File(recFolder, "Rec_" + format.format(new Date(time)) + ".amr").createNewFile();
		startRecording();
		runStarted(MainService.class);
		path = shadowOf(runStarted(RecordService.class).get().recorder).getOutputPath();
		assertTrue(path, path.endsWith("_1.amr"));
	}

	@Test
	public void maxDurationStopsTheRecordingAtTheMinuteTick() throws Exception {
		prefs.edit().putString("max_duration_id", "1").commit();
		startRecording();
		MainService main = runStarted(MainService.class).get();
		runStarted(RecordService.class);
		// Set one short of a minute, so the next tick reaches 60 seconds and meets the 1-minute
		// max.
		main.iSec = 59;
		// Slightly more than the one-second tick interval in real time, so exactly one tick lands
		// before idle.
		Thread.sleep(1100);
		idle();
		assertFalse(MainService.getBoolServiceRecStart());
		assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void splitIntervalStartsANewFile() throws Exception {
		// Split every minute.
		prefs.edit().putString("pref_cut_value", "1").commit();
		startRecording();
		runStarted(MainService.class);
		String first = shadowOf(runStarted(RecordService.class).get().recorder).getOutputPath();
		// Making the first file exist forces the next recording to get another name.
		new File(first).createNewFile();

		// Advancing the main looper's clock by a minute fires the delayed split, which stops
		// RecordService and queues a new start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(RecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		String second = shadowOf(runStarted(RecordService.class).get().recorder).getOutputPath();
		assertNotEquals(first, second);
		assertEquals(recFolder.getPath(), new File(second).getParent());
		assertTrue(MainService.getBoolServiceRecStart());
	}

	@Test
	public void aStoppedRecordingsSplitDoesNotCutTheNextOne() throws Exception {
		prefs.edit().putString("pref_cut_value", "1").commit();
		ActivityRecordRec rec = startRecording();
		ServiceController<MainService> first = runStarted(MainService.class);
		runStarted(RecordService.class);
		rec.findViewById(R.id.buttStop).performClick();
		first.destroy();
		// Thirty seconds pass while stopped, so a split left over from the first recording would
		// fall 30 seconds into the next one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

		rec.findViewById(R.id.buttStart).performClick();
		runStarted(MainService.class);
		runStarted(RecordService.class);
		while (shadowOf(app).getNextStoppedService() != null);
		// 40 seconds is past that leftover split's 30 but short of the new recording's own 60, so
		// any stop now comes from the old split.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertNull(shadowOf(app).getNextStoppedService());
		assertTrue(MainService.getBoolServiceRecStart());
	}

	@Test
	public void notificationOpensTheAppWhoseRecordTabStops() throws Exception {
		ActivityRecordRec rec = startRecording();
		ServiceController<MainService> main = runStarted(MainService.class);
		RecordService recordService = runStarted(RecordService.class).get();
		Thread.sleep(100);
		idle();
		// The notification comes from the RecordService's foreground start, and its tap intent is
		// read from the saved PendingIntent.
		Notification notification = shadowOf(recordService).getLastForegroundNotification();
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(NotificationShow.class.getName(), tap.getComponent().getClassName());

		NotificationShow screen = Robolectric.buildActivity(NotificationShow.class, tap).setup().get();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(FastRecord.class.getName(), open.getComponent().getClassName());
		// Exactly these two flags, with none added.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());
		assertTrue(screen.isFinishing());

		rec.findViewById(R.id.buttStop).performClick();
		main.destroy();
		assertTrue(rec.findViewById(R.id.buttStart).isEnabled());
		assertEquals("00:00:00", RecordTest.text(rec, R.id.textTimer));
	}

	@Test
	public void statusBarOffShowsNoNotificationAndAudioModeNormalIsSet() {
		prefs.edit().putBoolean("prefStatusBar", false).putBoolean("prefOnOffAudioManagerModeNormal", true).commit();
		AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starting from MODE_IN_CALL makes the switch to MODE_NORMAL visible.
		audioManager.setMode(AudioManager.MODE_IN_CALL);
		startRecording();
		runStarted(MainService.class);
		RecordService recordService = runStarted(RecordService.class).get();
		// No foreground notification at all when the status bar is off.
		assertNull(shadowOf(recordService).getLastForegroundNotification());
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
	}

	@Test
	public void aboutShowsTheAboutDialog() {
		recTab(launch()).onOptionsItemSelected(new RoboMenuItem(R.id.menuAbout));
		aboutDialog about = (aboutDialog) ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		// The dialog's text view shows the newAboutText1 string.
		assertEquals(app.getString(R.string.newAboutText1), ((TextView) about.findViewById(R.id.aboutText)).getText().toString());
	}
}
