package com.misalor.nuts.utils.devsettings;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.misalor.nuts.R;
import com.misalor.nuts.utils.InjectorUtils;

/**
 * Developer settings: whether the feature switches below (DevSettingsFeaturingItems) rule over
 * the backend's configuration, and what they are set to. Kept in the public preferences, where
 * FeatureUtils and AssistantUtils read them.
 */
public class DevSettingsPreferenceFragment extends PreferenceFragmentCompat
        implements DevSettingsFeaturingItems.OnFeaturePrefSwitchListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must come before setPreferencesFromResource, so the screen's preferences are read from
        // and written to the public file, not the default one.
        getPreferenceManager().setSharedPreferencesName(InjectorUtils.PUBLIC_PREFERENCE);
        setPreferencesFromResource(R.xml.dev_settings_preference, rootKey);
    }

    /**
     * Writes straight to the public preferences; apply saves in the background.
     */
    private void put(String key, boolean value) {
        SharedPreferences preferences = InjectorUtils.getPublicSharedPreference(requireContext());
        preferences.edit().putBoolean(key, value).apply();
    }

    @Override
    public void onLineLoginChecked(boolean b) {
        put("forceLineLogin", b);
    }

    @Override
    public void onCRMCardChecked(boolean b) {
        put("forceCrmCard", b);
    }

    @Override
    public void onAmazonDRSChecked(boolean b) {
        put("forceAmazonDrs", b);
    }

    @Override
    public void onPartMallChecked(boolean b) {
        // The stored key is not named after this callback. Readers go by the key, so it must not
        // change.
        put("forceSmartWorld", b);
    }

    @Override
    public void onVoiceAssistChecked(boolean b) {
        put("forceGoogleAssistant", b);
    }
}
