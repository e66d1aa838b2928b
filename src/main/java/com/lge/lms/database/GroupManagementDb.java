package com.lge.lms.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lge.common.CLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class GroupManagementDb {
    private static final String TAG = GroupManagementDb.class.getSimpleName();


    // table name
    public static final String TABLE = "groupmanagement";

    // Representation of the "groupmanagement" table in the database.
    // Exposes the table name, columns, and deletion.


    // colume names
    public static final String ID = "_id";
    public static final String GROUP_ID = "_group_id";
    public static final String NAME = "_name";
    public static final String DEVICE_IDS = "_device_ids"; // BLOB

    // boolean define
    public static final int TRUE = 1;
    public static final int FALSE = 0;



    // index
    private static final int INDEX_ID = 0;
    private static final int INDEX_GROUP_ID = 1;
    private static final int INDEX_NAME = 2;
    private static final int INDEX_DEVICE_IDS = 3;


    /**
     * Column order must match the INDEX_ constants, since getData reads by position.
     */
    private static final String[] PROJECTION = new String[] {	// projection
        ID, // index 0
        GROUP_ID, // index 1
        NAME, // index 2
        DEVICE_IDS // index 3
    };



    public static class Data {
        public int id = -1;
        public String groupId = null;
        public String name = null;
        /**
         * Null means no device id column value was stored or it could not be decoded; an empty
         * list is a valid stored value.
         */
        public List<String> deviceIds = null; // BLOB
    }



    /**
     * Reads the row the cursor currently points at. Errors are logged and swallowed, leaving later
     * fields at their defaults.
     */
    public static Data getData(Cursor cursor) {
        Data data = new Data();

        try {
            data.id = cursor.getInt(INDEX_ID);
            data.groupId = cursor.getString(INDEX_GROUP_ID);
            data.name = cursor.getString(INDEX_NAME);
            data.deviceIds = GroupManagementDb.bytesToDeviceIds(cursor.getBlob(INDEX_DEVICE_IDS));
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        return data;
    }



    public static Uri getUri() {
        return Uri.parse(LmsProvider.getUri() + "/" + TABLE);
    }



    /**
     * Returns null on null arguments, no matching row or query error. Only the first matching row
     * is read.
     */
    public static Data getValue(Context context, String groupId) {
        if (context == null || groupId == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        String selection =  GROUP_ID + "=?";

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(getUri(), PROJECTION, selection, new String[] { groupId }, null);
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


    public static List<Data> getValues(Context context) {
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }


        Cursor cursor = null;
        List<Data> values = new ArrayList<GroupManagementDb.Data>();
        try {
            cursor = contentResolver.query(getUri(), PROJECTION, null, null, null);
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


    /**
     * Upsert keyed by group id: update first, insert only when no row was updated. Null name or
     * deviceIds are left out, so an update keeps those stored values; an empty list is written and
     * does clear them.
     */
    public static void setValue(Context context, Data data) {
        if (context == null || data == null || data.groupId == null) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            values.put(GROUP_ID, data.groupId);

            if (null != data.name) values.put(NAME, data.name);

            if (null != data.deviceIds) {
                byte[] bytes = deviceIdsToBytes(data.deviceIds);
                if (bytes != null) {
                    values.put(DEVICE_IDS, bytes);
                }
            }

            String selection = GROUP_ID + "=?";

            if (contentResolver.update(getUri(), values, selection, new String[] { data.groupId }) <= 0) {
                // insert not updated data.
                contentResolver.insert(getUri(), values);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }


    public static void deleteValue(Context context, String groupId) {
        if (context == null || groupId == null) {
            return;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return;
        }       

        try {
            String selection = GROUP_ID + "=?";
            contentResolver.delete(getUri(), selection, new String[] { groupId });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }



    /**
     * Encodes each id with DataOutputStream.writeUTF, a two-byte length followed by modified
     * UTF-8, one after another with no count or separator. ["ab"] becomes 4 bytes: 0x00 0x02 'a'
     * 'b'. writeUTF throws for a null id or one longer than 65535 encoded bytes; the error is
     * logged and null is returned, so setValue then skips the column.
     */
    private static byte[] deviceIdsToBytes(List<String> deviceIds) {
        if (deviceIds == null) {
            return null;
        }

        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);

            for (String deviceId : deviceIds) {
                dos.writeUTF(deviceId);
            }

            return baos.toByteArray();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
            if (dos != null) {
                try {
                    dos.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        }
        return null;
    }


    /**
     * Reverses deviceIdsToBytes by reading length-prefixed strings until the buffer is exhausted;
     * an empty array yields an empty list. On a truncated or malformed blob the ids decoded so far
     * are returned instead of null.
     */
    private static List<String> bytesToDeviceIds(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        List<String> deviceIds = new ArrayList<String>();
        try {
            bais = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bais);
            // available() on a ByteArrayInputStream is the exact count of unread bytes, so it
            // reliably marks the end of the data.
            while (dis.available() > 0) {
                deviceIds.add(dis.readUTF());
            }

            return deviceIds;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        }
        return deviceIds;
    }

}
