/*
 * Checks that recording with output format "wav" writes the microphone's bytes after a 44-byte PCM
 * header. micGives sets what ShadowAudioRecord hands to the recorder; recordWav sets the format,
 * presses Start and runs the started services. The tests then poll the file's size from the
 * outside, because recording runs on its own thread.
 */
package com.cysavik.fastrecord;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Output format "wav" records a valid PCM WAV file. */
public class WavTest extends AppTest {

	/** Hands out the given samples, then silence that never arrives (reads of nothing). */
	private static void micGives(final byte[] samples) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// given counts the bytes handed out so far; reads are synchronized because the
			// recording thread calls them.
			int given = 0;

			@Override
			public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// With null samples every read reports a full buffer; once the samples run out,
				// each read returns 0.
				int n = samples == null ? size : Math.min(size, samples.length - given);
				if (samples != null)
					System.arraycopy(samples, given, buffer, offset, n);
				given += n;
				return n;
			}
		});
	}

	@After
	public void clearMic() {
		ShadowAudioRecord.clearSource();
	}

	private ServiceController<RecordServiceWAV> recordWav() {
		prefs.edit().putString("output_format_id", "wav").commit();
		recTab(launch()).findViewById(R.id.buttStart).performClick();
		runStarted(MainService.class);
		return runStarted(RecordServiceWAV.class);
	}

	private static void waitForSize(File file, long size) throws InterruptedException {
		// Waits up to 2 seconds (200 times 10 ms) and returns even if the size is never reached.
		for (int i = 0; i < 200 && file.length() < size; i++)
			Thread.sleep(10);
	}

	@Test
	public void recordingGivesAValidWavFileOfTheSamples() throws Exception {
		byte[] samples = new byte[10000];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (byte) (i * 7);
		micGives(samples);
		ServiceController<RecordServiceWAV> wav = recordWav();
		File file = new File(MainService.getPathNewFileForService());
		waitForSize(file, 44 + samples.length);
		// Destroying the service ends the recording, which has to finish the header before the
		// file is read.
		wav.destroy();

		byte[] bytes = Files.readAllBytes(file.toPath());
		ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(bytes, 0, 4));
		// The RIFF size counts everything after its first 8 bytes: 36 header bytes plus 10000 data
		// bytes gives 10036.
		assertEquals(36 + samples.length, header.getInt(4));
		assertEquals("WAVEfmt ", new String(bytes, 8, 8));
		assertEquals(16, header.getInt(16));
		// Format 1 is PCM, with one channel at 44100 Hz and 16 bits; the byte rate is 44100 × 2 =
		// 88200 and a block is 2 bytes.
		assertEquals(1, header.getShort(20));
		assertEquals(1, header.getShort(22));
		assertEquals(44100, header.getInt(24));
		assertEquals(88200, header.getInt(28));
		assertEquals(2, header.getShort(32));
		assertEquals(16, header.getShort(34));
		assertEquals("data", new String(bytes, 36, 4));
		assertEquals(samples.length, header.getInt(40));
		assertArrayEquals(samples, Arrays.copyOfRange(bytes, 44, bytes.length));
	}

	@Test
	public void maxFileSizeEndsTheRecordingThere() throws Exception {
		// "1" caps the file at 1 MiB, which is 1048576 bytes including the header.
		prefs.edit().putString("max_file_size_id", "1").commit();
		micGives(null);
		recordWav();
		File file = new File(MainService.getPathNewFileForService());
		waitForSize(file, 1024 * 1024);
		// The short sleep and idle() give the stop that follows the cap time to run on the main
		// looper.
		Thread.sleep(50);
		idle();

		assertTrue(MainService.extStopService);
		assertEquals(1024 * 1024, file.length());
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// At the cap the data size is 1048576 − 44 = 1048532 and the RIFF size is 1048576 − 8 =
		// 1048568.
		assertEquals(1024 * 1024 - 44, header.getInt(40));
		assertEquals(1024 * 1024 - 8, header.getInt(4));
	}
}
