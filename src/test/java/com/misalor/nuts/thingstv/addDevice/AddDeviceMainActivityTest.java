package com.misalor.nuts.thingstv.addDevice;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.ThingsManager;
import com.lge.lms.things.ui.activity.RegistrationActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.thingstv.smarttv.RegisteredTv;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Adding a TV: the search lists the TV that is not registered yet; a tap opens its registration, which asks for the TV's PIN and registers the TV. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceMainActivityTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    @Test
    public void searchListsTheTvAndATapRegistersItWithItsPin() throws Exception {
        StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
        // Unplugged in the finally block, so the TV does not outlive this test.
        tv.plugIn();
        try {
            SmartTvServiceDelegate delegate = RegisteredTv.connect(lms);
            AddDeviceMainActivity screen = Robolectric.buildActivity(AddDeviceMainActivity.class).setup().get();
            // Exactly one row is expected: the TV that is plugged in but not registered yet.
            waitFor("the TV is listed", () -> screen.findViewById(R.id.list) instanceof RecyclerView
                    && ((RecyclerView) screen.findViewById(R.id.list)).getChildCount() == 1);
            RecyclerView list = screen.findViewById(R.id.list);
            // The row can appear before its title is bound, so the name is awaited separately.
            waitFor("its name", () -> ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString()
                    .contains("Living room TV"));

            list.getChildAt(0).performClick();
            // the device layer opens its registration screen for that TV
            AtomicReference<Intent> opened = new AtomicReference<>();
            // getNextStartedActivity removes each intent it returns. The registration intent is
            // kept once seen, so later polls cannot lose it.
            waitFor("the registration screen opens", () -> {
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && RegistrationActivity.class.getName().equals(next.getComponent().getClassName())) {
                    opened.set(next);
                }
                return opened.get() != null;
            });
            String id = opened.get().getStringExtra("deviceId");
            // The extra must name the same device that the delegate lists as not registered.
            assertEquals(delegate.getNotRegisteredDevices().get(0).getDeviceId(), id);

            // the screen asks for the PIN that the TV shows; once it is entered the TV is paired and registered
            RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, opened.get()).setup().get();
            // The PIN field is shown only after the screen has reached the TV, so typing waits for
            // it.
            waitFor("the PIN is asked for", () -> registration.findViewById(R.id.sml_rl_pincode) != null
                    && registration.findViewById(R.id.sml_rl_pincode).getVisibility() == View.VISIBLE);
            ((EditText) registration.findViewById(R.id.sml_et_pincode)).setText(tv.pinCode);
            registration.findViewById(R.id.btn_ok).performClick();
            // Registration must show both in the device layer and in the delegate's registered
            // list.
            waitFor("the TV is registered", () -> ThingsManager.getInstance().getDevice(id).isRegistered()
                    && delegate.getRegisteredDevices().stream().anyMatch(d -> id.equals(d.getDeviceId())));
            String done = screen.getString(R.string.tv_add_device_done);
            waitFor("the user is told", () -> done.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            tv.unplug();
        }
    }
}
