package com.misalor.nuts;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.repository.ProductsJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/**
 * The debug attribute editor: the attributes ticked for a product are saved to the database, and
 * reset puts every product's attributes back to their defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributeEditActivityTest {
    private AppDatabase db;

    private static <T> T io(Callable<T> call) throws Exception {
        // Runs the call on another thread and blocks for its result; its exceptions come back
        // wrapped in ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    private Product saved(String id) {
        try {
            // Fails if the product is missing; the checked exception is wrapped so this can be
            // used inside the waitFor lambdas.
            return io(() -> db.productDao().getProductsList()).stream().filter(p -> id.equals(p.productId)).findFirst().get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void tickedAttributesAreSavedAndResetClearsThem() throws Exception {
        // Resets the app's singletons so the database holds only what this test inserts.
        ProductsJobTest.freshProcess();
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        io(() -> db.productDao().insertOrReplace(new Product("dryer-1", "Dryer", "202", "dryer", "", "Dryer")));

        AttributeEditActivity activity = Robolectric.buildActivity(AttributeEditActivity.class).setup().visible().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // One product is inserted, so the list shows one row.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);

        // The test expects attribute2 and attribute5 to set groupableYn and masterYn.
        list.getChildAt(0).findViewById(R.id.attribute2).performClick();
        list.getChildAt(0).findViewById(R.id.attribute5).performClick();
        activity.findViewById(R.id.save_btn).performClick();
        waitFor(() -> saved("dryer-1").groupableYn && saved("dryer-1").masterYn);

        activity.findViewById(R.id.reset_btn).performClick();
        // Defaults after reset: groupable and master off, displayable on.
        waitFor(() -> !saved("dryer-1").groupableYn && !saved("dryer-1").masterYn && saved("dryer-1").displayableYn);
    }
}
