package com.misalor.nuts.ui.drawer;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;

/**
 * Spinner that reports when its popup opens and closes, so a listener can react without the
 * platform offering such callbacks directly.
 */
public class DrawerHomeSpinner extends AppCompatSpinner {

    public interface OnSpinnerEventsListener {
        void onSpinnerOpened(DrawerHomeSpinner spinner);
        void onSpinnerClosed(DrawerHomeSpinner spinner);
    }

    private OnSpinnerEventsListener mListener;
    private boolean isOpened = false;

    /**
     * Only acts while a popup is believed open. The closed event is fired before detaching so the
     * listener sees the close while the view is still attached.
     */
    public void closePopup() {
        if (isOpened) {
            performClosedEvent();
            onDetachedFromWindow();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasBeenOpened) {
        super.onWindowFocusChanged(hasBeenOpened);
        // The popup takes window focus while shown. Regaining focus while isOpened is set means
        // the popup has just been dismissed, so this is treated as the close.
        if (isOpened && hasBeenOpened) {
            performClosedEvent();
        }
    }

    @Override
    public boolean performClick() {
        // register that the Spinner was opened so we have a status
        // indicator for the activity(which may lose focus for some other reasons)
        isOpened = true;
        // The listener is optional. With none set, only the isOpened flag changes.
        if (null != mListener) {
            mListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    /**
     * Clears the open flag first so a repeated focus change does not report a second close.
     */
    public void performClosedEvent() {
        isOpened = false;
        if (null != mListener) {
            mListener.onSpinnerClosed(this);
        }
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
        mListener = onSpinnerEventsListener;
    }

    public DrawerHomeSpinner(@NonNull Context context) {
        super(context);
    }

    public DrawerHomeSpinner(@NonNull Context context, int mode) {
        super(context, mode);
    }

    public DrawerHomeSpinner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerHomeSpinner(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DrawerHomeSpinner(@NonNull Context context, @Nullable AttributeSet attrs,
                       int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    public DrawerHomeSpinner(@NonNull Context context, @Nullable AttributeSet attrs,
                       int defStyleAttr, int mode, Resources.Theme popupTheme) {
        super(context, attrs, defStyleAttr, mode, popupTheme);
    }

}
