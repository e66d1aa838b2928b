package com.misalor.nuts;

import androidx.lifecycle.LifecycleOwner;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.misalor.nuts.repository.ProductsRepository;
import com.misalor.nuts.ui.dashboard.AttributeEditAdapter;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.List;

/**
 * Screen for editing product attributes. Save writes the adapter's items, and reset clears
 * attributes in the repository.
 */
public class AttributeEditActivity extends AppCompatActivity implements View.OnClickListener {
    private AttributeEditAdapter adapter;
    private Button saveButton;
    private Button resetButton;

    private Context context;

    private ProductsRepository productsRepository;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.attribute_edit_activity);

        context = this;
        productsRepository = InjectorUtils.getProductsRepository(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        resetButton = findViewById(R.id.reset_btn);
        resetButton.setOnClickListener(this);

        initRecyclerView();

        // Each product change replaces the adapter's list, so unsaved edits are lost when the data
        // updates.
        InjectorUtils.getProductsRepository(getApplicationContext())
            .getProductLiveData()
            .observe((LifecycleOwner) context, products -> adapter.setProducts(products));
    }

    private void initRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new AttributeEditAdapter(this);
        // Stable ids need the adapter's getItemId to be unique per product.
        adapter.setHasStableIds(true);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }

    private void saveProducts() {
        List products = adapter.getItems();
        // With an empty list nothing is written and no toast is shown.
        if (products.size() == 0) {
            return;
        }
        // Room-style writes must not run on the main thread. The toast is shown before the write
        // finishes.
        AsyncTask.execute(() -> productsRepository.update(products));
        Toast.makeText(this, "저장!", Toast.LENGTH_SHORT).show();
    }

    private void resetAttributes() {
        AsyncTask.execute(() -> productsRepository.clearAttribute());
        Toast.makeText(this, "초기화!", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                saveProducts();
                break;
            case R.id.reset_btn:
                resetAttributes();
                break;
        }
    }
}
