package com.misalor.nuts.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;
import android.support.annotation.NonNull;

import com.misalor.nuts.database.dao.AnnouncementDao;
import com.misalor.nuts.database.dao.CardStateViewDao;
import com.misalor.nuts.database.dao.CountryAndLangDao;
import com.misalor.nuts.database.dao.DashboardViewDao;
import com.misalor.nuts.database.dao.HomeInfoDao;
import com.misalor.nuts.database.dao.MemberInfoDao;
import com.misalor.nuts.database.dao.ModelTypeInfoDao;
import com.misalor.nuts.database.dao.ModuleDao;
import com.misalor.nuts.database.dao.NoticeDao;
import com.misalor.nuts.database.dao.ProductDao;
import com.misalor.nuts.database.dao.ProductGroupDao;
import com.misalor.nuts.database.dao.ProductGroupStateDao;
import com.misalor.nuts.database.dao.ProductOrderDao;
import com.misalor.nuts.database.dao.ProductStateDao;
import com.misalor.nuts.database.dao.ReminderDao;
import com.misalor.nuts.database.dao.RoomInfoDao;
import com.misalor.nuts.database.dao.TVNotiDao;
import com.misalor.nuts.database.dao.UserDao;
import com.misalor.nuts.database.entities.Announcement;
import com.misalor.nuts.database.entities.CardStateView;
import com.misalor.nuts.database.entities.CountryAndLang;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.MemberInfo;
import com.misalor.nuts.database.entities.ModelTypeInfo;
import com.misalor.nuts.database.entities.Module;
import com.misalor.nuts.database.entities.Notice;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductGroup;
import com.misalor.nuts.database.entities.ProductGroupState;
import com.misalor.nuts.database.entities.ProductOrder;
import com.misalor.nuts.database.entities.ProductState;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.database.entities.TVNoti;
import com.misalor.nuts.database.entities.TVReminder;
import com.misalor.nuts.database.entities.User;

/**
 * The app's Room database; one instance per process.
 */
@Database(entities = {Product.class, ProductState.class, ProductGroup.class, ProductGroupState.class,
        ProductOrder.class, DashboardView.class, TVNoti.class, TVReminder.class, Announcement.class,
        HomeInfo.class, RoomInfo.class, User.class, MemberInfo.class, Module.class, Notice.class,
        CardStateView.class, ModelTypeInfo.class, CountryAndLang.class},
        version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public static final String DATABASE_NAME = "solnolia-db";

    // volatile, so that a thread passing the unsynchronized check in getInstance never sees a
    // half-built instance.
    private static volatile AppDatabase instance;

    // Pairs of a dashboard_view column followed by the SQL value it takes from the new products
    // row: even indexes are columns, odd ones are values. The length must stay even. Because
    // 'product' is a literal, every card written by a trigger has kind product.
    private static final String[] PRODUCT_CARD = {
            "kind", "'product'", "name", "NEW.product_name", "type", "NEW.product_type", "productType", "NEW.product_type",
            "alias", "NEW.product_alias", "iconUrl", "NEW.icon_url", "moduleName", "NEW.module_name",
            "deviceCode", "NEW.device_code", "networkType", "NEW.networkType", "serverType", "NEW.serverType",
            "homeId", "NEW.home_id", "roomId", "NEW.room_id", "regiTimestamp", "NEW.regi_timestamp",
            "masterYn", "NEW.masterYn", "groupableYn", "NEW.groupableYn", "controllableYn", "NEW.controllableYn",
            "displayableYn", "NEW.displayableYn", "combinedProductYn", "NEW.combinedProductYn"};

    /**
     * Every product has its dashboard card, whoever writes the product (the repositories, the TV
     * service ...): triggers keep dashboard_view in step with products, keeping a card's room order.
     * (Inside a trigger SQLite uses the outer statement's conflict policy, so the card is updated, or
     * inserted when missing, rather than replaced.)
     */
    static final Callback DASHBOARD_FOLLOWS_PRODUCTS = new Callback() {
        // Runs when the database file is created. IF NOT EXISTS makes a repeated run leave the
        // existing triggers as they are.
        @Override
        public void onCreate(@NonNull SupportSQLiteDatabase db) {
            StringBuilder set = new StringBuilder();
            // A new card starts at room order 0. The set clause never names product_room_order, so
            // updates keep whatever order the card has.
            StringBuilder columns = new StringBuilder("id, product_room_order");
            StringBuilder values = new StringBuilder("NEW.product_id, 0");
            for (int i = 0; i < PRODUCT_CARD.length; i += 2) {
                // Example of the built parts. set: "kind = 'product', name = NEW.product_name,
                // ...". columns: "id, product_room_order, kind, name, ...". values:
                // "NEW.product_id, 0, 'product', NEW.product_name, ...".
                set.append(i == 0 ? "" : ", ").append(PRODUCT_CARD[i]).append(" = ").append(PRODUCT_CARD[i + 1]);
                columns.append(", ").append(PRODUCT_CARD[i]);
                values.append(", ").append(PRODUCT_CARD[i + 1]);
            }
            for (String event : new String[]{"INSERT", "UPDATE"}) {
                // Update first, then insert only when no card has this id. If the update found a
                // card, the insert selects no row, so each product ends with exactly one card.
                db.execSQL("CREATE TRIGGER IF NOT EXISTS product_card_" + event.toLowerCase() + " AFTER " + event
                        + " ON products BEGIN "
                        + "UPDATE dashboard_view SET " + set + " WHERE id = NEW.product_id; "
                        + "INSERT INTO dashboard_view(" + columns + ") SELECT " + values
                        + " WHERE NOT EXISTS (SELECT 1 FROM dashboard_view WHERE id = NEW.product_id); END");
            }
            // Removes only the card with the deleted product's id. Cards of other kinds stay.
            db.execSQL("CREATE TRIGGER IF NOT EXISTS product_card_delete AFTER DELETE ON products BEGIN "
                    + "DELETE FROM dashboard_view WHERE id = OLD.product_id; END");
        }
    };

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    // The single instance holds the application context rather than the caller's.
                    // With no migrations, a version change drops all data.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                            .fallbackToDestructiveMigration()
                            .addCallback(DASHBOARD_FOLLOWS_PRODUCTS)
                            .build();
                }
            }
        }
        return instance;
    }

    public abstract ProductDao productDao();

    public abstract ProductStateDao productStateDao();

    public abstract ProductGroupDao productGroupDao();

    public abstract ProductGroupStateDao productGroupStateDao();

    public abstract ProductOrderDao productOrderDao();

    public abstract DashboardViewDao dashboardViewDao();

    public abstract TVNotiDao tvNotiDao();

    public abstract ReminderDao reminderDao();

    public abstract AnnouncementDao announcementDao();

    public abstract HomeInfoDao homeInfoDao();

    public abstract RoomInfoDao roomInfoDao();

    public abstract UserDao userDao();

    public abstract MemberInfoDao memberInfoDao();

    public abstract ModuleDao moduleDao();

    public abstract NoticeDao noticeDao();

    public abstract CardStateViewDao cardStateViewDao();

    public abstract ModelTypeInfoDao modelTypeInfoDao();

    public abstract CountryAndLangDao countryAndLangDao();
}
