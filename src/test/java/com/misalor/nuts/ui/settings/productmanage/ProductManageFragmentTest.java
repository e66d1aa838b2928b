package com.misalor.nuts.ui.settings.productmanage;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's product management lists the home's products with their rooms; a tap opens the product. */
@RunWith(RobolectricTestRunner.class)
public class ProductManageFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
    }

    private static Product product(String id, String alias, String homeId, String roomId) {
        // "201" is the device type that the tapped row's intent must carry as EXTRA_DEVICE_TYPE.
        Product product = new Product(id, "MODEL", "201", "module", "", alias);
        product.homeId = homeId;
        product.roomId = roomId;
        return product;
    }

    /** The rows shown now: alias to room name. */
    private static Map<String, View> rows(RecyclerView list, Map<String, String> rooms) {
        // The list is measured and laid out by hand so that its rows exist as children. Without
        // this, getChildCount stays 0. At 1600 px tall, all rows fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Both maps are keyed by alias, so two products with the same alias would count as one
        // row. rooms is an out parameter, refilled on every call.
        Map<String, View> rows = new LinkedHashMap<>();
        rooms.clear();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String alias = ((TextView) row.findViewById(R.id.product_manage_alias)).getText().toString();
            rows.put(alias, row);
            rooms.put(alias, ((TextView) row.findViewById(R.id.product_manage_room)).getText().toString());
        }
        return rows;
    }

    @Test
    public void listsTheHomesProductsWithTheirRoomsAndOpensATappedOne() throws Exception {
        HomeInfoRepository homes = InjectorUtils.getHomeInfoRepository(context);
        HomeInfo home = homes.makeNewHome("Seaside", 0);
        // A second home with its own product, which must not show, because the screen is opened
        // for `home` only.
        HomeInfo cabin = homes.makeNewHome("Cabin", 1);
        background(() -> {
            homes.addHomeInfo(home);
            homes.addHomeInfo(cabin);
            homes.setCurrentHomeId(home.homeId);
            InjectorUtils.getRoomInfoRepository(context).addRoomInfo(
                    new RoomInfo("r1", "Kitchen", "", "", "", "", 0, 1, home.homeId));
            InjectorUtils.getProductsRepository(context).insert(product("w1", "Washer", home.homeId, "r1"));
            // An empty roomId must show as the unassigned text.
            InjectorUtils.getProductsRepository(context).insert(product("d1", "Dryer", home.homeId, ""));
            InjectorUtils.getProductsRepository(context).insert(product("c1", "Cabin fridge", cabin.homeId, ""));
            return null;
        });

        // as the drawer opens it for the current home
        Intent intent = FragmentIntentUtils.getDashboardFragmentIntent(context, "productManageFragment")
                .putExtra("HOME_ID", home.homeId);
        AppCompatActivity host = Robolectric.buildActivity(DashboardActivity.class, intent).setup().visible().get();
        RecyclerView list = host.findViewById(R.id.product_manage_list);
        Map<String, String> rooms = new LinkedHashMap<>();
        // Polls at most 200 times at 20 ms (about 4 s) until both rows are there and the washer's
        // room name has loaded. Idling the main looper runs the updates posted to it.
        for (int i = 0; i < 200 && !(rows(list, rooms).size() == 2 && "Kitchen".equals(rooms.get("Washer"))); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Read once more after the loop, because the loop also ends on timeout and the asserts
        // below report what was actually shown.
        Map<String, View> shown = rows(list, rooms);
        assertEquals(2, shown.size());
        assertEquals("Kitchen", rooms.get("Washer"));
        assertEquals(context.getString(R.string.CP_UX30_APP_UNASSIGNED), rooms.get("Dryer"));

        shown.get("Dryer").performClick();
        // The tap starts an activity, not a fragment change. It targets the same component as the
        // dashboard's web fragment intent.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals("d1", opened.getStringExtra(ProductManageFragment.EXTRA_PRODUCT_ID));
        assertEquals("201", opened.getStringExtra(ProductManageFragment.EXTRA_DEVICE_TYPE));
        assertEquals(FragmentIntentUtils.getDashboardSolnoliaWebFragmentIntent(context).getComponent(), opened.getComponent());
    }
}
