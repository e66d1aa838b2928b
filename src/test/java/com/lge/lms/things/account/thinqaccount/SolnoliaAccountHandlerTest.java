package com.lge.lms.things.account.thinqaccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lge.lms.things.account.iface.IAccountListener;
import com.lge.lms.things.model.ThingsModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The device layer's side of the app's account broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SolnoliaAccountHandlerTest {

    @After
    public void tearDown() {
        System.clearProperty("robolectric.validateReceiverExportFlags");
    }

    /*
     * From Android 14 an app that targets it (this one targets 34) must say whether a receiver it
     * registers for its own actions is exported; Robolectric checks that when asked to.
     */
    @Test
    public void theAppsLoginReachesTheHandlerOnAndroid14() {
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        Context context = RuntimeEnvironment.getApplication();
        SolnoliaAccountHandler handler = new SolnoliaAccountHandler();
        handler.initialize(context, new IAccountListener() {
            public void onAccountInfoChanged(ThingsModel.AccountType accountType) { }
            public void onLoginStatusChanged(ThingsModel.AccountType accountType, ThingsModel.AccountStatus accountStatus) { }
            public void onTokenExpired(ThingsModel.AccountType accountType) { }
            public void onTokenUpdated(ThingsModel.AccountType accountType) { }
        });

        Intent login = new Intent(SolnoliaAccountIF.Action.LOGIN).setPackage(context.getPackageName());
        SolnoliaAccountIF.ExtraAccount.setExtra(login, "10001", "tester", "Tester", "Tester", "KR", "LGE", null, null);
        SolnoliaAccountIF.ExtraStatus.setExtra(login, SolnoliaAccountIF.ExtraStatus.LOGIN);
        SolnoliaAccountIF.ExtraToken.setExtra(login, "token-1", System.currentTimeMillis() + 3600000L);
        context.sendBroadcast(login);
        ShadowLooper.idleMainLooper();

        assertTrue(handler.isLogin());
        assertEquals("10001", handler.getAccount().getUserNo());
        handler.terminate();
    }
}
