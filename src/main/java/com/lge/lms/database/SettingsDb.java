package com.lge.lms.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lge.common.CLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Key-value settings stored in one provider table, one row per name, with a separate column for
 * each value type. Every method swallows failures: getters fall back to the default and setters do
 * nothing.
 */
public class SettingsDb {

    public static final int FALSE = 0;
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String TABLE = "settings";
    private static final String TAG = "SettingsDb";
    public static final int TRUE = 1;
    private static final int TYPE_BLOB = 3;
    private static final int TYPE_INTEGER = 0;
    private static final int TYPE_LONG = 1;
    private static final int TYPE_TEXT = 2;
    public static final String VALUE_BLOB = "value_blob";
    public static final String VALUE_INTEGER = "value_integer";
    public static final String VALUE_LONG = "value_long";
    public static final String VALUE_TEXT = "value_text";
    private static final String [] PROJECTION_INTEGER = new String [] {VALUE_INTEGER};
    private static final String [] PROJECTION_LONG = new String [] {VALUE_LONG};
    private static final String [] PROJECTION_TEXT = new String [] {VALUE_TEXT};
    private static final String [] PROJECTION_BLOB = new String [] {VALUE_BLOB};
    
    public static Uri getUri() {
        return Uri.parse(LmsProvider.getUri() + "/" + TABLE);
    }
    
    public static void deleteConfig(Context context, String name) {
        if (context == null || name == null) return;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return;
        try {
            String where = NAME + "=?";
            resolver.delete(getUri(), where, new String [] {name});
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
    
    public static Object getBlob(Context context, String name, Object defaultValue) {
        ByteArrayInputStream input = null;
        ObjectInputStream object = null;
        try {
            // The blob column holds Java-serialized bytes here; a row written through setByteValue
            // with non-serialized bytes makes readObject throw and the default is returned.
            byte [] bytes = (byte []) getValue(context, name, TYPE_BLOB, defaultValue);
            // A missing row, null context, or a NULL blob column all yield null here, so the
            // caller gets defaultValue.
            if (bytes == null) return defaultValue;
            input = new ByteArrayInputStream(bytes);
            object = new ObjectInputStream(input);
            return object.readObject();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
            if (object != null) {
                try {
                    object.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        }
        return defaultValue;
    }
    
    public static byte [] getBytes(Context context, String name) {
        return (byte []) getValue(context, name, TYPE_BLOB, null);
    }
    
    public static int getInteger(Context context, String name, int defaultValue) {
        // The cast is safe only because getValue returns either the boxed column value or the
        // boxed defaultValue, both Integer for TYPE_INTEGER.
        return (Integer) getValue(context, name, TYPE_INTEGER, defaultValue);
    }
    
    public static long getLong(Context context, String name, long defaultValue) {
        return (Long) getValue(context, name, TYPE_LONG, defaultValue);
    }
    
    /**
     * Each type reads exactly one column, so the cursor index is always 0 in getValue.
     */
    private static String [] getProjection(int type) {
        if (type == TYPE_INTEGER) {
            return PROJECTION_INTEGER;
        }
        else if (type == TYPE_LONG) {
            return PROJECTION_LONG;
        }
        else if (type == TYPE_TEXT) {
            return PROJECTION_TEXT;
        }
        else if (type == TYPE_BLOB) {
            return PROJECTION_BLOB;
        }
        else return null;
    }
    
    public static String getString(Context context, String name, String defaultValue) {
        return (String) getValue(context, name, TYPE_TEXT, defaultValue);
    }
    
    /**
     * Returns the first matching row's column for the type, or defaultValue when the row is
     * absent, the type is unknown, or the query fails.
     */
    private static Object getValue(Context context, String name, int type, Object defaultValue) {
        if (context == null || name == null) return defaultValue;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return defaultValue;
        Cursor cursor = null;
        String where = NAME + "=?";
        String [] projection = getProjection(type);
        if (projection == null) return defaultValue;
        try {
            cursor = resolver.query(getUri(), projection, where, new String [] {name}, null);
            // With more than one row for the same name only the first one is read.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (type == TYPE_INTEGER) {
                    return cursor.getInt(0);
                }
                else if (type == TYPE_LONG) {
                    return cursor.getLong(0);
                }
                else if (type == TYPE_TEXT) {
                    return cursor.getString(0);
                }
                else if (type == TYPE_BLOB) {
                    return cursor.getBlob(0);
                }
                // Unreachable for the four known types, since getProjection already rejected any
                // other type.
                return defaultValue;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return defaultValue;
    }
    
    /**
     * Also writes 0 into the integer and long columns, because setConfigValues always puts both.
     */
    public static void setBlobValue(Context context, String name, Object object) {
        setConfigValues(context, name, 0, 0, null, object, null);
    }
    
    public static void setByteValue(Context context, String name, byte [] bytes) {
        setConfigValues(context, name, 0, 0, null, null, bytes);
    }
    
    /**
     * Upsert by name: update first and insert only when no row matched. Integer and long are
     * always written, so setting one type resets the other to 0. Text and blob are left untouched
     * when null.
     */
    public static void setConfigValues(Context context, String name, 
            int integerValue, long longValue, String text, Object object, byte [] bytes) {
        if (context == null || name == null) return;
        ContentResolver resolver = context.getContentResolver();
        if (resolver == null) return;
        ByteArrayOutputStream output = null;
        ObjectOutputStream stream = null;
        try {
            ContentValues values = new ContentValues();
            values.put(NAME, name);
            values.put(VALUE_INTEGER, integerValue);
            values.put(VALUE_LONG, longValue);
            if (text != null) {
                values.put(VALUE_TEXT, text);
            }
            if (object != null) {
                output = new ByteArrayOutputStream();
                stream = new ObjectOutputStream(output);
                stream.writeObject(object);
                // The serialized object is read from output before the stream is closed; this
                // works only because writeObject has already pushed the whole object into output.
                values.put(VALUE_BLOB, output.toByteArray());
            }
            // When both object and bytes are given, the raw bytes win because they are put last
            // under the same key.
            if (bytes != null) {
                values.put(VALUE_BLOB, bytes);
            }
            String where = NAME + "=?";
            int result = resolver.update(getUri(), values, where, new String [] {name});
            // The insert carries NAME from the values, so a new row keys under the same name the
            // update searched for.
            if (result <= 0) {
                resolver.insert(getUri(), values);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        }
    }
    
    public static void setIntegerValue(Context context, String name, int value) {
        setConfigValues(context, name, value, 0, null, null, null);
    }
    
    public static void setLongValue(Context context, String name, long value) {
        setConfigValues(context, name, 0, value, null, null, null);
    }
    
    public static void setStringValue(Context context, String name, String value) {
        setConfigValues(context, name, 0, 0, value, null, null);
    }
}
