package com.misalor.nuts.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.util.List;

@Dao
public abstract class DashboardViewDao implements BaseDao<DashboardView> {
    /**
     * The LEFT JOIN keeps cards that have no products_order row. Their NULL order sorts first,
     * because SQLite puts NULL before any value in ascending order.
     */
    @Query("SELECT dashboard_view.* FROM dashboard_view LEFT JOIN products_order ON products_order.id = dashboard_view.id"
            + " ORDER BY products_order.`order` ASC")
    public abstract List<DashboardView> getDashboardViewList();

    @Query("SELECT dashboard_view.* FROM dashboard_view LEFT JOIN products_order ON products_order.id = dashboard_view.id"
            + " ORDER BY products_order.`order` ASC")
    public abstract android.arch.lifecycle.LiveData<List<DashboardView>> getDashboardViewLiveData();

    /** A home's cards, with those of no home: the TVs, which the TV part keeps on the phone (SmartTvServiceDelegate). */
    @Query("SELECT dashboard_view.* FROM dashboard_view LEFT JOIN products_order ON products_order.id = dashboard_view.id"
            + " WHERE dashboard_view.homeId == :homeId OR dashboard_view.homeId IS NULL ORDER BY products_order.`order` ASC")
    public abstract android.arch.lifecycle.LiveData<List<DashboardView>> getDashboardViewLiveDataByHomeId(String homeId);

    /**
     * Within a room, cards follow product_room_order. The product triggers set it to 0 on insert
     * and never change it.
     */
    @Query("SELECT * FROM dashboard_view WHERE roomId == :roomId ORDER BY product_room_order ASC")
    public abstract List<DashboardView> getDashboardViewListByRoomId(String roomId);

    @Query("SELECT * FROM dashboard_view WHERE id == :id")
    public abstract DashboardView getDashboardView(String id);

    /**
     * Counts the same rows that getDashboardViewLiveDataByHomeId lists: the home's cards plus
     * those with no home.
     */
    @Query("SELECT COUNT(*) FROM dashboard_view WHERE homeId == :homeId OR homeId IS NULL")
    public abstract int countsByHomeId(String homeId);

    /**
     * Only product cards; cards of other kinds are left out.
     */
    @Query("SELECT * FROM dashboard_view WHERE kind == 'product'")
    public abstract android.arch.lifecycle.LiveData<List<DashboardView>> getLiveProductViewList();

    /** The product cards, of which AmazonDRSRepository.checkDRSProduct picks the DRS ones. */
    public androidx.lifecycle.LiveData<List<DashboardView>> getDRSProductList() {
        // The arch LiveData is wrapped in an ArchToXLiveData so that androidx callers can observe
        // it.
        return new ArchToXLiveData<>(getLiveProductViewList());
    }

    /**
     * Removes only the card. The product triggers write it back on the product's next insert or
     * update.
     */
    @Query("DELETE FROM dashboard_view WHERE id == :id")
    public abstract void deleteById(String id);

    @Query("DELETE FROM dashboard_view")
    public abstract void deleteAll();
}
