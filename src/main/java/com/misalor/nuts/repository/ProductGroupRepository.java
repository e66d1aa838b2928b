package com.misalor.nuts.repository;

import android.content.Context;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.DashboardViewDao;
import com.misalor.nuts.database.dao.ProductGroupDao;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductGroup;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.List;

/**
 * Groups of products shown as one card. Runs off the main thread.
 */
public class ProductGroupRepository {
    private final AppDatabase database;
    private final ProductGroupDao productGroupDao;
    private final DashboardViewDao dashboardViewDao;

    public ProductGroupRepository(Context context) {
        database = InjectorUtils.getDatabase(context);
        productGroupDao = database.productGroupDao();
        dashboardViewDao = database.dashboardViewDao();
    }

    /** Saves the group with its card, placed where its master product is (home, room, module). */
    public void insert(ProductGroup group, Product master) {
        // Copied before saving so the card built from the group lands in the master's home and
        // room. With a null master, the group keeps what it already had.
        if (master != null) {
            group.homeId = master.homeId;
            group.roomId = master.roomId;
            group.moduleName = master.moduleName;
            group.networkType = master.networkType;
        }
        // Group and card are written together, so the dashboard never shows a card without its
        // group or the reverse.
        database.runInTransaction(() -> {
            productGroupDao.insertOrReplace(group);
            dashboardViewDao.insertOrReplace(DashboardView.from(group));
        });
    }

    public void update(List<ProductGroup> groups) {
        database.runInTransaction(() -> {
            productGroupDao.update(groups);
            for (ProductGroup group : groups) {
                // Cards are rebuilt from the updated groups so they show the new values.
                dashboardViewDao.insertOrReplace(DashboardView.from(group));
            }
        });
    }

    public ProductGroup getProductGroupData(String groupId) {
        return productGroupDao.getProductGroup(groupId);
    }

    public List<ProductGroup> getProductGroupAll() {
        return productGroupDao.getAll();
    }

    public void removeAll() {
        database.runInTransaction(() -> {
            // Cards are removed by group id first; after deleteAll those ids can no longer be
            // read.
            for (ProductGroup group : productGroupDao.getAll()) {
                dashboardViewDao.deleteById(group.groupId);
            }
            productGroupDao.deleteAll();
        });
    }
}
