/*
 * Hosts the two recording tabs and keeps static state that outlives any one activity. onCreate
 * stores the default preferences, reads the saved tab index, adds both tabs and selects that
 * index, adds a banner only while "iUnlimited" is 0, and starts both update tasks either way.
 * Services reach the same preferences through boolShowToast. pubPowerSave refreshes those
 * preferences from whatever context calls it, then holds or drops the single partial wake lock.
 * The two pause fields are plain static storage that other classes read and write through their
 * getters and setters.
 */
package com.cysavik.fastrecord;

import adstub.AdBanner;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;

/**
 * Launcher: two tabs, Record (ActivityRecordRec) and Records (ActivityRecordShow), opened on the
 * tab saved under "currentTab". Its static members are shared with the tabs and the services.
 */
public class FastRecord extends TabActivity {

	/**
	 * True only once onCreate has added a banner; nothing here sets it back to false, so it keeps
	 * that value for the rest of the process.
	 */
	public static boolean boolAdCreate = false;
	/** Set by every context that passes through here, so the services can read "prefShowToast". */
	private static SharedPreferences preferences;
	/**
	 * Null whenever no lock is held, so repeated true calls acquire only once and a false call
	 * with nothing held does nothing.
	 */
	private static PowerManager.WakeLock wakeLock;
	private static int iHideRecordShowPause = 0;
	private static int iHideRecordShowPauseFile = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Read before the tabs are added, since each tab saves its own index when it comes up.
		int iCurrentTab = preferences.getInt("currentTab", 0);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("record")
				.setIndicator(getString(R.string.str_form_record))
				.setContent(new Intent(this, ActivityRecordRec.class)));
		tabHost.addTab(tabHost.newTabSpec("show")
				.setIndicator(getString(R.string.str_form_show_record))
				.setContent(new Intent(this, ActivityRecordShow.class)));
		// Selected only after both tabs exist, so a saved index of 1 opens the Records tab.
		tabHost.setCurrentTab(iCurrentTab);

		// The ad banner stays while the ad-free purchase is not recorded.
		if (preferences.getInt("iUnlimited", 0) == 0) {
			final AdBanner adBanner = new AdBanner(this, "admob");
			adBanner.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AdUpdateAsyncTask.adUpdateClickAsuncTask(FastRecord.this, adBanner.getAdNet()).execute();
				}
			});
			((LinearLayout) findViewById(R.id.layoutAds)).addView(adBanner);
			boolAdCreate = true;
		}
		// Both update tasks run even when the app is ad-free.
		new AdUpdateAsyncTask.adUpdateAsuncTask(this).execute();
		new AdUpdateAsyncTask.adUpdateVersionAsuncTask(this).execute();
	}

	/** False until a context has passed through here. */
	public static boolean boolShowToast() {
		return preferences != null && preferences.getBoolean("prefShowToast", false);
	}

	/** true holds a partial wake lock while recording or playing, false releases it. */
	public static void pubPowerSave(Context ctx, boolean boolOn) {
		// Refreshing here lets boolShowToast answer inside a service even if FastRecord was never
		// created in this process.
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (boolOn) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FastRecord:work");
				wakeLock.acquire();
			}
		} else if (wakeLock != null) {
			wakeLock.release();
			// Cleared so that the next true call builds and acquires a fresh lock.
			wakeLock = null;
		}
	}

	public static int getHideRecordShowPause() {
		return iHideRecordShowPause;
	}

	public static void setHideRecordShowPause(int iSec) {
		iHideRecordShowPause = iSec;
	}

	public static int getHideRecordShowPauseFile() {
		return iHideRecordShowPauseFile;
	}

	public static void setHideRecordShowPauseFile(int iFile) {
		iHideRecordShowPauseFile = iFile;
	}
}
