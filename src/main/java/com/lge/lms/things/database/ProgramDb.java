package com.lge.lms.things.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.util.LmsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers over the program table, reached only through the ContentResolver. Most methods
 * return 0, -1, -2, -3, null or false instead of throwing; exceptions are logged.
 */
public class ProgramDb {

    private static final String TAG = ProgramDb.class.getSimpleName();

    public static final String TABLE = "program";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PROGRAM_ID = "program_id";
    public static final String COLUMN_SERVICE_ID = "service_id";
    public static final String COLUMN_CHANNEL_ID = "channel_id";
    public static final String COLUMN_DEVICE_ID = "device_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_THUMBNAIL_URI = "thumbnail_uri";
    public static final String COLUMN_START_TIME = "start_time";
    public static final String COLUMN_END_TIME = "end_time";
    public static final String COLUMN_SUB_TITLE = "sub_title";
    public static final String COLUMN_EPISODE = "episode";
    public static final String COLUMN_CASTING = "casting";
    public static final String COLUMN_AGE_GRADE = "age_grade";

    /**
     * Column positions within PROJECTION; each must equal the index of its COLUMN_ name in that
     * array.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_PROGRAM_ID = 1;
    public static final int INDEX_SERVICE_ID = 2;
    public static final int INDEX_CHANNEL_ID = 3;
    public static final int INDEX_DEVICE_ID = 4;
    public static final int INDEX_TITLE = 5;
    public static final int INDEX_DESCRIPTION = 6;
    public static final int INDEX_THUMBNAIL_URI = 7;
    public static final int INDEX_START_TIME = 8;
    public static final int INDEX_END_TIME = 9;
    public static final int INDEX_SUB_TITLE = 10;
    public static final int INDEX_EPISODE = 11;
    public static final int INDEX_CASTING = 12;
    public static final int INDEX_AGE_GRADE = 13;

    /**
     * Order here defines the INDEX_ constants above and what getInfo reads from a cursor.
     */
    public static final String[] PROJECTION = {
        COLUMN_ID, 
        COLUMN_PROGRAM_ID,
        COLUMN_SERVICE_ID,
        COLUMN_CHANNEL_ID,
        COLUMN_DEVICE_ID,
        COLUMN_TITLE,
        COLUMN_DESCRIPTION,
        COLUMN_THUMBNAIL_URI,
        COLUMN_START_TIME,
        COLUMN_END_TIME,
        COLUMN_SUB_TITLE,
        COLUMN_EPISODE,
        COLUMN_CASTING,
        COLUMN_AGE_GRADE
    };

    public static final String DEFAULT_ORDER = COLUMN_ID + " ASC";

    /**
     * Resolves to "_id ASC LIMIT 1 OFFSET 0", the first row by id.
     */
    public static final String DEFAULT_ORDER_ONE = DEFAULT_ORDER_WITH_LIMIT(1, 0);
    public static final String[] PROJECTION_COUNT = new String[] {"count(*)"};
    public static final String[] PROJECTION_ID = new String[] {COLUMN_ID};

    public static final String[] PROJECTION_PROGRAM_ID = new String[] {COLUMN_PROGRAM_ID};

    /**
     * Plain record for one row; -1 in id or the times means unset, and such times are not written
     * by setInfo.
     */
    public static final class ProgramInfo {
        public long id = -1;
        public String programId = null;
        public String serviceId = null;
        public String channelId = null;
        public String deviceId = null;
        public String title = null;
        public String description = null;
        public String thumbnailUri = null;
        public long startTime = -1;
        public long endTime = -1;
        public String subTitle = null;
        public String episode = null;
        public String casting = null;
        public String ageGrade = null;

        @Override
        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("id: " + id);
            buffer.append("programId: " + programId);
            buffer.append(", serviceId: " + serviceId);
            buffer.append(", channelId: " + channelId);
            buffer.append(", deviceId: " + deviceId);
            buffer.append(", title: " + title);
            buffer.append(", description: " + description);
            buffer.append(", thumbnailUri: " + thumbnailUri);
            buffer.append(", startTime: " + startTime);
            buffer.append(", endTime: " + endTime);
            buffer.append(", subTitle: " + subTitle);
            buffer.append(", episode: " + episode);
            buffer.append(", casting: " + casting);
            buffer.append(", ageGrade: " + ageGrade);
            return buffer.toString();
        }

        public ProgramInfo() {}

        public ProgramInfo(long id, String programId, String serviceId, String channelId,
                String deviceId, String title, String description, String thumbnailUri,
                long startTime, long endTime, String subTitle, String episode, String casting,
                String ageGrade) {
            this.id = id;
            this.programId = programId;
            this.serviceId = serviceId;
            this.channelId = channelId;
            this.deviceId = deviceId;
            this.title = title;
            this.description = description;
            this.thumbnailUri = thumbnailUri;
            this.startTime = startTime;
            this.endTime = endTime;
            this.subTitle = subTitle;
            this.episode = episode;
            this.casting = casting;
            this.ageGrade = ageGrade;
        }
    }

    /**************************************
     * PUBLIC METHOD
     ***************************************/

    /**
     * Gets the total number of programInfo table.
     * 
     * @param context the context
     * @return the total number
     */
    public static int getTotal(Context context) {
        if (context == null) {
            return 0;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return 0;
        }

        int total = 0;
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(getUri(), PROJECTION_COUNT, null, null, null);
            // A count query yields one row; the zero default covers a missing cursor or empty
            // result.
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                total = cursor.getInt(0);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            total = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return total;
    }

    /**
     * Inserts a record to the programInfo table.
     * 
     * @param context the context
     * @param programInfo record to insert
     * @return id if success. if error occurs, null is returned.
     */
    public static Long insertInfo(Context context, ProgramInfo programInfo) {
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        try {
            ContentValues contentValues = new ContentValues();
            setInfo(contentValues, programInfo);

            // The returned uri ends in the new row id; a null uri or a non-numeric segment yields
            // null.
            Uri uri = contentResolver.insert(getUri(), contentValues);
            if (uri != null) {
                return Long.parseLong(uri.getLastPathSegment());
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return null;
    }

    /**
     * Returns the number of rows inserted, -1 for a null context or list, -2 without a resolver,
     * -3 on failure.
     */
    public static int insertInfos(Context context, List<ProgramInfo> list) {
        if (context == null) {
            return -1;
        }
        if (list == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -2;
        }

        // The virtual APK path uses a single bulkInsert, which returns only a row count; ids are
        // not written back into the ProgramInfo objects there, unlike the batch path below.
        boolean isVirtualApk = LmsUtil.isVirtualApk(ThingsProvider.sProviderAuthority);
        if (isVirtualApk) {
            ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
            try {
                for (ProgramInfo programInfo : list) {
                    ContentValues contentValue = new ContentValues();
                    setInfo(contentValue, programInfo);
                    contentValues.add(contentValue);
                }

                int count = contentResolver.bulkInsert(ProgramDb.getUri(), 
                        contentValues.toArray(new ContentValues[0]));
                return count;
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            return -3;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            for (ProgramInfo programInfo : list) {
                ContentValues contentValues = new ContentValues();
                setInfo(contentValues, programInfo);

                ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getUri());
                builder.withValues(contentValues);

                operations.add(builder.build());
            }

            // An empty list builds no operations and falls through to -3.
            if (operations.size() > 0) {
                ContentProviderResult[] results = contentResolver.applyBatch(
                        ThingsProvider.sProviderAuthority, operations);
                if (results != null) {
                    ArrayList<Long> ids = new ArrayList<Long>();

                    // Results come back in the same order as the operations, so the n-th result
                    // belongs to the n-th list entry; the new row id is written back into that
                    // entry.
                    int dbIndex = 0;
                    Uri uri = null;
                    for (ContentProviderResult result : results) {
                        ProgramInfo programInfo = list.get(dbIndex++);
                        uri = result.uri;

                        // A result without a uri or with a non-numeric last segment is skipped, so
                        // the returned count can be less than the list size.
                        if (uri != null) {
                            try {
                                long id = Long.parseLong(uri.getLastPathSegment());
                                ids.add(programInfo.id = id);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    }

                    return ids.size();
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return -3;
    }

    /**
     * Updates a record which has id as _ID.
     * 
     * @param context the context
     * @param programInfo record to update
     * @return the number of rows updated; -1, -2 or -3 on error
     */
    public static int updateInfo(Context context, ProgramInfo programInfo) {
        if (context == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -2;
        }

        try {
            ContentValues contentValues = new ContentValues();
            setInfo(contentValues, programInfo);

            // Matches on the stored id; a ProgramInfo still holding the default -1 matches no row
            // and returns 0.
            String where = COLUMN_ID + "='" + programInfo.id + "'";
            return contentResolver.update(getUri(), contentValues, where, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return -3;
    }

    /**
     * Each entry is matched by its id; fields left null or times of zero or less are not changed.
     */
    public static int updateInfos(Context context, List<ProgramInfo> list) {
        if (context == null) {
            return -1;
        }
        if (list == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -2;
        }

        boolean isVirtualApk = LmsUtil.isVirtualApk(ThingsProvider.sProviderAuthority);
        // The virtual APK path issues one update per entry and sums the affected rows; an
        // exception partway through returns -3 even though earlier updates have already been
        // applied.
        if (isVirtualApk) {
            try {
                int count = 0;

                for (ProgramInfo programInfo : list) {
                    ContentValues contentValues = new ContentValues();
                    setInfo(contentValues, programInfo);

                    String where = COLUMN_ID + "='" + programInfo.id + "'";
                    count += contentResolver.update(getUri(), contentValues, where, null);
                }

                return count;
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            return -3;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        try {
            for (ProgramInfo programInfo : list) {
                ContentValues contentValues = new ContentValues();
                setInfo(contentValues, programInfo);

                ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getUri());                
                builder.withSelection(COLUMN_ID + "='" + programInfo.id + "'", null);
                builder.withValues(contentValues);

                operations.add(builder.build());
            }

            // As with inserts, an empty list gives -3.
            if (operations.size() > 0) {
                ContentProviderResult[] results = contentResolver.applyBatch(
                        ThingsProvider.sProviderAuthority, operations);
                if (results != null) {
                    // Counts batch results, one per operation, not the number of rows the updates
                    // touched.
                    return results.length;
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return -3;
    }

    /**
     * Delete all programInfo.
     * 
     * @param context the context
     * @return the number of records deleted; 0 error
     */
    public static int deleteAll(Context context) {
        if (context == null) {
            return 0;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return 0;
        }

        try {
            return contentResolver.delete(getUri(), null, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return 0;
    }

    /**
     * Deletes the records whose program id is in the given list.
     * 
     * @param context the context
     * @param programIds program ids to delete
     * @return the number of rows deleted; -1, -2 or -3
     */
    public static int deleteInfos(Context context, List<String> programIds) {
        if (context == null) {
            return -1;
        }
        if (programIds == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -2;
        }

        try {
            String where = getWhereClauseForProgramIds(programIds);
            return contentResolver.delete(getUri(), where, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return -3;
    }

    public static int deleteInfo(Context context, long id) {
        if (context == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -2;
        }

        try {
            String where = COLUMN_ID + "='" + id + "'";
            return contentResolver.delete(getUri(), where, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return -3;
    }

    public static int deleteInfos(Context context, long[] ids) {
        if (context == null) {
            return -1;
        }
        if (ids == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -2;
        }

        try {
            String where = getWhereClauseForIds(ids);
            return contentResolver.delete(getUri(), where, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return -3;
    }

    public static int deleteInfosWithDeviceId(Context context, String deviceId) {
        if (context == null) {
            return -1;
        }
        if (deviceId == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -2;
        }

        // The device id is escaped before being placed inside the quotes.
        String where = COLUMN_DEVICE_ID + " = '" + escapeSql(deviceId) + "'";
        try {
            return contentResolver.delete(getUri(), where, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return -3;
    }

    public static int deleteInfosWithChannelId(Context context, String channelId) {
        if (context == null) {
            return -1;
        }
        if (channelId == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -2;
        }

        // The channel id is escaped before being placed inside the quotes.
        String where = COLUMN_CHANNEL_ID + " = '" + escapeSql(channelId) + "'";
        try {
            return contentResolver.delete(getUri(), where, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return -3;
    }

    public static int deleteInfosWithTime(Context context, long millis) {
        if (context == null) {
            return -1;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return -2;
        }

        // Removes programs whose end time lies before the given time in milliseconds.
        String where = COLUMN_END_TIME + " < '" + millis + "'";
        try {
            return contentResolver.delete(getUri(), where, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return -3;
    }

    public static ArrayList<ProgramInfo> getInfos(Context context, String where, 
            int maxCount, int offset) {
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        // Only a null context or resolver returns null; a query failure returns the empty or
        // partly filled list.
        ArrayList<ProgramInfo> list = new ArrayList<ProgramInfo>();

        Cursor cursor = null;
        try {
            // A maxCount of zero or less means no limit and the provider's default order.
            String order = null;
            if(maxCount > 0) {
                order = DEFAULT_ORDER_WITH_LIMIT(maxCount, offset);
            }

            cursor = contentResolver.query(getUri(), PROJECTION, where, null, order);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    ProgramInfo programInfo = new ProgramInfo();
                    getInfo(programInfo, cursor);
                    list.add(programInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    public static ArrayList<String> getProgramIds(Context context, String where, 
            int maxCount, int offset) {
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        // Rows with a null program id are skipped, so the list may be shorter than the rows
        // matched.
        ArrayList<String> list = new ArrayList<String>();

        Cursor cursor = null;
        try {
            String order = null;
            if(maxCount > 0) {
                order = DEFAULT_ORDER_WITH_LIMIT(maxCount, offset);
            }

            cursor = contentResolver.query(getUri(), PROJECTION_PROGRAM_ID, where, null, order);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String programId = cursor.getString(0);
                    if(programId != null) {
                        list.add(programId);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    public static ProgramInfo getInfo(Context context, long id) {
        if (context == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        // If no row matches or the query fails, the returned object is empty with id -1, never
        // null.
        ProgramInfo programInfo = new ProgramInfo();

        Cursor cursor = null;
        try {
            String where = COLUMN_ID + "='" + id + "'";

            cursor = contentResolver.query(getUri(), PROJECTION, where, null, null);
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                getInfo(programInfo, cursor);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return programInfo;
    }

    /**
     * Checks the record with id is exist.
     * 
     * @param context the context
     * @param id id to check
     * @return true if the result is positive result;
     *         false if negative result or error
     */
    public static boolean exist(Context context, long id) {
        if (context == null) {
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return false;
        }

        Cursor cursor = null;
        try {
            String where = COLUMN_ID + "='" + id + "'";
            cursor = contentResolver.query(getUri(), PROJECTION_ID, where, null, null);
            if(cursor == null) {
                return false;
            }

            int count = cursor.getCount();
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    public static boolean exist(Context context, String programId) {
        if (context == null || programId == null) {
            return false;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return false;
        }

        Cursor cursor = null;
        try {
            // The program id is escaped so quotes inside it stay within the literal.
            String where = COLUMN_PROGRAM_ID + "='" + escapeSql(programId) + "'";
            cursor = contentResolver.query(getUri(), PROJECTION_ID, where, null, null);
            if(cursor == null) {
                return false;
            }

            int count = cursor.getCount();
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * The caller owns the returned cursor and must close it; null on invalid input or failure.
     */
    public static Cursor query(Context context, long[] ids) {
        if (context == null) {
            return null;
        }
        if (ids == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            String where = getWhereClauseForIds(ids);
            cursor = contentResolver.query(getUri(), PROJECTION, where, null, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return cursor;
    }

    /**
     * Gets the ids which are not in the table.
     * 
     * @param context the context
     * @param ids ids to check
     * @return the missing ids; null if all of them exist or on invalid input
     */
    public static long[] getRemovedIds(Context context, long[] ids) {
        if (context == null) {
            return null;
        }
        if (ids == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        // Boxed copy of the input so found ids can be struck out; list.remove gets a Long here, so
        // it removes by value rather than by position.
        ArrayList<Long> list = new ArrayList<Long>();
        for (long id : ids) {
            list.add(id);
        }

        Cursor cursor = null;
        try {
            String where = getWhereClauseForIds(ids);
            cursor = contentResolver.query(getUri(), PROJECTION_ID, where, null, null);
            // Without a cursor nothing can be confirmed, so the input array itself is returned as
            // all missing.
            if(cursor == null) {
                return ids;
            }

            // Equal counts mean every id was found, which this method reports as null rather than
            // an empty array.
            if (ids.length == cursor.getCount()) {
                return null;
            }

            // Strikes each id found in the table; what is left are the missing ones. For ids {3,
            // 5, 7} with rows 3 and 7 present, the result is {5}.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    list.remove(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return CUtil.listObjectToPrim(list);
    }

    public static int getCount(Context context, long[] ids) {
        if (context == null) {
            return 0;
        }

        if (ids == null) {
            return 0;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return 0;
        }

        int count = 0;
        Cursor cursor = null;
        try {
            String where = getWhereClauseForIds(ids);
            cursor = contentResolver.query(getUri(), PROJECTION_COUNT, where, null, null);
            if(cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            count = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * On success the cursor is already moved to its first row and must be closed by the caller.
     */
    public static Cursor getCursor(Context context, String[] projection, String where) {
        if (context == null || projection == null) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            return null;
        }

        try {
            Cursor cursor = contentResolver.query(getUri(), projection, where, null, null);
            if(cursor != null) {
                cursor.moveToFirst();
                return cursor;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return null;
    }

    /**
     * Builds an OR list of id matches, e.g. {4, 9} gives "(_id = '4'OR _id = '9')".
     */
    private static String getWhereClauseForIds(long[] ids) {
        StringBuilder selectWhere = new StringBuilder();
        selectWhere.append("(");
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                selectWhere.append("OR ");
            }
            selectWhere.append(COLUMN_ID + " = '" + ids[i] + "'");
        }
        selectWhere.append(")");
        return selectWhere.toString();
    }

    /**
     * Same shape as the id clause, but each program id is quoted and escaped, e.g. "(program_id =
     * 'a'OR program_id = 'b''c')".
     */
    private static String getWhereClauseForProgramIds(List<String> programIds) {
        StringBuilder selectWhere = new StringBuilder();
        selectWhere.append("(");

        boolean isFirst = true;
        for (String programId : programIds) {
            if (isFirst) {
                isFirst = false;
            } else {
                selectWhere.append("OR ");
            }

            selectWhere.append(COLUMN_PROGRAM_ID + " = '" + escapeSql(programId) + "'");
        }

        selectWhere.append(")");
        return selectWhere.toString();
    }

    // Doubles single quotes so the value stays inside its SQL string literal.
    private static String escapeSql(String value) {
        if (value == null) {
            return null;
        }
        // For example O'Neil becomes O''Neil.
        return value.replace("'", "''");
    }

    /**
     * Reads one row in PROJECTION order, so the cursor must have been queried with PROJECTION and
     * be positioned on a row. The INDEX_ constants are the positions in that array; reorder both
     * together or every field shifts.
     */
    private static void getInfo(ProgramInfo programInfo, Cursor cursor) {
        int index = 0;
        programInfo.id = cursor.getLong(INDEX_ID + index);
        programInfo.programId = cursor.getString(INDEX_PROGRAM_ID + index);
        programInfo.serviceId = cursor.getString(INDEX_SERVICE_ID + index);
        programInfo.channelId = cursor.getString(INDEX_CHANNEL_ID + index);
        programInfo.deviceId = cursor.getString(INDEX_DEVICE_ID + index);
        programInfo.title = cursor.getString(INDEX_TITLE + index);
        programInfo.description = cursor.getString(INDEX_DESCRIPTION + index);
        programInfo.thumbnailUri = cursor.getString(INDEX_THUMBNAIL_URI + index);
        programInfo.startTime = cursor.getLong(INDEX_START_TIME + index);
        programInfo.endTime = cursor.getLong(INDEX_END_TIME + index);
        programInfo.subTitle = cursor.getString(INDEX_SUB_TITLE + index);
        programInfo.episode = cursor.getString(INDEX_EPISODE + index);
        programInfo.casting = cursor.getString(INDEX_CASTING + index);
        programInfo.ageGrade = cursor.getString(INDEX_AGE_GRADE + index);
    }

    /**
     * Copies only the fields that carry a value: null strings and times of zero or less are left
     * out, so an update keeps the stored value of those columns and an insert leaves them to the
     * table's defaults. To clear a column, this method cannot be used.
     */
    private static void setInfo(ContentValues contentValues, ProgramInfo programInfo) {
        if (programInfo.programId != null) {
            contentValues.put(COLUMN_PROGRAM_ID, programInfo.programId);
        }
        if (programInfo.serviceId != null) {
            contentValues.put(COLUMN_SERVICE_ID, programInfo.serviceId);
        }
        if (programInfo.channelId != null) {
            contentValues.put(COLUMN_CHANNEL_ID, programInfo.channelId);
        }
        if (programInfo.deviceId != null) {
            contentValues.put(COLUMN_DEVICE_ID, programInfo.deviceId);
        }
        if (programInfo.title != null) {
            contentValues.put(COLUMN_TITLE, programInfo.title);
        }
        if (programInfo.description != null) {
            contentValues.put(COLUMN_DESCRIPTION, programInfo.description);
        }
        if (programInfo.thumbnailUri != null) {
            contentValues.put(COLUMN_THUMBNAIL_URI, programInfo.thumbnailUri);
        }
        if (programInfo.startTime > 0) {
            contentValues.put(COLUMN_START_TIME, programInfo.startTime);
        }
        if (programInfo.endTime > 0) {
            contentValues.put(COLUMN_END_TIME, programInfo.endTime);
        }
        if (programInfo.subTitle != null) {
            contentValues.put(COLUMN_SUB_TITLE, programInfo.subTitle);
        }
        if (programInfo.episode != null) {
            contentValues.put(COLUMN_EPISODE, programInfo.episode);
        }
        if (programInfo.casting != null) {
            contentValues.put(COLUMN_CASTING, programInfo.casting);
        }
        if (programInfo.ageGrade != null) {
            contentValues.put(COLUMN_AGE_GRADE, programInfo.ageGrade);
        }
    }

    /**
     * Appends LIMIT and OFFSET to the sort order, since the content resolver takes no separate
     * limit argument. For example (20, 40) gives "_id ASC LIMIT 20 OFFSET 40". A negative limit or
     * offset drops both and returns only the sort order.
     */
    public static final String DEFAULT_ORDER_WITH_LIMIT(int limit, int offset) {
        if (limit < 0 || offset < 0) {
            return DEFAULT_ORDER;
        }
        return (DEFAULT_ORDER + " LIMIT " + limit + " OFFSET " + offset);
    }

    /**
     * Table uri under the provider's base uri; all queries and writes here go through it.
     */
    public static Uri getUri() {
        return Uri.parse(ThingsProvider.getUri() + "/" + ProgramDb.TABLE);
    }

}
