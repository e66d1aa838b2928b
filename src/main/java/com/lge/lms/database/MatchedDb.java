package com.lge.lms.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lge.common.CLog;

import java.util.ArrayList;

/**
 * Static helpers over the "matched" table, reached through the content provider URI; every method
 * catches and logs exceptions instead of throwing.
 */
public class MatchedDb {

    @SuppressWarnings("unused")
    private static final String TAG = MatchedDb.class.getSimpleName();

    /* sqlite table */
    public static final String TABLE = "matched";

    /* fields */
    public static final String ID             = BaseColumns._ID;
    public static final String BT_ADDRESS     = "bt_address";
    public static final String WIFI_ADDRESS   = "wifi_address";
    public static final String P2P_ADDRESS    = "p2p_address";
    public static final String UUID           = "uuid";
    public static final String TVPLUS_UUID    = "tvplus_uuid";
    public static final String PAIR_CODES     = "pair_codes";
    public static final String IS_ALLOW       = "is_allow";
    public static final String NAME           = "name";
    public static final String IS_WAKE_UP_REGISTRATION = "is_wake_up_registration";
    public static final String DEVICE_INFO    = "device_info";

    /**
     * Appends LIMIT/OFFSET only when both values are non-negative, e.g. (1, 0) gives "_id ASC
     * LIMIT 1 OFFSET 0"; otherwise only the plain ascending order is returned.
     */
    public static final String DEFALUT_ORDER_WITH_LIMIT(int limit, int from) {
        if ((limit >= 0) && (from >= 0))
            return DEFAULT_ORDER + " LIMIT " + limit + " OFFSET " + from;
        else
            return DEFAULT_ORDER;
    }

    public static final String DEFAULT_ORDER     = ID + " ASC";
    /**
     * Built from DEFAULT_ORDER through the helper above, so DEFAULT_ORDER must stay declared
     * before this line for static initialisation to see its value.
     */
    public static final String DEFAULT_ORDER_ONE = DEFALUT_ORDER_WITH_LIMIT(1, 0);

    /**
     * These positions must match the order of PROJECTION; reordering either one without the other
     * makes getInfo and getInfos read the wrong columns.
     */
    public static final int INDEX_ID                     = 0;
    public static final int INDEX_BT_ADDRESS             = 1;
    public static final int INDEX_WIFI_ADDRESS           = 2;
    public static final int INDEX_P2P_ADDRESS            = 3;
    public static final int INDEX_UUID                   = 4;
    public static final int INDEX_TVPLUS_UUID            = 5;
    public static final int INDEX_PAIR_CODES             = 6;
    public static final int INDEX_IS_ALLOW               = 7;
    public static final int INDEX_NAME                   = 8;
    public static final int INDEX_IS_WAKE_UP_REGISTRATION= 9;
    public static final int INDEX_DEVICE_INFO            = 10;

    /**
     * Single-column projection; getTotal reads the count from column 0 of the first row.
     */
    public static final String[] PROJECTION_COUNT  = { "count(*)" };
    public static final String[] PROJECTION = {
        ID,
        BT_ADDRESS,
        WIFI_ADDRESS,
        P2P_ADDRESS,
        UUID,
        TVPLUS_UUID,
        PAIR_CODES,
        IS_ALLOW,
        NAME,
        IS_WAKE_UP_REGISTRATION,
        DEVICE_INFO
    };

    public static final String[] PROJECTION_ID = {
            ID
    };

    /**
     * A value of -1 in id, isAllow or isWakeUpRegistration, or null in any other field, means "not
     * set"; setInfo skips such fields when writing.
     */
    public static final class MatchedInfo {
        public long   id         = -1;
        public String btAddress  = null;
        public String wifiAddress= null;
        public String p2pAddress = null;
        public String uuid       = null;
        public String tvPlusUuid = null;
        public byte[] pairCodes  = null;
        public int isAllow       = -1;
        public String name       = null;
        public int isWakeUpRegistration  = -1;
        public String deviceInfo = null;

        /**
         * True when the address equals any of the five identifiers, so one lookup key can be a
         * Bluetooth, Wi-Fi or P2P address or either UUID.
         */
        public boolean isMatched(String address) {
            if (address == null)
                return false;
            else if (address.equals(btAddress))
                return true;
            else if (address.equals(wifiAddress))
                return true;
            else if (address.equals(p2pAddress))
                return true;
            else if (address.equals(uuid))
                return true;
            else if (address.equals(tvPlusUuid))
                return true;

            return false;
        }
    }

    /**
     * Built on every call from the provider base URI plus the table name.
     */
    public static Uri getUri() {
        return Uri.parse(LmsProvider.getUri() + "/" + TABLE);
    }

    /**
     * Only checks whether at least one row matches; the ID-only projection keeps the query small.
     */
    public static boolean exist(Context context, String btAddress) {
        if ((context == null) || (btAddress == null))
            return false;

        boolean ret   = false;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return false;

        // The cursor is closed in finally on both the success and the exception path.
        Cursor cursor = null;
        try {
            String where  = BT_ADDRESS + "=?";
            cursor = resolver.query(getUri(), PROJECTION_ID, where, new String[] { btAddress }, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    ret = true;            }
            }
        }catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }

    return ret;
    }

    /**
     * Returns 0 when the context or resolver is null, the query fails, or no row comes back, so 0
     * does not by itself mean the table is empty.
     */
    public static int getTotal(Context context) {
        if (context == null)
            return 0;

        int ret = 0;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return 0;

        Cursor cursor = null;
        try {
            cursor = resolver.query(getUri(), PROJECTION_COUNT, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    ret = cursor.getInt(0);
                }
            }
        }catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * The array is passed to query as the projection, not as a selection; no selection is applied.
     * The returned cursor is already moved to its first row and the caller must close it.
     */
    public static Cursor getCursor(Context context, String where[], String order) {
        if ((context == null) || (where == null))
            return null;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return null;

        Cursor cursor = null;
        try {
            cursor = resolver.query(getUri(), where, null, null, order);
            if (cursor != null) {
                cursor.moveToFirst();
            }
        }catch (Exception e) {
            CLog.exception(TAG, e);
            return null;
        }

        return cursor;
    }

    /**
     * When no row matches, or the query fails, this returns a MatchedInfo with default values (id
     * -1), not null; null only means the context, address or resolver was missing.
     */
    public static MatchedInfo getInfo(Context context, String btAddress) {
        if ((context == null) || (btAddress == null))
            return null;

        MatchedInfo result = new MatchedInfo();
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return null;

        Cursor cursor = null;
        String[] where = { BT_ADDRESS + "=?" };
        try {
            cursor = resolver.query(getUri(), MatchedDb.PROJECTION, where[0], new String[] { btAddress }, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // Only the first matching row is read if several rows share the address.
                    cursor.moveToFirst();
                    result.id   = cursor.getLong(  MatchedDb.INDEX_ID);
                    result.btAddress = cursor.getString(MatchedDb.INDEX_BT_ADDRESS);
                    result.wifiAddress = cursor.getString(MatchedDb.INDEX_WIFI_ADDRESS);
                    result.p2pAddress = cursor.getString(MatchedDb.INDEX_P2P_ADDRESS);
                    result.uuid = cursor.getString(MatchedDb.INDEX_UUID);
                    result.tvPlusUuid = cursor.getString(MatchedDb.INDEX_TVPLUS_UUID);
                    result.pairCodes = cursor.getBlob(MatchedDb.INDEX_PAIR_CODES);
                    result.isAllow = cursor.getInt(MatchedDb.INDEX_IS_ALLOW);
                    result.name = cursor.getString(MatchedDb.INDEX_NAME);
                    result.isWakeUpRegistration = cursor.getInt(MatchedDb.INDEX_IS_WAKE_UP_REGISTRATION);
                    result.deviceInfo = cursor.getString(MatchedDb.INDEX_DEVICE_INFO);
                }
            }
        }catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * A limit of 0 or less applies no ORDER BY and no LIMIT, so every row is returned in provider
     * order. A null result means no context or resolver; an empty list means no rows or a failed
     * query.
     */
    public static ArrayList<MatchedInfo> getInfos(Context context, int limit, int from) {
        if ( context == null )
            return null;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return null;

        ArrayList<MatchedInfo> result = new ArrayList<MatchedInfo>();
        Cursor cursor = null;
        try {
            // With a positive limit and a negative from, the helper drops LIMIT too and all rows
            // come back in ascending id order.
            final String order = (limit > 0) ? MatchedDb.DEFALUT_ORDER_WITH_LIMIT(limit, from) : null;
            cursor = resolver.query(getUri(), MatchedDb.PROJECTION, null, null, order);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    do {
                        MatchedInfo data = new MatchedInfo();
                        data.id   = cursor.getLong(  MatchedDb.INDEX_ID);
                        data.btAddress = cursor.getString(MatchedDb.INDEX_BT_ADDRESS);
                        data.wifiAddress = cursor.getString(MatchedDb.INDEX_WIFI_ADDRESS);
                        data.p2pAddress = cursor.getString(MatchedDb.INDEX_P2P_ADDRESS);
                        data.uuid = cursor.getString(MatchedDb.INDEX_UUID);
                        data.tvPlusUuid = cursor.getString(MatchedDb.INDEX_TVPLUS_UUID);
                        data.pairCodes = cursor.getBlob(MatchedDb.INDEX_PAIR_CODES);
                        data.isAllow = cursor.getInt(MatchedDb.INDEX_IS_ALLOW);
                        data.name = cursor.getString(MatchedDb.INDEX_NAME);
                        data.isWakeUpRegistration = cursor.getInt(MatchedDb.INDEX_IS_WAKE_UP_REGISTRATION);
                        data.deviceInfo = cursor.getString(MatchedDb.INDEX_DEVICE_INFO);
                        result.add(data);
                    } while (cursor.moveToNext());
                }
            }
        }catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Upsert keyed on bt_address: only set fields are written, so a partial MatchedInfo leaves the
     * other columns of an existing row unchanged.
     */
    public static void setInfo(Context context, MatchedInfo data) {
        if (context == null)
            return;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return;

        try {
            ContentValues values = new ContentValues();
            if (data.btAddress != null)
                values.put(MatchedDb.BT_ADDRESS, data.btAddress);
            if (data.wifiAddress != null)
                values.put(MatchedDb.WIFI_ADDRESS, data.wifiAddress);
            if (data.p2pAddress != null)
                values.put(MatchedDb.P2P_ADDRESS, data.p2pAddress);
            if (data.uuid != null)
                values.put(MatchedDb.UUID, data.uuid);
            if (data.tvPlusUuid != null)
                values.put(MatchedDb.TVPLUS_UUID, data.tvPlusUuid);
            if (data.pairCodes != null)
                values.put(MatchedDb.PAIR_CODES, data.pairCodes);
            // Any non-negative value other than 1 is stored as 0.
            if (data.isAllow >= 0)
                values.put(MatchedDb.IS_ALLOW, (data.isAllow == 1) ? 1 : 0);
            if (data.name != null)
                values.put(MatchedDb.NAME, data.name);
            if (data.isWakeUpRegistration >= 0)
                values.put(MatchedDb.IS_WAKE_UP_REGISTRATION, (data.isWakeUpRegistration == 1) ? 1 : 0);
            if (data.deviceInfo != null)
                values.put(MatchedDb.DEVICE_INFO, data.deviceInfo);

            // update the existing row, or insert a new one if none matched
            String where = MatchedDb.BT_ADDRESS + "=?";
            String[] whereArgs = { String.valueOf(data.btAddress) };
            // The update result is the number of rows changed; insert runs only when no existing
            // row matched.
            if (resolver.update(getUri(), values, where, whereArgs) <= 0) {
                resolver.insert(getUri(), values);
            }
        }catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Changes only the wake-up flag of rows with this address; nothing is inserted when no row
     * matches.
     */
    public static void updateIsWakeUpRegistartionInfo(Context context, String btAddress, boolean isWakeUpRegistration) {
        if (context == null)
            return;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return;

        try {
            ContentValues values = new ContentValues();
            String where = MatchedDb.BT_ADDRESS + "=?";
            values.put(MatchedDb.IS_WAKE_UP_REGISTRATION, isWakeUpRegistration ? 1 : 0);
            resolver.update(getUri(), values, where, new String[] { String.valueOf(btAddress) });
        }catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }


    /**
     * A null selection deletes every row; the count returned is 0 if the delete fails.
     */
    public static int deleteAll(Context context) {
        if (context == null)
            return 0;

        int count = 0;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return count;

        try {
            count = resolver.delete(getUri(), null, null);
        }catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return count;
    }

    /**
     * Removes the row with the lowest _id, i.e. the first in ascending order, and returns its
     * Bluetooth address, or null when the table is empty.
     */
    public static String deleteFirstInfo(Context context) {
        if (context == null)
            return null;

        ArrayList<MatchedInfo> datas = getInfos(context, 1, 0);
        if ( (datas == null) || (datas.isEmpty()) )
            return null;

        // Deletes by address, so every row sharing that address is removed, not only the one read.
        deleteInfo(context, datas.get(0).btAddress);
        return datas.get(0).btAddress;
    }

    /**
     * Removes all rows whose bt_address equals the given value.
     */
    public static void deleteInfo(Context context, String btAddress) {
        if (context == null)
            return;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return;

        try {
            String where = MatchedDb.BT_ADDRESS + "=?";
            resolver.delete(getUri(), where, new String[] { String.valueOf(btAddress) });
        }catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }


}
