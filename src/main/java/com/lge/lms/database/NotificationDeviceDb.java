package com.lge.lms.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the notification register and device tables; each method takes the table URI,
 * and both tables are read with the same _id/device_id projection.
 */
public class NotificationDeviceDb {
    private static final String TAG = NotificationDeviceDb.class.getSimpleName();

    /**
     * Integer flag values for 0/1 columns.
     */
    public static final int FALSE = 0;
    public static final int TRUE  = 1;

    /* sqlite table */
    public static final String TABLE_REGISTER = "notificationregister";
    public static final String TABLE_DEVICE = "notificationdevice";
    public static Uri getRegisterUri() {
        return Uri.parse(LmsProvider.getUri() + "/" + TABLE_REGISTER);
    }
    public static Uri getDeviceUri() {
        return Uri.parse(LmsProvider.getUri() + "/" + TABLE_DEVICE);
    }


    /* fields */
    public static final String ID        = BaseColumns._ID;
    public static final String DEVICE_ID = "device_id";

    /**
     * Positions within PROJECTION; they must stay in step with its column order.
     */
    private static final int INDEX_ID                    = 0;
    private static final int INDEX_DEVICE_ID             = 1;

    private static final String[] PROJECTION  = {
        ID,
        DEVICE_ID,
    };

    /**
     * id of -1 and a null deviceId mean the fields were never filled from a row.
     */
    public static class Data {
        public int    id       = -1;
        public String deviceId = null;
    }

    /**
     * Returns null when no row has this device id, when the query fails, or when an argument is
     * missing; otherwise only the first matching row is read.
     */
    public static Data getValue(Context context, Uri UriTable, String deviceId) {
        if ( (context == null) || (deviceId == null) )
            return null;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return null;

        Cursor cursor = null;
        Data result = null;
        try {
            String where = DEVICE_ID + "=?";
            cursor = resolver.query(UriTable, PROJECTION, where, new String[] { deviceId }, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    result = new Data();
                    result.id       = cursor.getInt(   INDEX_ID);
                    result.deviceId = cursor.getString(INDEX_DEVICE_ID);
                }
            }
        }catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns an empty list when the table has no rows or the query throws; null only when the
     * context or resolver is missing.
     */
    public static List<Data> getValues(Context context, Uri UriTable) {
        if ( context == null )
            return null;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return null;

        List<NotificationDeviceDb.Data> results = new ArrayList<NotificationDeviceDb.Data>();
        Cursor cursor = null;
        NotificationDeviceDb.Data result = null;
        try {
            cursor = resolver.query(UriTable, NotificationDeviceDb.PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    do {
                        result = new NotificationDeviceDb.Data();
                        result.id       = cursor.getInt(   NotificationDeviceDb.INDEX_ID);
                        result.deviceId = cursor.getString(NotificationDeviceDb.INDEX_DEVICE_ID);
                        results.add(result);
                    } while (cursor.moveToNext());
                }
            }
        }catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return results;
    }

    /**
     * Upsert keyed on device_id: the update rewrites the same value, so it only checks whether a
     * row exists, and insert runs when none was changed.
     */
    public static void setValue(Context context, Uri UriTable, String deviceId) {
        if (context == null)
            return;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return;

        try {
            ContentValues values = new ContentValues();
            values.put(DEVICE_ID, deviceId);

            String where = DEVICE_ID + "=?";
            if (resolver.update(UriTable, values, where, new String[] { String.valueOf(deviceId) }) <= 0) {
                resolver.insert(UriTable, values);
            }
        }catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Deletes every row in the given table whose device_id matches.
     */
    public static void deleteValue(Context context, Uri UriTable, String deviceId) {
        if ( (context == null) || (deviceId == null) )
            return;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return;

        try {
            String where = DEVICE_ID + "=?";
            resolver.delete(UriTable, where, new String[] { deviceId });
        }catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * A null selection removes every row of the given table.
     */
    public static void clear(Context context, Uri UriTable) {
        if (context == null)
            return;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
            return;

        try {
            resolver.delete(UriTable, null, null);
        }catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }


}
