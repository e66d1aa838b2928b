package com.misalor.nuts.setup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.misalor.nuts.MainActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.ui.settings.appsettings.CICertificationActivity;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.TimeUtils;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The identity certification notice, as My Profile opens it: a passed certification takes the
 * certified name into the profile and goes back with it; a refused one signs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeCICertActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // The user is stored before the notice opens, so there is a profile to update and to sign
        // out of.
        ProductsJobTest.freshProcess();
        User user = new User();
        user.userNo = "user-1";
        user.userName = "mina.k";
        background(() -> {
            InjectorUtils.getUserRepository(context).setUser(user);
            return null;
        });
    }

    /** Opens the notice from My Profile, starts the certification and hands back its result. */
    private NoticeCICertActivity certify(int resultCode, Intent data) throws Exception {
        // These extras open the notice as My Profile does, not as the login screen does.
        Intent open = new Intent(context, NoticeCICertActivity.class)
                .putExtra("fromMyprofile", true).putExtra("fromLoginActivity", false);
        NoticeCICertActivity activity = Robolectric.buildActivity(NoticeCICertActivity.class, open).setup().get();
        // a tap counts a second after the last one, which may have been another test's
        Field lastTouch = TimeUtils.class.getDeclaredField("lastTouchTime");
        lastTouch.setAccessible(true);
        // With 0, the last tap is long past; idleFor then moves the looper clock 2 s, beyond the
        // one-second window.
        lastTouch.setLong(null, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.findViewById(R.id.start_cert_btn).performClick();
        // The click asks for CICertificationActivity with a result; the shadow records the request
        // without launching anything.
        ShadowActivity.IntentForResult cert = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CICertificationActivity.class.getName(), cert.intent.getComponent().getClassName());
        // Delivers the result to the notice as if the certification had returned.
        shadowOf(activity).receiveResult(cert.intent, resultCode, data);
        return activity;
    }

    @Test
    public void passedCertificationUpdatesTheProfileName() throws Exception {
        // The certified name arrives in the "key_result_first_name" extra.
        NoticeCICertActivity activity = certify(Activity.RESULT_OK,
                new Intent().putExtra("key_result_first_name", "Mina Kim"));

        // Finishing and writing the profile don't happen within receiveResult, so both are polled.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        waitFor(() -> {
            try {
                // This lambda can't pass on the checked exceptions of background, so they fail the
                // test as AssertionError.
                return "Mina Kim".equals(background(() -> InjectorUtils.getUserRepository(context).getUser()).userName);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void underAgeCertificationSignsOut() throws Exception {
        // A result code of 20 with no data takes the refusal path, which shows a dialog first.
        NoticeCICertActivity activity = certify(20, null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog signs the user out: MainActivity is started and the stored user is
        // removed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(background(() -> InjectorUtils.getUserRepository(context).getUser()));
    }
}
