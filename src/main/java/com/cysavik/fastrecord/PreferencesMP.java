/*
 * Settings screen with two on/off options, a sorting choice and the read and record folders, all
 * kept in the default SharedPreferences. onCreate loads each stored value into its view, and
 * onClick routes taps to the setters. Each on/off option flips a local Boolean, updates its
 * CheckBox and commits the new value at once. Sorting and the folders open DialogSetSorting or
 * DialogReadFolder. Each dialog's dismiss listener calls the matching get method, which reads the
 * preference again and refreshes its label.
 */
package com.cysavik.fastrecord;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PreferencesMP extends Activity implements View.OnClickListener{
	
	/**
	 * Static, and reassigned by getReadFolder and getRecFolder; each assignment fetches the
	 * default preferences, so every method reads the same store.
	 */
	private static SharedPreferences preferences;
		
	LinearLayout layoutSettingsMPMain;
	LinearLayout layoutSettingsMPShowHideMP;
	LinearLayout layoutSettingsMPShowLength;
	LinearLayout layoutSettingsMPSorting;
	LinearLayout layoutSettingsMPReadFolder;
	LinearLayout layoutSettingsMPRecFolder;
	
	CheckBox checkSettingsMPShowHideMP;
	CheckBox checkSettingsMPShowLength;
	
	TextView textSettingsMPSorting;
	TextView textSettingsMPReadFolder;
	TextView textSettingsMPRecFolder;
	
	/**
	 * These mirror the stored values. The setters flip these fields rather than reading the
	 * CheckBox, so onCreate must load them before the first tap.
	 */
	Boolean boolSettingsMPShowHideMP = true;
	Boolean boolSettingsMPShowLength = false;
	
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.layout_settings_mp);
		
		// Must be set before any getBoolean or getString call below.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		layoutSettingsMPMain = (LinearLayout) findViewById(R.id.layoutSettingsMPMain);
		// The bitmap is wrapped and set to repeat on both axes, so it tiles across the whole
		// layout instead of stretching.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),R.drawable.fon_repeat);
		BitmapDrawable bitmapDrawable =  new BitmapDrawable(bmp);
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		layoutSettingsMPMain.setBackgroundDrawable(bitmapDrawable);	
		 
		layoutSettingsMPShowHideMP = (LinearLayout) findViewById(R.id.layoutSettingsMPShowHideMP);
		// Both the row and its CheckBox get this listener, so a tap on either one toggles the
		// option.
		layoutSettingsMPShowHideMP.setOnClickListener(this);
				
		checkSettingsMPShowHideMP = (CheckBox) findViewById(R.id.checkSettingsMPShowHideMP);
		// If the key was never written, this option defaults to true; the length option below
		// defaults to false.
		boolSettingsMPShowHideMP = preferences.getBoolean("prefShowHideMP", true);
		checkSettingsMPShowHideMP.setChecked(boolSettingsMPShowHideMP);
		checkSettingsMPShowHideMP.setOnClickListener(this);
		
		layoutSettingsMPShowLength = (LinearLayout) findViewById(R.id.layoutSettingsMPShowLength);
		layoutSettingsMPShowLength.setOnClickListener(this);
				
		checkSettingsMPShowLength = (CheckBox) findViewById(R.id.checkSettingsMPShowLength);
		boolSettingsMPShowLength = preferences.getBoolean("isShowLengthMediaFile", false);
		checkSettingsMPShowLength.setChecked(boolSettingsMPShowLength);
		checkSettingsMPShowLength.setOnClickListener(this);
		
		layoutSettingsMPSorting = (LinearLayout) findViewById(R.id.layoutSettingsMPSorting);
		layoutSettingsMPSorting.setOnClickListener(this);
		
		textSettingsMPSorting = (TextView) findViewById(R.id.textSettingsMPSorting);
		getSorting();
		
		layoutSettingsMPReadFolder = (LinearLayout) findViewById(R.id.layoutSettingsMPReadFolder);
		layoutSettingsMPReadFolder.setOnClickListener(this);
		
		textSettingsMPReadFolder = (TextView) findViewById(R.id.textSettingsMPReadFolder);
		getReadFolder(this);
		
		layoutSettingsMPRecFolder = (LinearLayout) findViewById(R.id.layoutSettingsMPRecFolder);
		layoutSettingsMPRecFolder.setOnClickListener(this);
		
		textSettingsMPRecFolder = (TextView) findViewById(R.id.textSettingsMPRecFolder);
		getRecFolder(this);		
	}

	@Override
	public void onClick(View v) {
		
		// Any id not listed falls through and does nothing.
		switch (v.getId()) {
		
			case R.id.layoutSettingsMPShowHideMP	:	setShowHideMP();				break;
			case R.id.checkSettingsMPShowHideMP		:	setShowHideMP();				break;
			case R.id.layoutSettingsMPShowLength	:	setShowLength();				break;
			case R.id.checkSettingsMPShowLength		:	setShowLength();				break;
			case R.id.layoutSettingsMPSorting		:	setSorting();					break;
			case R.id.layoutSettingsMPReadFolder	:	setReadFolder(this);			break;
			case R.id.layoutSettingsMPRecFolder		:	setRecFolder(this);				break;
	            
		}
	}
	
	/**
	 * Tapping the CheckBox flips its own check first. Setting it here from the Boolean keeps the
	 * box, the field and the stored value the same. commit() writes synchronously before it
	 * returns.
	 */
	private void setShowHideMP(){
		
		if(boolSettingsMPShowHideMP){
			
			boolSettingsMPShowHideMP = false;
			preferences.edit().putBoolean("prefShowHideMP", false).commit();
			checkSettingsMPShowHideMP.setChecked(false);
		} else {
			
			boolSettingsMPShowHideMP = true;
			preferences.edit().putBoolean("prefShowHideMP", true).commit();
			checkSettingsMPShowHideMP.setChecked(true);			
		}		
	}
	
	private void setShowLength(){
		
		if(boolSettingsMPShowLength){
			
			boolSettingsMPShowLength = false;
			checkSettingsMPShowLength.setChecked(false);
			preferences.edit().putBoolean("isShowLengthMediaFile", false).commit();
			
		} else {
			
			boolSettingsMPShowLength = true;
			checkSettingsMPShowLength.setChecked(true);	
			preferences.edit().putBoolean("isShowLengthMediaFile", true).commit();
		}
	}
	
	/**
	 * With no stored choice, the label ends in ": up".
	 */
	private void getSorting(){
		
		//читаем данные и устанавливаем по умолчанию
		String newTextForSorting = preferences.getString("showSelectSorting", "up");
		//устанавливаем в TextView
		textSettingsMPSorting.setText(getString(R.string.textSettingsMPSorting) + ": " + newTextForSorting);
	}
	
	private void setSorting(){
		
		//вызываем наш кастом диалог
		DialogSetSorting dialogSetSorting = new DialogSetSorting(this);
		//если закрыли диалог то читаем данные из настроек
		dialogSetSorting.setOnDismissListener(new DialogInterface.OnDismissListener() {
			 
			 public void onDismiss(DialogInterface dialog) {
				 //при закрытии, вызываем  наш метод
				 getSorting();
			 }
		});
		
		// The label updates only on dismiss, so it shows the old value while the dialog is open.
		dialogSetSorting.show();
		
	}
	
	/**
	 * Falls back to "/sdcard/FastRecord/" when prefReadFolder is unset. It runs once from onCreate
	 * and again each time the read-folder dialog closes.
	 */
	private void getReadFolder(Context ctx){
		//инициализируем чтение настроек
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		//читаем данные и устанавливаем по умолчанию
		String newTextForPathReadFolder = preferences.getString("prefReadFolder",	"/sdcard/FastRecord/");
		
		//устанавливаем в TextView
		textSettingsMPReadFolder.setText(ctx.getString(R.string.textSettingsMPReadFolder) + ": " + newTextForPathReadFolder);
	}
	
	/**
	 * Uses the same dialog class as setRecFolder, told apart only by the "read" argument; on
	 * dismiss the label is read again from prefReadFolder.
	 */
	private void setReadFolder(Context ctx){
		//вызываем наш кастом диалог
		DialogReadFolder dialogReadFolder = new DialogReadFolder(ctx, "read");
		//если закрыли диалог то читаем данные из настроек
		dialogReadFolder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			 
			 public void onDismiss(DialogInterface dialog) {
				 //при закрытии, вызываем  наш метод
				 getReadFolder(ctx);
			 }
		});
		dialogReadFolder.show();
	}
	
	/**
	 * Reads prefWriteFolder, with the same default as the read folder.
	 */
	private void getRecFolder(Context ctx){
		//инициализируем чтение настроек
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
		//читаем данные и устанавливаем по умолчанию
		String newTextForPathRecFolder = preferences.getString("prefWriteFolder", "/sdcard/FastRecord/");
		
		//устанавливаем в TextView
		textSettingsMPRecFolder.setText(ctx.getString(R.string.textSettingsMPRecFolder) + ": " + newTextForPathRecFolder);
	}
	
	/**
	 * Passes "write" instead of "read", and refreshes the label from prefWriteFolder when the
	 * dialog closes.
	 */
	private void setRecFolder(Context ctx){
		//вызываем наш кастом диалог
		DialogReadFolder dialogRecFolder = new DialogReadFolder(ctx, "write");
		//если закрыли диалог то читаем данные из настроек
		dialogRecFolder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			 
			 public void onDismiss(DialogInterface dialog) {
				 //при закрытии, вызываем  наш метод
				 getRecFolder(ctx);
			 }
		});
		dialogRecFolder.show();
	}
}
