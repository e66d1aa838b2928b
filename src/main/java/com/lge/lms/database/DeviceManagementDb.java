package com.lge.lms.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("javadoc")
public class DeviceManagementDb {
    private static final String TAG = DeviceManagementDb.class.getSimpleName();


    // table name
    public static final String TABLE = "devicemanagement";

    // Representation of the "devicemanagement" table in the database.
    // Exposes the table name, columns, and deletion.


    // colume names
    public static final String ID = "_id";
    public static final String DEVICE_ID = "_device_id";
    public static final String SERVICE_TYPE = "_service_type";
    public static final String SERVICE_ID = "_service_id";
    public static final String DEVICE_TYPE = "_device_type";
    public static final String MODEL_NAME = "_model_name";
    public static final String MODEL_CODE = "_model_code";
    public static final String NAME = "_name";
    public static final String NICKNAME = "_nickname";
    public static final String COUNTRY_CODE = "_country_code";
    public static final String JSON_DATA = "_json_data";
    public static final String SERVICE_IDS = "_service_ids";

    // boolean define
    public static final int TRUE = 1;
    public static final int FALSE = 0;



    // index
    private static final int INDEX_ID = 0;
    private static final int INDEX_DEVICE_ID = 1;
    private static final int INDEX_SERVICE_TYPE = 2;
    private static final int INDEX_SERVICE_ID = 3;
    private static final int INDEX_DEVICE_TYPE = 4;
    private static final int INDEX_MODEL_NAME = 5;
    private static final int INDEX_MODEL_CODE = 6;
    private static final int INDEX_NAME = 7;
    private static final int INDEX_NICKNAME = 8;
    private static final int INDEX_COUNTRY_CODE = 9;
    private static final int INDEX_JSON_DATA = 10;
    private static final int INDEX_SERVICE_IDS = 11;


    /**
     * Column order here must match the INDEX_ constants, since getData reads by position; adding
     * or reordering a column means changing both together.
     */
    private static final String[] PROJECTION = new String[] { // projection
        ID, // index 0
        DEVICE_ID, // index 1
        SERVICE_TYPE, // index 2
        SERVICE_ID, // index 3
        DEVICE_TYPE, // index 4
        MODEL_NAME, // index 5
        MODEL_CODE, // index 6
        NAME, // index 7
        NICKNAME, // index 8
        COUNTRY_CODE, // index 9
        JSON_DATA,// index 10
        SERVICE_IDS // index 11

    };



    public static class Data {
        public int id = -1;

        public String deviceId = null;

        public int serviceType = -1;
        public String serviceId = null;
        public int deviceType = -1;
        public String modelName = null;
        public String modelCode = null;
        public String name = null;
        public String nickName = null;
        public String countryCode = null;
        public String jsonData = null;
        // stored as a comma separated string
        public List<String> serviceIds = new ArrayList<String>();

    }



    /**
     * Reads the row the cursor currently points at. A failed column read is logged and swallowed,
     * so the caller gets a partly filled Data with defaults (-1 or null) for the fields after the
     * failure, never an exception.
     */
    public static Data getData(Cursor cursor) {
        Data data = new Data();

        try {
            data.id = cursor.getInt(INDEX_ID);
            data.deviceId = cursor.getString(INDEX_DEVICE_ID);
            data.serviceType = cursor.getInt(INDEX_SERVICE_TYPE);
            data.serviceId = cursor.getString(INDEX_SERVICE_ID);
            data.deviceType = cursor.getInt(INDEX_DEVICE_TYPE);

            data.modelName = cursor.getString(INDEX_MODEL_NAME);
            data.modelCode = cursor.getString(INDEX_MODEL_CODE);

            data.name = cursor.getString(INDEX_NAME);
            data.nickName = cursor.getString(INDEX_NICKNAME);
            data.countryCode = cursor.getString(INDEX_COUNTRY_CODE);

            data.jsonData = cursor.getString(INDEX_JSON_DATA);

            // A stored value of "a,b,c" gives three entries. String.split drops trailing empty
            // strings, so "a,b," also gives three, while an empty string gives one empty entry.
            String serviceIds = cursor.getString(INDEX_SERVICE_IDS);
            if (null != serviceIds) {
                String[] serviceIdsArray = serviceIds.split(",");
                if (null != serviceIdsArray) {
                    for (String s : serviceIdsArray) {
                        data.serviceIds.add(s);
                    }
                }
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        return data;
    }

    public static Uri getUri() {
        return Uri.parse(LmsProvider.getUri() + "/" + TABLE);
    }


    /**
     * Returns null on null arguments, no matching row or any query error, so callers cannot tell
     * "not found" from "failed". Only the first matching row is read.
     */
    public static Data getValue(Context context, String deviceId) {
        if (context == null || deviceId == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        String selection = DEVICE_ID + "=?";

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(getUri(), PROJECTION, selection, new String[] { deviceId }, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                return getData(cursor);
            }

            return null;
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Returns null only when context or resolver is missing; a query error yields the rows
     * collected so far, which may be an empty list.
     */
    public static List<Data> getValues(Context context) {
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }


        Cursor cursor = null;
        List<Data> values = new ArrayList<DeviceManagementDb.Data>();
        try {
            cursor = contentResolver.query(getUri(), PROJECTION, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // do/while is safe here because getCount() > 0 guarantees moveToFirst landed on a
                // row.
                do {
                    values.add(getData(cursor));
                } while (cursor.moveToNext());
            }

            return values;
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return values;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * Acts as an upsert keyed by device id: rows with this device id are updated, and a new row is
     * inserted only when the update touched none. Requires non-null deviceId and serviceId;
     * otherwise nothing is written.
     */
    public static void setValue(Context context, Data data) {
        if (context == null || data == null || data.deviceId == null || data.serviceId == null) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();;
        if (contentResolver == null) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put(DEVICE_ID, data.deviceId);

            values.put(SERVICE_TYPE, data.serviceType);
            values.put(SERVICE_ID, data.serviceId);
            values.put(DEVICE_TYPE, data.deviceType);

            // Null optional fields are left out of the values rather than written as null, so an
            // update keeps the stored value of any field the caller left null.
            if (null != data.modelName) values.put(MODEL_NAME, data.modelName);
            if (null != data.modelCode) values.put(MODEL_CODE, data.modelCode);

            if (null != data.name) values.put(NAME, data.name);
            if (null != data.nickName) values.put(NICKNAME, data.nickName);
            if (null != data.countryCode) values.put(COUNTRY_CODE, data.countryCode);

            if (null != data.jsonData) values.put(JSON_DATA, data.jsonData);
            // An empty or null list is not written, so an update cannot clear stored service ids.
            // Ids containing a comma would be split into several entries when read back.
            if (data.serviceIds != null && !data.serviceIds.isEmpty()) {
                StringBuffer sb = new StringBuffer();
                for(int i =0 ;i<data.serviceIds.size();i++) {
                    sb.append(data.serviceIds.get(i));
                    // Separator only between items: ["x","y"] is stored as "x,y".
                    if(i+1 != data.serviceIds.size())
                        sb.append(",");
                }
                values.put(SERVICE_IDS, sb.toString());
            }

            String selection = DEVICE_ID + "=?";

            if (contentResolver.update(getUri(), values, selection, new String[] { data.deviceId }) <= 0) {
                // insert not updated data.
                contentResolver.insert(getUri(), values);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }


    public static void deleteValue(Context context, String deviceId) {
        if (context == null || deviceId == null) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return;
        }

        try {
            String selection = DEVICE_ID + "=?";
            contentResolver.delete(getUri(), selection, new String[] { deviceId });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Removes every row of the given service type. The int is quoted as a string literal in the
     * selection; the same form is used by getValues(Context, int).
     */
    public static void deleteValue(Context context, int serviceType) {
        if (context == null ) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return;
        }

        try {
            String selection = SERVICE_TYPE + "=" + "'" + serviceType + "'";
            contentResolver.delete(getUri(), selection, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }



    /**
     * Same return rules as getValues(Context): null only without context or resolver, otherwise a
     * possibly partial or empty list.
     */
    public static List<Data> getValues(Context context, int serviceType) {
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        String selection = SERVICE_TYPE + "=" + "'" + serviceType + "'";
		Cursor cursor = null;
		List<Data> values = new ArrayList<DeviceManagementDb.Data>();
        try {
			cursor = contentResolver.query(getUri(), PROJECTION, selection, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					values.add(getData(cursor));
			    } while (cursor.moveToNext());
            }

            return values;
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return values;
        } finally {
			if (cursor != null) {
				cursor.close();
            }
        }
    }

}
