package com.misalor.nuts;

import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import timber.log.Timber;

/**
 * Plays the splash video on a SurfaceView and reports start and completion once each to the
 * listener.
 */
public class SplashFragment extends Fragment
        implements SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;

    private SplashListener listener;

    private enum SplashState {
        NONE, STARTED, FINISHED
    }

    /**
     * Moves only forward: NONE, then STARTED, then FINISHED. The ordinal order is what
     * isStateReached relies on.
     */
    SplashState state = SplashState.NONE;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Timber.v("onCreateView called");

        View root = inflater.inflate(R.layout.splash_layout, container, false);

        SurfaceView surfaceView = root.findViewById(R.id.splash_surface);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);

        mediaPlayer = MediaPlayer.create(root.getContext(), R.raw.res_splash_v2);

        mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            setFitToFillAspectRatio(mp, width, height, surfaceView);
        });

        return root;
    }

    @Override
    public void onPause() {
        Timber.v("onPause called");
        super.onPause();
        // Leaving the screen counts as a finished splash. Start is reported first so the listener
        // always sees onSplashStart before onSplashComplete.
        notifySplashStarted();
        notifySplashCompleted();
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Timber.v("surfaceCreated called");

        mediaPlayer.setDisplay(surfaceHolder);
        mediaPlayer.setOnCompletionListener(mp -> notifySplashCompleted());
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        Timber.v("surfaceChanged called");

        // surfaceChanged can fire more than once; the video starts only while the state is still
        // NONE.
        if (isStateReached(SplashState.STARTED, "surfaceChanged: already playing")) {
            return;
        }

        mediaPlayer.start();
        notifySplashStarted();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Timber.v("surfaceDestroyed called");

        // Uses the field, not the parameter, so a second call would throw on null.
        surfaceHolder.removeCallback(this);
        surfaceHolder = null;

        releaseMediaPlayer();
    }

    public void releaseMediaPlayer() {
        if (mediaPlayer == null) {
            return;
        }

        Timber.v("releaseMediaPlayer called");

        // reset before release stops playback and clears the surface before resources are freed.
        mediaPlayer.reset();
        mediaPlayer.release();
        mediaPlayer = null;
    }

    private void notifySplashStarted() {
        Timber.v("callSplashStarted called");

        if (isStateReached(SplashState.STARTED, "callSplashStarted: already started")) {
            return;
        }

        if (listener != null) {
            // State advances only when a listener is set, so without one a later call will notify
            // again.
            listener.onSplashStart();
            state = SplashState.STARTED;
        }
    }

    private void notifySplashCompleted() {
        Timber.v("callSplashCompleted called");

        if (isStateReached(SplashState.FINISHED, "callSplashCompleted: already finished")) {
            return;
        }

        if (listener != null) {
            listener.onSplashComplete();
            state = SplashState.FINISHED;
        }
    }

    private boolean isStateReached(SplashState state, String message) {
        // Returns true if the current state is at or past the given state. For example, FINISHED
        // counts as having reached STARTED.
        if (this.state.ordinal() >= state.ordinal()) {
            Timber.d(message);
            return true;
        }
        return false;
    }

    /**
     * Adjusts the view layout to prevent stretching.
     */
    private void setFitToFillAspectRatio(MediaPlayer mp,
                                         int videoWidth, int videoHeight,
                                         SurfaceView surfaceView) {
        Timber.v("setFitToFillAspectRatio: (%d, %d)", videoWidth, videoHeight);

        if (mp == null
                || videoWidth == 0 || videoHeight == 0
                || getActivity() == null) {
            return;
        }

        Rect rectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // A status bar height of 0 is used when the platform dimension is not found.
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels - statusBarHeight;

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        // Landscape video fills the width, and portrait or square video fills the height. For
        // example, 1080 width with 1920×1080 video gives a height of 1080*1080/1920 = 607.
        if (videoWidth > videoHeight) {
            layoutParams.width = screenWidth;
            layoutParams.height = screenWidth * videoHeight / videoWidth;
        } else {
            layoutParams.width = screenHeight * videoWidth / videoHeight;
            layoutParams.height = screenHeight;
        }

        surfaceView.setLayoutParams(layoutParams);
    }

    /**
     * Must be set before playback starts, or the start and complete events are not delivered.
     */
    public void setSplashListener(SplashListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        } else {
            return false;
        }
    }
}
