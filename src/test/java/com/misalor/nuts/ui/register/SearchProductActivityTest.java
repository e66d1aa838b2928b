package com.misalor.nuts.ui.register;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.ModelTypeInfo;
import com.misalor.nuts.ui.webview.SolnoliaWebFragment;
import com.misalor.nuts.utils.FragmentIntentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/**
 * The product search lists the model types that can be registered and narrows them to the ones
 * whose name holds the search text.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchProductActivityTest {

    /**
     * Reads only attached rows, so the list must have been laid out first.
     */
    private static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            titles.add(((TextView) row.findViewById(R.id.search_product_item_title)).getText().toString());
        }
        return titles;
    }

    private static ModelTypeInfo type(String code, String title) {
        ModelTypeInfo info = new ModelTypeInfo(code);
        info.title = title;
        return info;
    }

    @Test
    public void searchTextNarrowsTheModelTypes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The insert runs off the main thread; get() waits for it and rethrows any failure.
        Executors.newSingleThreadExecutor().submit(() -> AppDatabase.getInstance(context).modelTypeInfoDao()
                .insertOrReplace(type("201", "Washer"), type("202", "Dryer"), type("401", "Air conditioner"))).get();

        // The dashboard hosts the search as a fragment.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().visible().get();
        SearchProductActivity search = new SearchProductActivity();
        // commitNow creates the fragment's view before the next line reads it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();
        View root = search.requireView();
        RecyclerView list = root.findViewById(R.id.search_product_result_list);
        SearchView input = root.findViewById(R.id.search_input_view);

        // Three stored types show as four items, one more than the types.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);

        // "dry" matches "Dryer", so the match ignores case. One match still leaves the extra item,
        // giving 2.
        input.setQuery("dry", true);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // On failure the message lists the titles that were shown.
        assertTrue(shownTitles(list).toString(), shownTitles(list).contains("Dryer"));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void tappingATypeOpensTheRegistrationOfItsModule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ModelTypeInfo washer = type("201", "Washer");
        // deviceType is the value the started intent must carry as EXTRA_DEVICE_TYPE.
        washer.deviceType = "201";
        Executors.newSingleThreadExecutor().submit(() -> AppDatabase.getInstance(context).modelTypeInfoDao()
                .insertOrReplace(washer)).get();
        // The active network is made to report Wi-Fi with internet before the tap.
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);

        // This time the dashboard opens the search fragment by name through its intent.
        DashboardActivity host = Robolectric.buildActivity(DashboardActivity.class,
                FragmentIntentUtils.getDashboardFragmentIntent(context, "SearchProductActivity")).setup().get();
        RecyclerView list = host.findViewById(R.id.search_product_result_list);
        ((SearchView) host.findViewById(R.id.search_input_view)).setQuery("wash", true);
        // "wash" matches Washer; with the extra item that makes 2.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // past the double-tap guard
        // Assumes child index matches row order. If Washer were not shown, indexOf gives -1 and
        // the click fails.
        list.getChildAt(shownTitles(list).indexOf("Washer")).performClick();

        AtomicReference<Intent> started = new AtomicReference<>();
        // Each poll takes the next started intent. The first non-null one is kept and ends the
        // wait.
        waitFor(() -> started.compareAndSet(null, shadowOf(host).getNextStartedActivity()) && started.get() != null);
        assertEquals(DashboardActivity.class.getName(), started.get().getComponent().getClassName());
        // The tap opens a new dashboard that hosts SolnoliaWebFragment by name.
        assertEquals("SolnoliaWebFragment", started.get().getStringExtra(DashboardActivity.EXTRA_FRAGMENT_NAME));
        assertEquals("201", started.get().getStringExtra(SolnoliaWebFragment.EXTRA_DEVICE_TYPE));
    }
}
