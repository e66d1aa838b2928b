package com.lge.lms.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Singleton wrapping SpeechRecognizer. The recognizer is created, used and destroyed on the
 * supplied main handler, while results are delivered to the listener on a private worker thread.
 */
public class SttManager {
    public static final String TAG = SttManager.class.getSimpleName();

    public interface ISttManager {
        void onResult(boolean isResult, ArrayList<String> result);
    }

    private static SttManager sInstance = new SttManager();
    private Context mContext = null;
    private Handler mMainHandler = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private SpeechRecognizer mSpeechRecognizer = null;
    private boolean mIsStarted = false;
    private RecognitionListener mRecognitionListener = new RecognitionListener() {
        @Override
        public void onBeginningOfSpeech() {
        }

        @Override
        public void onBufferReceived(byte[] bytes) {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(int i) {
            CLog.e(TAG, "onError error: " + i);
            // The flag is cleared and the recognizer's release queued before the listener is
            // called, so start() may be called from the listener callback.
            mIsStarted = false;
            stop();
            // Unlike onResults, neither mWorkerHandler nor mISttManager is null-checked here.
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mISttManager.onResult(false, null);
                }
            });
        }

        @Override
        public void onEvent(int i, Bundle bundle) {
            CLog.e(TAG, "onEvent eventType: " + i);
        }

        @Override
        public void onPartialResults(Bundle bundle) {
            CLog.e(TAG, "onPartialResults partialResults: " + bundle);
        }

        @Override
        public void onReadyForSpeech(Bundle bundle) {
        }

        @Override
        public void onResults(final Bundle bundle) {
            if (CLog.sIsEnabled) CLog.d(TAG, "onResults results: " + bundle);
            mIsStarted = false;
            stop();
            // A null bundle produces no callback at all, so the listener may never hear back for
            // that session.
            if (bundle != null) {
                final ArrayList<String> result = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (CLog.sIsEnabled) CLog.d(TAG, "onResults result: " + result);
                if (mISttManager != null && mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mISttManager.onResult(true, result);
                        }
                    });
                }
            }
        }

        @Override
        public void onRmsChanged(float v) {
        }
    };
    private ISttManager mISttManager = null;

    private SttManager() {
    }

    public static SttManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context, Handler handler) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context);
        mContext = context;
        mMainHandler = handler;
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
    }

    public boolean isStarted() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isStarted " + mIsStarted);
        return mIsStarted;
    }

    public boolean start(ISttManager listener) {
        if (listener == null) {
            CLog.e(TAG, "start invalid parameter");
            return false;
        }
        if (mIsStarted == true) {
            CLog.w(TAG, "start need to stop");
            return false;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "start");
        mISttManager = listener;
        // SpeechRecognizer must be used from the main thread, so creation happens on the main
        // handler and start() returns before listening begins.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
                    mSpeechRecognizer.setRecognitionListener(mRecognitionListener);
                    Locale locale = mContext.getResources().getConfiguration().locale;
                    String country = locale.getCountry();
                    String language = locale.getLanguage();
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    // Plain strings are used for the calling package and language extras. The
                    // language tag is built as language-country, for example "en" and "US" give
                    // "en-US"; an empty country yields a trailing dash such as "en-".
                    intent.putExtra("calling_package", mContext.getPackageName());
                    intent.putExtra("android.speech.extra.LANGUAGE", language + "-" + country);
                    mSpeechRecognizer.startListening(intent);
                } catch (Exception e) {
                    // A failure here is only logged; mIsStarted still becomes true and no listener
                    // callback follows, so stop() is needed to start again.
                    CLog.exception(TAG, e);
                }
            }
        });
        // Set immediately, before the posted runnable runs, so a second start() is rejected at
        // once.
        mIsStarted = true;
        return true;
    }

    public void stop() {
        if (CLog.sIsEnabled) CLog.d(TAG, "stop");
        // Runs on the main handler; mSpeechRecognizer is null when creation failed or stop()
        // already ran, making repeated calls harmless.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mSpeechRecognizer != null) {
                        mSpeechRecognizer.stopListening();
                        mSpeechRecognizer.destroy();
                        mSpeechRecognizer = null;
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
        mIsStarted = false;
    }

    /**
     * mMainHandler and any active recognizer are left untouched; call stop() first.
     */
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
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
