/*
 * Records microphone audio to a file as soon as the service is created, taking the path, container
 * format and size and time limits from static getters on MainService. onCreate calls startRec,
 * which configures and starts a MediaRecorder and registers its listeners. Limit, info and error
 * events all go to iStopService, which sets a stop flag and releases the recorder through stopRec.
 * State is shared through static fields, and flags on MainService, ActivityRecordRec and
 * ButtonWidgetLight decide which UI is updated.
 */
package com.cysavik.fastrecord;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.IBinder;
import android.widget.Toast;

public class RecordService extends Service  {

	public MediaRecorder recorder;
	public static String prefixFileNameActionRec = "Rec_";
	/**
	 * Set in both onCreate and onStartCommand; onDestroy calls stopForeground on it and passes it
	 * to setStatusBar.
	 */
	public static Service iService;
		
	public int onStartCommand(Intent intent, int flags, int startId) {
		iService = this;
		// START_NOT_STICKY means the system does not recreate the service after killing it, so
		// recording does not resume on its own.
		return START_NOT_STICKY;
	}
	
	public void onCreate() {
	    super.onCreate();
	    iService = this;
	    try {
	    	// Recording starts in onCreate, so it runs once per service instance; repeated start
	    	// requests only reach onStartCommand.
	    	startRec();
	    } 
	    catch (Exception e) {
			myToast("Error record!");			
			iErrorService();
			iStopService();
	    } 
	}
	
	protected void startRec() throws Exception {
		String puthNewFile = MainService.getPathNewFileForService();
		String convertOutputFormat = MainService.getConvertOutputFormat();
    	int iMediaRecorderOutputFormat;
    	// A null format string throws here, and onCreate reports it as a record error. For
    	// example, "mp4" gives MPEG_4, while any unknown string falls back to 3GP.
    	if(convertOutputFormat.equals("3gp")) iMediaRecorderOutputFormat  = MediaRecorder.OutputFormat.THREE_GPP;  		
    	else if(convertOutputFormat.equals("mp4")) iMediaRecorderOutputFormat  = MediaRecorder.OutputFormat.MPEG_4;  		
    	else if(convertOutputFormat.equals("amr")) iMediaRecorderOutputFormat  = MediaRecorder.OutputFormat.AMR_NB;  		
    	else iMediaRecorderOutputFormat = MediaRecorder.OutputFormat.THREE_GPP;  		
		recorder = null;
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// MediaRecorder needs this order: source, format, encoder, limits, output file, prepare,
		// start. Calling these out of order raises IllegalStateException.
		recorder.setOutputFormat(iMediaRecorderOutputFormat);
		// The encoder is AMR_NB whatever container was chosen.
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		// A limit of zero or below is left unset, so the recording runs until it is stopped.
		if(MainService.getMaxDuration() > 0)
			recorder.setMaxDuration(MainService.getMaxDuration());
		if(MainService.getMaxFileSize() > 0)
			recorder.setMaxFileSize(MainService.getMaxFileSize());			
		recorder.setOutputFile(puthNewFile);
		recorder.prepare();
		recorder.start();
		if(ActivityRecordRec.boolStartActivity) {
			ActivityRecordRec.setTextFileName(puthNewFile);
		}
		if(MainService.getPrefOnOffAudioManagerModeNormal()) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}				
		recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() { 
			@Override 
			public void onInfo(MediaRecorder mr, int what, int extra) { 
			    switch (what){ 
				case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN: 
					myToast("Unknown Error");
					iErrorService();
					iStopService();
					break; 
				// Reaching a limit stops the recording without setting the error flag, unlike the
				// unknown-info and error cases.
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED: 
					myToast("File Max Duration");
					iStopService();
					break; 
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED: 
					myToast("File Max Size");
					iStopService();
					break; 
			   } 
			} 
		});
		recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() { 
			@Override
			public void onError(MediaRecorder mr, int what, int extra) {
				switch (what){ 
				case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN: 
					myToast("Error Unknown"); 
					iErrorService();
					iStopService();
					break;
				}
			}				
		});									
		if(ButtonWidgetLight.boolWidgetActivity) {
			ButtonWidgetLight.setImageButtonDrawabble(1, this);
		}
		if(MainService.boolStatusBar()) {
			MainService.setStatusBar(this, 
				getString(R.string.app_name), 
				getString(R.string.app_name)+" 'start'", 
				1, 
				iService);
		}	
	}
		
	protected void stopRec() throws Exception {
		// stop() throws IllegalStateException if recording never started, and a RuntimeException
		// if no audio came in yet; both are ignored so reset() and release() still run.
		try {  
			if(recorder!=null) 
				recorder.stop();
		} 
		catch (RuntimeException e)  { 
		} 	
	    try {
	    	if(recorder!=null) {
	    		// reset() comes before release(); after release() the object cannot be used again.
	    		recorder.reset(); 
	    		recorder.release();
	    	}
	    	finalize();  
	    } 
	    catch(IllegalStateException e) {
	    	myToast("Error 04: "+e.getMessage());
	    	iStopService();
	    }	
	    catch(IllegalArgumentException e) {
	    	myToast("Error 05: "+e.getMessage());
	    } 
	    catch (Throwable e) {
	    	myToast("Error 06: "+e.getMessage());
		}
	    // Nulling the field makes a second stopRec call skip the recorder calls, for example when
	    // a stop from a listener is followed by onDestroy.
	    recorder=null; 
	    if(ButtonWidgetLight.boolWidgetActivity) {
	    	ButtonWidgetLight.setImageButtonDrawabble(2, this);
	    }	
	}
	
	protected void iStopService() {
		// The flag is set before stopping, so it is raised even if stopRec fails.
		MainService.extStopService = true;
		try {
			stopRec();
		} catch (Exception e1) {
			try {
				finalize();
			} catch (Throwable e) {
				e1.printStackTrace();
			}
		}
	}
	
	protected void iErrorService() {
		MainService.extErrorService = true;
		if(ButtonWidgetLight.boolWidgetActivity) {
			ButtonWidgetLight.setImageButtonDrawabble(2, this);
		}			
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onDestroy() {
	    try {
	    	stopRec();
	    	iService.stopForeground(true);
	    } 
	    catch (Exception e1) {
			try {
				finalize();
			} catch (Throwable e) {
				e1.printStackTrace();
			}
	    } 
	    // The status bar shows "stop" only while MainService reports its activity as started.
	    if(MainService.boolStartActivity) {
			if(MainService.boolStatusBar()) {
				MainService.setStatusBar(this, getString(R.string.app_name), "stop", 1, iService);
			}		
		}			
	    super.onDestroy();
	}
	
	protected void myToast(String tmpTextShow) {
		// Toasts appear only when FastRecord.boolShowToast() returns true.
		if(FastRecord.boolShowToast())
			Toast.makeText(this, tmpTextShow, Toast.LENGTH_LONG).show();
	}  	
	
}
