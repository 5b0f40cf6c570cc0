package com.ixsarex.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.IOException;

/**
 * records a voice message from the microphone into an AMR file in the user's voice folder. While it
 * records, the handler gets the mic level as message what 0..13 ten times a second.
 */
public class VoiceRecorder {

	private static final String TAG = "VoiceRecorder";

	static final String EXTENSION = ".amr";

	private static final int MAX_LEVEL = 13;

	private MediaRecorder recorder;

	private volatile boolean isRecording = false;

	private long startTime;

	private String voiceFilePath = null;

	private String voiceFileName = null;

	private File file;

	private final Handler handler;

	public VoiceRecorder(Handler handler) {
		this.handler = handler;
	}

	/**
	 * starts a new recording for the conversation chatId and returns the path of its file
	 */
	public String startRecording(String appKey, String chatId, Context appContext) throws IOException {
		if (recorder != null) {
			discardRecording();
		}
		startTime = System.currentTimeMillis();
		voiceFileName = getVoiceFileName(chatId);
		file = new File(PathUtil.getInstance().getVoicePath(), voiceFileName);
		voiceFilePath = file.getAbsolutePath();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(8000);
			recorder.setAudioEncodingBitRate(64);
			recorder.setOutputFile(voiceFilePath);
			recorder.prepare();
			recorder.start();
		} catch (IOException | RuntimeException e) {
			release();
			throw e;
		}
		isRecording = true;
		final MediaRecorder current = recorder;
		new Thread(new Runnable() {
			public void run() {
				try {
					while (isRecording && recorder == current) {
						int level = current.getMaxAmplitude() * MAX_LEVEL / 0x7FFF;
						handler.sendEmptyMessage(Math.max(0, Math.min(MAX_LEVEL, level)));
						Thread.sleep(100);
					}
				} catch (Exception e) {
					EMLog.e(TAG, "mic level: " + e);
				}
			}
		}, "voice-level").start();
		EMLog.d(TAG, "start voice recording to file:" + voiceFilePath);
		return voiceFilePath;
	}

	/**
	 * stops the recording and deletes its file
	 */
	public void discardRecording() {
		release();
		if (file != null && file.exists()) {
			file.delete();
		}
	}

	/**
	 * stops the recording and returns its length in seconds; 0 when nothing was recording or it was
	 * shorter than a second (the file is then deleted)
	 */
	public int stopRecoding() {
		if (recorder == null || !isRecording) {
			return 0;
		}
		release();
		int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
		if (seconds <= 0 && file != null) {
			file.delete();
		}
		EMLog.d(TAG, "voice recording finished. seconds:" + seconds);
		return seconds;
	}

	private void release() {
		isRecording = false;
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				// stop() right after start() throws: nothing was recorded
			}
			recorder.release();
			recorder = null;
		}
	}

	public boolean isRecording() {
		return isRecording;
	}

	public String getVoiceFilePath() {
		return voiceFilePath;
	}

	/**
	 * the file name of the current recording of the conversation uid
	 */
	public String getVoiceFileName(String uid) {
		return uid + startTime + EXTENSION;
	}

}
