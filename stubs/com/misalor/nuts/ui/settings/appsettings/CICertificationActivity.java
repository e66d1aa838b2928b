package com.misalor.nuts.ui.settings.appsettings;

import android.os.Bundle;

import com.misalor.nuts.ui.base.LocaleChangableActivity;

/**
 * Stand-in for identity (CI) certification. The certification itself is a page of the account provider's
 * sign-in service, which is not part of this app: this screen ends as cancelled (result 0), as
 * when the user leaves the provider's page, and NoticeCICertActivity keeps its screen.
 */
public class CICertificationActivity extends LocaleChangableActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
