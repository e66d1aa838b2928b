package com.misalor.nuts.utils.devsettings;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.utils.AssistantUtils;
import com.misalor.nuts.utils.FeatureUtils;

/**
 * Developer settings screen with one switch per optional feature; each switch starts at the
 * feature's current support state and reports every flip to mListener.
 */
public class DevSettingsFeaturingItems extends PreferenceFragmentCompat {

    public static final String PREF_KEY_LINE_LOGIN = "line_login";
    public static final String PREF_KEY_CRM_CARD = "crm_card";
    public static final String PREF_KEY_AMAZON_DRS = "amazon_drs";
    public static final String PREF_KEY_PARTS_MALL = "parts_mall";
    public static final String PREF_KEY_VOICE_ASSIST = "voice_assist";

    private Context mContext;
    private SwitchPreference mLineLogin;
    private SwitchPreference mCrmCard;
    private SwitchPreference mAmazonDRS;
    private SwitchPreference mPartsMall;
    private SwitchPreference mVoiceAssist;
    public DevSettingsFeaturingItems.OnFeaturePrefSwitchListener mListener;

    public interface OnFeaturePrefSwitchListener {
        void onLineLoginChecked(boolean b);
        void onCRMCardChecked(boolean b);
        void onAmazonDRSChecked(boolean b);
        void onPartMallChecked(boolean b);
        void onVoiceAssistChecked(boolean b);
    }

    /**
     * Only a DevSettingsPreferenceFragment is accepted here, though the field type is the listener
     * interface; it must be set before any switch is toggled, since dispatch calls mListener
     * without a null check.
     */
    public void setOnCustomPrefButtonListener(DevSettingsPreferenceFragment l){
        mListener = l;
    }

    private void initialize(){
        setLineLogin();
        setCrmCard();
        setAmazonDRS();
        setPartsMall();
        setVoiceAssist();
    }

    /**
     * Each setter assumes the preference XML defines its key; a missing key makes findPreference
     * return null and the next line throw.
     */
    private void setLineLogin(){
        mLineLogin = findPreference(PREF_KEY_LINE_LOGIN);

        mLineLogin.setChecked(FeatureUtils.isSupportLineLogin(mContext));

        handleSwitchPreference(mLineLogin);
    }

    private void setCrmCard(){
        mCrmCard = findPreference(PREF_KEY_CRM_CARD);

        mCrmCard.setChecked(FeatureUtils.isSupportWarrantyService(mContext));

        handleSwitchPreference(mCrmCard);
    }

    private void setAmazonDRS(){
        mAmazonDRS = findPreference(PREF_KEY_AMAZON_DRS);

        mAmazonDRS.setChecked(FeatureUtils.isSupportAmazonDRS(mContext));

        handleSwitchPreference(mAmazonDRS);
    }

    private void setPartsMall(){
        mPartsMall = findPreference(PREF_KEY_PARTS_MALL);

        mPartsMall.setChecked(FeatureUtils.isSupportSmartWorld(mContext));

        handleSwitchPreference(mPartsMall);
    }

    private void setVoiceAssist() {
          mVoiceAssist = findPreference(PREF_KEY_VOICE_ASSIST);
          mVoiceAssist.setChecked(AssistantUtils.isSupportVoiceAssistant(mContext));
          handleSwitchPreference(mVoiceAssist);
    }
    /**
     * The lambda captures target so dispatch can match by identity against the stored fields.
     */
    private void handleSwitchPreference(SwitchPreference target){
        target.setOnPreferenceChangeListener((pref, newValue) -> dispatchSwitchChange(target, pref, newValue));
    }

    /**
     * Anything not matched earlier is treated as the voice assist switch, so a new switch wired
     * through here needs its own branch. Returning true lets the preference store the new checked
     * state.
     */
    private boolean dispatchSwitchChange(SwitchPreference target, Preference pref, Object newValue){
        if (target == mLineLogin) {
            mListener.onLineLoginChecked((boolean) newValue);
        } else if (target == mCrmCard) {
            mListener.onCRMCardChecked((boolean) newValue);
        } else if (target == mAmazonDRS) {
            mListener.onAmazonDRSChecked((boolean) newValue);
        } else if (target == mPartsMall) {
            mListener.onPartMallChecked((boolean) newValue);
        } else {
            mListener.onVoiceAssistChecked((boolean) newValue);
        }

        return true;
    }

    @Override
    public void onAttach(Context context) {
        // mContext is set before super so it is ready when onCreatePreferences runs initialize,
        // which reads it for every switch.
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.dev_settings_featuring_items_preference, rootKey);

        // Must follow setPreferencesFromResource, because initialize looks up the preferences that
        // call inflates.
        initialize();
    }

    @Override
    public RecyclerView onCreateRecyclerView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        RecyclerView recyclerView = super.onCreateRecyclerView(inflater, parent, savedInstanceState);
        // Adds a vertical divider between rows of the preference list.
        recyclerView.addItemDecoration(new DividerItemDecoration(inflater.getContext(), DividerItemDecoration.VERTICAL));
        return recyclerView;
    }
}
