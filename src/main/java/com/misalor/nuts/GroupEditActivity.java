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

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ProductDao;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductGroup;
import com.misalor.nuts.repository.ProductGroupRepository;
import com.misalor.nuts.ui.dashboard.GroupEditAdapter;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.JsonHelper;
import com.misalor.nuts.utils.livedata.NonNullLiveData;
import com.misalor.nuts.utils.livedata.SingleLiveData;

import io.reactivex.Flowable;

import java.security.SecureRandom;
import java.util.List;

/**
 * Screen for choosing groupable products and saving them as one group.
 */
public class GroupEditActivity extends AppCompatActivity implements View.OnClickListener {
    private GroupEditAdapter adapter;
    private Button saveButton;
    private Button resetButton;

    private Context context;

    private ProductGroupRepository productGroupRepository;
    private ProductDao productDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_edit_activity);

        context = this;
        productGroupRepository = InjectorUtils.getProductGroupRepository(this);
        productDao = AppDatabase.getInstance(context).productDao();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
        }

        saveButton = findViewById(R.id.save_btn);
        saveButton.setOnClickListener(this);

        resetButton = findViewById(R.id.reset_btn);
        resetButton.setOnClickListener(this);

        // SingleLiveData with NonNullLiveData delivers the list once, so showProducts does not
        // rebuild the adapter and lose selections on later updates.
        SingleLiveData<List<Product>> singleLiveData = new SingleLiveData<>(
            new NonNullLiveData<>(
                InjectorUtils.getProductsRepository(getApplicationContext())
                    .getProductLiveData()
            )
        );
        singleLiveData.observe((LifecycleOwner) context, products -> {
            // blockingGet is quick here because fromIterable is synchronous over an in-memory
            // list.
            List<Product> filtered = Flowable.fromIterable(products)
                .filter(product -> product.groupableYn)
                .toList()
                .blockingGet();
            // A new adapter is created on each call, so saveGroup uses whichever adapter was
            // created last.
            showProducts(filtered);
        });
    }

    private void showProducts(List<Product> products) {
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        adapter = new GroupEditAdapter(this);
        adapter.setProducts(products);

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
    }

    private void saveGroup() {
        List<Product> clickedProducts = adapter.getClickedItem();
        // At least one product must be selected; otherwise saving does nothing.
        if (clickedProducts.size() == 0) {
            return;
        }

        List<String> clickedProductIds = Flowable.fromIterable(clickedProducts)
            .map(p -> p.productId)
            .toList()
            .blockingGet();

        AsyncTask.execute(() -> {
            // Database lookup, so it runs off the main thread inside the AsyncTask.
            Product master = productDao.getMasterProductByProductIds(clickedProductIds);

            ProductGroup group = new ProductGroup();
            // devices and alias keep the order of the selection. cnt matches the number of ids.
            group.devices = JsonHelper.fromArrayList(clickedProductIds);
            group.alias = joinAliases(clickedProducts);
            group.cnt = clickedProducts.size();
            group.type = "kepler";
            group.groupId = generateGroupId();

            productGroupRepository.insert(group, master);
            // Toast and finish run from the background thread; showToast posts to the UI thread.
            showToast("그룹핑!");
            finishGroupActivity();
        });
    }

    /**
     * 20 random characters, each a lowercase letter a–z (97 is 'a') or a digit, chosen half and
     * half.
     */
    private String generateGroupId() {
        SecureRandom random = new SecureRandom();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            if (random.nextBoolean()) {
                buffer.append((char)(random.nextInt(26)+97));
            } else {
                buffer.append(random.nextInt(10));
            }
        }

        return buffer.toString();
    }

    private void resetGroups() {
        AsyncTask.execute(() -> productGroupRepository.removeAll());
        showToast("초기화!");
        finishGroupActivity();
    }

    /**
     * Aliases joined with "/", for example ["TV","Air"] becomes "TV/Air". An empty list gives "".
     */
    private String joinAliases(List<Product> products) {
        StringBuffer buffer = new StringBuffer();
        boolean isFirst = true;
        for (Product product : products) {
            if (!isFirst) {
                buffer.append("/");
            }

            buffer.append(product.alias);

            isFirst = false;
        }

        return buffer.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_btn:
                saveGroup();
                break;
            case R.id.reset_btn:
                resetGroups();
                break;
        }
    }

    public void finishGroupActivity() {
        setResult(RESULT_OK);
        finish();
    }

    private void showToast(String msg) {
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show());
    }

}
