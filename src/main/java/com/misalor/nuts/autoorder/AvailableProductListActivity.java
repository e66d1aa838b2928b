package com.misalor.nuts.autoorder;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.model.css.autoorder.AvailableProduct;
import com.misalor.nuts.ui.base.LocaleChangableActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The products that support auto order, by product type; shown when the home has no auto-order
 * device yet.
 */
public class AvailableProductListActivity extends LocaleChangableActivity {
    @BindView(R.id.available_product_list)
    RecyclerView availableProductListLayout;

    private final AvailableProductListAdapter adapter = new AvailableProductListAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_available_product_list);
        ButterKnife.bind(this);
        setTitle(R.string.CP_UX30_AI_AUTO_ORDER_NOT_SUPPORT);

        availableProductListLayout.setLayoutManager(new LinearLayoutManager(this));
        availableProductListLayout.setAdapter(adapter);

        // The list is kept in AutoOrderService and fetched only when that copy is empty; the first
        // fetched result fills it for later openings.
        if (!AutoOrderService.getAvailableProductList().isEmpty()) {
            showProducts(AutoOrderService.getAvailableProductList());
        } else {
            // The observer is tied to this activity, so results stop arriving once it is
            // destroyed.
            new AutoOrderListViewModel(this).getAvailableProductList().observe(this, products -> {
                AutoOrderService.setAvailableProductList(products);
                showProducts(products);
            });
        }
    }

    /**
     * Flattens products into rows, each type header followed by its names. Types A (x, y) and B
     * (z) give A, x, y, B, z.
     */
    private void showProducts(List<AvailableProduct> products) {
        List<AvailableProductItem> items = new ArrayList<>();
        for (AvailableProduct product : products) {
            items.add(new AvailableProductItem(product.type, AvailableProductItem.VIEW_TYPE_TYPE));
            for (String name : product.nameList) {
                items.add(new AvailableProductItem(name, AvailableProductItem.VIEW_TYPE_NAME));
            }
        }
        adapter.setList(items);
    }
}
