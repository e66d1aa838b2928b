package com.misalor.nuts.ui.tv;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.TVNoti;
import com.misalor.nuts.thingstv.smarttv.ApiClientHandler;
import com.misalor.nuts.thingstv.smarttv.RegisteredTv;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The TV's settings: rename, the app grid, the notification switch, the audio guide and deleting the TV. */
@RunWith(RobolectricTestRunner.class)
public class TVRemoteSettingActivityTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    /** The TV's reminder setting as stored, null while the TV has no row. */
    private static Boolean reminders(Application app, String id) {
        try {
            return Executors.newSingleThreadExecutor().submit(() -> {
                TVNoti row = AppDatabase.getInstance(app).tvNotiDao().getTVNotiByDeviceId(id);
                return row == null ? null : row.reminderNoti;
            }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void renamesLaunchesAnAppSwitchesRemindersAndDeletesTheTv() throws Exception {
        StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
        tv.plugIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String id = RegisteredTv.register(lms, tv.pinCode);
            SmartTvServiceDelegate delegate = SmartTvServiceDelegate.getInstance(app);
            TVRemoteSettingActivity settings = open(TVRemoteSettingActivity.class,
                    new Intent(app, TVRemoteSettingActivity.class).putExtra("productId", id));

            settings.findViewById(R.id.manage_nickname).performClick();
            TVRemoteSettingAliasActivity alias = open(TVRemoteSettingAliasActivity.class,
                    shadowOf(settings).getNextStartedActivity());
            ((EditText) alias.findViewById(R.id.tv_alias_editfield)).setText("Bedroom TV");
            alias.findViewById(R.id.tv_alias_edit_btn).performClick();
            waitFor("renamed", () -> "Bedroom TV".equals(delegate.getDevice(id).getNickName()));

            waitFor("the TV's apps are known", () -> delegate.getDevice(id).getThingsDevice().getFeatures().values()
                    .stream().anyMatch(feature -> feature instanceof ThingsFeature.AppInfo));
            ActivityController<TVRemoteSettingAppsActivity> appsScreen = Robolectric.buildActivity(TVRemoteSettingAppsActivity.class,
                    new Intent(app, TVRemoteSettingAppsActivity.class).putExtra("productId", id)).setup();
            TVRemoteSettingAppsActivity apps = appsScreen.get();
            RecyclerView grid = apps.findViewById(R.id.tv_apps_recycler_view);
            assertEquals(tv.apps.size(), grid.getChildCount());
            grid.getChildAt(1).findViewById(R.id.apps_item).performClick();
            waitFor("launched: " + tv.getReceived(), () -> "youtube.leanback.v4".equals(tv.runningAppId));
            waitFor("the app grid closes", apps::isFinishing);
            appsScreen.pause().stop().destroy();

            waitFor("the TV's settings are stored", () -> reminders(app, id) != null);
            boolean reminders = reminders(app, id);
            TVRemoteSettingNotiActivity noti = open(TVRemoteSettingNotiActivity.class,
                    new Intent(app, TVRemoteSettingNotiActivity.class).putExtra("productId", id));
            noti.findViewById(R.id.noti_reminder_setting).performClick();
            waitFor("the reminder switch is saved", () -> reminders(app, id) != reminders);

            settings.findViewById(R.id.manage_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("deleted", () -> delegate.getRegisteredDevices().isEmpty() && settings.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());

            // the TV service connects again: the closed app grid is not opened anew
            shadowOf(app).clearNextStartedActivities();
            Field handler = SmartTvServiceDelegate.class.getDeclaredField("mApiClientHandler");
            handler.setAccessible(true);
            ((ApiClientHandler) handler.get(delegate)).disconnect();
            delegate.reconnectService("en", "US");
            waitFor("connected again", delegate::isConnected);
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                assertNotEquals(TVRemoteSettingAppsActivity.class.getName(), started.getComponent().getClassName());
            }
        } finally {
            tv.unplug();
        }
    }

    @Test
    public void aSymbolTypedInsideTheNameIsTakenOut() {
        Application app = RuntimeEnvironment.getApplication();
        EditText name = open(TVRemoteSettingAliasActivity.class, new Intent(app, TVRemoteSettingAliasActivity.class)
                .putExtra("productId", "tv-1")).findViewById(R.id.tv_alias_editfield);
        name.setText("Bedroom");
        name.getText().insert(3, "#");
        assertEquals("Bedroom", name.getText().toString());
    }

    @Test
    public void audioGuideClosesAllItsStepsWhenDone() {
        Application app = RuntimeEnvironment.getApplication();
        TVRemoteSettingAudioStep1Activity step1 = open(TVRemoteSettingAudioStep1Activity.class,
                new Intent(app, TVRemoteSettingAudioStep1Activity.class));
        step1.findViewById(R.id.tv_audio_step_1_next).performClick();
        Intent toStep2 = shadowOf(step1).getNextStartedActivity();
        TVRemoteSettingAudioStep2Activity step2 = open(TVRemoteSettingAudioStep2Activity.class, toStep2);
        step2.findViewById(R.id.tv_audio_step_2_next).performClick();
        Intent toStep3 = shadowOf(step2).getNextStartedActivity();
        TVRemoteSettingAudioStep3Activity step3 = open(TVRemoteSettingAudioStep3Activity.class, toStep3);
        step3.findViewById(R.id.tv_audio_step_3_complete).performClick();

        assertTrue(step3.isFinishing());
        shadowOf(step2).receiveResult(toStep3, shadowOf(step3).getResultCode(), null);
        assertTrue(step2.isFinishing());
        shadowOf(step1).receiveResult(toStep2, shadowOf(step2).getResultCode(), null);
        assertTrue(step1.isFinishing());
    }
}
