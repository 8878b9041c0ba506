/*
 * Runs a recording session as an Android service. On creation it reads the user's preferences for
 * format, folder, length limit and size limit, chooses which recording service to start, and
 * starts it at once. Static fields hold this state, and static getters expose it: the next file
 * path, the extension and the limits. A one-second Timer posts to the service's handler to advance
 * the on-screen clock, check the maximum duration and act on the stop and error flags. When a cut
 * interval is set, the same handler stops recording now and then, picks a fresh file name and
 * starts again.
 */
package com.cysavik.fastrecord;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainService extends Service {


	/**
	 * Set in startRec and cleared in stopRec. onCutFiles does nothing while it is false.
	 */
	protected static boolean boolServiceRecStart = false;				// start / stop
	public static boolean extStopService = false;						// request to stop the service
	public static boolean extErrorService = false;						// request to stop recording after an error
	/**
	 * Assigned in onStartCommand. setStatusBar falls back to it when no service is passed in.
	 */
	public static Service iService; 									// started service instance
	/**
	 * Format key and file extension, kept in step by setConvertOutputFormat.
	 */
	private static String convertOutputFormat = "3gp";
	private static String strOutputFormat = ".3gp";
	/**
	 * Limit in milliseconds. Zero means no limit, because testMaxDuration checks only when it is
	 * above zero.
	 */
	private static int    iMaxDuration = 0;
	/**
	 * Limit in bytes, zero by default.
	 */
	private static long    iMaxFileSize = 0;
	protected Intent      		intentRecordService;
	/**
	 * Holds a path without extension, or "error". pathNewFileForService gets the extension
	 * appended in startRec.
	 */
	public static String        pathNewFile;
	public static String        pathNewFileForService;
	static NotificationManager  nm;
	private static SharedPreferences preferences;
	public static boolean       boolStartActivity = false;
	private static boolean        prefStatusBar = true;
	
	int     iDividedFileName;
	private int     iDividedMinute; 
	protected Timer   timerDividedMinute = new Timer();
	
	boolean boolFlashAccess = false;
	boolean boolFlashWrite = false;
	int iSampleRateInHz = 0;
	int iMinBufferSize = 0;
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		iService = this;
		// The system will not recreate the service after killing it. Stopped recordings stay
		// stopped.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		boolStartActivity = true;		
		// A stop asked for while nothing recorded must not end this new recording.
		extStopService = false;
		// Must be assigned before the static setters below, which read preferences without a null
		// check.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		setConvertOutputFormat(this);
		updatePathNewFile(this);
		setMaxDuration(this);
		setMaxFileSize(this);
		prefStatusBar = preferences.getBoolean("prefStatusBar", true);
        // "wav" picks RecordServiceWAV. Every other format picks RecordService.
        if (convertOutputFormat.equalsIgnoreCase("wav"))
        	intentRecordService = new Intent(this, RecordServiceWAV.class);
		else
			intentRecordService = new Intent(this, RecordService.class);
		pathNewFileForService = pathNewFile;
		vDividedStart();
	}

	private void vDividedStart() {
		iDividedMinute = 0;
		iDividedFileName = 0;
		// Minutes as a string. An empty value counts as 0, and a non-numeric one makes parseInt
		// throw. For example, "5" gives 5 * 60 * 1000 = 300000 ms between cuts.
		String strPrefCutFilesInMin = preferences.getString("pref_cut_value", "0");
		if (strPrefCutFilesInMin.equalsIgnoreCase(""))
			strPrefCutFilesInMin = "0";
		int prefCutFilesInMin = Integer.parseInt(strPrefCutFilesInMin);
		if (prefCutFilesInMin > 0){
			// divide the file into parts
			final int fPrefCutFilesInMin = prefCutFilesInMin * 60 * 1000;
			Runnable runnable = new Runnable() {
			    public void run() {
			    	onCutFiles(fPrefCutFilesInMin);
			    }
			};
			// Only the first cut is posted here; onCutFiles reposts the later ones. Both go to the
			// service's handler, whose callbacks onDestroy removes.
			handler.postDelayed(runnable, fPrefCutFilesInMin);
		}
		startRec();
	}

	/**
	 * Closes the current file, takes a new timestamped name, and opens a new recording under that
	 * name. It does nothing once recording has stopped, so a cut still queued after stopRec has no
	 * effect.
	 */
	private void onCutFiles(final int interval) {
		if (boolServiceRecStart) {
			stopRec();
			updatePathNewFile(this);
			try {
				// This runs on the handler's thread, so that thread is blocked for 100 ms between
				// stop and start.
				Thread.sleep(100);
			} catch (InterruptedException e) {}
			startRec();
			
			//run again
			if (interval > 59000) {
				Runnable runnable = new Runnable() {
				    public void run() {
				    	onCutFiles(interval);
				    }
				};
				handler.postDelayed(runnable, interval);
			}
		}
	}

	/**
	 * Sets both flags from the external storage state. startRec reads only boolFlashWrite.
	 */
	private void updateFlashAccess(){
		String stateFlash = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(stateFlash)) {
			// We can read and write the media
			boolFlashWrite = true;
			boolFlashAccess = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(stateFlash)) {
			// We can only read the media
			boolFlashWrite = false;
			boolFlashAccess = true;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need
			//  to know is we can neither read nor write
			boolFlashWrite = false;
			boolFlashAccess = false;
		}
	} 
	
	private void startRec() {
		updateFlashAccess();
		if (boolFlashWrite){
			// For example, the path from updatePathNewFile plus ".mp4".
			pathNewFileForService = getPathNewFile() + getStrOutputFormat();
			timerTick = new Timer();
			// The first tick comes after 1 ms, then one every 1000 ms. Each tick adds one second
			// to the clock.
			timerTick.schedule(new MyTimerTaskStart(), 1, 1000);
			boolServiceRecStart = true;
			try {
				FastRecord.pubPowerSave(this, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			startService(intentRecordService);
			if (ActivityRecordRec.boolStartActivity)
				ActivityRecordRec.buttStart.setEnabled(false);
		} else {
			myToast("no write access");
		}
	}

	private void stopRec() {
		// Cleared first, so that a cut runnable still on the handler skips its work.
		boolServiceRecStart = false;
		stopService(intentRecordService);
		try { 
				FastRecord.pubPowerSave(this, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ActivityRecordRec.boolStartActivity)
			ActivityRecordRec.buttStart.setEnabled(true);
		if (timerTick != null) {
			timerTick.cancel();
			timerTick.purge();
			timerTick = null;
		}
	}

	public static void setConvertOutputFormat(Context tmpContext) {
		// An unknown or "default" value falls back to ".3gp".
		convertOutputFormat = preferences.getString("output_format_id", "default");		
		if (convertOutputFormat.equals("default")) {
			strOutputFormat = ".3gp";
		} else {
			if (convertOutputFormat.equals("3gp")) {
				strOutputFormat = ".3gp";
			} else if (convertOutputFormat.equals("mp4")) {
				strOutputFormat = ".mp4";
			} else if (convertOutputFormat.equals("amr")) {
				strOutputFormat = ".amr";
			} else if (convertOutputFormat.equals("wav")) {
				strOutputFormat = ".wav";
			} else {
				strOutputFormat = ".3gp";
			}
		}
	}

	public static void setMaxDuration(Context tmpContext) {
		String tmpMaxDuration = preferences.getString("max_duration_id", "0");		
		if (tmpMaxDuration.equals("")) {
			tmpMaxDuration = "0";
		}
		// For example, "10" gives 10 * 60 * 1000 = 600000 ms. A non-numeric value throws
		// NumberFormatException.
		iMaxDuration = Integer.valueOf(tmpMaxDuration) * 60 * 1000;
	}

	public static void setMaxFileSize(Context tmpContext) {
		String tmpMaxFileSize = preferences.getString("max_file_size_id", "0");		
		if (tmpMaxFileSize.equals("")) {
			tmpMaxFileSize = "0";
		}
		// Megabytes to bytes, for example "5" gives 5242880. The product is computed in long, so
		// 2048 and more do not overflow. A non-numeric value throws NumberFormatException.
		iMaxFileSize = Integer.valueOf(tmpMaxFileSize) * 1024L * 1024;
	}

	@Override
	public void onDestroy() {
		stopRec();
		// Drops queued cut runnables and any tick posts not yet run.
		handler.removeCallbacksAndMessages(null);
		if (timerDividedMinute != null) {
			timerDividedMinute.cancel();
			timerDividedMinute.purge();
		}
		if (ActivityRecordRec.boolStartActivity)
			ActivityRecordRec.textTimer.setText("00:00:00");
		// Also asks the system to stop this service. This matters when onDestroy is called
		// directly from the timer tick.
		stopService(new Intent(this, MainService.class));
		try {
			finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

    /**
     * Builds a full path of "Rec_" plus the current date and time, without extension. It creates
     * the folder if needed. It returns "error" when storage is not mounted or the folder cannot be
     * made.
     */
    private static String newFileName(String tmpPath, Context ctx) {
        String strMount = Environment.getExternalStorageState();
        String tmpEndFileName;
        if (strMount.equals(Environment.MEDIA_MOUNTED)) {
            File tmpDir = new File(tmpPath);      
            if (!tmpDir.exists()) 
                tmpDir.mkdirs();
	        if (tmpDir.exists()) {
	            DateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd-(HH-mm-ss)",Locale.getDefault());
	            String prefixFileName = 
	            	"Rec_";
	            String tmpFullFileName = prefixFileName + formatDate.format(new Date());
	            tmpEndFileName = tmpDir.getAbsolutePath();
	            if (!tmpEndFileName.endsWith("/"))
	                tmpEndFileName += "/";
	            tmpEndFileName += tmpFullFileName;
	            // Names are compared only with the current extension. An existing Rec_X.wav
	            // therefore does not block Rec_X while the format is 3gp.
	            File[] files = tmpDir.listFiles();
	            for (File file : files) 
	                if (file.getAbsolutePath().equals(tmpEndFileName + strOutputFormat)) {
	                    tmpEndFileName = "";
	                    break;
	                }
	            // If a file with this name and the current extension already exists, the name
	            // gets "_1", "_2", ... below.
	            if (tmpEndFileName.equals("")) {
	                // If Rec_X.3gp and Rec_X_1.3gp exist, the loop rejects _1 and returns
	                // .../Rec_X_2. Once suffix 1001 is reached with every earlier one taken, it
	                // returns "error".
	                boolean bLike = true;
	                int iFileName = 0;
	                while (bLike) {
	                    bLike = false;
	                    iFileName++;
	            		tmpEndFileName = tmpDir.getAbsolutePath();
	            		if (!tmpEndFileName.endsWith("/"))
	                		tmpEndFileName += "/";
	            		tmpEndFileName += tmpFullFileName + "_" + Integer.toString(iFileName);
	                    for (File file : files) 
	                        if (file.getAbsolutePath().equals(tmpEndFileName + strOutputFormat)) {
	                            bLike = true;
	                            tmpEndFileName = "";
	                            break;
	                        }
	                    if (iFileName > 1000) {
	                    	return "error";
	                    }
	                }
	            }
	            if (tmpEndFileName.equals("error")) {
	            	tmpEndFileName = tmpDir.getAbsolutePath();
	        		if (!tmpEndFileName.endsWith("/"))
	            		tmpEndFileName += "/error";
	            }
	            return tmpEndFileName;
	        } else {
	        	myToast(ctx, "Path to file could not be created.");
        		tmpEndFileName = "error";
	            return tmpEndFileName;
	        }
        } else {
        	myToast(ctx, "SD Card is not mounted.  It is " + strMount + ".");
    		tmpEndFileName = "error";
            return tmpEndFileName;
        }
    }

    public static boolean boolStatusBar() {
    	return prefStatusBar;
    }
    
    /**
     * Text "stop" removes the foreground notification, or cancels the notification by id when no
     * service is known. Any other text shows the app's notification and puts the service in the
     * foreground.
     */
    public static void setStatusBar(Context context, String title, String txt, int id, Service iService) {
        try {
	        nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        if (txt.equals("stop")) {
				if (iService!=null) {
					iService.stopForeground(true);
				} else {
					if (MainService.iService!=null){
						MainService.iService.stopForeground(true);
					} else{
						nm.cancel(id);
					}
				}
	        } else {
	            Notification notification = new Notification(R.drawable.icon, context.getString(R.string.app_name), System.currentTimeMillis());
	            Intent intentNotification = new Intent(context, NotificationShow.class);
	            intentNotification.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            // Tapping the notification opens NotificationShow in a new task.
	            notification.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.notificationRecorder), PendingIntent.getActivity(context, 0, intentNotification, 0));
	            // The assignment replaces any other flags. With FLAG_INSISTENT, Android repeats
	            // the notification sound until it is cancelled or opened.
	            notification.flags = Notification.FLAG_INSISTENT;
				if (iService!=null) {
					iService.startForeground(id,notification);
				} else {
					if (MainService.iService!=null){
						MainService.iService.startForeground(id,notification);
					} else{
						nm.notify(id, notification);
					}
				}
	        }
        } catch (Exception e) {
        	// Any exception, for instance from the notification APIs, is swallowed and nothing is
        	// shown.
        	return;
        }
    }

    public static void updatePathNewFile(Context ctx) {
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
         // The folder comes from preferences. pathNewFile may become "error", and startRec would
         // still append the extension to it.
         String newPathForRecord = preferences.getString("prefWriteFolder", "/sdcard/FastRecord/");		
         pathNewFile = MainService.newFileName(newPathForRecord, ctx);		    	
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

    /**
     * Ticks once per second while recording and does all its work on the handler's thread.
     */
    class MyTimerTaskStart extends TimerTask {
        @Override
        public void run(){
            // Timer runs tasks on its own thread. Posting moves the work to the handler's thread,
            // where the TextView may be updated and the shared fields are touched from one thread
            // only.
            handler.post(new Runnable(){ 
                public void run(){
                	iSec++;
                	// Duration is checked only when a minute rolls over, so the limit acts with
                	// one-minute precision.
                	if (iSec > 59) {
                		iMin++;
            			iSec = 0;
            			testMaxDuration();
                	}
            		if (iMin > 59) {
            			iHour++;
            			iMin = 0;
            		}    	        		
        			// Hours are not capped, so 100 hours shows as "100:00:00".
        			if (iHour < 10)
        				strTmpTime = "0" + Integer.toString(iHour) + ":";
        			else
        				strTmpTime = Integer.toString(iHour) + ":";
        			if (iMin < 10)
        				strTmpTime += "0" + Integer.toString(iMin) + ":";
        			else
        				strTmpTime += Integer.toString(iMin) + ":";
        			if (iSec < 10)
        				strTmpTime += "0" + Integer.toString(iSec);
        			else
        				strTmpTime += Integer.toString(iSec);
        			if (ActivityRecordRec.boolStartActivity)
                		ActivityRecordRec.textTimer.setText(strTmpTime);
        			
        			updateFlashAccess();
        			
        	    	// Checked after testMaxDuration on the same tick. A limit reached at a minute
        	    	// boundary therefore stops the service within that tick.
        	    	if (extStopService) {
		    			extStopService = false;
		    			MainService.this.onDestroy();
        	    	}
        			
        	    	if (extErrorService) {
        	    		extErrorService = false;
        	    		// Only the recording stops. The service and its handler stay alive.
        	    		stopRec();
        	    	}
                }
            });
        }
    }
    
	protected String strTmpTime;
	/**
	 * Nothing in this class resets these counters. Across cuts they keep counting total elapsed
	 * time, and the duration limit is applied to that total.
	 */
	protected Integer iSec = 0; 
	protected Integer iMin = 0;
	protected Integer iHour = 0;
	protected Timer timerTick;
	/**
	 * Created when the service is constructed and bound to that thread's looper. Ticks and cuts
	 * all run there.
	 */
	Handler handler = new Handler();

	public static String getPathNewFile() {
		return pathNewFile;
	}

	public static String getConvertOutputFormat() {
		return convertOutputFormat;
	}
	
	public static String getStrOutputFormat() {
		return strOutputFormat;
	}

	public static long getMaxFileSize() {
		return iMaxFileSize;
	}
	
	public static int getMaxDuration() {
		return iMaxDuration;
	}

	public static boolean getBoolServiceRecStart() {
		return boolServiceRecStart;
	}
	
	public static String getPathNewFileForService() {
		return pathNewFileForService;
	}
	
	public static boolean getPrefOnOffAudioManagerModeNormal() {
		// Read fresh on each call, so preferences must already be set.
		return preferences.getBoolean("prefOnOffAudioManagerModeNormal", false);
	}
    
	private void myToast(String tmpTextShow) {
		// Shows a toast only when FastRecord.boolShowToast() returns true.
		if (FastRecord.boolShowToast())
			Toast.makeText(this, tmpTextShow, Toast.LENGTH_LONG).show();
	}

	private static void myToast(Context ctx, String tmpTextShow) {
		if (FastRecord.boolShowToast())
			Toast.makeText(ctx, tmpTextShow, Toast.LENGTH_LONG).show();
	}
    
    
	/**
	 * With a 10-minute limit, at iMin = 10 and iHour = 0 the check gives 600000 >= 600000, which
	 * sets extStopService.
	 */
	private void testMaxDuration() {
		if (getMaxDuration() > 0)
			if ((iMin + (iHour*60))*60*1000 >= getMaxDuration()) {
	    		// stop Recorder
				extStopService = true;
				myToast("File Max Duration");
			}
	}
	
}
