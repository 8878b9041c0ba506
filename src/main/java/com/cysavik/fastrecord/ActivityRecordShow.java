/*
 * Lists the audio files of a folder taken from preferences, plays one of them at a time through a
 * single MediaPlayer with a seek bar panel, and offers rename, move, email, open-with and delete
 * for one row or, in multi mode, for every checked row. onResume reads the preferences and calls
 * newOpenFileTip, which creates the folder if needed. openFolder then sorts the listing, and
 * fillFolder filters it into Row objects in tmpRow and rebuilds the whole screen around myAdapter.
 * mpPosition ties the player to a row index, and MULTI_ON switches taps and the long-press menu
 * between playing and checking. The pause point is saved through FastRecord's static setters and
 * restored by resumeTestPause after each rebuild, so every action that changes the list stops the
 * player and resets mpPosition before reloading.
 */
package com.cysavik.fastrecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class ActivityRecordShow extends Activity implements AdapterView.OnItemClickListener{
	/**
	 * Log tag used only by the seek bar refresh when it fails.
	 */
	private static final String TAG = "HideRecordShow";
	/**
	 * Default only; onCreate replaces it with a string resource and onResume replaces it with the
	 * "prefReadFolder" preference, so the preference value is the one the list uses.
	 */
	private static String folderName = "/sdcard/FastRecord/";
	/**
	 * Static and first set in onCreate; every method that reads or writes settings, including the
	 * show/hide toggle listener, depends on that having run.
	 */
	private static SharedPreferences preferences;
    /**
     * Ids given to long-press menu items and matched in onContextItemSelected; each value must
     * stay distinct or two actions would collide.
     */
    protected static final int CONTEXT_MENU_DELETE = 0;
    protected static final int CONTEXT_MENU_MOVE = 1;
    protected static final int CONTEXT_SEND_EMAIL = 2;
    protected static final int CONTEXT_OPEN_WITH = 3;
    protected static final int CONTEXT_RENAME = 4;
    protected static final int CONTEXT_PREFERENCES_MP = 5;
    protected static final int CONTEXT_MULTI_LV = 6;
    protected static final int CONTEXT_MULTI_DELETE = 7;
    protected static final int CONTEXT_MULTI_MOVE = 8;
    protected static final int CONTEXT_MULTI_RENAME = 9;
    protected static final int CONTEXT_MULTI_SEND_EMAIL = 10;
	/**
	 * Whether the player panel may be shown; fillFolder reloads it from "prefShowHideMP" and the
	 * toggle image flips it.
	 */
	private static boolean boolShowHideMP = true;
	ListView lv;
	/**
	 * Rows currently listed; fillFolder hands this same list to myAdapter, so changes to it appear
	 * after notifyDataSetChanged.
	 */
	ArrayList<Row> tmpRow;
	myAdapter adapterForLV=null;
	MediaPlayer mpForPlay;
	String mpStatus="stop";
	/**
	 * Index in tmpRow of the row bound to the player, or -1 when none is bound; it must be a valid
	 * index whenever playFile or activeFileUpdate reads it.
	 */
	Integer mpPosition=-1;
	LinearLayout mainLayoutShow,contentMediaPlayerLayoutV, contentMediaPlayerLayoutH, contentFileTipV; 
    ImageButton mpPlayButton, mpStopButton, mpDelButton,
    		multiLVButtExit,multiLVButtDel,multiLVButtMove,multiLVButtRename,multiLVButtEmail;
    SeekBar seekBar;
    TextView nowLengthText, allLengthText, nameActiveFileText;
    boolean boolFlashAccess=false, boolFlashWrite=false;
    /**
     * Shorthands for the layout size constants used in every LayoutParams built here.
     */
    int WC=LinearLayout.LayoutParams.WRAP_CONTENT, FP=LinearLayout.LayoutParams.FILL_PARENT;
    /**
     * Static bar layouts that voidContentMulti recreates on each fillFolder, so references to them
     * are only valid until the next list rebuild.
     */
    public static LinearLayout layoutMultiMain;
    public static LinearLayout layoutMultiScroll;
    HorizontalScrollView scrollMulti;
    /**
     * Duration of the loaded file in milliseconds, set by activeFileUpdate and used by
     * seekBarProgressTouch to turn a percentage into a position.
     */
    private int millsecMPLength=0;
    /**
     * Posts the repeating progress refresh on the thread that created the activity.
     */
    private final Handler handlerSeekBar = new Handler();
    ImageView imageShowHideMP;
    /**
     * Public static so that other code can read and set them; the move dialogs' dismiss handlers
     * read contextJobFileActiveDirectory, which this class itself only ever resets to null.
     */
    public static String contextJobFile = null;
    public static File contextJobFilePath = null;
    public static File contextJobFileActiveDirectory = null;
	/**
	 * From the "isShowLengthMediaFile" preference; it turns on the per-row duration pass and the
	 * duration column in myAdapter.
	 */
	boolean isShowLengthMediaFile = false;
	/**
	 * Runs setLengthMediaFile three seconds after each list rebuild.
	 */
	Handler handlerLengthMediaFile = null;
	Runnable runnableLengthMediaFile = null;
    /**
     * Total row count and cursor for the step-by-step duration pass in myAsyncTaskForAdapter.
     */
    int iActualSizeTmpRow=0, iActualSizeTmpRowNow=0;
    /**
     * A newSelectSorting value of "up" (compared ignoring case) sorts in reverse order; any other
     * value sorts ascending.
     */
    String newSelectFileTip="Record", newSelectSorting="up";
    Menu optionsMenu;
    MenuItem menuShowLengthMediaFile;
    MenuItem menuShowHideMP;
    /**
     * When true, taps toggle a row's check instead of playing it, the multi bar replaces the
     * player panel, and the long-press menu offers the checked-row actions.
     */
    boolean MULTI_ON=false;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The shared preferences and the delayed duration runnable are set up here because
		// onResume and fillFolder use both.
		super.onCreate(savedInstanceState);
		folderName = getString(R.string.main_path);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		handlerLengthMediaFile = new Handler();
		runnableLengthMediaFile = new Runnable() {
		     public void run() {
		        setLengthMediaFile();
		     }
		};
	}

	@Override
	public void onResume() {
		// Order matters here: storage state first, then the settings, then the list rebuild, then
		// resumeTestPause, which needs the new tmpRow. Any exception skips the remaining steps,
		// but super.onResume always runs at the end.
		try {
			updateFlashAccess();
			// Writes currentTab as 1 on every resume so that other code reading that key sees this
			// screen as the active one.
			preferences.edit().putInt("currentTab", 1).commit();
			folderName = preferences.getString("prefReadFolder", "/sdcard/FastRecord/");
			newSelectSorting = preferences.getString("showSelectSorting", "up");
			isShowLengthMediaFile =  preferences.getBoolean("isShowLengthMediaFile", false);
			try {
	            newOpenFileTip();
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
			resumeTestPause();
			// Restarts the progress refresh for a player that survived while the activity was in
			// the background.
			if(mpForPlay!= null) seekBarProgressUpdaterThrows();
		} catch (Exception e) {
		} 
    	super.onResume();
	}
	
	/**
	 * Wrapper that logs and swallows any failure, so neither the self-posting runnable nor its
	 * callers see an exception.
	 */
	private void seekBarProgressUpdaterThrows() {
		try {
			seekBarProgressUpdater();
		} catch (Exception e) {
			Log.v(TAG, "Error SeekBar Update");
		}
	}
    
    /**
     * Updates the seek bar and the elapsed-time label, then reposts itself every 900 ms; the chain
     * stops on its own once the player is null or no longer playing.
     */
    private void seekBarProgressUpdater() throws Exception {
    	if(mpForPlay != null) {
    		if(mpForPlay.isPlaying()) {
    			float iTmpCurrentPosition = mpForPlay.getCurrentPosition()/1000.0F;
    			// Progress is a percentage of the duration: 75,400 ms into a 150,800 ms file gives
    			// 50.
    			float iTmpSeekBar = ((float)mpForPlay.getCurrentPosition()/(float)mpForPlay.getDuration())*100;
        		seekBar.setProgress((int)iTmpSeekBar);
        		int iTmpCurrentPositionMin=0;
    			int iTmpCurrentPositionSec=0;
    			String strNowLengthText="";
    			// Elapsed times of one minute or more use "mm:ss"; 75.4 s gives 1 minute and 15
    			// seconds, shown as "01:15".
    			if(iTmpCurrentPosition>59) {
    				iTmpCurrentPositionMin = (int) iTmpCurrentPosition / 60;
    				iTmpCurrentPositionSec = (int) iTmpCurrentPosition - iTmpCurrentPositionMin * 60;
    				if(iTmpCurrentPositionMin<10) strNowLengthText += "0";
    				strNowLengthText += Integer.toString(iTmpCurrentPositionMin)+":";
    				if(iTmpCurrentPositionSec<10) strNowLengthText += "0";
    				strNowLengthText += Integer.toString(iTmpCurrentPositionSec);
    			} else {
    				// Under a minute the whole seconds are padded to two digits: 7.8 s becomes
    				// "00:07".
    				if(iTmpCurrentPosition<10) strNowLengthText += "0";
    				strNowLengthText = "00:"+strNowLengthText+Integer.toString((int) iTmpCurrentPosition);
    			}
    			nowLengthText.setText(strNowLengthText);
        		Runnable notification = new Runnable() {
                    public void run() {
                    	seekBarProgressUpdaterThrows();
                    }
                };
                handlerSeekBar.postDelayed(notification,900);
    		}
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	int iUnlimitedForMenu = preferences.getInt("iUnlimited", 0);
    	// The menu with the ad item is chosen only when the "iUnlimited" preference is 0 and
    	// FastRecord.boolAdCreate is true; the single & evaluates both sides.
    	if(iUnlimitedForMenu==0 & FastRecord.boolAdCreate) {
    		inflater.inflate(R.xml.menu_show_ad, menu);	
        } else {
	    	inflater.inflate(R.xml.menu_show, menu);
        }
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch(item.getItemId())
        {
            case R.id.menuPreference:
                Intent intentSettings = new Intent(this, Preferences.class);
                startActivity(intentSettings);
                break;
            case R.id.menuAbout:
            	aboutDialog newAboutDialog = new aboutDialog(this);
            	newAboutDialog.show(); 
                break;
            case R.id.menuAdUnlimited:
            	// Tries the market: scheme first; if starting that activity throws, for example
            	// because no app handles the scheme, it falls back to the https page.
            	try{
                   	openMarket();
                } catch(Exception e) {
                   	try {
    					openHttp();
    				} catch (Exception e1) {e1.printStackTrace();}
                }
            	break;
            case R.id.menuPreferenceMP:
                Intent intentSettingsMP = new Intent(this, PreferencesMP.class);
                startActivity(intentSettingsMP);
                break;
            default: 
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    
    @Override
	public boolean onContextItemSelected(MenuItem contextItem) {
    	// info.position is the long-pressed row; the multi actions ignore it and work on the
    	// checked rows instead.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextItem.getMenuInfo(); 
		switch(contextItem.getItemId()) {
			case CONTEXT_MENU_DELETE:
				deleteFileDialog(info.position);
				break;
			case CONTEXT_MENU_MOVE:
				moveFile(info.position);
				break;
			case CONTEXT_SEND_EMAIL:
				sendEmail(info.position);
				break;
			case CONTEXT_OPEN_WITH:
				openWith(info.position);
				break;
			case CONTEXT_RENAME:
				openRename(info.position);
				break;
			case CONTEXT_PREFERENCES_MP:
                Intent intentSettingsMP = new Intent(this, PreferencesMP.class);
                startActivity(intentSettingsMP);
				break;
			case CONTEXT_MULTI_LV:
				multiLV();
				break;
			case CONTEXT_MULTI_DELETE:
				multiDelete();
				break;
			case CONTEXT_MULTI_MOVE:
				moveMultiFile();
				break;
			case CONTEXT_MULTI_RENAME:
				openMultiRename();
				break;
			case CONTEXT_MULTI_SEND_EMAIL:
				sendEmailMulti();
				break;
			default:
				// Unknown ids return false so that other handlers can still process the item.
				return false;
		}
		return true;
	}
    
    private void openMarket() throws Exception {
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
        launchBrowser.setData(Uri.parse("market://details?id=com.cysavik.fastrecord.widget"));
        startActivity(launchBrowser);
    }
    
    private void openHttp() throws Exception {
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
        launchBrowser.setData(Uri.parse("https://market.android.com/details?id=com.cysavik.fastrecord.widget"));
        startActivity(launchBrowser);
    }
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In normal mode a tap on a new row first stops the player and resets the old row. A tap
		// on the row that is already bound reaches playFile with the player still set, so it
		// toggles between pause and play.
		if(MULTI_ON) {
			onItemClickMulti(parent, view, position, id);
		} else {
			updateFlashAccess();
			if(boolFlashAccess) {
				if(mpPosition>=0 && mpPosition!=position) {
					try {
						mpStop();
					} catch (Exception e) {
						e.printStackTrace();
					} 
					// Unchecks the previously bound row and gives it back the play icon before the
					// index moves.
					Row newRow=tmpRow.get(mpPosition);
					newRow.setCheched(false);
					newRow.setResId(R.drawable.mp_play32);
					tmpRow.set(mpPosition, newRow);
					adapterForLV.notifyDataSetChanged();
				}
				mpPosition = position;
				try {
					playFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else noFlashAccess();
		}
	}
	
	/**
	 * Flips the check only; myAdapter paints checked rows grey, and the multi actions later
	 * collect every checked row.
	 */
	public void onItemClickMulti(AdapterView<?> parent, View view, int position, long id) {
 		Row clickRow=tmpRow.get(position);
		clickRow.setCheched(!clickRow.getCheched());
		tmpRow.set(position, clickRow);
 	    adapterForLV.notifyDataSetChanged();
	}
	
    private void seekBarProgressTouch(View v) {
    	if(tmpRow.size()>=1 && mpForPlay!= null) {
    		SeekBar sb = (SeekBar)v;
    		// The duration is divided by 100 before multiplying, so a 150,800 ms file at progress
    		// 40 seeks to 1508 × 40 = 60,320 ms. The listener returns false, so the SeekBar still
    		// handles the touch itself.
    		int newSeekBarMilsec = millsecMPLength / 100 * sb.getProgress();
    		mpForPlay.seekTo(newSeekBarMilsec);
    	}
    }
	
    /**
     * Restores a saved pause by loading the file at the saved index, pausing it at once and
     * seeking to the saved second. The restored row is left checked and shows the play icon. Any
     * exception, such as a stale index or a missing view, abandons the restore without a message.
     */
    private void resumeTestPause() {
    	try {
	    	// Restores a paused file only if the saved index is still within the list and no player
	    	// holds another row. Positions are stored in seconds, so a pause before the first second
	    	// (value 0) is not restored.
	    	if(FastRecord.getHideRecordShowPause()>0 && 
	    			(mpForPlay == null || mpPosition == FastRecord.getHideRecordShowPauseFile()) &&
	    			FastRecord.getHideRecordShowPauseFile()>=0 &&
	    			FastRecord.getHideRecordShowPauseFile()<tmpRow.size()) {
	    		// The saved index becomes the bound row before playFile reads it.
	    		mpPosition=FastRecord.getHideRecordShowPauseFile();
		   		 try {
		    			playFile();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    	}
		   		seekBarProgressUpdaterThrows();
		   		if(mpForPlay != null) {
		   			if(mpForPlay.isPlaying()) {
		   				// playFile has just started playback, so the player is paused again at
		   				// once and the button shows play.
		   				mpForPlay.pause();
		   				setBackgroundResourcempPlayButton("play");
		   			}
		   			// Saved positions are whole seconds; a saved 42 seeks to 42,000 ms.
		   			mpForPlay.seekTo(FastRecord.getHideRecordShowPause()*1000);
		   		}
		   		Row newRow=tmpRow.get(mpPosition);
			   	newRow.setCheched(true);
			   	newRow.setResId(R.drawable.mp_play32);
			   	tmpRow.set(mpPosition, newRow);
			   	adapterForLV.notifyDataSetChanged();
	    	}
    	} catch (Exception e) { }
    }

	private void openFolder(File newFolder) {
		try {
			// listFiles returns null for a missing or unreadable folder; sorting null then throws
			// and the catch shows the "Files not found." placeholder.
			File[] arrayFileList = newFolder.listFiles();
			if(this.newSelectSorting.equalsIgnoreCase("up")) {
				// File ordering compares path names, and within one folder that is name order;
				// "up" reverses it so that later names come first.
				Arrays.sort(arrayFileList,Collections.reverseOrder());
			} else {
				Arrays.sort(arrayFileList);
			}
			fillFolder(arrayFileList);
		} catch (Exception e) {noFileFind();} 
	}
	
	private void updateFlashAccess() {
		// Both flags are cleared first so that a card removed since the last call cannot leave a
		// stale true.
		boolFlashAccess = false;
		boolFlashWrite = false;
		if(getReadSDCard()) {
			boolFlashAccess = true;
		} 
		if(getWriteSDCard()) {
			boolFlashWrite = true;
		}
	}
	
    /**
     * Reading is allowed when storage is mounted normally or read-only; a StackOverflowError from
     * the state query is reported as no access.
     */
    public static boolean getReadSDCard() {
    	try {
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		return true;
    	} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
    		return true;
    	}
    	} catch (java.lang.StackOverflowError e) {return false;}
    	return false;
    }
    
    /**
     * Writing needs storage mounted read-write; read-only mounting returns false.
     */
    public static boolean getWriteSDCard() {
    	String state = Environment.getExternalStorageState();
    	if (Environment.MEDIA_MOUNTED.equals(state)) {
    		return true;
    	}
    	return false;
    }
    
    private void newOpenFileTip() throws Exception {
    	boolean issetFolder = new File(folderName).exists();
		if (!issetFolder) {
			// The result of mkdirs is not checked; if the folder still does not exist, openFolder
			// falls through to the placeholder.
			new File(folderName).mkdirs();
		}
		openFolder(new File(folderName));
    }
	
	/**
	 * With readable storage this reloads the folder, which is why the move, delete and rename
	 * paths call it. Otherwise it shows a one-row list without the player panel or multi bar.
	 */
	private void noFlashAccess() {
		if(boolFlashAccess) {
			try {
	            newOpenFileTip();
	        } catch (Exception ex) {
	        	ex.printStackTrace();
	        }
		} else {
			tmpRow = null;
			tmpRow = new ArrayList<Row>();
			// The placeholder row's file is the literal "null"; string literals are interned, so
			// the reference comparison in playFile matches it and playback is skipped.
			tmpRow.add(new Row("SD Card is not mounted.", "null", "null", false, 
					android.R.drawable.ic_menu_close_clear_cancel));
			lv = new ListView( this );
			lv.setCacheColorHint(Color.TRANSPARENT);
			lv.setAdapter( new myAdapter(this,tmpRow));
			lv.setOnItemClickListener( this );
			setContentView(lv);
		}
	}
	
	/**
	 * Replaces the screen with a single "Files not found." row and no player panel or multi bar.
	 */
	private void noFileFind() {
		tmpRow = null;
		tmpRow = new ArrayList<Row>();
		tmpRow.add(new Row("Files not found.", "null", "null", false, 
				android.R.drawable.ic_menu_close_clear_cancel));
		lv = new ListView( this );
		lv.setCacheColorHint(Color.TRANSPARENT);
		lv.setAdapter( new myAdapter(this,tmpRow));
		lv.setOnItemClickListener( this );
		setContentView(lv);
	}	
	
	/**
	 * Rebuilds tmpRow and the whole screen from a folder listing. Each row gets a shortened
	 * display name, the absolute path, a "null" length, no check and the play icon. The player and
	 * multi views are created anew on each call, so earlier references to those buttons are
	 * dropped.
	 */
	private void fillFolder(File[] fileFill) {
		tmpRow = null;
		adapterForLV=null;
		tmpRow = new ArrayList<Row>();
		if (fileFill != null) {
			for (File file : fileFill) {
				// Extension matching is case-sensitive, so "A.MP3" is not listed; the single |
				// operators evaluate every test.
				if (file.getName().endsWith(".3gp") | file.getName().endsWith(".mp4") | file.getName().endsWith(".amr")
						| file.getName().endsWith(".m4a") | file.getName().endsWith(".flac")
						| file.getName().endsWith(".ogg") | file.getName().endsWith(".wav")
						| file.getName().endsWith(".mp3") | file.getName().endsWith(".mid")
						| file.getName().endsWith(".xmf") | file.getName().endsWith(".mxmf")) {
					tmpRow.add(new Row(getNewFormatFileName(file.getName()), file.getAbsolutePath(), "null", false, R.drawable.mp_play32));
				}
			}
			// Rows keep the order of the sorted listing, and an empty folder still shows the full
			// layout with an empty list.
			lv = new ListView(this);
			lv.setCacheColorHint(Color.TRANSPARENT);
			adapterForLV=new myAdapter(this, tmpRow);
			lv.setAdapter(adapterForLV);
			lv.setOnItemClickListener(this);
			 lv.setOnScrollListener(new OnScrollListener() {
			        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {}
			        public void onScrollStateChanged(AbsListView view,int scrollState) {
			            setChengeLVPosition();
			       }
			    });
			setOnCreateContext();
			contentFileTipV = new LinearLayout(this);
	    	contentFileTipV.setOrientation(LinearLayout.VERTICAL);
	    	contentFileTipV.setGravity(Gravity.TOP);
	    	// The list's weight of 100 against weights of 1 for the bar and the panel gives nearly
	    	// all the spare height to the list.
	    	LinearLayout.LayoutParams lvParam = new LinearLayout.LayoutParams(FP, FP);
			lvParam.weight=100;
			LinearLayout.LayoutParams pImageShowHideMP = new LinearLayout.LayoutParams(FP, WC);
			LinearLayout.LayoutParams pLayoutMultiMain = new LinearLayout.LayoutParams(FP, WC);
			pLayoutMultiMain.weight=1;
			LinearLayout.LayoutParams layoutMPParam = new LinearLayout.LayoutParams(FP, WC);
			layoutMPParam.weight=1;
			mainLayoutShowNull();
			voidContentMediaPlayer();
 	    	voidContentMulti();
 	    	contentFileTipV.addView(lv);
 	    	mainLayoutShow.addView(layoutMultiMain, pLayoutMultiMain);
 	    	mainLayoutShow.addView(contentFileTipV, lvParam);
			mainLayoutShow.addView(imageShowHideMP, pImageShowHideMP);
			boolShowHideMP = true;
 	    	// The panel's visibility comes from the saved preference, not from the value the field
 	    	// held before.
 	    	if(!preferences.getBoolean("prefShowHideMP", true)) boolShowHideMP=false;
 	    	if(boolShowHideMP) {
 	    		contentMediaPlayerLayoutV.setVisibility(LinearLayout.VISIBLE);
 	    	} else {
	 	    	contentMediaPlayerLayoutV.setVisibility(LinearLayout.GONE);
 	    	}
 	    	mainLayoutShow.addView(contentMediaPlayerLayoutV,layoutMPParam);
 	    	// Multi mode survives a rebuild: the bar is shown and the player panel is hidden
 	    	// again.
 	    	if(MULTI_ON) {
 	    		layoutMultiMain.setVisibility(LinearLayout.VISIBLE);
 	    		contentMediaPlayerLayoutV.setVisibility(LinearLayout.GONE);
 	    	}
			setContentView(mainLayoutShow);
			// Every rebuild posts one more duration pass, which starts three seconds later.
			handlerLengthMediaFile.postDelayed(runnableLengthMediaFile, 3000);
		} else {
			noFileFind();
		}
		mainLayoutShow.requestFocus();
	}
	
	/**
	 * Installs the long-press menu for the current mode; multiLV calls it again after each mode
	 * switch, because the listener chosen here does not look at MULTI_ON later.
	 */
	private void setOnCreateContext() {
		if(lv!=null){
			if(MULTI_ON){
				lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
						// Items appear in the order they are added; this set acts on checked rows
						// and offers leaving multi mode.
						menu.add(0, CONTEXT_MULTI_RENAME, 0, R.string.context_menu_rename);
						menu.add(0, CONTEXT_MULTI_MOVE, 0, R.string.context_menu_show_move);
						menu.add(0, CONTEXT_MULTI_SEND_EMAIL, 0, R.string.context_menu_show_email);
						menu.add(0, CONTEXT_MULTI_DELETE, 0, R.string.context_menu_show_delete);
						menu.add(0, CONTEXT_MULTI_LV, 0, R.string.context_menu_multi_lv_off);
						menu.add(0, CONTEXT_PREFERENCES_MP, 0, R.string.prefer_title_mp);
					}
				});}
				else{lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
						// The single-row set acts on the long-pressed row and offers entering
						// multi mode.
						menu.add(0, CONTEXT_RENAME, 0, R.string.context_menu_rename);
						menu.add(0, CONTEXT_OPEN_WITH, 0, R.string.context_menu_open_with);
						menu.add(0, CONTEXT_MENU_MOVE, 0, R.string.context_menu_show_move);
						menu.add(0, CONTEXT_SEND_EMAIL, 0, R.string.context_menu_show_email);
						menu.add(0, CONTEXT_MENU_DELETE, 0, R.string.context_menu_show_delete);
						menu.add(0, CONTEXT_MULTI_LV, 0, R.string.context_menu_multi_lv);
						menu.add(0, CONTEXT_PREFERENCES_MP, 0, R.string.prefer_title_mp);
					}
				});
			}
		} 	
	}
	
	/**
	 * With durations off, every row's length goes back to "null" so that myAdapter hides the
	 * column; with durations on, the pass restarts from row 0. Exceptions, such as a null adapter
	 * after a placeholder list, are swallowed.
	 */
	private void setLengthMediaFile() {
		try {
			if(!isShowLengthMediaFile) {
				int iSize = tmpRow.size();
				for (int i = 0; i < iSize; i++) {
					Row newRow=tmpRow.get(i);
					newRow.setLength("null");
					tmpRow.set(i, newRow);
				}
				adapterForLV.notifyDataSetChanged();
			} else {
				iActualSizeTmpRowNow=0;
				myAsyncTaskForAdapter();
			}
		} catch (Exception ex) {
        }
	}
	
	/**
	 * Fills in one row's duration per call and posts the next call 500 ms later on the same
	 * thread, so three rows are done at 0, 500 and 1000 ms. The size is read again on each call,
	 * so a list that shrinks ends the chain early.
	 */
	private void myAsyncTaskForAdapter(){
		iActualSizeTmpRow = tmpRow.size();
		if(iActualSizeTmpRowNow<iActualSizeTmpRow) {
			Row newRow=tmpRow.get(iActualSizeTmpRowNow);
			try {
				// A row whose duration lookup throws keeps its old length, and the pass still
				// moves on to the next row.
				String newLength = getLengthMediaFile(newRow.getFile());
				newRow.setLength(newLength);
				tmpRow.set(iActualSizeTmpRowNow, newRow);
			} catch (Exception e) {}
			adapterForLV.notifyDataSetChanged();
			iActualSizeTmpRowNow++;
			if(iActualSizeTmpRowNow<iActualSizeTmpRow) {
				Handler hAsyncTask = new Handler();
				Runnable rAsyncTask = new Runnable() {
					public void run() {
						myAsyncTaskForAdapter();
					}
				};
				hAsyncTask.postDelayed(rAsyncTask, 500);
	    } } 
    }
	
	/**
	 * Prepares a temporary MediaPlayer on the calling thread to read the duration, releases it,
	 * and formats the whole seconds as "mm:ss". Exceptions from setting up or preparing the player
	 * are swallowed.
	 */
	private String getLengthMediaFile(String filePuth) {
		if(!this.isShowLengthMediaFile) return "null";
		if(filePuth != null) {
			MediaPlayer tmpMP = new MediaPlayer();
			try {
				tmpMP.setDataSource(filePuth);
				tmpMP.prepare();
			} catch (IllegalArgumentException e) {
			} catch (IllegalStateException e) {
			} catch (IOException e) {}
			int tmpMPLenght = tmpMP.getDuration()/1000;
			tmpMP.release();
			int tmpMPLenghtMin=0;
			int tmpMPLenghtSec=0;
			String strTmpLenght="";
			// 605,000 ms becomes 605 s, then 10 minutes and 5 seconds, shown as "10:05". Minutes
			// are not capped, so 6,000 s shows "100:00".
			if(tmpMPLenght>59) {
				tmpMPLenghtMin = tmpMPLenght / 60;
				tmpMPLenghtSec = tmpMPLenght - tmpMPLenghtMin * 60;
				if(tmpMPLenghtMin<10) strTmpLenght += "0";
				strTmpLenght += Integer.toString(tmpMPLenghtMin)+":";
				if(tmpMPLenghtSec<10) strTmpLenght += "0";
				strTmpLenght += Integer.toString(tmpMPLenghtSec);
			} else {
				// Under a minute the seconds are padded: 9 s gives "00:09".
				if(tmpMPLenght<10) strTmpLenght += "0";
				strTmpLenght += Integer.toString(tmpMPLenght);
				strTmpLenght = "00:"+strTmpLenght;
			}
			return strTmpLenght;
		}
		return "null";
	}
	
	private String getNewFormatFileName(String str) {
		// Names of 29 or more characters become characters 4–13, a space, characters 16–17, a
		// colon and characters 19–20, which is always 16 characters. Shorter names are shown
		// unchanged, and the content is never checked.
		if(str.length()>=29) {
			return new StringBuilder().append(str.substring(4,14)).append(" ")
				.append(str.substring(16,18)).append(":").append(str.substring(19,21)).toString();
		} else {
			return str;
		}
	}
	
	public void setChengeLVPosition() {
	}
	
	/**
	 * Builds the hidden multi-action bar with a tiled background and a horizontal scroll that
	 * holds its buttons; multiLV later shows or hides it.
	 */
	private void voidContentMulti() {
      	layoutMultiMain = new LinearLayout(this);
      	layoutMultiMain.setOrientation(LinearLayout.HORIZONTAL);
      	layoutMultiMain.setGravity(Gravity.CENTER_VERTICAL); 
      	layoutMultiMain.setVisibility(LinearLayout.GONE);
      	Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.fon_for_mp);
      	BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
      	bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
      	layoutMultiMain.setBackgroundDrawable(bitmapDrawable);
      	layoutMultiScroll = new LinearLayout(this);
    	layoutMultiScroll.setOrientation(LinearLayout.HORIZONTAL);
    	layoutMultiScroll.setGravity(Gravity.CENTER_VERTICAL);
    	scrollMulti = new HorizontalScrollView(this);
    	scrollMulti.addView(layoutMultiScroll, 
    			new LinearLayout.LayoutParams(FP, WC));
    	multiLVButtExit = new ImageButton(this);
    	multiLVButtExit.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				multiLV();
			}
    	});
		multiLVButtExit.setBackgroundResource(R.drawable.multi_lv_exit_32);
    	LinearLayout.LayoutParams pmultiLVButtExit = new LinearLayout.LayoutParams(WC, WC);
    	pmultiLVButtExit.gravity = Gravity.LEFT;
		pmultiLVButtExit.rightMargin = 5;
		pmultiLVButtExit.leftMargin = 1;
		pmultiLVButtExit.topMargin = 1;
		pmultiLVButtExit.bottomMargin = 1;
    	multiLVButtDel = new ImageButton(this);
    	multiLVButtDel.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				multiDelete();
			}
    	});
		multiLVButtDel.setBackgroundResource(R.drawable.multi_lv_del_32);
    	LinearLayout.LayoutParams pmultiLVButtDel = new LinearLayout.LayoutParams(WC, WC);
    	pmultiLVButtDel.gravity = Gravity.LEFT;
		pmultiLVButtDel.rightMargin = 1;
		pmultiLVButtDel.leftMargin = 5;
		pmultiLVButtDel.topMargin = 1;
		pmultiLVButtDel.bottomMargin = 1;
    	multiLVButtMove = new ImageButton(this);
    	multiLVButtMove.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				moveMultiFile();
			}
    	});
		multiLVButtMove.setBackgroundResource(R.drawable.move_32);
    	LinearLayout.LayoutParams pmultiLVButtMove = new LinearLayout.LayoutParams(WC, WC);
    	pmultiLVButtMove.gravity = Gravity.LEFT;
		pmultiLVButtMove.rightMargin = 1;
		pmultiLVButtMove.leftMargin = 5;
		pmultiLVButtMove.topMargin = 1;
		pmultiLVButtMove.bottomMargin = 1;
    	multiLVButtRename = new ImageButton(this);
    	multiLVButtRename.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				openMultiRename();
			}
    	});
		multiLVButtRename.setBackgroundResource(R.drawable.multi_rename_32);
    	LinearLayout.LayoutParams pmultiLVButtRename = new LinearLayout.LayoutParams(WC, WC);
    	pmultiLVButtRename.gravity = Gravity.LEFT;
		pmultiLVButtRename.rightMargin = 1;
		pmultiLVButtRename.leftMargin = 5;
		pmultiLVButtRename.topMargin = 1;
		pmultiLVButtRename.bottomMargin = 1;
    	multiLVButtEmail = new ImageButton(this);
    	multiLVButtEmail.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				sendEmailMulti();
			}
    	});
		multiLVButtEmail.setBackgroundResource(R.drawable.multi_email_32);
    	LinearLayout.LayoutParams pmultiLVButtEmail = new LinearLayout.LayoutParams(WC, WC);
    	pmultiLVButtEmail.gravity = Gravity.LEFT;
		pmultiLVButtEmail.rightMargin = 1;
		pmultiLVButtEmail.leftMargin = 5;
		pmultiLVButtEmail.topMargin = 1;
		pmultiLVButtEmail.bottomMargin = 1;
		// The order in which buttons are added sets their left-to-right order: exit, move, rename,
		// email, delete. The rename button reuses the move button's params, which have the same
		// values.
		layoutMultiScroll.addView(multiLVButtExit, pmultiLVButtExit);
		layoutMultiScroll.addView(multiLVButtMove, pmultiLVButtMove);
		layoutMultiScroll.addView(multiLVButtRename, pmultiLVButtMove);
		layoutMultiScroll.addView(multiLVButtEmail, pmultiLVButtEmail);
		layoutMultiScroll.addView(multiLVButtDel, pmultiLVButtDel);
		layoutMultiMain.addView(scrollMulti);
	}
	
	/**
	 * Creates the player panel from scratch, with the track name on top, then elapsed time, play,
	 * stop, delete and total time, then the seek bar. It also creates the show/hide toggle image.
	 */
	private void voidContentMediaPlayer() {
		mpPlayButton = new ImageButton(this);
	    mpStopButton = new ImageButton(this);
	    mpDelButton = new ImageButton(this);
	    seekBar = new SeekBar(this);
	    nowLengthText = new TextView(this);
	    allLengthText = new TextView(this);
	    nameActiveFileText = new TextView(this);
		imageShowHideMP = new ImageView(this);
		imageShowHideMP.setBackgroundResource(R.drawable.show_hide_mp);
		imageShowHideMP.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The new state is the inverse of the saved preference, and it is written back
				// before the panel visibility changes.
				if(!preferences.getBoolean("prefShowHideMP", true)) {
					boolShowHideMP=true;
				} else {
					boolShowHideMP=false;
				}
				preferences.edit().putBoolean("prefShowHideMP", boolShowHideMP).commit();
				if(boolShowHideMP) {
	    			contentMediaPlayerLayoutV.setVisibility(LinearLayout.VISIBLE);
	    		} else {
	    			contentMediaPlayerLayoutV.setVisibility(LinearLayout.GONE);
	    		}
			}
		});
		mpPlayButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(tmpRow.size()>=1) {
					// With no row bound, play starts from the first row in the list.
					if(mpPosition<0) mpPosition=0;
					 try {
				    			playFile();
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
				}
		   }   
		});
		mpStopButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(tmpRow.size()>=1) {
					try {
						mpStop();
					} catch (Exception e) {
						e.printStackTrace();
					}   
				}
		   }
		});
		mpDelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(tmpRow.size()>=1) {
					// Delete acts only on a bound row; with nothing bound (-1) the button does
					// nothing.
					if(mpPosition>=0) {
		        		deleteFileDialog(mpPosition);
		        	}
				}
		   }
		});
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				try {
					seekBarProgressTouch(v);
				} catch (Exception e) {}
				return false;
			}
		});
		contentMediaPlayerLayoutV = new LinearLayout(this);
		contentMediaPlayerLayoutV.setOrientation(LinearLayout.VERTICAL);
		contentMediaPlayerLayoutV.setGravity(Gravity.CENTER_VERTICAL);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.fon_for_mp);
		BitmapDrawable bitmapDrawable = new BitmapDrawable(bmp);
		bitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
		contentMediaPlayerLayoutV.setBackgroundDrawable(bitmapDrawable);
	    contentMediaPlayerLayoutH = new LinearLayout(this);
	    contentMediaPlayerLayoutH.setOrientation(LinearLayout.HORIZONTAL);
	    contentMediaPlayerLayoutH.setGravity(Gravity.CENTER);
	    mpPlayButton.setBackgroundResource(R.drawable.mp_play);
      	LinearLayout.LayoutParams paramsPlayButton = new LinearLayout.LayoutParams(WC, WC);
      	paramsPlayButton.gravity = Gravity.CENTER;
		paramsPlayButton.rightMargin = 5;
		paramsPlayButton.leftMargin = 5;
		paramsPlayButton.bottomMargin = 1;
		paramsPlayButton.topMargin = 1;
		mpStopButton.setBackgroundResource(R.drawable.mp_stop);
      	LinearLayout.LayoutParams paramsStopButton = new LinearLayout.LayoutParams(WC, WC);
      	paramsStopButton.gravity = Gravity.CENTER;
		paramsStopButton.rightMargin = 5;
		paramsStopButton.leftMargin = 5;
		paramsStopButton.bottomMargin = 1;
		paramsStopButton.topMargin = 1;
		mpDelButton.setBackgroundResource(R.drawable.mp_del);
      	LinearLayout.LayoutParams paramsDelButton = new LinearLayout.LayoutParams(WC, WC);
      	paramsDelButton.gravity = Gravity.CENTER;
		paramsDelButton.rightMargin = 5;
		paramsDelButton.leftMargin = 5;
		paramsDelButton.bottomMargin = 1;
		paramsDelButton.topMargin = 1;
		LinearLayout.LayoutParams paramsSeekBar
		= new LinearLayout.LayoutParams(FP, WC);
		// A maximum of 99 lets the percentage from seekBarProgressUpdater map straight onto the
		// bar.
		seekBar.setMax(99);
		seekBar.setThumb (getResources().getDrawable(R.drawable.seek_thumb));
		seekBar.setProgressDrawable(getResources().getDrawable(R.drawable.seekbar_progress)); 
		paramsSeekBar.bottomMargin = 5;
		paramsSeekBar.topMargin = 5;
		seekBar.setPadding(21, 0, 21, 0);
		nowLengthText.setText("00:00");
		nowLengthText.setTextColor(Color.WHITE);
		nowLengthText.setTextSize(12);
		nowLengthText.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams paramsNowLengthText = new LinearLayout.LayoutParams(WC, WC);
		paramsNowLengthText.bottomMargin = 20;
		paramsNowLengthText.topMargin = 20;
		paramsNowLengthText.rightMargin = 10;
		paramsNowLengthText.leftMargin = 10;
		allLengthText.setText("00:00");
		allLengthText.setTextColor(Color.WHITE);
		allLengthText.setTextSize(12);
		allLengthText.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams paramsAllLengthText = new LinearLayout.LayoutParams(WC, WC);
		paramsAllLengthText.bottomMargin = 20;
		paramsAllLengthText.topMargin = 20;
		paramsAllLengthText.rightMargin = 10;
		paramsAllLengthText.leftMargin = 10;
		nameActiveFileText.setText("");
		nameActiveFileText.setTextColor(Color.WHITE);
		nameActiveFileText.setTextSize(12);
		nameActiveFileText.setGravity(Gravity.CENTER_HORIZONTAL);
		LinearLayout.LayoutParams paramsNameActiveFileText
		= new LinearLayout.LayoutParams(FP, WC);
		contentMediaPlayerLayoutH.addView(nowLengthText,paramsNowLengthText);
		contentMediaPlayerLayoutH.addView(mpPlayButton, paramsPlayButton);
		contentMediaPlayerLayoutH.addView(mpStopButton, paramsStopButton);
		contentMediaPlayerLayoutH.addView(mpDelButton, paramsDelButton);
		contentMediaPlayerLayoutH.addView(allLengthText,paramsAllLengthText);
		contentMediaPlayerLayoutV.addView(nameActiveFileText, paramsNameActiveFileText);
		contentMediaPlayerLayoutV.addView(contentMediaPlayerLayoutH);
		contentMediaPlayerLayoutV.addView(seekBar,paramsSeekBar);
	}
	
	/**
	 * Replaces the root layout with a new empty vertical one, so fillFolder never adds views to a
	 * layout that already has them.
	 */
	private void mainLayoutShowNull() {
		mainLayoutShow = null;
		mainLayoutShow = new LinearLayout(this);
		mainLayoutShow.setOrientation(LinearLayout.VERTICAL);
		mainLayoutShow.setGravity(Gravity.TOP);
	}
	
	/**
	 * Pauses playback if it is running and restores the row and button icons. Whether or not it
	 * was playing, it saves the position in whole seconds and the bound index for resumeTestPause;
	 * 42,900 ms is saved as 42.
	 */
	private void mpForPlayPause() {
		if(mpForPlay != null) {
			if(mpForPlay.isPlaying()) {
				mpForPlay.pause();
				try {
					// Called with false here and with true wherever playback starts, so the two
					// calls stay paired.
					FastRecord.pubPowerSave(this,false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				setBackgroundResourcempPlayButton("play");
				if(mpPosition>=0) {
					Row newRow=tmpRow.get(mpPosition);
					newRow.setResId(R.drawable.mp_play32);
					tmpRow.set(mpPosition, newRow);
					adapterForLV.notifyDataSetChanged();
				}
			}
			FastRecord.setHideRecordShowPause(mpForPlay.getCurrentPosition()/1000);
			FastRecord.setHideRecordShowPauseFile(mpPosition);
		}
	}
	
	/**
	 * Only the strings "pause" and "play" are recognised; any other value leaves the icon as it
	 * is.
	 */
	private void setBackgroundResourcempPlayButton(String tmpStr) {
		if(tmpStr.equals("pause")) {
			mpPlayButton.setBackgroundResource(R.drawable.mp_pause);
		} else if(tmpStr.equals("play")) {
			mpPlayButton.setBackgroundResource(R.drawable.mp_play);	
		}
	}
	
	/**
	 * Syncs the panel to the player: button icon, track name, total length and the start of the
	 * progress refresh. It does nothing when no player exists, and it needs mpPosition to be a
	 * valid index.
	 */
	private void activeFileUpdate() {
		if(mpForPlay !=  null) {
			if(mpForPlay.isPlaying()){
				setBackgroundResourcempPlayButton("pause");
			} else {
				setBackgroundResourcempPlayButton("play");
			}
			if(tmpRow.size()>=1) {
				Row clickRow=tmpRow.get(mpPosition);
				if(clickRow.getFile()!="null") {
					String strTmpLenght="";
					int tmpMPLenght=0;
					int tmpMPLenghtMin=0;
					int tmpMPLenghtSec=0;
					nameActiveFileText.setText(clickRow.getText());
					// The duration is kept in milliseconds for seeking; 65,000 ms shows a total of
					// "01:05".
					millsecMPLength = mpForPlay.getDuration();
					tmpMPLenght = millsecMPLength/1000;
					if(tmpMPLenght>59) {
						tmpMPLenghtMin = tmpMPLenght / 60;
						tmpMPLenghtSec = tmpMPLenght - tmpMPLenghtMin * 60;
						if(tmpMPLenghtMin<10) strTmpLenght += "0";
						strTmpLenght += Integer.toString(tmpMPLenghtMin)+":";
						if(tmpMPLenghtSec<10) strTmpLenght += "0";
						strTmpLenght += Integer.toString(tmpMPLenghtSec);
						allLengthText.setText(strTmpLenght);
					} else {
						if(tmpMPLenght<10) strTmpLenght += "0";
						strTmpLenght += Integer.toString(tmpMPLenght);
						strTmpLenght = "00:"+strTmpLenght;
						allLengthText.setText(strTmpLenght);
					}
					seekBarProgressUpdaterThrows();
				}
			}
		}
	}
	
	 /**
	  * Has three paths. A playing player is paused, and an idle player is started. With no player,
	  * a new one is created for the row at mpPosition, prepared synchronously, started, and that
	  * row is checked with the pause icon. Every path except an empty list ends in
	  * activeFileUpdate.
	  */
	 private void playFile() throws Exception {
	    	if(mpForPlay != null) {
	    		if(mpForPlay.isPlaying()) {
	    			mpForPlayPause();
	    		} else {
	    			mpForPlay.start();
	    			try {
						FastRecord.pubPowerSave(this,true);
					} catch (Exception e) {
						e.printStackTrace();
					}
					setBackgroundResourcempPlayButton("pause");
					if(mpPosition>=0) {
						Row newRow=tmpRow.get(mpPosition);
						newRow.setResId(R.drawable.mp_pause32);
						tmpRow.set(mpPosition, newRow);
						adapterForLV.notifyDataSetChanged();
					}
	    		}
	    	} else {
		    	// Returns before activeFileUpdate when the list is empty; mpPosition must already
		    	// be a valid index, or get throws.
		    	if(tmpRow.size()<1) return;
				Row clickRow=tmpRow.get(mpPosition);
		    	if(clickRow.getFile()!="null") {
		    		mpForPlay = new MediaPlayer();
		    		// The completion listener stops and releases the player once the track ends.
		    		mpForPlay.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							autoStopFile();
						}
					});
			    	try{
						mpForPlay.setDataSource(clickRow.getFile());
						mpForPlay.prepare();
						mpForPlay.start();
						if(mpPosition>=0) {
							Row newRow=tmpRow.get(mpPosition);
							newRow.setResId(R.drawable.mp_pause32);
							newRow.setCheched(true);
							tmpRow.set(mpPosition, newRow);
							adapterForLV.notifyDataSetChanged();
						}
						try {
							FastRecord.pubPowerSave(this,true);
						} catch (Exception e) {
							e.printStackTrace();
						}
			    	} catch (IOException e) {
			    		// On any setup failure the half-built player is released and set to null,
			    		// so the next tap builds a new one.
			    		myToast("Impossible to listen to this file.");
			    		mpForPlay.release();
			    		mpForPlay = null;
			    	} catch (IllegalStateException e) {
			    		myToast("Error 02: "+e.getMessage());
			    		mpForPlay.release();
			    		mpForPlay = null;
					} catch (IllegalArgumentException e) {
			    		myToast("Error 03: "+e.getMessage());
			    		mpForPlay.release();
			    		mpForPlay = null;
					} 
		    	} 
	    	}
	    	activeFileUpdate();
	    }
	 
	/**
	 * Runs when a track finishes; if storage has become unreadable, the placeholder list is shown
	 * first, and then the player is stopped.
	 */
	private void autoStopFile() {
		updateFlashAccess();
		if(!boolFlashAccess) noFlashAccess();
	    try {
			mpStop();
        } catch (Exception e) {
        	e.printStackTrace();
        }
	} 
	
	/**
	 * Stops, resets and releases the player and clears it to null. The bound row gets the play
	 * icon back but stays checked, and mpPosition is kept. The panel returns to "00:00" and zero
	 * progress.
	 */
	private void mpStop() throws Exception{
		if(mpForPlay != null) {
			try {
				mpForPlay.stop();
			} catch (IllegalStateException e) {
	    		// stop throws IllegalStateException in some player states; the toast reports it
	    		// and the reset and release still run.
	    		myToast("Error "+e.getMessage());
	    	}
			mpForPlay.reset();
			mpForPlay.release();
			mpForPlay = null;
		}
		if(mpPosition>=0) {
			Row newRow=tmpRow.get(mpPosition);
			newRow.setResId(R.drawable.mp_play32);
			tmpRow.set(mpPosition, newRow);
			adapterForLV.notifyDataSetChanged();
		}
		mpPlayButton.setBackgroundResource(R.drawable.mp_play);
		nowLengthText.setText("00:00");
		allLengthText.setText("00:00");
		seekBar.setProgress(0);
	}
	
	/**
	 * The row and its position are captured when the dialog opens; the Yes button passes them to
	 * delFile.
	 */
	private void deleteFileDialog(int position) {
		Row clickRow=tmpRow.get(position);
		final int fPosition=position;
		final Row fclickRow =clickRow;
		DialogInterface.OnClickListener yesDeleteFile = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				delFile(fclickRow.getFile(), fPosition);
			}
		};
		DialogInterface.OnClickListener noDeleteFile = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {}
		};
		new AlertDialog.Builder(this).setTitle(getString(R.string.str_dialog_delete))
				.setMessage(getString(R.string.str_dialog_delete)
						+ " "
						+ clickRow.getText() + "?")
				.setPositiveButton("Yes", yesDeleteFile)
				.setNegativeButton("No", noDeleteFile).show();
	}
	
	/**
	 * Needs write access. It stops the player first, then deletes the file and removes its row.
	 * Indices shift after a removal, so mpPosition is reset to -1 whenever write access exists,
	 * whatever the result.
	 */
	private void delFile(String delFile,int position) { 
		updateFlashAccess();
		if(boolFlashWrite) {
			try {
				mpStop();
			} catch (Exception e) {
        		e.printStackTrace();
			}
			Row clickRow=tmpRow.get(position);
			File tmpDelFile = new File(delFile);
			try {
				if(tmpDelFile.delete()){
					myToast("file "+clickRow.getText()+" deleted");
					tmpRow.remove(position);
					// Rebind the list and keep the scroll position
						int firstVisiblePosition = lv.getFirstVisiblePosition();
						// A new adapter over the same list is bound, and the first visible row is
						// restored so the view does not jump to the top.
						adapterForLV=new myAdapter(this, tmpRow);
						lv.setAdapter(adapterForLV);
						lv.setSelection(firstVisiblePosition);
				} else {
					myToast("file is not deleted");
					// A failed delete also stops the player and shows the placeholder if storage
					// has gone.
					autoStopFile();
				}
			} catch (SecurityException e) {
				myToast("bug removal: "+e.getMessage());
				autoStopFile();
			}
			mpPosition=-1;
		} else {
			myToast("no write access");
		}
	}
	
	private void moveFile(int tmpPosition) {
		// Static job fields are cleared and refilled so that the move dialog and the dismiss
		// handler below share the chosen row.
		contextJobFile = null;
    	contextJobFilePath = null;
    	contextJobFileActiveDirectory = null;
    	Row clickRow=tmpRow.get(tmpPosition);
    	contextJobFile = clickRow.getText();
    	contextJobFilePath = new File(clickRow.getFile());
		MoveFileForm moveFileDialog = new MoveFileForm(ActivityRecordShow.this);
		moveFileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Runs on any dismissal; if no directory was set, moveFileAction returns false and
				// the error toast shows.
				if(moveFileAction(contextJobFilePath, contextJobFileActiveDirectory)) {
					myToast(getString(R.string.dialog_move_file_move_finished));
					// As after a delete: the player stops and the shifted row index is cleared.
					try{mpStop();}catch (Exception e) {}
					noFlashAccess();
					mpPosition=-1;
				} else { myToast(getString(R.string.dialog_move_file_error_move)); }
			}
		});
		moveFileDialog.show();
	}
	
	/**
	 * Moves by renaming the file to newDir plus its own name. It returns false when the directory
	 * is null or not a directory, when the source is missing, or when renameTo fails.
	 */
	private boolean moveFileAction(File oldFile, File newDir) {
    	if(newDir != null && newDir.isDirectory() && oldFile.exists()) {
    		String tmpACTIVE_DIRECTORY_END = 
    				new StringBuilder().append(newDir.getAbsolutePath())
    				.append("/")
    				.append(oldFile.getName()).toString();
    		final File ACTIVE_DIRECTORY_END = new File(tmpACTIVE_DIRECTORY_END);
    		if(oldFile.renameTo(ACTIVE_DIRECTORY_END)) {
    			return true;
    		}
    	 } 
    	return false;
    }
	
	/**
	 * Collects the checked rows' files when the dialog opens, then moves them all to the directory
	 * chosen in MoveFileForm.
	 */
	private void moveMultiFile() 
	{
		int i;
		final ArrayList <File> filesForMove = new ArrayList <File>();
		if(tmpRow != null && !tmpRow.isEmpty()) {
			int iSize = tmpRow.size();
			for ( i=0; i<iSize; i++ ) { 
				Row newRow=tmpRow.get(i);
				if(newRow.getCheched()){
					filesForMove.add(new File(newRow.getFile())); } 
			}
		}
		// contextJobFile is set to "*" instead of a file name for the multi-file case.
		contextJobFile = "*";
    	contextJobFileActiveDirectory = null;
		MoveFileForm moveFileDialog = new MoveFileForm(ActivityRecordShow.this);
		moveFileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Unlike the single move, a dismissal without a directory does nothing and shows
				// no toast.
				if(contextJobFileActiveDirectory != null)
					moveMultiFileAction(filesForMove, contextJobFileActiveDirectory);
			}
		});
		moveFileDialog.show();
	}
	 private void moveMultiFileAction(ArrayList <File> filesForMove, File newDir) {
		 if(filesForMove != null) 
		 {
			 for (int i = 0; i<filesForMove.size(); i++) 
			 {
				 // The result of each move is ignored, so files that fail to move stay where they
				 // were without a message.
				 moveFileAction(filesForMove.get(i),newDir);
			 }
			 // Multi mode ends, the player stops and the list is reloaded, in that order.
			 multiLV();
			 // A pause that leaving multi mode restored belongs to the old list.
			 try{mpStop();}catch (Exception e) {}
			 noFlashAccess();
			 mpPosition=-1;
		 }
	 }
	
	private void sendEmail(int tmpPosition) {
		 Row clickRow=tmpRow.get(tmpPosition);
		 // Sends the one file as a stream list. The subject and body come from the row's display
		 // text, and the chooser title is empty.
		 Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		 emailIntent.setType("plain/text");
         emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
         emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, clickRow.getText());
         emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, clickRow.getText());
         ArrayList<Uri> uris = new ArrayList<Uri>();
         Uri u = Uri.fromFile(new File(clickRow.getFile()));
         uris.add(u);
         emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
         startActivity(Intent.createChooser(emailIntent, ""));
	}
	
    /**
     * Attaches only the checked files that still exist; the subject and body use the first checked
     * file's name even if that file is gone. Nothing is sent when no row is checked.
     */
    private void sendEmailMulti() {
    	ArrayList <File> arrayFiles = new ArrayList <File>();
		if(tmpRow != null && !tmpRow.isEmpty()) {
			int iSize = tmpRow.size();
			for (int i=0; i<iSize; i++ ) { 
				Row newRow=tmpRow.get(i);
				if(newRow.getCheched()){
					arrayFiles.add(new File(newRow.getFile())); } 
			}
		}
		if(!arrayFiles.isEmpty()) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			emailIntent.setType("plain/text");
	        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
	        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, arrayFiles.get(0).getName());
	        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, arrayFiles.get(0).getName());
	        ArrayList<Uri> uris = new ArrayList<Uri>();
			for(int i=0;i<arrayFiles.size();i++) {
				if(arrayFiles.get(i).exists()) {
					Uri u = Uri.fromFile(arrayFiles.get(i));
		            uris.add(u);
				}
			}
	        emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, uris);
	        startActivity(Intent.createChooser(emailIntent, ""));
        }
    }
    
	private void openWith(int tmpPosition) {
		Row clickRow=tmpRow.get(tmpPosition);
    	File fileOpenWith = new File(clickRow.getFile());
    	Intent intentOpenWith = new Intent();  
    	intentOpenWith.setAction(android.content.Intent.ACTION_VIEW);
    	// The MIME type is chosen from the extension; every extension other than .wav, .mp4 and
    	// .amr, including .mp3 and .ogg, is sent as "audio/3gp".
    	if(fileOpenWith.getName().endsWith(".wav")){
    		intentOpenWith.setDataAndType(Uri.fromFile(fileOpenWith), "audio/wav"); 
    	} else if (fileOpenWith.getName().endsWith(".mp4")){
        	intentOpenWith.setDataAndType(Uri.fromFile(fileOpenWith), "audio/mp4"); 
    	} else if (fileOpenWith.getName().endsWith(".amr")){
        	intentOpenWith.setDataAndType(Uri.fromFile(fileOpenWith), "audio/amr"); 
        } else {
        	intentOpenWith.setDataAndType(Uri.fromFile(fileOpenWith), "audio/3gp"); 
        }
    	startActivity(intentOpenWith);
	}
	
	private void openRename(int tmpPosition) {
		// Opens the dialog prefilled with the file's current name.
		openRename(tmpPosition,null);
	}
	
    private void openRename(int tmpPosition, String issetFileName) {
    	Row clickRow = tmpRow.get(tmpPosition);
		final File oldFile = new File(clickRow.getFile());
		final String oldName = oldFile.getName();
		final int tmpPositionFinal = tmpPosition;
		// Every listed file matched an extension, so the name has a dot; a name without one would
		// make substring throw.
		final String dotOldName = oldName.substring(oldName.lastIndexOf("."), oldName.length());
		AlertDialog.Builder alertRename = new AlertDialog.Builder(this); 
		final EditText textFileName = new EditText(this);
		// After a name clash, the rejected name is shown again so that the user can edit it.
		if(issetFileName!= null) {
			textFileName.setText(new File(issetFileName).getName());
		} else {
			textFileName.setText(oldName);
		}
		alertRename.setView(textFileName); 
		alertRename.setPositiveButton(getString(R.string.context_menu_rename_ok), 
			new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
					String tmpPath = textFileName.getText().toString().trim();
					// The old extension is added when it is missing, so "memo" for a .3gp file
					// becomes "memo.3gp" and "memo.3gp" stays as it is.
					if(!tmpPath.endsWith(dotOldName)) tmpPath += dotOldName;
					String newPath= new StringBuilder().append(oldFile.getParent())
							.append("/").append(tmpPath).toString(); 
					setRename(oldFile, newPath, tmpPositionFinal);
		    }
		}); 
		alertRename.setNegativeButton(getString(R.string.context_menu_rename_cancel), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
		        dialog.cancel(); 
		}});
		alertRename.show(); 
	}
	
	private void setRename(File oldFile, String newPath, int tmpPosition) {
		// An existing target shows a toast and reopens the dialog; otherwise the rename runs, its
		// result is ignored, and the list reloads.
		if(new File(newPath).exists()){
			Toast.makeText(this, getString(R.string.context_menu_rename_isset), 
					Toast.LENGTH_LONG).show();
			openRename(tmpPosition, newPath);
		} else {
			oldFile.renameTo(new File(newPath));
			try {
				newOpenFileTip();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Renames every checked file to one shared base name; the dialog is prefilled with the first
	 * checked file's name and nothing opens when no row is checked.
	 */
	private void openMultiRename() {
		ArrayList <File> arrayFiles = new ArrayList <File>();
		int i;
		if(tmpRow != null && !tmpRow.isEmpty()) {
			int iSize = tmpRow.size();
			for ( i=0; i<iSize; i++ ) { 
				Row newRow=tmpRow.get(i);
				if(newRow.getCheched()){
					arrayFiles.add(new File(newRow.getFile())); } 
			}
		}
		if(!arrayFiles.isEmpty()) {
			AlertDialog.Builder alertRename = new AlertDialog.Builder(this); 
			final EditText textFileName = new EditText(this);
			final ArrayList <File> arrayFilesFinal = arrayFiles;
			textFileName.setText(arrayFiles.get(0).getName());
			alertRename.setView(textFileName); 
			alertRename.setPositiveButton(getString(R.string.context_menu_rename_ok), 
				new DialogInterface.OnClickListener() { 
					public void onClick(DialogInterface dialog, int whichButton) { 
						String tmpPath = textFileName.getText().toString().trim();
						int lastDot = tmpPath.lastIndexOf(".");
						String tmpPathNoDot = tmpPath;
						// Strips the last extension from the typed text, so "talk.mp3" becomes
						// "talk". A dot at position 0 is kept, so ".mp3" stays whole.
						if(lastDot>0){
							tmpPathNoDot = tmpPath.substring(0, lastDot);
						}
						setMultiRename(arrayFilesFinal, tmpPathNoDot);
			    }
			}); 
			alertRename.setNegativeButton(getString(R.string.context_menu_rename_cancel), 
				new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int whichButton) { 
			        dialog.cancel(); 
			}});
			alertRename.show();
		}
	}
	
	/**
	 * Each existing file keeps its own extension. When the plain name is taken, it gets name(n),
	 * where the counter is shared across files. If talk.3gp exists, a.3gp becomes talk(1).3gp and
	 * b.3gp becomes talk(2).3gp. After 100 taken numbers a file stays as it is.
	 */
	private void setMultiRename(ArrayList <File> arrayFiles, String newName) {
		File newFile;
		int fileNumber=0;
		String oldDot;
		if(arrayFiles!=null && !arrayFiles.isEmpty()) {
			for(int i=0;i<arrayFiles.size();i++) { 
				if(arrayFiles.get(i).exists()){
					oldDot = arrayFiles.get(i).getName().substring(
							arrayFiles.get(i).getName().lastIndexOf("."), arrayFiles.get(i).getName().length());
					newFile = new File(new StringBuilder().append(arrayFiles.get(i).getParent()).
							append("/").append(newName).append(oldDot).toString());
					if(!newFile.exists()){
						arrayFiles.get(i).renameTo(newFile);
					} else {
						// Name taken: try numbered variants "name(n)"
						for(int a=0;a<100;a++) {
							fileNumber++;
							newFile = new File(new StringBuilder().append(arrayFiles.get(i).getParent()).append("/").
									append(newName).append("(").append(String.valueOf(fileNumber)).append(")").
									append(oldDot).toString());
							if(!newFile.exists()) {
								arrayFiles.get(i).renameTo(newFile);
								// Setting a to 100 ends the numbered search after the first free
								// name.
								a=100;
							} 
					} } }
			} 
		}
		// Multi mode ends before the player stops and the list reloads, the same order as after a
		// multi move or delete.
		multiLV();
		// A pause that leaving multi mode restored belongs to the old list.
		try{mpStop();}catch (Exception e) {}
		noFlashAccess();
	}
	
	/**
	 * Toggles multi mode. Leaving it clears every check, hides the bar, shows the panel if allowed
	 * and restores a saved pause. Entering it stops the player so that no row stays bound, clears
	 * checks and swaps the panel for the bar. Both ways rebind the long-press menu.
	 */
	private void multiLV() {
		if(MULTI_ON) {
			//LV
			clearLV();
			adapterForLV.notifyDataSetChanged();
			//Body
			MULTI_ON=false;
			layoutMultiMain.setVisibility(LinearLayout.GONE);
			if(boolShowHideMP) contentMediaPlayerLayoutV.setVisibility(LinearLayout.VISIBLE);
			//resume test
			resumeTestPause();
		} else {
			try{mpStop();}catch (Exception e) {}
			//LV
			clearLV();
			adapterForLV.notifyDataSetChanged();
			//Body
			MULTI_ON=true;
			contentMediaPlayerLayoutV.setVisibility(LinearLayout.GONE);
			layoutMultiMain.setVisibility(LinearLayout.VISIBLE);
		}
		//reset lv context menu
		setOnCreateContext();
	}
	
	/**
	 * Unchecks every row and gives it the play icon; the caller must notify the adapter for the
	 * change to show.
	 */
	private void clearLV() {
		if(tmpRow != null && !tmpRow.isEmpty()) {
			int iSize = tmpRow.size();
			for (int i=0; i<iSize; i++ ) {
				Row newRow=tmpRow.get(i);
				newRow.setCheched(false);
				newRow.setResId(R.drawable.mp_play32);
				tmpRow.set(i, newRow);
			}
		}
	}
	
	/**
	 * Counts the checked rows and asks for confirmation with that count; with none checked, no
	 * dialog appears.
	 */
	private void multiDelete() 
	{
		int i, iCountFileForDel=0;
		final ArrayList <File> filesForDel = new ArrayList <File>();
		if(tmpRow != null && !tmpRow.isEmpty()) {
			int iSize = tmpRow.size();
			for (i=0; i<iSize; i++ ) { 
				Row newRow=tmpRow.get(i);
				if(newRow.getCheched()){
					filesForDel.add(new File(newRow.getFile())); 
					iCountFileForDel++;
				} 
			}
		}
		if(iCountFileForDel>0) {
			DialogInterface.OnClickListener yesDeleteFile = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) 
				{
					multiDeleteAction(filesForDel);
				}
			};
			DialogInterface.OnClickListener noDeleteFile = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) 
				{}
			};
			new AlertDialog.Builder(this).setTitle(getString(R.string.str_dialog_delete))
			.setMessage(getString(R.string.str_dialog_delete)	+ " "
					+ String.valueOf(iCountFileForDel) + " " 
					+ getString(R.string.multi_lv_delete_files)+ "?")
			.setPositiveButton("Yes", yesDeleteFile)
			.setNegativeButton("No", noDeleteFile).show();
		}
	}
	 /**
	  * Delete results are ignored. Afterwards multi mode ends, the player stops, the list reloads,
	  * and mpPosition is cleared because the row indices have changed.
	  */
	 private void multiDeleteAction(ArrayList <File> filesForDel) {
		 if(filesForDel != null) 
		 {
			 for (int i = 0; i<filesForDel.size(); i++) 
			 {
				 filesForDel.get(i).delete();
			 }
		 }
		 multiLV();
		 // A pause that leaving multi mode restored belongs to the old list.
		 try{mpStop();}catch (Exception e) {}
		 noFlashAccess();
		 mpPosition=-1;
	 }
	 
	@Override
	public void onDestroy() {
		// Only a finishing activity saves the pause point through mpForPlayPause and releases the
		// player; when the activity is not finishing, the player is left as it is.
		if(mpForPlay != null){
			if(isFinishing() ) {
				mpForPlayPause();
				if(mpForPlay != null) {
					try {
						mpForPlay.stop();
					} catch (IllegalStateException e) {}
					mpForPlay.reset();  
					mpForPlay.release();
				}
			}
		}
		super.onDestroy();
	 }
	
	@Override
	public void onStop() {
		super.onStop();
	 }
	
	@Override
	public void onPause() {
		super.onPause();
	 }
	
	/**
	 * Builds a new row view on every call without reusing convertView. Each row shows the icon,
	 * the display text, an optional duration column and a grey background when checked.
	 */
	public class myAdapter extends BaseAdapter{
		private Context ctx;
		/**
		 * Shadows the outer WC with the same value.
		 */
		private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
		/**
		 * The same list object the activity edits, so notifyDataSetChanged shows changes made to
		 * tmpRow.
		 */
		private ArrayList<Row> tmpRow;
		public int getCount() { return tmpRow.size(); }
		public Object getItem(int i) { return tmpRow.get(i); }
		/**
		 * Positions double as ids.
		 */
		public long getItemId(int i) { return i; }
		public myAdapter(Context context, ArrayList<Row> list) { ctx=context; tmpRow=list;}
		public View getView(int position, View convertView, ViewGroup parent) {
		    LinearLayout layout= new LinearLayout(ctx);
		    layout.setOrientation( LinearLayout.HORIZONTAL );
		    layout.setGravity(Gravity.CENTER_VERTICAL);
		    Row rw = tmpRow.get(position);
		    LinearLayout layoutText= new LinearLayout(ctx);
		    layoutText.setOrientation( LinearLayout.VERTICAL );
		    layoutText.setGravity(Gravity.LEFT);
		    LinearLayout layoutTextName= new LinearLayout(ctx);
		    layoutTextName.setOrientation( LinearLayout.HORIZONTAL );
		    layoutTextName.setGravity(Gravity.CENTER_VERTICAL);
		    ImageView iv = new ImageView(ctx);
		    iv.setImageResource(rw.getDwId());
		    iv.setPadding(0, 2, 5, 0);
		    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(WC, WC);
		    param.topMargin = 5;
		    param.bottomMargin = 5;
		    TextView txv = new TextView(ctx);
		    txv.setText(rw.getText());
		    txv.setTextColor(Color.rgb(33, 33, 33));
		    txv.setTextSize(15);
		    LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(WC, WC);
		    param2.leftMargin = 5;
		    param2.topMargin = 5;
		    param2.bottomMargin = 5;
		    param2.weight=100;
		    TextView txlength = new TextView(ctx);
		    txlength.setText(rw.getLength());
		    txlength.setTextColor(Color.rgb(33, 33, 33));
		    txlength.setTextSize(12);
		    txlength.setGravity(Gravity.CENTER_VERTICAL);
			LinearLayout.LayoutParams ptxlength = new LinearLayout.LayoutParams(WC, FP);
			ptxlength.gravity = Gravity.RIGHT;
		    ptxlength.weight=1;
		    layoutTextName.addView(txv,param2);
		    // The duration column appears only when a length has been computed (not "null") and
		    // the option is on.
		    if(!rw.getLength().equals("null")&isShowLengthMediaFile) layoutTextName.addView(txlength,ptxlength);
		    layoutText.addView(layoutTextName, new LinearLayout.LayoutParams(FP, WC));
		    if(rw.getCheched()) layout.setBackgroundColor(Color.rgb(200, 200, 200));
		    layout.addView(iv, param);
		    layout.addView(layoutText, new LinearLayout.LayoutParams(FP, WC));
		    return layout;
		}	
	}
	
	/**
	 * One list entry: display text, absolute path ("null" for placeholders), length text ("mm:ss"
	 * or "null"), drawable id and checked flag. Callers change rows in place and then set the same
	 * object back.
	 */
	public class Row{
	    private String text,file,length;
	    private int resid;
	    private boolean check;
	    /**
	     * @param tx 	display text
	     * @param fl 	file path
	     * @param lg 	length text
	     * @param ch 	checked state
	     * @param id 	drawable resource id
	     */
	    Row(String tx, String fl, String lg, boolean ch, int id){ text=tx; file=fl; length=lg; resid=id; check=ch;
	    }
	    public int getDwId(){ return resid; }
	    public String getText(){ return text; }
	    public String getFile(){ return file; }
	    public String getLength(){ return length; }
	    public void setLength(String newLength){ this.length = newLength; }
	    public boolean getCheched(){ return check; }
	    public void setCheched(boolean bool) { this.check = bool; }
	    public void setResId(int iResId) { this.resid = iResId; }
	    public boolean isSelectable() { return true; }
	}
	
	/** SHOW TOAST */
	private void myToast(String tmpTextShow) {
		// The toast appears only when FastRecord.boolShowToast() returns true; otherwise the
		// message is dropped.
		if(FastRecord.boolShowToast())
		Toast.makeText(this, tmpTextShow, Toast.LENGTH_LONG).show();
	}
}
