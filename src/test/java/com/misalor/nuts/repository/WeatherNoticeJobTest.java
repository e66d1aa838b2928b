package com.misalor.nuts.repository;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.entities.Notice;
import com.misalor.nuts.database.entities.stateData.WeatherStateData;
import com.misalor.nuts.R;
import com.misalor.nuts.model.announcement.AnnouncementItem;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;
import com.misalor.nuts.utils.WeatherUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Executor;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.awaitValue;
import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Weather for the user's place, the header's notices and the announcements. */
@RunWith(RobolectricTestRunner.class)
public class WeatherNoticeJobTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        ServerModeRepository modes = InjectorUtils.getServerModeRepository(context);
        String mode = modes.getServerMode().backendMode;
        modes.setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
        // Backend and weather requests both go to the one local server.
        modes.setServerUrl(ServerType.WEATHER_SERVER, mode, server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void weatherOfTheUsersPlace() throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("weatherText", "Sunny");
        data.addProperty("metricTemperature", 21.5);
        data.addProperty("imperialTemperature", 70.7);
        data.addProperty("humidity", 40);
        data.addProperty("weatherIcon", 1);
        data.addProperty("location", "Seoul");
        data.addProperty("isDayTime", false);
        server.putWeather("37.5,127.0", data);
        WeatherRepository weather = InjectorUtils.getWeatherRepository(context);

        // commit() writes synchronously, so fetch sees the new location.
        InjectorUtils.getPrivateSharedPreference(context).edit().putString(WeatherUtils.USER_LOCATION, "36.0,128.0").commit();
        // No data is known for this place, so fetch returns null.
        assertNull("no weather known for that place", background(weather::fetch));

        InjectorUtils.getPrivateSharedPreference(context).edit().putString(WeatherUtils.USER_LOCATION, "37.5,127.0").commit();
        // Not awaited; awaitValue waits until the status names Seoul.
        weather.updateWeatherData();
        WeatherStateData state = awaitValue(weather.getObservableStatus(context), s -> "Seoul".equals(s.locationValue()));
        assertEquals(21.5, state.metricTemperatureValue(), 0.001);
        assertFalse(state.isDayTimeValue());
        assertTrue(state.userLocationValue());
        // below the header, the service cards take the end of its gradient: a clear night here
        int color = awaitValue(weather.getWeatherColor(context), c -> c != null);
        // Sunny at a time that is not daytime gives the sunny night end colour.
        assertEquals(context.getColor(R.color.weather_gradient_sunny_night_end), color);
        // Another preferences file has no location, so the check reads only the file it is given.
        assertFalse(WeatherUtils.isUserLocationExist(context.getSharedPreferences("other", 0)));
    }

    @Test
    public void noticesEndADayAfterTheyWereShown() throws Exception {
        // A direct executor runs the repository's work on the calling thread, so each background
        // call has finished its writes before it returns.
        Executor direct = Runnable::run;
        NoticeRepository notices = background(() -> new NoticeRepository(context, direct));
        background(() -> {
            // The Amazon DRS notice is cleared first, so the wait below only passes on the one
            // added here.
            InjectorUtils.getDatabase(context).noticeDao().deleteByType(NoticeRepository.TYPE_AMAZON_DRS);
            notices.updateAmazonPage(true);
            notices.addNotification("Filter", "Change the filter", null);
            return null;
        });
        List<Notice> shown = awaitValue(notices.getNoticeList(context), list -> list.stream()
                .anyMatch(n -> NoticeRepository.TYPE_AMAZON_DRS.equals(n.type)));
        // A weather notice is listed as well, though this test never adds one.
        assertTrue(shown.stream().anyMatch(n -> NoticeRepository.TYPE_WEATHER.equals(n.type)));

        background(() -> {
            // Notifications shown so far get an expiry in the future and weather notices keep 0;
            // updateAmazonPage(false) removes the DRS notice.
            notices.updateExpiredTime();
            notices.updateAmazonPage(false);
            return null;
        });
        for (Notice notice : background(() -> InjectorUtils.getDatabase(context).noticeDao().getAll())) {
            assertFalse(NoticeRepository.TYPE_AMAZON_DRS.equals(notice.type));
            if (NoticeRepository.TYPE_NOTIFICATION.equals(notice.type)) {
                assertTrue(notice.expiredTime > System.currentTimeMillis());
            }
            if (NoticeRepository.TYPE_WEATHER.equals(notice.type)) {
                assertEquals(0, notice.expiredTime);
            }
        }
    }

    @Test
    public void announcementsComeFromTheBackend() throws Exception {
        JsonArray items = new JsonArray();
        // The server answers in the order given, so a3 comes first and getItem returns it.
        for (String id : new String[]{"a3", "a2", "a1"}) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            item.addProperty("title", "Notice " + id);
            items.add(item);
        }
        server.setAnnouncements(items);
        AnnouncementRepository announcements = InjectorUtils.getAnnouncementRepository(context);
        announcements.updateList(1, false);
        AnnouncementItem latest = awaitValue(announcements.getItem(), item -> item != null);
        assertEquals("a3", latest.getId());
        assertEquals(3, (int) awaitValue(announcements.getItemCount(), count -> count != null));

        background(() -> {
            announcements.insertOrIgnore("a2");
            announcements.insertOrIgnore("a3");
            return null;
        });
        // With two of the three ids inserted, counts() gives 1 and getAnnouncementId gives a3.
        assertEquals(1, (int) background(announcements::counts));
        assertEquals("a3", background(announcements::getAnnouncementId));
    }
}
