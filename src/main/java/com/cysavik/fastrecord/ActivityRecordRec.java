/*
 * Screen that starts and stops recording by driving MainService with startService and stopService,
 * and shows the target file name and a timer. Its buttons, the file-name text and the options menu
 * route to startRec, stopRec, onHide or a folder dialog. Views and preferences are kept in static
 * fields set in onCreate, so the static setters that outside code calls to update the timer and
 * file name work only after onCreate has run. Recording starts only when external storage is
 * mounted writable.
 */
package com.cysavik.fastrecord;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityRecordRec extends Activity implements View.OnClickListener{

	/**
	 * Assigned in onCreate; onCreateOptionsMenu and onResume read it, so they rely on onCreate
	 * having run.
	 */
	private static SharedPreferences preferences ;
	
	protected static ImageButton buttStart;	
	protected Button buttStop;
	protected Button buttHide;
	protected static TextView textFileName;
	protected static TextView textTimer;

	public static Intent intentMainService;

	/**
	 * Set true only once the layout and listeners are set up without an exception; nothing here
	 * sets it back to false.
	 */
	public static boolean boolStartActivity = false;

	boolean boolFlashAccess = false;
	boolean boolFlashWrite = false;	

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		setContentView(R.layout.rec_layout); 

		// Any exception during setup is swallowed, which leaves later view fields null and
		// boolStartActivity false.
		try{		

			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			buttStart = (ImageButton) findViewById(R.id.buttStart);					
			buttStop = (Button) findViewById(R.id.buttStop);
			buttHide = (Button) findViewById(R.id.buttHide);
			textFileName = (TextView) findViewById(R.id.textFileName);
			textTimer = (TextView) findViewById(R.id.textTimer);

			buttStart.setOnClickListener(this);
			buttStop.setOnClickListener(this);					
			buttHide.setOnClickListener(this);
			textFileName.setOnClickListener(this);

			//Check if the service is running
			if(MainService.getBoolServiceRecStart()) {
				// While a recording is already running the start button is disabled; nothing in
				// this class enables it again.
				buttStart.setEnabled(false);
			}

			boolStartActivity = true;
		}catch (Exception e) {}
	}
	
	/**
	 * Maps the storage state to two flags: mounted gives read and write, mounted read-only gives
	 * read only, and any other state gives neither.
	 */
	private void updateFlashAccess() {
		String stateFlash = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(stateFlash)) {
			boolFlashWrite = true;
			boolFlashAccess = true;
		}else{
			if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(stateFlash)) {
				boolFlashAccess = true;
				boolFlashWrite = false;
			}else {
				boolFlashWrite = false;
				boolFlashAccess = false;
			}
		}
	}	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttStart:
			startRec();
			break;
		case R.id.buttStop:
			stopRec();
			break;
		case R.id.buttHide:
			onHide();
			break;
		case R.id.textFileName:
			DialogReadFolder dialogRecFolder = new DialogReadFolder(this, "write");
			dialogRecFolder.show();
		}	
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		// The ad menu is used only when iUnlimited is still 0, its default, and
		// FastRecord.boolAdCreate is true; any other combination picks the plain menu.
		int iUnlimitedForMenu=preferences.getInt("iUnlimited", 0);

		if(iUnlimitedForMenu==0 & FastRecord.boolAdCreate)
			inflater.inflate(R.xml.menu_ad, menu);
		else
			inflater.inflate(R.xml.menu, menu);

		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item){		
		switch (item.getItemId()){
		case R.id.menuStartRec:
			startRec();
			break;
		case R.id.menuPreference:
			startActivity(new Intent(this, Preferences.class));
			break;
		case R.id.menuAbout:
			aboutDialog newAboutDialog=new aboutDialog(this);
			newAboutDialog.show();
			break;
		case R.id.menuAdUnlimited:
			// The market scheme is tried first; if launching it throws, for example when no app
			// handles that scheme, the same page is opened over https instead.
			try{
				openMarket();
			}catch (Exception  e1) {
				try{
					openHttp();
				}catch (Exception  e2) {e2.printStackTrace();}
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void startRec(){
		if(!MainService.getBoolServiceRecStart()){
			// Storage state is read again on every start, so storage that became unwritable since
			// the last check blocks the start with a toast.
			updateFlashAccess();

			if(boolFlashWrite){ 
				if(!MainService.getBoolServiceRecStart())
					startService(new Intent(ActivityRecordRec.this, MainService.class));
			}else myToast("no write access");			
		}
	}	

	/**
	 * stopService returns false when the service is not running as a started service;
	 * extStopService is then set on MainService instead. Returns whether stopService succeeded.
	 */
	private boolean stopRec(){
		boolean serviceStop = true;
		if(!stopService(new Intent(ActivityRecordRec.this, MainService.class))){
			MainService.extStopService = true;
			serviceStop = false;
		}
		return serviceStop;
	}

	private void openMarket() throws Exception{				
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
		launchBrowser.setData(Uri.parse("market://details?id=com.cysavik.fastrecord.widget"));
		startActivity(launchBrowser);
	}

	private void openHttp() throws Exception{				
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
		launchBrowser.setData(Uri.parse("https://market.android.com/details?id=com.cysavik.fastrecord.widget"));
		startActivity(launchBrowser);
	}

	public void myToast(String tmpStrToast){
		if(FastRecord.boolShowToast())
			Toast.makeText(this, tmpStrToast, Toast.LENGTH_LONG).show();
	}

	/**
	 * Static so code outside the activity can push the elapsed-time text; textTimer must already
	 * have been set by onCreate.
	 */
	public static void setMyTimer(String newMyTime){		
		textTimer.setText(newMyTime);
	}

	public static void setTextFileName(String tmpTextFileName){
		textFileName.setText("Record will be saved in a file '"+tmpTextFileName+"'");		
	}

	public void onResume(){
		try{			
			// Records tab 0 as the current tab on every resume.
			preferences.edit().putInt("currentTab", 0).commit();
			
			textFileName.setText("Record will be saved in a file '"+MainService.getPathNewFile()+"'");
			// When no path is known, the first setText would show the word null, so the text is
			// replaced with an ellipsis.
			if(MainService.getPathNewFile()==null) textFileName.setText("Record will be saved in a file ...");
		}catch (Exception e) {}
		super.onResume();
	}		

	/**
	 * Only closes the screen; a running recording keeps going in the service, which the toast
	 * reports.
	 */
	public void onHide(){
		if(MainService.getBoolServiceRecStart()) myToast(getString(R.string.continues_to_operate));
		finish();
	}
}
