package com.lge.lms.util;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;

import java.util.concurrent.CountDownLatch;

/**
 * Singleton holding a single focus request and a dedicated looper thread that receives
 * focus-change callbacks on API 26 and above.
 */
public class AudioFocusManager {

    public static final String TAG = AudioFocusManager.class.getSimpleName();
    private static AudioFocusManager sInstance = new AudioFocusManager();

    private Context mContext = null;

    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    private AudioFocusRequest mAudioFocusRequest = null;
    private AudioManager mAudioManager = null;

    // Listener used for the pre-O request, so the same one can be abandoned later
    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener = null;

    public interface IAudioFocusManager {
        void onLossFocus();
    }

    private AudioFocusManager() {}

    public static AudioFocusManager getInstance() {
        return sInstance;
    }

    /**
     * Abandons whichever request was last made for this API level; if none was made, the null
     * request or listener goes to AudioManager and any exception is logged.
     */
    public void abandonAudioFocus() {
        if (mContext == null) {
            CLog.w(TAG, "requestAudioFocus not ready");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "abandonAudioFocus");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mAudioManager.abandonAudioFocusRequest(mAudioFocusRequest);
            } else {
                mAudioManager.abandonAudioFocus(mFocusChangeListener);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    public void initialize(Context context) {
        mContext = context;
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + mContext);

        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        // The handler is created on the worker thread; initialize waits until that thread has
        // set it, so a request made right after initialize gets a valid handler.
        final CountDownLatch latch = new CountDownLatch(1);
        final Thread thread = new Thread() {
            public void run() {
                Looper.prepare();

                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                latch.countDown();

                Looper.loop();
            }
        };

        thread.setName(TAG + "Thread");
        thread.start();

        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void requestAudioFocus(final IAudioFocusManager listener) {
        if (mContext == null) {
            CLog.w(TAG, "requestAudioFocus not ready");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "requestAudioFocus");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                // Delayed gain is accepted, so the request can return AUDIOFOCUS_REQUEST_DELAYED
                // and focus is granted later.
                mAudioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(playbackAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                                if (CLog.sIsEnabled) CLog.d(TAG, "requestAudioFocus onAudioFocusChange focusChange: " + focusChange);

                                // Negative values are the AUDIOFOCUS_LOSS constants (loss,
                                // transient, can-duck), and all of them are reported as loss.
                                if (focusChange < 0) {
                                    if (listener != null) {
                                        listener.onLossFocus();
                                    }
                                }
                            }
                        }, mWorkerHandler)
                        .build();

                int ret = mAudioManager.requestAudioFocus(mAudioFocusRequest);
                if (CLog.sIsEnabled) CLog.d(TAG, "requestAudioFocus result: " + ret);
            } else {
                // Kept in a field because pre-O abandonAudioFocus must be given the same listener
                // instance.
                mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {
                        if (CLog.sIsEnabled) CLog.d(TAG, "requestAudioFocus onAudioFocusChange focusChange: " + focusChange);

                        if (focusChange < 0) {
                            if (listener != null) {
                                listener.onLossFocus();
                            }
                        }
                    }
                };
                // Pre-O callbacks are not bound to the worker handler.
                mAudioManager.requestAudioFocus(mFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Abandons focus before quitting the looper; after mContext is cleared, request and abandon
     * calls only log a warning and return.
     */
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");

        abandonAudioFocus();

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }

            mWorkerHandler = null;
        }

        mContext = null;
    }
}
