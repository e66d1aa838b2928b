package com.misalor.nuts.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.Locale;

/**
 * An activity that follows the system language: when it changes (while the activity runs or while
 * it is in the background) {@link #onLanguageChanged(String)} is called with the new language tag.
 * By default the activity is recreated so that its strings are loaded again.
 */
public class LocaleChangableActivity extends BaseActivity {
    /**
     * In milliseconds, compared with elapsedRealtime, which wall-clock changes do not affect.
     */
    private static final long DOUBLE_BACK_PRESS_INTERVAL = 2000;

    private String mLanguage;
    private Locale mConfigurationLocale;
    private long mBackPressedAt;

    private final BroadcastReceiver mLocaleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive for any locale change. checkLanguage compares tags, so an
            // unchanged language recreates nothing.
            checkLanguage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Baseline tag. A recreated activity takes the new language as its baseline.
        mLanguage = Locale.getDefault().toLanguageTag();
        registerReceiver(mLocaleReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also checked on resume. mLanguage is updated before onLanguageChanged is called, so a
        // change the receiver already reported is not reported again here.
        checkLanguage();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mLocaleReceiver);
        super.onDestroy();
    }

    private void checkLanguage() {
        String language = Locale.getDefault().toLanguageTag();
        // mLanguage is null only before onCreate has run.
        if (mLanguage != null && !mLanguage.equals(language)) {
            mLanguage = language;
            onLanguageChanged(language);
        }
    }

    /**
     * Also follows the locale of the app's configuration from the backend: when it changes while
     * the activity lives, {@link #onLanguageChanged(String)} is called with its tag.
     */
    protected void setupConfigurationChange() {
        InjectorUtils.getConfigurationRepository(this).getConfigurationLiveData().observe(this, configuration -> {
            // A null configuration counts as the locale of AppConfiguration.EMPTY.
            Locale locale = (configuration == null ? AppConfiguration.EMPTY : configuration).getLocale();
            // The first value only records the baseline. No callback fires for what is already
            // stored.
            if (mConfigurationLocale != null && !mConfigurationLocale.equals(locale)) {
                onLanguageChanged(locale.toLanguageTag());
            }
            mConfigurationLocale = locale;
        });
    }

    /** For screens that leave the app on back: a first press shows a hint, a second one within two seconds leaves. */
    protected void doubleBackPressTrigger() {
        long now = SystemClock.elapsedRealtime();
        // 0 means no earlier press. A press at 10000 ms followed by one at 11500 ms leaves, since
        // 1500 is under 2000. A second press at 12500 ms shows the hint again and restarts the
        // window.
        if (mBackPressedAt != 0 && now - mBackPressedAt < DOUBLE_BACK_PRESS_INTERVAL) {
            // Closes this activity and those below it in the task that share its affinity.
            finishAffinity();
        } else {
            mBackPressedAt = now;
            Toast.makeText(this, R.string.CP_BACK_PRESS_AGAIN_TO_EXIT, Toast.LENGTH_SHORT).show();
        }
    }

    /** Called once per change of the system language, with its BCP 47 tag. */
    protected void onLanguageChanged(String lang) {
        recreate();
    }
}
