package com.cysavik.fastrecord;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone as 16-bit PCM mono at 44100 Hz into a WAV file, the way RecordService
 * records the other formats: recording begins in onCreate and ends in onDestroy. The samples are
 * written on a background thread; the header's sizes are set when recording stops.
 */
public class RecordServiceWAV extends Service {

	private static final int SAMPLE_RATE = 44100;
	private static final int HEADER_SIZE = 44;

	public AudioRecord recorder;
	public static Service iService;
	private RandomAccessFile fileWav;
	private Thread threadWrite;
	private volatile boolean boolWrite = false;
	private final Handler handler = new Handler();

	public int onStartCommand(Intent intent, int flags, int startId) {
		iService = this;
		return START_NOT_STICKY;
	}

	public void onCreate() {
		super.onCreate();
		iService = this;
		try {
			startRec();
		}
		catch (Exception e) {
			myToast("Error record!");
			iErrorService();
			iStopService();
		}
	}

	private void startRec() throws Exception {
		String puthNewFile = MainService.getPathNewFileForService();
		final int iBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize);
		fileWav = new RandomAccessFile(puthNewFile, "rw");
		fileWav.setLength(0);
		writeHeader(0);
		recorder.startRecording();
		boolWrite = true;
		threadWrite = new Thread(new Runnable() {
			public void run() {
				writeSamples(iBufferSize);
			}
		});
		threadWrite.start();
		if(ActivityRecordRec.boolStartActivity) {
			ActivityRecordRec.setTextFileName(puthNewFile);
		}
		if(MainService.getPrefOnOffAudioManagerModeNormal()) {
			AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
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

	/**
	 * Runs on the writing thread until stopRec clears boolWrite. A max file size (0 = none) ends
	 * the data there, whole samples only, and stops the service as MediaRecorder's limit does.
	 */
	private void writeSamples(int iBufferSize) {
		byte[] buffer = new byte[iBufferSize];
		long maxData = MainService.getMaxFileSize() > 0 ? (MainService.getMaxFileSize() - HEADER_SIZE) & ~1L : Long.MAX_VALUE;
		long dataSize = 0;
		try {
			while (boolWrite) {
				int n = recorder.read(buffer, 0, buffer.length);
				if (n <= 0) continue;
				int toWrite = (int) Math.min(n, maxData - dataSize);
				fileWav.write(buffer, 0, toWrite);
				dataSize += toWrite;
				if (dataSize >= maxData) {
					boolWrite = false;
					handler.post(new Runnable() {
						public void run() {
							myToast("File Max Size");
							iStopService();
						}
					});
				}
			}
		} catch (IOException e) {
			boolWrite = false;
			handler.post(new Runnable() {
				public void run() {
					myToast("Error record!");
					iErrorService();
					iStopService();
				}
			});
		}
	}

	/** RIFF/WAVE header for 16-bit PCM mono at SAMPLE_RATE with dataSize bytes of samples. */
	private void writeHeader(long dataSize) throws IOException {
		ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
		header.put("data".getBytes()).putInt((int) dataSize);
		fileWav.seek(0);
		fileWav.write(header.array());
	}

	private void stopRec() throws Exception {
		boolWrite = false;
		if(recorder != null) {
			try {
				recorder.stop();
			}
			catch (IllegalStateException e) {
			}
			threadWrite.join();
			recorder.release();
			recorder = null;
			writeHeader(fileWav.length() - HEADER_SIZE);
			fileWav.close();
		}
		if(ButtonWidgetLight.boolWidgetActivity) {
			ButtonWidgetLight.setImageButtonDrawabble(2, this);
		}
	}

	private void iStopService() {
		MainService.extStopService = true;
		try {
			stopRec();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void iErrorService() {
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
		catch (Exception e) {
			e.printStackTrace();
		}
		if(MainService.boolStartActivity) {
			if(MainService.boolStatusBar()) {
				MainService.setStatusBar(this, getString(R.string.app_name), "stop", 1, iService);
			}
		}
		super.onDestroy();
	}

	private void myToast(String tmpTextShow) {
		if(FastRecord.boolShowToast())
			Toast.makeText(this, tmpTextShow, Toast.LENGTH_LONG).show();
	}
}
