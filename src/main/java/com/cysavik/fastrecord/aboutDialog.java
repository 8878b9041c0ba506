/*
 * A plain dialog that shows the About title over the about layout.
 */
package com.cysavik.fastrecord;

import android.app.Dialog;
import android.content.Context;

/**
 * The About dialog: the app's name and what it does.
 */
class aboutDialog extends Dialog {

	public aboutDialog(Context context) {
		super(context);
		setTitle(R.string.str_form_about);
		setContentView(R.layout.about);
	}
}
