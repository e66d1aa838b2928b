package com.misalor.nuts.ui.tv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Root view of the TV card. It tells its listener when it joins or leaves the window, so the card
 * listens for TV updates only while it shows.
 */
public class TVDeviceCardView extends FrameLayout {

    public interface OnTVDeviceCardViewAttachListener {
        void onAttachChanged(boolean isAttached);
    }

    private OnTVDeviceCardViewAttachListener attachListener;

    public TVDeviceCardView(Context context) {
        super(context);
    }

    public TVDeviceCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A listener set while the view is already in the window hears true at once, since it has
     * missed onAttachedToWindow.
     */
    public void setOnTVDeviceCardViewAttachListener(OnTVDeviceCardViewAttachListener listener) {
        attachListener = listener;
        if (listener != null && isAttachedToWindow()) {
            listener.onAttachChanged(true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (attachListener != null) {
            attachListener.onAttachChanged(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is told before super, so it can stop listening while the view is still
        // attached.
        if (attachListener != null) {
            attachListener.onAttachChanged(false);
        }
        super.onDetachedFromWindow();
    }
}
