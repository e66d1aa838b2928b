package com.misalor.nuts.ui.tv;

import android.databinding.BaseObservable;
import android.databinding.Bindable;

/**
 * State of the remote's number pad: its keys work only while the TV is connected and on.
 */
public class TVNumberViewData extends BaseObservable {
    public boolean buttonEnable;

    /**
     * notifyChange refreshes every binding of this object, not only the button state.
     */
    public void setButtonEnable(boolean isEnable) {
        this.buttonEnable = isEnable;
        notifyChange();
    }

    @Bindable
    public boolean getButtonEnable() {
        return buttonEnable;
    }
}
