package com.misalor.nuts.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.Locale;

/**
 * An activity that follows the system language: when it changes (while the activity runs or while
 * it is in the background) {@link #onLanguageChanged(String)} is called with the new language tag.
 * By default the activity is recreated so that its strings are loaded again.
 */
public class LocaleChangableActivity extends BaseActivity {
    private String mLanguage;

    private final BroadcastReceiver mLocaleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkLanguage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLanguage = Locale.getDefault().toLanguageTag();
        registerReceiver(mLocaleReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkLanguage();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mLocaleReceiver);
        super.onDestroy();
    }

    private void checkLanguage() {
        String language = Locale.getDefault().toLanguageTag();
        if (mLanguage != null && !mLanguage.equals(language)) {
            mLanguage = language;
            onLanguageChanged(language);
        }
    }

    /** Called once per change of the system language, with its BCP 47 tag. */
    protected void onLanguageChanged(String lang) {
        recreate();
    }
}
