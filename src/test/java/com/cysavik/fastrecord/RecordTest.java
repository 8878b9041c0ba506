/*
 * Drives the record tab through its buttons and checks what the app starts and what the recorder
 * receives. Each recording test clicks Start, then runs the queued MainService and RecordService
 * in that order. A stop means clicking Stop and then destroying each service as its stop request
 * comes up. The timer runs on its own thread, so tests sleep in wall time and then idle the main
 * looper to see the tick it posted. One test swaps in a recorder whose stop fails.
 */
package com.cysavik.fastrecord;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The record tab's Start, Stop, Hide and record folder. */
public class RecordTest extends AppTest {

	@Test
	public void startRecordsIntoTheRecordFolderAndTicks() throws Exception {
		ActivityRecordRec rec = recTab(launch());
		rec.findViewById(R.id.buttStart).performClick();
		runStarted(MainService.class);
		RecordService recordService = runStarted(RecordService.class).get();

		ShadowMediaRecorder recorder = shadowOf(recordService.recorder);
		String path = recorder.getOutputPath();
		// The name is Rec_, the date as four-two-two digits, the time in parentheses as two-digit
		// groups, and the .3gp extension that AppTest reset.
		assertTrue(path, path.matches(recFolder.getPath() + "/Rec_\\d{4}-\\d\\d-\\d\\d-\\(\\d\\d-\\d\\d-\\d\\d\\)\\.3gp"));
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals("Record will be saved in a file '" + path + "'", text(rec, R.id.textFileName));
		assertFalse(rec.findViewById(R.id.buttStart).isEnabled());

		// The sleep lets the timer thread's first tick happen, and idle runs what it posted; the
		// display is expected to show one second by then.
		Thread.sleep(200);
		idle();
		assertEquals("00:00:01", text(rec, R.id.textTimer));
	}

	@Test
	public void startWithoutWritableStorageSaysSo() {
		prefs.edit().putBoolean("prefShowToast", true).commit();
		ActivityRecordRec rec = recTab(launch());
		// Changed after the launch, so only Start sees the read-only storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		rec.findViewById(R.id.buttStart).performClick();
		// Nothing was queued, so Start refused before asking for any service.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("no write access", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopReleasesTheRecorderAndResets() throws Exception {
		ActivityRecordRec rec = recTab(launch());
		rec.findViewById(R.id.buttStart).performClick();
		ServiceController<MainService> main = runStarted(MainService.class);
		ServiceController<RecordService> record = runStarted(RecordService.class);
		ShadowMediaRecorder recorder = shadowOf(record.get().recorder);
		Thread.sleep(100);
		idle();

		rec.findViewById(R.id.buttStop).performClick();
		// Stop asks only for MainService to stop; destroying MainService then asks for
		// RecordService to stop, which is why the two destroys come in this order.
		assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		main.destroy();
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(RecordService.class.getName(), stopped.getComponent().getClassName());
		record.destroy();

		// Only destroying the service releases the recorder.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		assertEquals("00:00:00", text(rec, R.id.textTimer));
		assertTrue(rec.findViewById(R.id.buttStart).isEnabled());
		assertFalse(MainService.getBoolServiceRecStart());
	}

	/** A recorder whose stop() fails as MediaRecorder's does when no audio has come in yet. */
	@Implements(MediaRecorder.class)
	public static class NoAudioYetRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed");
		}
	}

	/**
	 * The shadow applies to this test only, so every other test keeps the normal recorder.
	 */
	@Test
	@Config(shadows = NoAudioYetRecorder.class)
	public void stopRightAfterStartStillReleasesTheRecorder() {
		ActivityRecordRec rec = recTab(launch());
		rec.findViewById(R.id.buttStart).performClick();
		ServiceController<MainService> main = runStarted(MainService.class);
		ServiceController<RecordService> record = runStarted(RecordService.class);
		ShadowMediaRecorder recorder = shadowOf(record.get().recorder);

		rec.findViewById(R.id.buttStop).performClick();
		main.destroy();
		record.destroy();
		// Released even though stop threw.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
	}

	@Test
	public void stopWhileIdleDoesNotEndTheNextRecording() throws Exception {
		ActivityRecordRec rec = recTab(launch());
		// Stop is clicked while nothing is running, and the recording started afterwards must
		// still be running after a tick.
		rec.findViewById(R.id.buttStop).performClick();
		rec.findViewById(R.id.buttStart).performClick();
		runStarted(MainService.class);
		runStarted(RecordService.class);
		Thread.sleep(200);
		idle();
		assertTrue(MainService.getBoolServiceRecStart());
	}

	@Test
	public void hideClosesTheScreenAndSaysRecordingGoesOn() {
		prefs.edit().putBoolean("prefShowToast", true).commit();
		ActivityRecordRec rec = recTab(launch());
		rec.findViewById(R.id.buttStart).performClick();
		runStarted(MainService.class);

		// Hide finishes only the tab activity; the recording flag stays set in MainService.
		rec.findViewById(R.id.buttHide).performClick();
		assertTrue(rec.isFinishing());
		assertEquals(app.getString(R.string.continues_to_operate), ShadowToast.getTextOfLatestToast());
		assertTrue(MainService.getBoolServiceRecStart());
	}

	@Test
	public void fileNameOpensTheFolderPickerWhoseUseSavesTheRecordFolder() {
		File sub = new File(recFolder, "talks");
		sub.mkdir();
		ActivityRecordRec rec = recTab(launch());
		rec.findViewById(R.id.textFileName).performClick();

		DialogReadFolder picker = (DialogReadFolder) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		ListView rows = picker.lv;
		// Row 0 is the way up; the subfolder made above is row 1.
		assertEquals("..", picker.tmpRow.get(0).getText());
		assertEquals("talks", picker.tmpRow.get(1).getText());
		// Selects "talks", and moveFileMove saves the selection as the record folder and closes
		// the picker.
		rows.performItemClick(null, 1, 1);
		picker.moveFileMove.performClick();

		assertEquals(sub.getPath(), prefs.getString("prefWriteFolder", null));
		assertFalse(picker.isShowing());
	}

	@Test
	public void recorderErrorFlagsTheErrorAndTheNextTickStopsRecording() throws Exception {
		ActivityRecordRec rec = recTab(launch());
		rec.findViewById(R.id.buttStart).performClick();
		runStarted(MainService.class);
		RecordService recordService = runStarted(RecordService.class).get();
		ShadowMediaRecorder recorder = shadowOf(recordService.recorder);
		Thread.sleep(100);
		idle();

		// The recorder's error listener is called directly, as MediaRecorder would call it.
		recorder.getErrorListener().onError(recordService.recorder, MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, 0);
		assertTrue(MainService.extErrorService);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
		// The error only sets a flag; the stop happens when the timer's next tick reads that flag,
		// about a second later.
		Thread.sleep(1000);
		idle();
		assertFalse(MainService.getBoolServiceRecStart());
		assertTrue(rec.findViewById(R.id.buttStart).isEnabled());
	}

	/**
	 * Reads a TextView's current text as a String.
	 */
	static String text(android.app.Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}
}
