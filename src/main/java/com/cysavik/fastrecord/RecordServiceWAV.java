/*
 * Captures raw microphone samples with AudioRecord and streams them into a WAV file. The calls
 * must run in a fixed order. startRec writes a header with zero sizes and starts capture and then
 * the writer thread. writeSamples appends after the header for as long as boolWrite holds. stopRec
 * clears the flag, joins the thread and rewrites the header from the file's final length. Stops
 * that start on the writer thread are posted through handler.
 */
package com.cysavik.fastrecord;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone as 16-bit PCM mono at 44100 Hz into a WAV file. It is RecordService with
 * another recorder: recording begins in onCreate and ends in onDestroy, and the stop, error and
 * notification handling are RecordService's. The samples are written on a background thread; the
 * header's sizes are set when recording stops.
 */
public class RecordServiceWAV extends RecordService {

	/**
	 * With 16-bit mono, each sample takes 2 bytes, so one second of audio is 88200 bytes.
	 */
	private static final int SAMPLE_RATE = 44100;
	/**
	 * RIFF chunk (12 bytes) + fmt chunk (24) + data chunk header (8) = 44 bytes.
	 */
	private static final int HEADER_SIZE = 44;

	private AudioRecord audioRecord;
	private RandomAccessFile fileWav;
	private Thread threadWrite;
	/**
	 * volatile so that the writer thread sees the false set by stopRec or by itself and leaves its
	 * loop.
	 */
	private volatile boolean boolWrite = false;
	/**
	 * Created while the service is constructed, so it posts to that thread's looper; the writer
	 * uses it so that the toast and the stop never run on the writer thread.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void startRec() throws Exception {
		String puthNewFile = MainService.getPathNewFileForService();
		final int iBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, iBufferSize);
		fileWav = new RandomAccessFile(puthNewFile, "rw");
		// Truncates any earlier file at this path, so no old bytes can trail the new data.
		fileWav.setLength(0);
		// Reserves the first 44 bytes; the write leaves the file pointer at 44, so the samples are
		// appended right after the header.
		writeHeader(0);
		// Capture starts before the thread does, so the thread's first read already has a
		// recording source.
		audioRecord.startRecording();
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
		// The cap counts the whole file, so the header is subtracted and the result rounded down
		// to an even count, which is whole samples: a max of 1001 gives (1001 - 44) & ~1 = 956
		// data bytes. With no max, the cap is Long.MAX_VALUE.
		long maxData = MainService.getMaxFileSize() > 0 ? (MainService.getMaxFileSize() - HEADER_SIZE) & ~1L : Long.MAX_VALUE;
		long dataSize = 0;
		try {
			while (boolWrite) {
				int n = audioRecord.read(buffer, 0, buffer.length);
				// A read of zero or an error code writes nothing, and the loop reads again until
				// boolWrite is cleared.
				if (n <= 0) continue;
				// Writes only what still fits under the cap. When the room left is larger than n,
				// the min is n, so the cast to int stays in range.
				int toWrite = (int) Math.min(n, maxData - dataSize);
				fileWav.write(buffer, 0, toWrite);
				dataSize += toWrite;
				// The flag is cleared here so the loop ends at once; the stop itself runs later on
				// the handler's thread.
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
			// A failed write ends the loop the same way and posts the error and the stop.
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
		// The RIFF size counts everything after its own first 8 bytes: 36 + dataSize, so 88200
		// data bytes give 88236.
		header.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
		// fmt chunk: size 16, format 1 (PCM), 1 channel, the sample rate, byte rate SAMPLE_RATE *
		// 2 = 88200, block align 2, and 16 bits per sample.
		header.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
		header.put("data".getBytes()).putInt((int) dataSize);
		// Seeking to 0 moves the write position, so this must never run while the writer is
		// appending. It runs only before the thread starts and after it has been joined.
		fileWav.seek(0);
		fileWav.write(header.array());
	}

	@Override
	protected void stopRec() throws Exception {
		boolWrite = false;
		if(audioRecord != null) {
			try {
				// stop throws IllegalStateException when the recorder is not recording; the
				// exception is swallowed so that the join, the release and the header rewrite
				// still happen.
				audioRecord.stop();
			}
			catch (IllegalStateException e) {
			}
			// Waits for the last write, so the length read below counts every sample and the
			// rewrite does not race an append.
			threadWrite.join();
			audioRecord.release();
			audioRecord = null;
			// The data size comes from the file itself: an 88244-byte file gives 88200 bytes,
			// which is one second.
			writeHeader(fileWav.length() - HEADER_SIZE);
			fileWav.close();
		}
		if(ButtonWidgetLight.boolWidgetActivity) {
			ButtonWidgetLight.setImageButtonDrawabble(2, this);
		}
	}
}
