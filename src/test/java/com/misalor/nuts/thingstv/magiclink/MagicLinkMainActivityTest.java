package com.misalor.nuts.thingstv.magiclink;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import android.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.R;
import com.misalor.nuts.databinding.TvRemoteControlBinding;
import com.misalor.nuts.thingstv.smarttv.RegisteredTv;
import com.misalor.nuts.ui.tv.TVRemoteActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Hashtable;
import java.util.function.IntSupplier;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** From the remote, Magic Link shows the keywords and cast of what the stand-in TV plays; a keyword opens its page. */
@RunWith(RobolectricTestRunner.class)
public class MagicLinkMainActivityTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    @Test
    public void showsWhatTheTvPlays() throws Exception {
        StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
        StandInTv.Programme programme = new StandInTv.Programme("Evening News");
        programme.keywords.add(new String[]{"Elections", "https://example.com/search?q=elections", "example.com"});
        programme.cast.add(new String[]{"Jane Anchor", "https://example.com/jane", "example.com"});
        tv.programme = programme;
        tv.plugIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String id = RegisteredTv.register(lms, tv.pinCode);
            TVRemoteActivity remote = Robolectric.buildActivity(TVRemoteActivity.class,
                    new Intent(app, TVRemoteActivity.class).putExtra("productId", id)).setup().get();
            TvRemoteControlBinding control = DataBindingUtil.findBinding(
                    remote.getSupportFragmentManager().getFragments().get(0).requireView());
            View button = control.tvRemoteMagiclink;
            waitFor("the Magic Link button", () -> button.getVisibility() == View.VISIBLE);
            button.performClick();
            Intent started = shadowOf(remote).getNextStartedActivity();

            MagicLinkMainActivity magicLink = Robolectric.buildActivity(MagicLinkMainActivity.class, started).setup().get();
            waitFor("the TV's keywords and cast: " + tv.getReceived(), () -> MagicLinkUtils.getFragmentsCount() == 2
                    && magicLink.mViewPager.getChildCount() == 2);
            assertEquals(app.getString(R.string.tv_keywords), magicLink.mTabs.getTabAt(0).getText());
            assertEquals(app.getString(R.string.tv_cast), magicLink.mTabs.getTabAt(1).getText());
            RecyclerView keywords = magicLink.findViewById(R.id.keywords_list);
            RecyclerView cast = magicLink.findViewById(R.id.cast_list);
            waitFor("the lists", () -> keywords.getChildCount() == 1 && cast.getChildCount() == 1);
            assertEquals("Elections", ((TextView) keywords.getChildAt(0).findViewById(R.id.keywords)).getText().toString());

            keywords.getChildAt(0).performClick();
            Intent page = shadowOf(magicLink).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, page.getAction());
            assertEquals("https://example.com/search?q=elections", page.getDataString());
        } finally {
            tv.unplug();
        }
    }

    /** Hosts the tab and gives it one item from another thread; the list takes it only on the UI thread. */
    private static void setFromAnotherThread(MagicLinkFragment tab, Runnable set, IntSupplier count) throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        Thread setter = new Thread(set);
        setter.start();
        setter.join();
        // the list keeps the rows it was told of until the UI thread hands it the new ones
        assertEquals(0, count.getAsInt());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count.getAsInt());
    }

    @Test
    public void itemsSetFromAnotherThreadReachTheListsThroughTheUiThread() throws Exception {
        VideoListFragment videos = VideoListFragment.newInstance();
        setFromAnotherThread(videos, () -> videos.setVideos(Collections.singletonList(new ThingsFeature.RelatedVideo(
                "https://example.com/clip.jpg", "Highlights", "https://example.com/clip", System.currentTimeMillis()))), videos::getCount);
        GenreListFragment genres = GenreListFragment.newInstance();
        setFromAnotherThread(genres, () -> genres.setGenres(Collections.singletonList(new ThingsFeature.Genre(
                null, "1-1", "News", "7", "Evening News", 0, 0, 0))), genres::getCount);
        KeywordsListFragment keywords = KeywordsListFragment.newInstance();
        setFromAnotherThread(keywords, () -> keywords.setKeywords(Collections.singletonList(new ThingsFeature.Keyword(
                "https://example.com/search?q=elections", "Elections", "example.com"))), keywords::getCount);
        CastListFragment cast = CastListFragment.newInstance();
        setFromAnotherThread(cast, () -> cast.setCasts(Collections.singletonList(new ThingsFeature.Cast(
                null, "Jane Anchor", "example.com", "https://example.com/jane", new Hashtable<>()))), cast::getCount);
        OSTListFragment osts = OSTListFragment.newInstance();
        setFromAnotherThread(osts, () -> osts.setOsts(Collections.singletonList(new ThingsFeature.Ost(
                null, "Theme", "https://example.com/theme"))), osts::getCount);
    }
}
