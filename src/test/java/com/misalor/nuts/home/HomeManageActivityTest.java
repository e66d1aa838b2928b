package com.misalor.nuts.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Managing a home from the screen the drawer opens: rename it, pick its wallpaper, list its members, delete or leave it. */
@RunWith(RobolectricTestRunner.class)
public class HomeManageActivityTest {
    private BackendServer server;
    private HomeInfoRepository homes;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        String mode = InjectorUtils.getServerModeRepository(RuntimeEnvironment.getApplication()).getServerMode().backendMode;
        InjectorUtils.getServerModeRepository(RuntimeEnvironment.getApplication())
                .setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
        // The signed-in user is u1. Leaving a shared home must remove exactly this member and keep
        // the owner u0.
        homes = InjectorUtils.getHomeInfoRepository(RuntimeEnvironment.getApplication());
        User user = new User();
        user.userNo = "u1";
        background(() -> {
            InjectorUtils.getUserRepository(RuntimeEnvironment.getApplication()).setUser(user);
            return null;
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void homeIsRenamedMembersListedAndDeleted() throws Exception {
        // Two homes exist so h1 is not the last one. After h1 is deleted, the current home must
        // fall back to h2.
        home("h1", "Cabin", false, 1);
        home("h2", "Flat", false, 2);
        homes.setCurrentHomeId("h1");
        background(() -> {
            // r1 and r2 belong to h1, and r3 to h2, so h1's room list must show 2 rows. Living is
            // expected first, though it was added after Kitchen and sorts after it alphabetically;
            // it carries 1 where Kitchen carries 2.
            InjectorUtils.getRoomInfoRepository(RuntimeEnvironment.getApplication()).addRoomInfo(
                    new RoomInfo("r1", "Kitchen", "", "", "", "", 2, 0, "h1"),
                    new RoomInfo("r2", "Living", "", "", "", "", 1, 0, "h1"),
                    new RoomInfo("r3", "Office", "", "", "", "", 1, 0, "h2"));
            return null;
        });
        JsonArray members = new JsonArray();
        members.add(member("u1", "Kim"));
        members.add(member("u2", "Lee"));
        server.putMembers("h1", members);
        JsonArray backgrounds = new JsonArray();
        backgrounds.add(wallpaper("bg1"));
        backgrounds.add(wallpaper("bg2"));
        server.setBackgrounds(backgrounds);

        // open passes "HOME_ID", the key the screen reads its home from.
        HomeManageActivity activity = open("h1");
        TextView name = activity.findViewById(R.id.home_set_name);
        // The home's details load asynchronously, so the test waits for them before checking any
        // field.
        await(() -> "Cabin".equals(name.getText().toString()));
        // "Seoul" is the location that the home helper stores.
        assertEquals("Seoul", ((TextView) activity.findViewById(R.id.home_set_address)).getText().toString());

        activity.findViewById(R.id.home_name_layout).performClick();
        idle();
        assertEquals(activity.getString(R.string.CP_UX30_APP_HOME_NAME), activity.getSupportActionBar().getTitle());
        ((EditText) activity.findViewById(R.id.home_name_edit)).setText("Lodge");
        activity.findViewById(R.id.home_name_save).performClick();
        // The editor view disappearing shows its fragment was popped, and the summary row must
        // already show the new name.
        await(() -> activity.findViewById(R.id.home_name_edit) == null
                && "Lodge".equals(((TextView) activity.findViewById(R.id.home_set_name)).getText().toString()));
        assertEquals("Lodge", server.getHome("h1").get("homeName").getAsString());

        activity.findViewById(R.id.home_background_layout).performClick();
        idle();
        ListView wallpapers = activity.findViewById(R.id.home_list);
        await(() -> wallpapers.getCount() == 2);
        // Position 1 is the second wallpaper, so the server must record "bg2".
        wallpapers.performItemClick(null, 1, 1);
        await(() -> activity.findViewById(R.id.home_list) == null);
        assertEquals("bg2", server.getHome("h1").get("homeImgId").getAsString());

        activity.findViewById(R.id.home_people_layout).performClick();
        idle();
        ListView list = activity.findViewById(R.id.home_member_list);
        await(() -> list.getCount() == 2);
        // Member rows are the users' names as strings, in the order the server returned them.
        assertEquals("Lee", list.getItemAtPosition(1));
        // Returns to the main settings page so the rows clicked next are in the view tree.
        activity.getSupportFragmentManager().popBackStackImmediate();

        activity.findViewById(R.id.room_manage_layout).performClick();
        // Robolectric records the started intent without launching it, so the room screen is built
        // from that captured intent.
        Intent rooms = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoomManageActivity.class.getName(), rooms.getComponent().getClassName());
        RoomManageActivity roomScreen = Robolectric.buildActivity(RoomManageActivity.class, rooms).setup().get();
        ListView roomList = roomScreen.findViewById(R.id.home_list);
        await(() -> roomList.getCount() == 2);
        assertEquals("Living", roomList.getItemAtPosition(0).toString());

        activity.findViewById(R.id.home_delete_layout).performClick();
        confirm();
        await(activity::isFinishing);
        assertNull(server.getHome("h1"));
        assertNull(background(() -> homes.getHomeInfo("h1")));
        // Deleting the current home makes the remaining home current.
        assertEquals("h2", homes.getCurrentHomeId());
    }

    @Test
    public void sharedHomeIsLeftNotDeleted() throws Exception {
        home("h1", "Parents", true, 1);
        home("h2", "Flat", false, 2);
        JsonArray members = new JsonArray();
        members.add(member("u0", "Mom"));
        members.add(member("u1", "Kim"));
        server.putMembers("h1", members);

        HomeManageActivity activity = open("h1");
        TextView delete = activity.findViewById(R.id.home_delete);
        // A shared home labels the row "leave" instead of "delete". The label is set only after
        // loading, hence the wait.
        await(() -> activity.getString(R.string.CP_UX30_LEAVE_HOME).equals(delete.getText().toString()));
        activity.findViewById(R.id.home_delete_layout).performClick();
        confirm();
        await(activity::isFinishing);
        // Leaving removes only u1 from h1's members and leaves the home itself in place.
        assertEquals(1, server.getMembers("h1").size());
        assertEquals("u0", server.getMembers("h1").get(0).getAsJsonObject().get("userNo").getAsString());
        assertTrue("the home stays for its owner", server.getHome("h1") != null);
        assertNull(background(() -> homes.getHomeInfo("h1")));
    }

    @Test
    public void lastHomeCannotBeDeleted() throws Exception {
        home("h1", "Cabin", false, 1);
        HomeManageActivity activity = open("h1");
        View deleteRow = activity.findViewById(R.id.home_delete_layout);
        // With a single home, the delete row is disabled but keeps the delete label.
        await(() -> !deleteRow.isEnabled());
        assertEquals(activity.getString(R.string.CP_UX30_DELETE_HOME),
                ((TextView) activity.findViewById(R.id.home_delete)).getText().toString());
    }

    /**
     * Creates the same home on the server and in the local database. Ids are fixed so assertions
     * can name them.
     */
    private HomeInfo home(String id, String name, boolean shared, int order) throws Exception {
        HomeInfo home = homes.makeNewHome(name, order);
        home.homeId = id;
        home.homeShared = shared;
        home.homeLocation = "Seoul";
        home.homeLatLng = "37.5,127.0";
        // Gson serialises by field name, so the server sees the same keys HomeInfo has, such as
        // "homeName" and "homeImgId", which the assertions read back.
        server.putHome(new Gson().toJsonTree(home).getAsJsonObject());
        background(() -> {
            homes.addHomeInfo(home);
            return null;
        });
        return home;
    }

    private static JsonObject member(String userNo, String userName) {
        JsonObject member = new JsonObject();
        member.addProperty("userNo", userNo);
        member.addProperty("userName", userName);
        return member;
    }

    private JsonObject wallpaper(String id) {
        JsonObject background = new JsonObject();
        background.addProperty("bgImageId", id);
        background.addProperty("thumbImageUrl", server.url() + id + ".png");
        return background;
    }

    private static HomeManageActivity open(String homeId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeManageActivity.class);
        intent.putExtra("HOME_ID", homeId);
        intent.putExtra("toolbar_title", "Home");
        return Robolectric.buildActivity(HomeManageActivity.class, intent).setup().get();
    }

    private static void confirm() {
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 × 20 ms (5 s), idling the main looper each pass. On timeout the final assert
     * fails without a message.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
