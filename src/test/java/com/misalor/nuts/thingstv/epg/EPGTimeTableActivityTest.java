package com.misalor.nuts.thingstv.epg;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import android.databinding.DataBindingUtil;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.service.smarttv.epg.remote.IbsApi;
import com.misalor.nuts.databinding.TvRemoteControlBinding;
import com.misalor.nuts.thingstv.smarttv.RegisteredTv;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.ui.tv.TVRemoteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import standin.epg.EpgServer;

import java.time.Duration;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The remote's guide shows the programmes that the EPG server holds for the TV's channels; a programme opens its page. */
@RunWith(RobolectricTestRunner.class)
public class EPGTimeTableActivityTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    private static EPGProgramView cell(String title) {
        for (EPGProgramView cell : EPGTimeTable.getProgramsList()) {
            if (cell.titleView != null && title.equals(cell.titleView.getText().toString())) return cell;
        }
        return null;
    }

    @Test
    public void guideShowsTheServersProgrammes() throws Exception {
        ShadowBuild.setManufacturer("LGE"); // the guide is offered on the maker's phones
        EpgServer epg = new EpgServer().start();
        // The guide's base URL is read from this property. It is cleared in the finally block so
        // later tests do not see it.
        System.setProperty(IbsApi.BaseUrl.SETTING, epg.url());
        // The programme runs from 30 to 60 minutes from now, i.e. now + 1,800,000 ms to now +
        // 3,600,000 ms.
        long start = System.currentTimeMillis() + 30 * 60_000L;
        epg.putProgramme("NEWS", "prog-7", "Evening news", "The day's news", start, start + 30 * 60_000L);
        StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
        // The TV reports online guide support, which this test relies on for the guide button.
        tv.configs.put("system.supportOnlineEPG", true);
        tv.plugIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Registering with the TV's PIN returns the product id that the remote screen is
            // opened with.
            String id = RegisteredTv.register(lms, tv.pinCode);
            TVRemoteActivity remote = Robolectric.buildActivity(TVRemoteActivity.class,
                    new Intent(app, TVRemoteActivity.class).putExtra("productId", id)).setup().get();
            TvRemoteControlBinding control = DataBindingUtil.findBinding(
                    remote.getSupportFragmentManager().getFragments().get(0).requireView());
            // Both conditions are awaited: the button and the TV's channel feature.
            waitFor("the guide button, once the TV's channels are known", () -> control.tvRemoteEpg.getVisibility() == View.VISIBLE
                    && SmartTvServiceDelegate.getInstance(app).getDevice(id).getThingsDevice().getFeatures().get(ThingsFeature.Channel.ID) != null);
            control.tvRemoteEpg.performClick();
            // The guide is built from the intent the remote started, so it gets the remote's
            // extras.
            EPGTimeTableActivity guide = Robolectric.buildActivity(EPGTimeTableActivity.class,
                    shadowOf(remote).getNextStartedActivity()).setup().get();
            // the phone's clock runs on: the guide's update starts 5 s after the TV's channels come
            waitFor("the server's programme in the guide", () -> {
                // Each poll moves the main looper clock on by 1 s, so the 5 s delay passes after
                // about five polls.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                return cell("Evening news") != null;
            });

            cell("Evening news").findViewById(com.misalor.nuts.R.id.tv_program_view).performClick();
            Intent page = shadowOf(guide).getNextStartedActivity();
            assertEquals(EPGProgramDetailActivity.class.getName(), page.getComponent().getClassName());
            // The page gets the programme's description through the "detail_description" extra.
            assertEquals("The day's news", page.getStringExtra("detail_description"));
        } finally {
            // Cleanup runs even when a wait times out, so no TV, server or property is left for
            // later tests.
            tv.unplug();
            epg.stop();
            System.clearProperty(IbsApi.BaseUrl.SETTING);
        }
    }
}
