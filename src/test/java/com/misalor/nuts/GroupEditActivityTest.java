package com.misalor.nuts;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/**
 * The debug group editor: the products picked in the list are saved as one product group.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupEditActivityTest {
    /**
     * Room rejects queries on the main thread by default. Each call runs on a new single thread
     * and blocks until it returns or throws.
     */
    private static <T> T io(Callable<T> call) throws Exception {
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    /**
     * Only groupable products can be picked. One master and one non-master make up a group.
     */
    private static Product groupable(String id, String alias, boolean master) {
        Product product = new Product(id, alias, "401", "AC", "", alias);
        product.groupableYn = true;
        product.masterYn = master;
        return product;
    }

    @Test
    public void pickedProductsAreSavedAsGroup() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppDatabase db = AppDatabase.getInstance(context);
        io(() -> {
            // Old groups are cleared, so the wait below can only end on this save's group.
            db.productGroupDao().deleteAll();
            return db.productDao().insertOrReplace(groupable("ac-1", "Living AC", true), groupable("ac-2", "Bed AC", false));
        });

        GroupEditActivity activity = Robolectric.buildActivity(GroupEditActivity.class).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Both rows must be laid out before they can be clicked.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);

        list.getChildAt(0).findViewById(R.id.item).performClick();
        list.getChildAt(1).findViewById(R.id.item).performClick();
        activity.findViewById(R.id.save_btn).performClick();

        // A lambda can only capture effectively final locals, so the result is passed out through
        // a one-slot array.
        List<ProductGroup>[] groups = new List[1];
        waitFor(() -> {
            try {
                groups[0] = io(() -> db.productGroupDao().getAll());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return !groups[0].isEmpty();
        });
        // Two picks give a count of 2, and both ids must be in the group's devices.
        assertEquals(2, groups[0].get(0).cnt);
        assertTrue(groups[0].get(0).devices, groups[0].get(0).devices.contains("ac-1") && groups[0].get(0).devices.contains("ac-2"));
    }
}
