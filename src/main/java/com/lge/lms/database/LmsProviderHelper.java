package com.lge.lms.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.lge.common.CLog;
import com.lge.lms.util.LmsUtil;

/**
 * Single shared SQLiteOpenHelper over default.db that also holds the static URI routing and CRUD
 * helpers the provider delegates to. Match codes from SET_URI_MATCHER select the table, and an
 * optional row filter taken from the last path segment.
 */
public class LmsProviderHelper extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "default.db";
    static final int DATABASE_VERSION = 7;

    private static final int MATCHER_MIN = 0;
    private static final int MATCHER_SETTINGS = 1;
    private static final int MATCHER_SETTINGS_ID = 2;
    private static final int MATCHER_SETTINGS_NAME = 3;
    private static final int MATCHER_IDS_MATCHER = 4;
    private static final int MATCHER_IDS_MATCHER_ID = 5;
    private static final int MATCHER_IDS_MATCHER_PRIMARY = 6;
    private static final int MATCHER_DEVICE_MANAGE = 7;
    private static final int MATCHER_DEVICE_MANAGE_ID = 8;
    private static final int MATCHER_DEVICE_MANAGE_DEVICE_ID = 9;
    private static final int MATCHER_GROUP_MANAGE = 10;
    private static final int MATCHER_GROUP_MANAGE_ID = 11;
    private static final int MATCHER_GROUP_MANAGE_GROUP_ID = 12;
    private static final int MATCHER_NOTIFICATION_DEVICE = 13;
    private static final int MATCHER_NOTIFICATION_DEVICE_ID = 14;
    private static final int MATCHER_NOTIFICATION_REGISTER = 15;
    private static final int MATCHER_NOTIFICATION_REGISTER_ID = 16;
    private static final int MATCHER_MATCHED = 17;
    private static final int MATCHER_MATCHED_ID = 18;
    private static final int MATCHER_MAX = 174;

    private static final String TAG = "LmsProviderHelper";

    private static boolean sUsingBatch = false;

    private static LmsProviderHelper sInstance;

    /**
     * The match codes registered here must agree with the switch statements in getType, insert,
     * update, delete and query, or a URI is routed to the wrong table or rejected. "#" matches
     * only a numeric segment and "*" matches any single segment.
     */
    public static final void SET_URI_MATCHER(UriMatcher matcher) {
        matcher.addURI(LmsProvider.sProviderAuthority, "default/settings",                  MATCHER_SETTINGS);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/settings/#",                MATCHER_SETTINGS_ID);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/settings/name/*",           MATCHER_SETTINGS_NAME);

        matcher.addURI(LmsProvider.sProviderAuthority, "default/idsmatcher",                MATCHER_IDS_MATCHER);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/idsmatcher/#",              MATCHER_IDS_MATCHER_ID);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/idsmatcher/primary/*",      MATCHER_IDS_MATCHER_PRIMARY);

        matcher.addURI(LmsProvider.sProviderAuthority, "default/devicemanagement",          MATCHER_DEVICE_MANAGE);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/devicemanagement/#",        MATCHER_DEVICE_MANAGE_ID);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/devicemanagement/primary/*",MATCHER_DEVICE_MANAGE_DEVICE_ID);

        matcher.addURI(LmsProvider.sProviderAuthority, "default/groupmanagement",           MATCHER_GROUP_MANAGE);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/groupmanagement/#",         MATCHER_GROUP_MANAGE_ID);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/groupmanagement/primary/*", MATCHER_GROUP_MANAGE_GROUP_ID);

        matcher.addURI(LmsProvider.sProviderAuthority, "default/notificationdevice",        MATCHER_NOTIFICATION_DEVICE);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/notificationdevice/#",      MATCHER_NOTIFICATION_DEVICE_ID);

        matcher.addURI(LmsProvider.sProviderAuthority, "default/notificationregister",      MATCHER_NOTIFICATION_REGISTER);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/notificationregister/#",    MATCHER_NOTIFICATION_REGISTER_ID);

        matcher.addURI(LmsProvider.sProviderAuthority, "default/matched",                   MATCHER_MATCHED);
        matcher.addURI(LmsProvider.sProviderAuthority, "default/matched/#",                 MATCHER_MATCHED_ID);
    }

    /**
     * Each table is dropped before it is created, so the schema always matches the statements
     * below, even if an older layout existed. IF NOT EXISTS never skips a create here because the
     * drop just ran.
     */
    public static final void INIT_TABLE(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS settings");
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "name TEXT," +
                "value_integer INTEGER NOT NULL DEFAULT 0," +
                "value_long INTEGER NOT NULL DEFAULT 0," +
                "value_text TEXT," +
                "value_blob BLOB" + ");");

        db.execSQL("DROP TABLE IF EXISTS idsmatcher");
        db.execSQL("CREATE TABLE IF NOT EXISTS idsmatcher (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "_primary TEXT NOT NULL," +
                "_secondarys BLOB NOT NULL" + ");");

        db.execSQL("DROP TABLE IF EXISTS devicemanagement");
        db.execSQL("CREATE TABLE IF NOT EXISTS devicemanagement (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "_device_id TEXT NOT NULL," +
                "_service_type INTEGER NOT NULL," +
                "_service_id TEXT NOT NULL," +
                "_device_type INTEGER NOT NULL," +
                "_model_name TEXT," +
                "_model_code TEXT," +
                "_name TEXT," +
                "_nickname TEXT," +
                "_country_code TEXT," +
                "_json_data TEXT," +
                "_service_ids TEXT" + ");");

        db.execSQL("DROP TABLE IF EXISTS groupmanagement");
        db.execSQL("CREATE TABLE IF NOT EXISTS groupmanagement (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "_group_id TEXT NOT NULL," +
                "_name TEXT," +
                "_device_ids BLOB" + ");");

        db.execSQL("DROP TABLE IF EXISTS notificationdevice");
        db.execSQL("CREATE TABLE IF NOT EXISTS notificationdevice (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_id TEXT NOT NULL" + ");");

        db.execSQL("DROP TABLE IF EXISTS notificationregister");
        db.execSQL("CREATE TABLE IF NOT EXISTS notificationregister (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "device_id TEXT NOT NULL" + ");");

        db.execSQL("DROP TABLE IF EXISTS matched");
        db.execSQL("CREATE TABLE IF NOT EXISTS matched (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "bt_address TEXT NOT NULL," +        // bluetooth
                "wifi_address TEXT," +               // wifi mac address
                "p2p_address TEXT," +                // p2p mac address
                "uuid TEXT," +                       // uuid
                "tvplus_uuid TEXT," +                // tvplus
                "pair_codes BLOB," +                 // pairing used codes
                "is_allow INTEGER," +                // is allowed
                "name TEXT," +                       // device name
                "is_wake_up_registration INTEGER," + // wake-up registration
                "device_info TEXT" + ");");          // etc device info
    }

    private LmsProviderHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Maps every registered match code to its MIME type. Collection and single-row codes share the
     * same type. An unregistered code throws rather than returning null.
     */
    static public String getType(int matcher) {
        switch (matcher) {
            case MATCHER_SETTINGS:
            case MATCHER_SETTINGS_ID:
            case MATCHER_SETTINGS_NAME:
                return "vnd.android.cursor.item/lms_setting";
            case MATCHER_IDS_MATCHER:
            case MATCHER_IDS_MATCHER_ID:
            case MATCHER_IDS_MATCHER_PRIMARY:
                return "vnd.android.cursor.item/lms_ids";
            case MATCHER_DEVICE_MANAGE:
            case MATCHER_DEVICE_MANAGE_ID:
            case MATCHER_DEVICE_MANAGE_DEVICE_ID:
                return "vnd.android.cursor.item/lms_device";
            case MATCHER_GROUP_MANAGE:
            case MATCHER_GROUP_MANAGE_ID:
            case MATCHER_GROUP_MANAGE_GROUP_ID:
                return "vnd.android.cursor.item/lms_group";
            case MATCHER_NOTIFICATION_DEVICE:
            case MATCHER_NOTIFICATION_DEVICE_ID:
                return "vnd.android.cursor.item/lms_notification_device";
            case MATCHER_NOTIFICATION_REGISTER:
            case MATCHER_NOTIFICATION_REGISTER_ID:
                return "vnd.android.cursor.item/lms_notification_register";
            case MATCHER_MATCHED:
            case MATCHER_MATCHED_ID:
                return "vnd.android.cursor.item/lms_matched";
            default:
                throw new IllegalArgumentException("getType invalid match: " + matcher);
        }
    }

    /**
     * Lazily created once per process. The synchronized method keeps concurrent first calls from
     * building two helpers over the same file.
     */
    public static synchronized LmsProviderHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LmsProviderHelper(context);
        }
        return sInstance;
    }

    /**
     * While enabled, insert, update and delete send no change notifications. Callers are expected
     * to send one notifyBatch(Context) after the batch.
     */
    public static synchronized void setNotifyStatus(boolean enabled) {
        sUsingBatch = enabled;
    }

    /**
     * A fresh database is treated as an upgrade from version 0.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        updateDatabase(db, 0, LmsProviderHelper.DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDatabase(db, oldVersion, newVersion);
    }

    /**
     * Notifies the whole provider authority once. This ignores sUsingBatch, so it still fires
     * while batch mode is on. It is skipped for a virtual APK.
     */
    public static void notifyBatch(Context context) {
        if (LmsUtil.isVirtualApk(LmsProvider.sProviderAuthority) == false) {
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(Uri.parse(LmsProvider.sProviderContentAuthority), null);
        }
    }

    private static void updateDatabase(SQLiteDatabase db, int oldV, int newV) {
        // Every create or upgrade passes through here. Any version other than DATABASE_VERSION, or
        // any downgrade, throws instead of touching the schema.
        if (newV != DATABASE_VERSION) {
            CLog.e(TAG, "Illegal update request. Got " + newV + ", expected " + DATABASE_VERSION);
            throw new IllegalArgumentException();
        } else if (oldV > newV) {
            CLog.e(TAG, "Illegal update request: can't downgrade from " + oldV + " to " + newV +
                  ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        // There is no step-by-step migration. Any version change, from 0 on first create or from
        // an older version, drops and recreates every table, so all stored rows are lost on
        // upgrade.
        INIT_TABLE(db);
    }

    /**
     * Per-operation notifications are suppressed while batch mode is on, and always for a virtual
     * APK. Synchronized on the class, as setNotifyStatus is, so the flag is read consistently.
     */
    private static synchronized void notifyBatch(ContentResolver resolver, Uri uri) {
        if (sUsingBatch == true) {
            return;
        }

        if (LmsUtil.isVirtualApk(LmsProvider.sProviderAuthority) == true)
            return;

        resolver.notifyChange(uri, null);
    }

    /**
     * Range check only, excluding both bounds. Any value from 1 to 173 passes, whether or not a
     * URI was registered for it. UriMatcher's NO_MATCH of -1 and the value 0 fail.
     */
    public static boolean isMatched(int match) {
        if (match > MATCHER_MIN && match < MATCHER_MAX) {
            return true;
        }

        return false;
    }

    public static Uri insert(int match, SQLiteOpenHelper helper, Context context, Uri uri,
            ContentValues values) {
        long result = 0;
        Uri resultUri = null;
        String tableName = null;
        // Only collection URIs are accepted for insert. An _ID or name/primary URI falls to the
        // default case and throws.
        switch (match) {
            case MATCHER_SETTINGS:
                tableName = "settings";
                break;
            case MATCHER_IDS_MATCHER:
                tableName = "idsmatcher";
                break;
            case MATCHER_DEVICE_MANAGE:
                tableName = "devicemanagement";
                break;
            case MATCHER_GROUP_MANAGE:
                tableName = "groupmanagement";
                break;
            case MATCHER_NOTIFICATION_DEVICE:
                tableName = "notificationdevice";
                break;
            case MATCHER_NOTIFICATION_REGISTER:
                tableName = "notificationregister";
                break;
            case MATCHER_MATCHED:
                tableName = "matched";
                break;
            default:
                throw new IllegalArgumentException("insert invalid URI: " + uri);
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        result = db.insert(tableName, null, values);
        // db.insert returns -1 on failure, so a non-positive id is turned into an SQLException
        // rather than a null return. New rows are appended to the URI, e.g. .../default/settings
        // plus row 12 gives .../default/settings/12.
        if (result > 0) {
            resultUri = Uri.withAppendedPath(uri, Long.toString(result));
            // The change is notified on the collection URI passed in, not on the new row's URI.
            notifyBatch(context.getContentResolver(), uri);
        } else {
            throw new SQLException("Failed to insert row at: " + uri);
        }

        return resultUri;
    }

    public static int update(int match, SQLiteOpenHelper helper, Context context, Uri uri,
           ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        String tableName = null;
        String extraSelection = null;
        switch (match) {
            // Each _ID case sets a row filter and falls through, with no break, into the
            // collection case below it, which sets the table name. For example,
            // .../default/settings/5 gives table settings and filter "_id = 5".
            case MATCHER_SETTINGS_ID:       extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_SETTINGS:          tableName = "settings";
                                            break;
            case MATCHER_IDS_MATCHER_ID:    extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_IDS_MATCHER:       tableName = "idsmatcher";
                                            break;
            case MATCHER_DEVICE_MANAGE_ID:  extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_DEVICE_MANAGE:     tableName = "devicemanagement";
                                            break;
            case MATCHER_GROUP_MANAGE_ID:   extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_GROUP_MANAGE:      tableName = "groupmanagement";
                                            break;
            case MATCHER_NOTIFICATION_DEVICE_ID:   extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_NOTIFICATION_DEVICE:      tableName = "notificationdevice";
                                                   break;
            case MATCHER_NOTIFICATION_REGISTER_ID:   extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_NOTIFICATION_REGISTER:      tableName = "notificationregister";
                                                     break;
            case MATCHER_MATCHED_ID:   extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_MATCHED:          tableName = "matched";
                                           break;
            default:
                                            throw new IllegalArgumentException("update invalid URI: " + uri);
        }

        // concatenateWhere ANDs the caller's selection with the id filter, so a caller selection
        // can narrow a single-row update but never widen it. With a null selection, only the id
        // filter applies.
        if (extraSelection != null) {
            selection = DatabaseUtils.concatenateWhere(selection, extraSelection);
        }

        SQLiteDatabase db = helper.getWritableDatabase();
        count = db.update(tableName, values, selection, selectionArgs);
        // Observers are notified only when at least one row changed.
        if (count > 0) {
            notifyBatch(context.getContentResolver(), uri);
        }

        return count;
    }

    public static int delete(int match, SQLiteOpenHelper helper, Context context, Uri uri,
            String selection, String[] selectionArgs) {
        int count = 0;
        String tableName = null;
        String extraSelection = null;
        switch (match) {
            // Same fall-through as in update. The _ID case adds the id filter, then drops into the
            // collection case for the table name.
            case MATCHER_SETTINGS_ID:       extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_SETTINGS:          tableName = "settings";
                                            break;
            case MATCHER_IDS_MATCHER_ID:    extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_IDS_MATCHER:       tableName = "idsmatcher";
                                            break;
            case MATCHER_DEVICE_MANAGE_ID:  extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_DEVICE_MANAGE:     tableName = "devicemanagement";
                                            break;
            case MATCHER_GROUP_MANAGE_ID:   extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_GROUP_MANAGE:      tableName = "groupmanagement";
                                            break;
            case MATCHER_NOTIFICATION_DEVICE_ID:   extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_NOTIFICATION_DEVICE:      tableName = "notificationdevice";
                                                   break;
            case MATCHER_NOTIFICATION_REGISTER_ID:   extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_NOTIFICATION_REGISTER:      tableName = "notificationregister";
                                                     break;
            case MATCHER_MATCHED_ID:   extraSelection = "_id = " + uri.getLastPathSegment();
            case MATCHER_MATCHED:          tableName = "matched";
                                           break;
            default:
                                            throw new IllegalArgumentException("update invalid URI: " + uri);
        }

        // With no id in the URI and a null selection, every row of the table is deleted.
        if (extraSelection != null) {
                selection = DatabaseUtils.concatenateWhere(selection, extraSelection);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        count = db.delete(tableName, selection, selectionArgs);
        // As in update, nothing is notified when no row was deleted.
        if (count > 0) {
            notifyBatch(context.getContentResolver(), uri);
        }

        return count;
    }

    public static Cursor query(int match, SQLiteOpenHelper helper, Context context, Uri uri, String[] projectionIn,
                 String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (match) {
            case MATCHER_SETTINGS:
                qb.setTables("settings");
                break;
            case MATCHER_SETTINGS_ID:
                qb.setTables("settings");
                // The id text is inserted unquoted. UriMatcher only routes numeric segments to
                // this case, since it was registered with "#".
                qb.appendWhere("(_id = " + uri.getLastPathSegment() + ")");
                break;
            case MATCHER_SETTINGS_NAME:
                qb.setTables("settings");
                // The path text is quoted and escaped by sqlEscapeString before it is placed in
                // the WHERE clause, so quotes inside the name stay part of the value.
                qb.appendWhere("(name = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + ")");
                break;
            case MATCHER_IDS_MATCHER:
                qb.setTables("idsmatcher");
                break;
            case MATCHER_IDS_MATCHER_ID:
                qb.setTables("idsmatcher");
                qb.appendWhere("(_id = " + uri.getLastPathSegment() + ")");
                break;
            case MATCHER_IDS_MATCHER_PRIMARY:
                qb.setTables("idsmatcher");
                qb.appendWhere("(_primary = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + ")");
                break;
            case MATCHER_DEVICE_MANAGE:
                qb.setTables("devicemanagement");
                break;
            case MATCHER_DEVICE_MANAGE_ID:
                qb.setTables("devicemanagement");
                qb.appendWhere("(_id = " + uri.getLastPathSegment() + ")");
                break;
            case MATCHER_DEVICE_MANAGE_DEVICE_ID:
                qb.setTables("devicemanagement");
                qb.appendWhere("(_device_id = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + ")");
                break;
            case MATCHER_GROUP_MANAGE:
                qb.setTables("groupmanagement");
                break;
            case MATCHER_GROUP_MANAGE_ID:
                qb.setTables("groupmanagement");
                qb.appendWhere("(_id = " + uri.getLastPathSegment() + ")");
                break;
            case MATCHER_GROUP_MANAGE_GROUP_ID:
                qb.setTables("groupmanagement");
                qb.appendWhere("(_group_id = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()) + ")");
                break;
            case MATCHER_NOTIFICATION_DEVICE:
                qb.setTables("notificationdevice");
                break;
            case MATCHER_NOTIFICATION_DEVICE_ID:
                qb.setTables("notificationdevice");
                qb.appendWhere("(_id = " + uri.getLastPathSegment() + ")");
                break;
            case MATCHER_NOTIFICATION_REGISTER:
                qb.setTables("notificationregister");
                break;
            case MATCHER_NOTIFICATION_REGISTER_ID:
                qb.setTables("notificationregister");
                qb.appendWhere("(_id = " + uri.getLastPathSegment() + ")");
                 break;
            case MATCHER_MATCHED:
                qb.setTables("matched");
                break;
            case MATCHER_MATCHED_ID:
                qb.setTables("matched");
                qb.appendWhere("(_id = " + uri.getLastPathSegment() + ")");
                break;
            default:
                throw new IllegalArgumentException("query invalid URI: " + uri);
        }

        // The caller owns the returned cursor and must close it.
        SQLiteDatabase db = helper.getReadableDatabase();
        cursor = qb.query(db, projectionIn, selection, selectionArgs, null, null, sortOrder);
        // The cursor is tied to the request URI, so notifications on that URI or its ancestors
        // trigger observers. This is not done for a virtual APK, matching the notify paths.
        if (LmsUtil.isVirtualApk(LmsProvider.sProviderAuthority) == false) {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }
}
