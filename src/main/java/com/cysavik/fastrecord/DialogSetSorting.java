/*
 * Shows a dialog with two tappable rows, each a label plus a radio button, for picking a sort
 * direction stored under "showSelectSorting". The constructor reads the current value, with "up"
 * as the default, into oldSorting before createContentView builds the views. createContentView
 * checks a radio whose localized label matches oldSorting, ignoring case. Tapping a row or its
 * radio passes that row's localized label to setNewSorting, which saves it and closes the dialog.
 * The radios are not in a RadioGroup; the dialog closes on the first tap.
 */
package com.cysavik.fastrecord;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

@SuppressWarnings("deprecation")
class DialogSetSorting extends Dialog{
		
	// * ****** ОСНОВНОЙ СЛОЙ ** *** **//
	LinearLayout mainLayoutDialog; 
	
	TextView txtVariant1;
	LinearLayout.LayoutParams txtVariant1Params;
	TextView txtVariant2;
	LinearLayout.LayoutParams txtVariant2Params;
	
	RadioButton radioVariant1;
	RadioButton radioVariant2;
	
	LinearLayout contentLayoutVariant1;
	LinearLayout.LayoutParams contentLayoutVariant1Params;
	LinearLayout contentLayoutVariant2;
	LinearLayout.LayoutParams contentLayoutVariant2Params;
	
	int WC = LinearLayout.LayoutParams.WRAP_CONTENT;
	int FP = LinearLayout.LayoutParams.FILL_PARENT;
	
	/**
	 * Static and shared by all instances; each constructor reassigns it from the context it is
	 * given.
	 */
	private static SharedPreferences preferences;
	/**
	 * The stored value is a localized label string. So the default "up" checks the first radio
	 * only when R.string.dialog_show_sorting_up reads "up", ignoring case.
	 */
	String oldSorting = "up";
	
	Context context;
	
	public DialogSetSorting(Context context) {
		super(context);
		
		setTitle(R.string.textSettingsMPSorting);
		
		this.context = context;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// This must be read before createContentView, because the initial checked state of both
		// radios comes from oldSorting.
		oldSorting = preferences.getString("showSelectSorting", "up");
		
		createContentView(context);
	}
	
	void createContentView(final Context context)
	{
		// задаем текст с вариантами
		txtVariant1 = new TextView(context);
		txtVariant1.setTextColor(Color.WHITE);
		txtVariant1.setTextSize(20);
		
		txtVariant1.setText(context.getResources().getString(R.string.dialog_show_sorting_up));
		
		txtVariant1Params = new LinearLayout.LayoutParams(WC, WC);
		// Weight 1 gives the label the free width of the row, which pushes the radio button to the
		// right edge.
		txtVariant1Params.weight = 1;
		txtVariant1Params.leftMargin = 10;
		
		txtVariant2 = new TextView(context);
		txtVariant2.setTextColor(Color.WHITE);
		txtVariant2.setTextSize(20);
		
		txtVariant2.setText(context.getResources().getString(R.string.dialog_show_sorting_down));
		
		txtVariant2Params = new LinearLayout.LayoutParams(WC, WC);
		txtVariant2Params.weight = 1;
		txtVariant2Params.leftMargin = 10;
		
		// задаем радио
		radioVariant1 = new RadioButton(context);
		// This radio is checked only when the stored value equals its label, ignoring case. With
		// no match, both radios stay unchecked.
		radioVariant1.setChecked(false);
		
		if(oldSorting.equalsIgnoreCase(
				context.getResources().getString(R.string.dialog_show_sorting_up)))
		{
			radioVariant1.setChecked(true);	
		}
		
		// The radio and its row at the listener below save the same label, so a tap on either area
		// has the same effect.
		radioVariant1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setNewSorting(
						context.getResources().getString(R.string.dialog_show_sorting_up));
			}
		});
		
		radioVariant2 = new RadioButton(context);
		radioVariant2.setChecked(false);
		
		if(oldSorting.equalsIgnoreCase(
				context.getResources().getString(R.string.dialog_show_sorting_down)))
		{
			radioVariant2.setChecked(true);	
		}
		
		radioVariant2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setNewSorting(
						context.getResources().getString(R.string.dialog_show_sorting_down));
			}
		});
		
		// создаем контенты для кнопок
		contentLayoutVariant1 = new LinearLayout(context);
		contentLayoutVariant1.setOrientation(LinearLayout.HORIZONTAL);
		contentLayoutVariant1.setGravity(Gravity.LEFT);
		contentLayoutVariant1.setBackgroundResource(R.drawable.button_layout_1);
		contentLayoutVariant1Params = new LinearLayout.LayoutParams(FP, WC);
		contentLayoutVariant1Params.topMargin = 20;
		
		contentLayoutVariant1.addView(txtVariant1, txtVariant1Params);
		contentLayoutVariant1.addView(radioVariant1, new LinearLayout.LayoutParams(WC, WC));
		
		contentLayoutVariant1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setNewSorting(
						context.getResources().getString(R.string.dialog_show_sorting_up));
			}
		});
		
		contentLayoutVariant2 = new LinearLayout(context);
		contentLayoutVariant2.setOrientation(LinearLayout.HORIZONTAL);
		contentLayoutVariant2.setGravity(Gravity.LEFT);
		contentLayoutVariant2.setBackgroundResource(R.drawable.button_layout_1);
		contentLayoutVariant2Params = new LinearLayout.LayoutParams(FP, WC);
		contentLayoutVariant2Params.topMargin = 20;
		// Each row has a top margin of 20, and only the second row has a bottom margin, so the
		// spacing above, between and below the rows is equal.
		contentLayoutVariant2Params.bottomMargin = 20;
		
		contentLayoutVariant2.addView(txtVariant2, txtVariant2Params);
		contentLayoutVariant2.addView(radioVariant2, new LinearLayout.LayoutParams(WC, WC));
		
		contentLayoutVariant2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setNewSorting(
						context.getResources().getString(R.string.dialog_show_sorting_down));
			}
		});	
				
		mainLayoutDialog = new LinearLayout(context);
		mainLayoutDialog.setOrientation(LinearLayout.VERTICAL);
		mainLayoutDialog.setGravity(Gravity.CENTER);
		
		// добавление к основному лайнаут каркасы кнопок
		mainLayoutDialog.addView(contentLayoutVariant1, contentLayoutVariant1Params);
		mainLayoutDialog.addView(contentLayoutVariant2, contentLayoutVariant2Params);
		
		//задаем фон
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), 
				R.drawable.fon_repeat); 
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp); 
		// REPEAT on both axes tiles the bitmap over the whole dialog instead of stretching it.
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, 
				Shader.TileMode.REPEAT); 
		mainLayoutDialog.setBackgroundDrawable(bitmapDrawable);
		
		
		// The width of 280 is in raw pixels, because LayoutParams sizes are not scaled by screen
		// density.
		setContentView(mainLayoutDialog, new LinearLayout.LayoutParams(
				280, 
				WC));
	}
	
	private void setNewSorting(String newSorting)
	{			
		// The label text itself is saved, and commit writes it synchronously before dismiss closes
		// the dialog.
		preferences.edit().putString("showSelectSorting", 
				newSorting).commit();
		
		dismiss();
	}
}
