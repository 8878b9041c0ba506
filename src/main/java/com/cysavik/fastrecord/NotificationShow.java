/*
 * A pass-through screen that asks for FastRecord with CLEAR_TOP and SINGLE_TOP, so a running
 * instance is brought forward instead of a second one being stacked, and then finishes itself.
 */
package com.cysavik.fastrecord;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the status-bar notification while recording: brings the running FastRecord to the
 * front (or opens a new one), whose Record tab has the timer and Stop.
 */
public class NotificationShow extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, FastRecord.class)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}
}
