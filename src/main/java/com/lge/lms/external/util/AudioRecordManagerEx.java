package com.lge.lms.external.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;

/**
 * Singleton recorder, usable only under the system uid. The worker looper thread owns the
 * AudioRecord lifecycle, and the read looper thread runs the blocking read loop.
 */
public class AudioRecordManagerEx {
    public static final String TAG = AudioRecordManagerEx.class.getSimpleName();

    private static AudioRecordManagerEx sInstance = new AudioRecordManagerEx();

    /**
     * This is a channel mask, not a count: 12 = CHANNEL_IN_LEFT (4) | CHANNEL_IN_RIGHT (8), which
     * is stereo.
     */
    private static final int CHANNEL_COUNT = 12;
    private static final int SAMPLE_RATE = 48000;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Size of each read chunk. At 48 kHz, stereo, 16-bit (192000 bytes/s), 4096 bytes is about 21
     * ms of audio.
     */
    private static final int SEND_BUFFER_SIZE = 4096;

    private Context mContext = null;

    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    private Handler mReadHandler = null;
    private Looper mReadLooper = null;

    private AudioRecord mAudioRecord = null;
    private boolean mIsStarted = false;
    private boolean mIsExpired = false;

    private AudioRecordManagerEx() {}

    public static AudioRecordManagerEx getInstance() {
        return sInstance;
    }

    private void releaseAudioRecord() {
        do {
            // This is the single exit point. Because the listener is cleared after onStopped,
            // onStopped fires at most once per session.
            if (mAudioRecord == null || mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "releaseAudioRecord already released");
                }
                break;
            }

            if (mAudioRecord != null) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "releaseAudioRecord");
                }

                if (mListener != null) {
                    mListener.onStopped();
                    mListener = null;
                }

                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
            mIsStarted = false;
        } while (false);
    }

    public void initialize(Context context) {
        if (!ExternalUtils.isSystemUid(context)) {
            CLog.w(TAG, "initialize not supported");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }
        mContext = context;

        // The handlers are assigned asynchronously on the new threads. A start or stop call right
        // after initialize may find them null and skip the work, while start still returns true.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();

                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();

        Thread readThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                mReadHandler = new Handler();
                mReadLooper = Looper.myLooper();

                Looper.loop();
            }
        };
        readThread.setName(TAG + "ReadThread");
        readThread.start();
    }

    public boolean isStarted() {
        do {
            if(mContext == null) {
                CLog.e(TAG, "isStarted not ready");
                break;
            }

            return mIsStarted;
        } while(false);

        return false;
    }

    public boolean start(final IAudioRecordManagerEx listener) {
        do {
            if(mContext == null) {
                CLog.e(TAG, "start not ready");
                break;
            }

            if(listener == null) {
                CLog.e(TAG, "start invalid parameter");
                break;
            }

            if(mIsStarted) {
                CLog.w(TAG, "start need to stop");
                break;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "start");
            }

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            do {
                                releaseAudioRecord();

                                mListener = listener;

                                int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_COUNT, AUDIO_FORMAT);
                                // Initialize audio recorder
                                mAudioRecord = new AudioRecord(8, SAMPLE_RATE, CHANNEL_COUNT, AUDIO_FORMAT, minBufferSize * 2);

                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "start recording");
                                }
                                mAudioRecord.startRecording();
                                // startRecording can fail without throwing, so the recording state
                                // is checked explicitly.
                                if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                                    CLog.e(TAG, "start recording fail: " + mAudioRecord.getRecordingState());
                                    releaseAudioRecord();
                                    break;
                                }
                                listener.onStarted();
                                mIsStarted = true;

                                if (mReadHandler != null) {
                                    mReadHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (CLog.sIsEnabled) {
                                                CLog.d(TAG, "read start");
                                            }
                                            do {
                                                try {
                                                    // Reset at the start of each session, so an earlier
                                                    // stopReading call does not end the new one.
                                                    mIsExpired = false;
                                                    int read = 0;
                                                    byte[] tempBuffer = new byte[SEND_BUFFER_SIZE];
                                                    // The loop ends on stopReading, on stop, on release,
                                                    // or when read returns 0 or a negative error code.
                                                    while (!mIsExpired && mIsStarted && mAudioRecord != null && (read = mAudioRecord.read(tempBuffer, 0, tempBuffer.length)) > 0) {
                                                        // Copied so the listener receives an exact-length
                                                        // array of its own while tempBuffer is reused.
                                                        byte[] buff = new byte[read];
                                                        System.arraycopy(tempBuffer, 0, buff, 0, read);

                                                        listener.onRead(buff);
                                                    }
                                                } catch (Exception e) {
                                                    CLog.exception(TAG, e);
                                                }

                                                // onExpired fires only when stopReading ended the
                                                // loop, and it comes before the release.
                                                if (mIsExpired) {
                                                    listener.onExpired();
                                                }
                                                // Posts the release to the worker thread, where the
                                                // listener receives onStopped.
                                                stop();
                                                if (CLog.sIsEnabled) {
                                                    CLog.d(TAG, "read end");
                                                }
                                            } while (false);
                                        }
                                    });
                                }
                            } while (false);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
            return true;
        } while(false);

        return false;
    }

    public void stop() {
        do {
            if(mContext == null) {
                CLog.e(TAG, "stop not ready");
                break;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "stop");
            }

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseAudioRecord();
                    }
                });
            }
            // Cleared immediately, so the read loop exits without waiting for the worker to run
            // the release.
            mIsStarted = false;
        } while (false);
    }

    public void stopReading() {
        do {
            if (mContext == null) {
                CLog.e(TAG, "stopReading not ready");
                break;
            }

            mIsExpired = true;
        } while (false);
    }

    public void terminate() {
        if (!ExternalUtils.isSystemUid(mContext)) {
            CLog.w(TAG, "terminate not supported");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        // The worker looper quits safely, so a release posted by stop() still runs before it ends.
        stop();
        do {
            if (mReadHandler != null) {
                if (mReadLooper != null) {
                    mReadLooper.quit();
                    mReadLooper = null;
                }
                mReadHandler = null;
            }

            if (mWorkerHandler != null) {
                if (mWorkerLooper != null) {
                    mWorkerLooper.quitSafely();
                    mWorkerLooper = null;
                }
                mWorkerHandler = null;
            }
            mContext = null;
        } while (false);
    }

    public interface IAudioRecordManagerEx {
        public void onStarted();
        public void onStopped();
        public void onRead(byte[] buff);
        public void onExpired();
    }
    /**
     * Set on the worker thread in start and cleared in releaseAudioRecord.
     */
    private IAudioRecordManagerEx mListener = null;
}
