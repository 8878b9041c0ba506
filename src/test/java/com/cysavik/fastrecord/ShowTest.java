/*
 * Drives ActivityRecordShow, the Records tab inside FastRecord, through Robolectric. Each test
 * first calls open(), which creates empty files in recFolder, registers each path with
 * ShadowMediaPlayer as 90 seconds long, and launches the app on that tab. The tests act through
 * small helpers: click taps a list row, answer presses a button on the newest AlertDialog, and
 * comeBack flips tabs so that the list reloads after a preference changes. The controller field
 * ties comeBack to the most recent launch. Move tests need a real folder that the move dialog can
 * browse to, so sdcardTarget makes one under /sdcard and the @After method removes it again.
 */
package com.cysavik.fastrecord;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recordings list, the player, what the rows' menus do, and the player settings. */
public class ShowTest extends AppTest {

	/**
	 * Set by open() and replaced when a test launches again, so comeBack always switches tabs on
	 * the newest launch.
	 */
	private ActivityController<FastRecord> controller;
	private File sdcardTarget;
	/**
	 * True only when /sdcard did not exist before the test, so cleanup removes /sdcard only in
	 * that case.
	 */
	private boolean sdcardMade;

	/** Makes the files (each 90 s long to the player), then opens the app on the Records tab. */
	protected ActivityRecordShow open(String... names) throws Exception {
		for (String name : names) {
			// The files stay empty on disk; the player learns their length only from the media
			// info registered below.
			File file = new File(recFolder, name);
			file.createNewFile();
			// The duration is 90000 ms, which the player shows as "01:30"; the second argument
			// gives no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(90000, 0));
		}
		// commit() writes synchronously, so launch() already reads tab 1 (Records) and the toast
		// setting.
		prefs.edit().putInt("currentTab", 1).putBoolean("prefShowToast", true).commit();
		controller = launch();
		return showTab(controller);
	}

	/** The Records tab goes to the back and comes to the front again. */
	protected void comeBack() {
		// Leaving for tab 0 and returning to tab 1 makes the Records tab re-read its preferences;
		// the sorting and folder tests rely on this, and idle() lets the work it posts finish
		// before assertions.
		controller.get().getTabHost().setCurrentTab(0);
		controller.get().getTabHost().setCurrentTab(1);
		idle();
	}

	/**
	 * Returns the labels in adapter order, so a test can compare the whole visible list at once;
	 * for example, "Rec_2024-01-02-(10-20-30).3gp" comes back as "2024-01-02 10:20".
	 */
	protected static List<String> rows(ActivityRecordShow show) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < show.lv.getAdapter().getCount(); i++)
			texts.add(((ActivityRecordShow.Row) show.lv.getAdapter().getItem(i)).getText());
		return texts;
	}

	protected static void click(ActivityRecordShow show, int row) {
		// No view is passed; the row index serves as both position and id.
		show.lv.performItemClick(null, row, row);
	}

	protected static void answer(int button) {
		// Acts on whichever AlertDialog opened last, so it must be called right after the action
		// that shows the dialog; idle() then runs what the button triggers.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** A fresh folder under the storage root /sdcard/, where MoveFileForm starts browsing. */
	protected File sdcardTarget() {
		File sdcard = new File("/sdcard");
		// Checked before mkdirs, because mkdirs also creates /sdcard as a parent and would hide
		// whether the test made it.
		sdcardMade = !sdcard.exists();
		// nanoTime makes the name differ between runs, so leftovers of an earlier run are never
		// reused.
		sdcardTarget = new File(sdcard, "FastRecordTest-" + System.nanoTime());
		sdcardTarget.mkdirs();
		return sdcardTarget;
	}

	/** Taps folder's row in the move dialog that the app shows now. */
	protected static MoveFileForm tap(File folder) {
		// The cast throws if the latest dialog is not the move dialog.
		MoveFileForm form = (MoveFileForm) ShadowDialog.getLatestDialog();
		// Rows are matched by full path; if no row matches, nothing is tapped and the form is
		// returned unchanged.
		for (int i = 0; i < form.tmpRow.size(); i++)
			if (form.tmpRow.get(i).getFile().equals(folder.getPath())) {
				form.lv.performItemClick(null, i, i);
				break;
			}
		return form;
	}

	/** Picks target in the move dialog that the app shows now, and presses Move. */
	protected static void moveTo(File target) {
		tap(target).moveFileMove.performClick();
		idle();
	}

	@After
	public void removeSdcardTarget() {
		if (sdcardTarget == null)
			return;
		// The target's own files are deleted first, because File.delete() does not remove a
		// directory that still has entries.
		for (File file : sdcardTarget.listFiles())
			file.delete();
		sdcardTarget.delete();
		// The removal takes effect only if /sdcard is empty by now.
		if (sdcardMade)
			new File("/sdcard").delete();
	}

	@Test
	public void listShowsTheAudioFilesInTheChosenOrder() throws Exception {
		// notes.txt is left out of the list, and the Rec_ file is shown as its date and time; the
		// default order here ends with that file.
		ActivityRecordShow show = open("Rec_2024-01-02-(10-20-30).3gp", "a.mp3", "b.wav", "notes.txt");
		assertEquals(Arrays.asList("b.wav", "a.mp3", "2024-01-02 10:20"), rows(show));
		prefs.edit().putString("showSelectSorting", "down").commit();
		comeBack();
		// With "down", the same three rows come in the reverse order.
		assertEquals(Arrays.asList("2024-01-02 10:20", "a.mp3", "b.wav"), rows(show));
	}

	@Test
	public void missingFolderIsCreatedAndUnreadableStatesSaySo() throws Exception {
		// Two levels that do not exist; opening the tab has to create both.
		File missing = new File(recFolder, "new/deep");
		prefs.edit().putString("prefReadFolder", missing.getPath()).commit();
		ActivityRecordShow show = open();
		assertTrue(missing.isDirectory());
		assertEquals(0, rows(show).size());

		File plainFile = new File(recFolder, "a.3gp");
		plainFile.createNewFile();
		// A plain file given as the folder produces a single message row instead of an empty list.
		prefs.edit().putString("prefReadFolder", plainFile.getPath()).commit();
		comeBack();
		assertEquals(Arrays.asList("Files not found."), rows(show));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// Tapping the message row reloads the list, which now reports the unmounted storage.
		click(show, 0);
		assertEquals(Arrays.asList("SD Card is not mounted."), rows(show));
	}

	@Test
	public void rowPlaysAgainPausesSeekMovesAndStopStops() throws Exception {
		ActivityRecordShow show = open("talk.3gp");
		click(show, 0);
		assertTrue(show.mpForPlay.isPlaying());
		assertEquals("01:30", show.allLengthText.getText().toString());
		assertEquals("talk.3gp", show.nameActiveFileText.getText().toString());

		// Progress 50 with the touch lands at 45000 ms, half of the 90000 ms length.
		show.seekBar.setProgress(50);
		show.seekBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		idle();
		assertEquals(45000, show.mpForPlay.getCurrentPosition());

		// Tapping the row that is already playing pauses it instead of restarting.
		click(show, 0);
		assertFalse(show.mpForPlay.isPlaying());
		show.mpStopButton.performClick();
		// Stop releases the player entirely, so the field is null, not just paused.
		assertNull(show.mpForPlay);
		assertEquals("00:00", show.allLengthText.getText().toString());
	}

	@Test
	public void aPausedFileAndPositionComeBackWithTheTab() throws Exception {
		ActivityRecordShow show = open("talk.3gp", "a.3gp");
		// Row 1 is a.3gp, because talk.3gp is listed first; it is played, moved to 45000 ms and
		// paused by the second tap.
		click(show, 1);
		show.mpForPlay.seekTo(45000);
		idle();
		click(show, 1);

		// A fresh launch must bring back the paused file, its position and its name without any
		// tap.
		controller = launch();
		ActivityRecordShow again = showTab(controller);
		assertFalse(again.mpForPlay.isPlaying());
		assertEquals(45000, again.mpForPlay.getCurrentPosition());
		assertEquals("a.3gp", again.nameActiveFileText.getText().toString());

		// Another file played since then goes on playing when the tab comes back.
		click(again, 0);
		comeBack();
		assertTrue(again.mpForPlay.isPlaying());
		assertEquals(0, (int) again.mpPosition);
	}

	@Test
	public void deleteAsksAndYesDeletesWhileNoKeeps() throws Exception {
		ActivityRecordShow show = open("a.3gp", "b.3gp");
		// Row 0 is b.3gp, the first row here; the negative button leaves the file on disk.
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_MENU_DELETE, 0));
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(new File(recFolder, "b.3gp").exists());

		click(show, 0);
		// The player's delete button removes the file that is playing, after the same
		// confirmation.
		show.mpDelButton.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(recFolder, "b.3gp").exists());
		assertEquals(Arrays.asList("a.3gp"), rows(show));

		// The list on screen follows: the row tapped next turns grey as played.
		click(show, 0);
		// getChildAt needs the list to be laid out again after the tap, which idle() allows.
		idle();
		assertEquals(Color.rgb(200, 200, 200), ((ColorDrawable) show.lv.getChildAt(0).getBackground()).getColor());
	}

	@Test
	public void moveTakesTheFileToTheFolderPicked() throws Exception {
		File target = sdcardTarget();
		ActivityRecordShow show = open("talk.3gp", "b.3gp");
		// Plays b.3gp in row 1; then talk.3gp in row 0 is moved, which shifts b.3gp from row 1 to
		// row 0.
		click(show, 1);
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_MENU_MOVE, 0));
		moveTo(target);
		assertTrue(new File(target, "talk.3gp").exists());
		assertEquals(app.getString(R.string.dialog_move_file_move_finished), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("b.3gp"), rows(show));
		// The played row's old index is gone with the move: a tap plays the row tapped.
		click(show, 0);
		assertTrue(show.mpForPlay.isPlaying());
		assertEquals("b.3gp", show.nameActiveFileText.getText().toString());

		// Closing the dialog without moving gives the error toast and leaves the file in place.
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_MENU_MOVE, 0));
		((MoveFileForm) ShadowDialog.getLatestDialog()).moveFileClose.performClick();
		idle();
		assertEquals(app.getString(R.string.dialog_move_file_error_move), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(recFolder, "b.3gp").exists());
	}

	@Test
	public void moveDialogShowsAFolderThatCannotBeListedAsEmpty() throws Exception {
		File target = sdcardTarget();
		File gone = new File(target, "gone");
		gone.mkdir();
		ActivityRecordShow show = open("talk.3gp");
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_MENU_MOVE, 0));
		tap(target);
		// Deleted after its row was listed, so tapping it opens a folder that can no longer be
		// listed.
		gone.delete();
		MoveFileForm form = tap(gone);
		assertEquals(gone.getPath(), form.moveFileTextPuth.getText().toString());
		// Only the row leading back to target remains, at index 0.
		assertEquals(1, form.lv.getAdapter().getCount());
		assertEquals(target.getPath(), form.tmpRow.get(0).getFile());
	}

	@Test
	public void renameAddsTheExtensionAndATakenNameAsksAgain() throws Exception {
		ActivityRecordShow show = open("talk.3gp", "b.3gp");
		// Only "memo" is typed; the new name keeps the old file's .3gp extension.
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_RENAME, 0));
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("memo");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(new File(recFolder, "memo.3gp").exists());
		assertEquals(Arrays.asList("memo.3gp", "b.3gp"), rows(show));

		// Row 1 is b.3gp; the name typed matches the file renamed just before.
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_RENAME, 1));
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("memo.3gp");
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app.getString(R.string.context_menu_rename_isset), ShadowToast.getTextOfLatestToast());
		// After the toast the dialog shows again, keeping the typed text, and b.3gp is not
		// touched.
		AlertDialog askedAgain = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(askedAgain.isShowing());
		assertEquals("memo.3gp", ((EditText) shadowOf(askedAgain).getView()).getText().toString());
		assertTrue(new File(recFolder, "b.3gp").exists());
	}

	@Test
	public void emailAttachesTheFileAndOpenWithGivesItsType() throws Exception {
		ActivityRecordShow show = open("talk.wav");
		Uri file = Uri.fromFile(new File(recFolder, "talk.wav"));
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_SEND_EMAIL, 0));
		// Sending by email starts a chooser whose EXTRA_INTENT is a SEND_MULTIPLE intent carrying
		// the file's Uri list.
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals(Arrays.asList(file), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_OPEN_WITH, 0));
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file, view.getData());
		// The MIME type follows the .wav extension.
		assertEquals("audio/wav", view.getType());
	}

	@Test
	public void multiSelectMailsAndDeletesTheCheckedFiles() throws Exception {
		ActivityRecordShow show = open("a.3gp", "b.3gp", "c.3gp");
		// In multi-select mode a tap checks a row instead of playing it, so no player is created.
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_MULTI_LV, 0));
		click(show, 0);
		click(show, 1);
		assertNull(show.mpForPlay);

		show.multiLVButtEmail.performClick();
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		// Rows 0 and 1, c.3gp and b.3gp, were checked; deleting them leaves a.3gp and ends
		// multi-select mode.
		show.multiLVButtDel.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("a.3gp"), rows(show));
		assertFalse(show.MULTI_ON);
	}

	@Test
	public void aRowTappedAfterAMultiDeletePlaysItsOwnFile() throws Exception {
		ActivityRecordShow show = open("a.3gp", "b.3gp", "c.3gp");
		// Row 2 is a.3gp; it is left paused at 45000 ms while c.3gp in row 0 is deleted, so the
		// rows shift and b.3gp moves to row 0.
		click(show, 2);
		show.mpForPlay.seekTo(45000);
		idle();
		click(show, 2);
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_MULTI_LV, 0));
		click(show, 0);
		show.multiLVButtDel.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("b.3gp", "a.3gp"), rows(show));

		// The paused file's old row index now points elsewhere; the tap must still play b.3gp, the
		// file it hits, as the data source check shows.
		click(show, 0);
		assertTrue(show.mpForPlay.isPlaying());
		assertEquals(DataSource.toDataSource(new File(recFolder, "b.3gp").getPath()), shadowOf(show.mpForPlay).getDataSource());
	}

	@Test
	public void multiSelectRenamesAndMovesTheCheckedFiles() throws Exception {
		ActivityRecordShow show = open("a.3gp", "b.3gp", "c.amr");
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_MULTI_LV, 0));
		for (int row = 0; row < 3; row++)
			click(show, row);
		show.multiLVButtRename.performClick();
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("talk.mp3");
		answer(DialogInterface.BUTTON_POSITIVE);
		// Each file keeps its own extension and the typed ".mp3" is dropped; a second "talk.3gp"
		// becomes "talk(1).3gp".
		assertEquals(Arrays.asList("talk.amr", "talk.3gp", "talk(1).3gp"), rows(show));
		assertFalse(show.MULTI_ON);

		File target = sdcardTarget();
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_MULTI_LV, 0));
		// Rows 0 and 2 are talk.amr and talk(1).3gp, the two files expected in the target.
		click(show, 0);
		click(show, 2);
		show.multiLVButtMove.performClick();
		moveTo(target);
		assertEquals(Arrays.asList("talk.3gp"), rows(show));
		assertTrue(new File(target, "talk.amr").exists() && new File(target, "talk(1).3gp").exists());
		assertFalse(show.MULTI_ON);
	}

	@Test
	public void handleHidesAndShowsThePlayerAndRowsShowLengths() throws Exception {
		ActivityRecordShow show = open("talk.3gp");
		// The handle hides the player area and saves that choice as prefShowHideMP.
		show.imageShowHideMP.performClick();
		assertEquals(View.GONE, show.contentMediaPlayerLayoutV.getVisibility());
		assertFalse(prefs.getBoolean("prefShowHideMP", true));
		show.imageShowHideMP.performClick();
		assertEquals(View.VISIBLE, show.contentMediaPlayerLayoutV.getVisibility());

		prefs.edit().putBoolean("isShowLengthMediaFile", true).commit();
		comeBack();
		// Lengths show up only after the main looper's clock is moved on by 3 seconds, which runs
		// the delayed tasks that fill them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("01:30", ((ActivityRecordShow.Row) show.lv.getAdapter().getItem(0)).getLength());
	}

	private PreferencesMP openPlayerSettings(ActivityRecordShow show) {
		show.onOptionsItemSelected(new RoboMenuItem(R.id.menuPreferenceMP));
		// The settings activity is built from the intent the menu item started, and setup() takes
		// it through create, start and resume.
		return Robolectric.buildActivity(PreferencesMP.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void playerSettingsToggleFromTheRowAndTheBox() throws Exception {
		PreferencesMP settings = openPlayerSettings(open());
		// Tapping the row and tapping the check box toggle the same preference and box state.
		settings.findViewById(R.id.layoutSettingsMPShowHideMP).performClick();
		assertFalse(prefs.getBoolean("prefShowHideMP", true));
		assertFalse(settings.checkSettingsMPShowHideMP.isChecked());
		settings.checkSettingsMPShowHideMP.performClick();
		assertTrue(prefs.getBoolean("prefShowHideMP", false));
		assertTrue(settings.checkSettingsMPShowHideMP.isChecked());

		settings.checkSettingsMPShowLength.performClick();
		assertTrue(prefs.getBoolean("isShowLengthMediaFile", false));
		assertTrue(settings.checkSettingsMPShowLength.isChecked());
		settings.findViewById(R.id.layoutSettingsMPShowLength).performClick();
		assertFalse(prefs.getBoolean("isShowLengthMediaFile", true));
	}

	@Test
	public void sortingDialogSavesTheChoiceAndTheListFollows() throws Exception {
		ActivityRecordShow show = open("a.3gp", "b.3gp");
		show.onContextItemSelected(contextItem(ActivityRecordShow.CONTEXT_PREFERENCES_MP, 0));
		PreferencesMP settings = Robolectric.buildActivity(PreferencesMP.class, shadowOf(app).getNextStartedActivity()).setup().get();
		settings.findViewById(R.id.layoutSettingsMPSorting).performClick();
		DialogSetSorting sorting = (DialogSetSorting) ShadowDialog.getLatestDialog();
		// Variant 1 is checked at first; picking variant 2 saves "down" and updates the summary
		// text at once.
		assertTrue(sorting.radioVariant1.isChecked());
		sorting.contentLayoutVariant2.performClick();
		idle();
		assertEquals("down", prefs.getString("showSelectSorting", null));
		assertEquals("Sorting: down", settings.textSettingsMPSorting.getText().toString());
		comeBack();
		// With "down", a.3gp now comes before b.3gp.
		assertEquals(Arrays.asList("a.3gp", "b.3gp"), rows(show));
	}

	@Test
	public void folderPickersSaveTheReadAndRecordFolders() throws Exception {
		File sub = new File(recFolder, "old");
		sub.mkdir();
		PreferencesMP settings = openPlayerSettings(open());
		settings.findViewById(R.id.layoutSettingsMPReadFolder).performClick();
		DialogReadFolder read = (DialogReadFolder) ShadowDialog.getLatestDialog();
		// In the list the picker opens with, row 1 is the only subfolder, old, and row 0 leads to
		// recFolder's parent, which the second picker saves.
		read.lv.performItemClick(null, 1, 1);
		read.moveFileMove.performClick();
		idle();
		assertEquals(sub.getPath(), prefs.getString("prefReadFolder", null));
		assertEquals("Folder to play: " + sub.getPath(), settings.textSettingsMPReadFolder.getText().toString());

		settings.findViewById(R.id.layoutSettingsMPRecFolder).performClick();
		DialogReadFolder write = (DialogReadFolder) ShadowDialog.getLatestDialog();
		write.lv.performItemClick(null, 0, 0);
		write.moveFileMove.performClick();
		idle();
		assertEquals(recFolder.getParent(), prefs.getString("prefWriteFolder", null));
		assertEquals("Folder to record to: " + recFolder.getParent(), settings.textSettingsMPRecFolder.getText().toString());
	}
}
