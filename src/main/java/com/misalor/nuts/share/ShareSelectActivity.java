package com.misalor.nuts.share;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.repository.ProductsRepository;
import com.misalor.nuts.ui.base.LocaleChangableActivity;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the products of the current home; the one tapped gets a share QR code.
 */
public class ShareSelectActivity extends LocaleChangableActivity {
    /**
     * This list and the adapter rows are kept in the same order, so a tapped position indexes its
     * product.
     */
    private final List<Product> products = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_select);
        findViewById(R.id.backArrow).setOnClickListener(v -> finish());

        ListView listView = findViewById(R.id.share_select_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) ->
                ShareUtil.createQRCode(this, products.get(position).productId));

        // Repository reads run off the main thread, and only the finished list is handed back to
        // the UI.
        AsyncTask.execute(() -> {
            ProductsRepository repository = InjectorUtils.getProductsRepository(this);
            String homeId = InjectorUtils.getHomeInfoRepository(this).getCurrentHomeId();
            List<Product> found = new ArrayList<>();
            for (String productId : repository.getProductByHomeId(homeId)) {
                Product product = repository.getProductData(productId);
                // Ids with no stored product are skipped in both lists, so the two stay aligned.
                if (product != null) {
                    found.add(product);
                }
            }
            // Both lists are replaced together on the UI thread. Until then the list is empty, so
            // no tap can index products.
            runOnUiThread(() -> {
                products.clear();
                products.addAll(found);
                adapter.clear();
                for (Product product : found) {
                    adapter.add(product.alias);
                }
            });
        });
    }
}
