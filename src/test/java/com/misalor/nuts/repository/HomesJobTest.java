package com.misalor.nuts.repository;

import android.content.Context;

import com.google.gson.JsonObject;
import com.misalor.nuts.database.entities.AppConfiguration;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.MemberInfo;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.utils.InjectorUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import static com.misalor.nuts.repository.ProductsJobTest.awaitValue;
import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Homes, rooms, members, the user and the app configuration are saved and read back. */
@RunWith(RobolectricTestRunner.class)
public class HomesJobTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @org.junit.Before
    public void setUp() throws Exception {
        // Each test gets a new database and new repositories.
        ProductsJobTest.freshProcess();
    }

    @Test
    public void homeWithRoomsAndMembersIsSavedAndBecomesCurrent() throws Exception {
        HomeInfoRepository homes = InjectorUtils.getHomeInfoRepository(context);
        RoomInfoRepository rooms = InjectorUtils.getRoomInfoRepository(context);
        MemberInfoRepository members = InjectorUtils.getMemberInfoRepository(context);

        HomeInfo home = homes.makeNewHome("Home " + UUID.randomUUID(), 0);
        // One past the current order; once the home is added, getHomeOrder reports this value, as
        // checked below.
        home.homeOrder = background(homes::getHomeOrder) + 1;
        background(() -> {
            homes.addHomeInfo(home);
            homes.setCurrentHomeId(home.homeId);
            // Kitchen carries 2 and Living 1 in the second-to-last argument; the list below starts
            // with Living, so rooms are listed by that number in ascending order.
            rooms.addRoomInfo(new RoomInfo("r1-" + home.homeId, "Kitchen", "", "", "", "", 2, 0, home.homeId),
                    new RoomInfo("r2-" + home.homeId, "Living", "", "", "", "", 1, 0, home.homeId));
            members.addMemberInfo(new MemberInfo("u1", "", "Kim", "kim@example.com", true, 0L, home.homeId));
            members.addMemberInfo(new MemberInfo("u2", "", "Lee", "lee@example.com", false, 0L, home.homeId));
            return null;
        });

        assertEquals(home.homeName, background(homes::getCurrentHomeInfo).homeName);
        assertEquals(home.homeOrder, (int) background(homes::getHomeOrder));
        // Waits for this home's id, not just the first value the LiveData gives.
        assertEquals(home.homeId, awaitValue(homes.getCurrentHomeIdLiveData(), home.homeId::equals));
        List<RoomInfo> roomList = awaitValue(rooms.getRoomInfoByCurrentHome(), list -> list.size() == 2);
        assertEquals("Living", roomList.get(0).roomName);
        assertEquals(2, (int) background(rooms::getRoomCountByCurrentHome));
        assertEquals(2, (int) background(members::getMemberCount));
        // So far only one home has this name.
        assertFalse(background(homes::getDuplicateHomeNameByCurrentHome));

        HomeInfo twin = homes.makeNewHome(home.homeName, 9);
        background(() -> {
            homes.addHomeInfo(twin);
            return null;
        });
        // A second home with the same name turns the duplicate check true.
        assertTrue(background(homes::getDuplicateHomeNameByCurrentHome));
    }

    @Test
    public void userProfileAndConfigurationAreKept() throws Exception {
        UserRepository users = InjectorUtils.getUserRepository(context);
        User user = new User();
        user.userNo = "no-1";
        user.userName = "Kim";
        user.accountType = "LINE";
        background(() -> {
            users.setUser(user);
            return null;
        });
        JsonObject profile = new JsonObject();
        profile.addProperty("userNickName", "kimmy");
        // The nickname lands in displayName; the accountType set earlier is kept.
        assertTrue(background(() -> users.updateUserProfile(profile)));
        User read = background(users::getUser);
        assertEquals("kimmy", read.displayName);
        assertEquals("LINE", read.accountType);

        AppConfigurationRepository configurations = InjectorUtils.getConfigurationRepository(context);
        JsonObject json = new JsonObject();
        json.addProperty("country", "KR");
        json.addProperty("language", "ko");
        json.addProperty("amazonDrsYn", true);
        // Gson fills the configuration from the JSON keys; chatBotYn is absent and reads back
        // false.
        configurations.save(new com.google.gson.Gson().fromJson(json, AppConfiguration.class));
        AppConfiguration configuration = configurations.getAppConfigurationOrDefault();
        assertFalse(configuration.isEmpty());
        assertEquals("KR", configuration.getLocale().getCountry());
        assertTrue(configuration.amazonDrsYn());
        assertFalse(configuration.chatBotYn());
    }
}
