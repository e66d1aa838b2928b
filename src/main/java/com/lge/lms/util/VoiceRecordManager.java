package com.lge.lms.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;

public class VoiceRecordManager {
	public final static String TAG = VoiceRecordManager.class.getSimpleName();

	private static VoiceRecordManager sInstance = new VoiceRecordManager();

	public static VoiceRecordManager getInstance() {
		return sInstance;
	}

	private final static long THREAD_SLEEP_TIME = 0;
	private final static long THREAD_SLEEP_WAIT_FOR_BEEP_FINISH_TIME = 20;
	private final static int SAMPLE_RATE = 16000;
	private final static int SUB_BUFFER = 15;
	/**
	 * Each read delivers at most 800 bytes, which is 400 16-bit samples or 25 ms of audio at 16000
	 * Hz mono.
	 */
	private final static int SEND_BUFFER_SIZE = 800;

	private Context mContext = null;
	private Handler mWorkerHandler = null;
	private Looper mWorkerLooper = null;
	private Handler mReadHandler = null;
	private Looper mReadLooper = null;

	private AudioRecord mAudioRecord = null;
	private boolean mIsStarted = false;
	private boolean mIsExpired = false;

	private IAudioRecordManager mListener = null;

	public interface IAudioRecordManager {
		public void onRead(byte[] data);
		public void onExpired();
		public void onStarted();
		public void onStopped();
	}

	private VoiceRecordManager() {
	}

	/**
	 * Runs on the worker thread. Calls onStopped once and then drops the listener, so a later
	 * release does not report again.
	 */
	private void releaseAudioRecord() {
        if (mAudioRecord == null || mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            if (CLog.sIsEnabled) {
            	CLog.d(TAG, "releaseAudioRecord already released");
            }
            return;
        }

    	if (mAudioRecord != null) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "releaseAudioRecord");
			}

			if (mListener != null) {
				mListener.onStopped();
				mListener = null;
			}

    		synchronized (mAudioRecord) {
    			mAudioRecord.stop();
        		mAudioRecord.release();
    		}
        	mAudioRecord = null;
    	}

    	mIsStarted = false;
	}


	/**
	 * Starts two looper threads, one for recorder setup and teardown and one for the blocking read
	 * loop, so setup and teardown stay off the reading thread. The handlers are assigned
	 * asynchronously, so a start called right after this may see them still null.
	 */
	public void initialize(Context context) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "initialize context: " + context);
		}

		mContext = context;

		Thread workerThread = new Thread() {
			@Override
			public void run() {
		        Looper.prepare();
		        mWorkerHandler = new Handler();
		        mWorkerLooper = Looper.myLooper();
		        Looper.loop();
		    }
		};
		workerThread.setName(TAG + "Thread");
		workerThread.start();

		Thread readWorkerThread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mReadHandler = new Handler();
				mReadLooper = Looper.myLooper();
				Looper.loop();
			}
		};
		readWorkerThread.setName(TAG + "ReadThread");
		readWorkerThread.start();
	}

	public boolean isStarted() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "isStarted " + mIsStarted);
		}

		return mIsStarted;
	}

	/**
	 * Returns false for a null listener or while a session is running; otherwise setup happens
	 * asynchronously on the worker thread.
	 */
	public boolean start(final IAudioRecordManager listener) {
		if (listener == null) {
			CLog.e(TAG, "start invalid parameter");
			return false;
		}

		if (mIsStarted) {
			CLog.w(TAG, "start need to stop");
			return false;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "start");
		}

		// If initialize has not run yet, nothing is posted, but true is still returned.
		if (mWorkerHandler != null) {
			mWorkerHandler.post(new Runnable(){
				@Override
				public void run() {
					try {
						// Any recorder left from an earlier session is released first, which also
						// sends onStopped to that session's listener before the new listener
						// replaces it.
						releaseAudioRecord();

						mListener = listener;
						// The 240000-byte buffer holds 7.5 seconds at 16000 samples per second
						// times 2 bytes per sample.
						mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, (int)SAMPLE_RATE, 
								AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 240000);  // 7.5 seconds of 16-bit mono audio

						if (CLog.sIsEnabled) {
							CLog.d(TAG, "start recording");
						}

						mAudioRecord.startRecording();

						// onStarted fires only when the recorder really entered the recording
						// state; otherwise the recorder is released, and since mListener is
						// already set, that listener gets onStopped without ever getting
						// onStarted.
						if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							listener.onStarted();
						} else {
							CLog.e(TAG, "start recording fail: " + mAudioRecord.getRecordingState());
							releaseAudioRecord();
							return;
						}

						// The read loop checks this flag, so it has to be set before the read task
						// is posted.
						mIsStarted = true;

						final AudioRecord audioRecord = mAudioRecord;
						if (mReadHandler != null) {
							mReadHandler.post(new Runnable(){
								@Override
								public void run() {
									if (CLog.sIsEnabled) {
										CLog.d(TAG, "read start");
									}

									try {
										mIsExpired = false;

										byte[] sendBuffer = new byte[SEND_BUFFER_SIZE];
										while (!mIsExpired) {
											if (!mIsStarted || mAudioRecord != audioRecord) {
												break;
											}

											int numRead;
											synchronized (audioRecord) {
												if (mAudioRecord != audioRecord) {
													break;
												}
												numRead = audioRecord.read(sendBuffer, 0, SEND_BUFFER_SIZE);
											}
											// A zero or negative result (an error code from
											// AudioRecord) ends the session.
											if (numRead <= 0) {
												break;
											}

											// Each callback gets its own array sized to the bytes
											// read, because sendBuffer is reused on the next read.
											byte[] tempSend = new byte[numRead];
											System.arraycopy(sendBuffer, 0, tempSend, 0, numRead);
											
								            listener.onRead(tempSend);
										}
									} catch (Exception e) {
										CLog.exception(TAG, e);
									}

							        if (mIsExpired) {
										listener.onExpired();
									}
							        
							        // Whichever way the loop ends, this session's recorder, if
							        // still current, is released through the worker thread.
							        if (mWorkerHandler != null) {
							        	mWorkerHandler.post(new Runnable(){
							        		@Override
							        		public void run() {
							        			if (mAudioRecord == audioRecord) {
							        				releaseAudioRecord();
							        			}
							        		}
							        	});
							        }
									
									if (CLog.sIsEnabled) {
										CLog.d(TAG, "read end");
									}
								}
						    });
						}
					} catch (Exception e) {
						CLog.exception(TAG, e);
						if (mAudioRecord != null) {
							mAudioRecord.release();
							mAudioRecord = null;
						}
						mIsStarted = false;
						if (mListener != null) {
							mListener.onStopped();
							mListener = null;
						}
					}
				}
			});
		}
		
		return true;
	}

	public void stop() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "stop");
		}

		if (mWorkerHandler != null) {
			mWorkerHandler.post(new Runnable(){
				@Override
				public void run() {
					releaseAudioRecord();
				}
			});
		}

		// The flag is cleared at once so the read loop can stop before the posted release runs.
		mIsStarted = false;
	}

	public void terminate() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}
		
		stop();

		if (mReadHandler != null) {
			if (mReadLooper != null) {
				mReadLooper.quit();
				mReadLooper = null;
			}

			mReadHandler = null;
		}

		if (mWorkerHandler != null) {
			if (mWorkerLooper != null) {
				final Looper workerLooper = mWorkerLooper;
				mWorkerHandler.post(new Runnable(){
					@Override
					public void run() {
						workerLooper.quit();
					}
				});
				mWorkerLooper = null;
			}

			mWorkerHandler = null;
		}

		mContext = null;
	}
}
