package com.misalor.nuts.ui.tv;

import android.content.Context;
import android.content.res.Resources;
import android.databinding.BaseObservable;
import android.graphics.drawable.Drawable;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.stateData.TVStateData;
import com.misalor.nuts.utils.ResourceUtils;

/**
 * Observable state for the TV card; setters without notifyChange only reach the UI when a later
 * notifying call runs.
 */
public class TVCardViewData extends BaseObservable {

    public Drawable powerDrawable;
    public Drawable muteDrawable;
    public String inputStatus;
    public String statusGuide;
    public String muteDescription;

    public boolean showRemote;
    public boolean enableRemote;
    public boolean showInput;

    private final Context context;
    private final Resources resources;

    private boolean muted = false;

    TVCardViewData(Context context) {
        this.context = context;
        resources = context.getResources();
    }

    /**
     * Only CONNECTED and DISCONNECTED change the text; any other state keeps the previous
     * inputStatus but still notifies.
     */
    public void setStateData(TVStateData stateData) {
        if (stateData.state() == TVStateData.TV_STATE.CONNECTED) {
            // The "on" text is upper-cased while the "off" text is shown as the resource gives it.
            setInputStatus(
                    stateData.powerStatus() ? resources.getString(R.string.tv_power_status_on).toUpperCase() :
                            resources.getString(R.string.tv_power_status_off));
        } else if (stateData.state() == TVStateData.TV_STATE.DISCONNECTED) {
            setInputStatus(resources.getString(R.string.tv_disconnected));
        }

        notifyChange();
    }

    private void setInputStatus(String input) {
        inputStatus = input;
    }

    public void setStatusGuide(String statusGuide) {
        this.statusGuide = statusGuide;

        notifyChange();
    }

    /**
     * The next three setters do not notify; pair them with setStateData or setStatusGuide to
     * refresh bindings.
     */
    public void setShowInput(boolean enable) {
        showInput = enable;
    }

    public void setShowRemote(boolean enable) {
        showRemote = enable;
    }

    public void setEnableRemote(boolean enable) {
        enableRemote = enable;
    }

    /**
     * Records the state read by setMuteDescription; call this first so the description matches.
     */
    public void setMuteButton(boolean status) {
        muted = status;
        muteDrawable = status ? ResourceUtils.getDrawable(context, R.drawable.btn_mute_on_card) :
                ResourceUtils.getDrawable(context, R.drawable.btn_mute_off_card);
    }

    /**
     * The description names the action a tap would do, so muted maps to the "mute off" string.
     */
    public void setMuteDescription() {
        muteDescription = muted ? context.getString(R.string.accessibility_tv_mute_off) :
                context.getString(R.string.accessibility_tv_mute_on);
        notifyChange();
    }

    /**
     * Despite the getter name this also stores the drawable in powerDrawable, without notifying.
     */
    public Drawable getPowerButton(boolean status) {
        powerDrawable = status ? ResourceUtils.getDrawable(context, R.drawable.btn_power_on) :
                ResourceUtils.getDrawable(context, R.drawable.btn_power_off);
        return powerDrawable;
    }
}
