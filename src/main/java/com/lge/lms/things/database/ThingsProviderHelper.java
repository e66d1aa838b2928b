package com.lge.lms.things.database;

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
 * Singleton SQLite helper, plus static routines that map a matched URI code to the channel or
 * program table and run insert, query, update and delete against it.
 */
public class ThingsProviderHelper extends SQLiteOpenHelper
{
    static final String DATABASE_NAME = "things.db";
    static final int DATABASE_VERSION = 5;
    /**
     * MATCHER_MIN and MATCHER_MAX are exclusive bounds for isMatched. A new matcher code must sit
     * strictly between them, so MATCHER_MAX has to be raised when one is added.
     */
    private static final int MATCHER_MIN = 0;

    private static final int MATCHER_CHANNEL = 1;
    private static final int MATCHER_CHANNEL_ID = 2;
    private static final int MATCHER_PROGRAM = 3;
    private static final int MATCHER_PROGRAM_ID = 4;
    private static final int MATCHER_MAX = 5;

    private static final String TAG = "ThingsProviderHelper";

    private static ThingsProviderHelper sInstance = null;
    // While set, per-change notifications are suppressed
    private static boolean sUsingBatch = false;

    private ThingsProviderHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Drops and recreates both tables, so every call discards all stored channel and program rows.
     * Program start and end times are -1 when a row does not supply them.
     */
    public static final void INIT_TABLE(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS channel");
        db.execSQL("CREATE TABLE IF NOT EXISTS channel ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "service_id TEXT,"
            + "device_id TEXT,"
            + "display_number TEXT,"
            + "name TEXT,"
            + "logo_uri TEXT,"
            + "description TEXT,"
            + "channel_mode TEXT,"
            + "channel_type TEXT,"
            + "channel_code TEXT"
            + ");");
        db.execSQL("DROP TABLE IF EXISTS program");
        db.execSQL("CREATE TABLE IF NOT EXISTS program ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + "program_id TEXT,"
            + "service_id TEXT,"
            + "channel_id TEXT,"
            + "device_id TEXT,"
            + "title TEXT,"
            + "description TEXT,"
            + "thumbnail_uri TEXT,"
            + "start_time INTEGER NOT NULL DEFAULT -1,"
            + "end_time INTEGER NOT NULL DEFAULT -1,"
            + "sub_title TEXT,"
            + "episode TEXT,"
            + "casting TEXT,"
            + "age_grade TEXT"
            + ");");
    }

    /**
     * Codes registered here must match the switch cases in delete, insert, query, update and
     * getType. The "#" pattern only matches a numeric final segment.
     */
    public static final void SET_URI_MATCHER(UriMatcher matcher)
    {
        matcher.addURI(ThingsProvider.sProviderAuthority, "things/channel", MATCHER_CHANNEL);
        matcher.addURI(ThingsProvider.sProviderAuthority, "things/channel/#", MATCHER_CHANNEL_ID);
        matcher.addURI(ThingsProvider.sProviderAuthority, "things/program", MATCHER_PROGRAM);
        matcher.addURI(ThingsProvider.sProviderAuthority, "things/program/#", MATCHER_PROGRAM_ID);
    }

    /**
     * For the single-row codes, the id from the last path segment is ANDed with the caller's
     * where. For the table codes the where is used as given, so a null where removes every row.
     * Change notices are sent only when at least one row was deleted.
     */
    public static int delete(int match, SQLiteOpenHelper helper, Context context, Uri uri,
            String where, String[] whereArgs)
    {
        int nRet = 0;

        String strTable = null;
        String strWhere = where;
        String strSub = null;

        switch(match)
        {
        case MATCHER_CHANNEL:
        {
            strTable = "channel";
            break;
        }
        case MATCHER_CHANNEL_ID:
        {
            strTable = "channel";
            strSub = "_id = " + uri.getLastPathSegment();
            break;
        }
        case MATCHER_PROGRAM:
        {
            strTable = "program";
            break;
        }
        case MATCHER_PROGRAM_ID:
        {
            strTable = "program";
            strSub = "_id = " + uri.getLastPathSegment();
            break;
        }
        default:
        {
            throw new IllegalArgumentException("update invalid URI: " + uri);
        }
        }

        if(strSub != null)
        {
            strWhere = DatabaseUtils.concatenateWhere(where, strSub);
        }

        SQLiteDatabase database = helper.getWritableDatabase();
        nRet = database.delete(strTable, strWhere, whereArgs);

        if(nRet > 0)
        {
            notifyBatch(context.getContentResolver(), uri);
        }
        return nRet;
    }

    /**
     * Created lazily, one per process. The context of the first caller is the one the helper
     * keeps.
     */
    public static synchronized ThingsProviderHelper getInstance(Context context)
    {
        if(sInstance == null)
        {
            sInstance = new ThingsProviderHelper(context);
        }
        return sInstance;
    }

    /**
     * The table URI and the single-row URI of a table return the same type string.
     */
    public static String getType(int match)
    {
        String strRetVal = null;
        switch(match)
        {
        case MATCHER_CHANNEL:
        case MATCHER_CHANNEL_ID:
        {
            strRetVal = "vnd.android.cursor.item/things_channel";
            break;
        }
        case MATCHER_PROGRAM:
        case MATCHER_PROGRAM_ID:
        {
            strRetVal = "vnd.android.cursor.item/things_program";
            break;
        }
        default:
        {
            throw new IllegalArgumentException("getType invalid match: " + match);
        }
        }
        return strRetVal;
    }

    /**
     * Only table URIs are accepted; an insert at a single-row URI throws. A row id of 0 or less,
     * including the -1 that insert returns on failure, becomes an SQLException. The returned URI
     * appends the new id, e.g. things/channel with id 7 gives things/channel/7.
     */
    public static Uri insert(int match, SQLiteOpenHelper helper, Context context, Uri uri,
            ContentValues values)
    {
        Uri uriResult = null;
        long lResult = 0;

        String strTable = null;

        switch(match)
        {
        case MATCHER_CHANNEL:
        {
            strTable = "channel";
            break;
        }
        case MATCHER_PROGRAM:
        {
            strTable = "program";
            break;
        }
        default:
        {
            throw new IllegalArgumentException("insert invalid URI: " + uri);
        }
        }

        SQLiteDatabase database = helper.getWritableDatabase();
        lResult = database.insert(strTable, null, values);

        if(lResult <= 0)
        {
            throw new SQLException("Failed to insert row at: " + uri);
        }

        notifyBatch(context.getContentResolver(), uri);
        uriResult = Uri.withAppendedPath(uri, Long.toString(lResult));

        return uriResult;
    }

    /**
     * Sends one change notice for the whole content authority. Use it after batch mode ends,
     * because the per-row notices were suppressed while it ran.
     */
    public static void notifyBatch(Context context)
    {
        if (!LmsUtil.isVirtualApk(ThingsProvider.sProviderAuthority))
        {
            Uri dataUri = Uri.parse(ThingsProvider.sProviderContentAuthority);

            context.getContentResolver().notifyChange(dataUri, null);
        }
    }

    public static Cursor query(int match, SQLiteOpenHelper helper, Context context, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch(match)
        {
        case MATCHER_CHANNEL:
        {
            builder.setTables("channel");
            break;
        }
        case MATCHER_CHANNEL_ID:
        {
            builder.setTables("channel");
            // appendWhere combines the id condition with the caller's selection instead of
            // replacing it.
            builder.appendWhere("(_id = " +
                    uri.getLastPathSegment() + ")");
            break;
        }
        case MATCHER_PROGRAM:
        {
            builder.setTables("program");
            break;
        }
        case MATCHER_PROGRAM_ID:
        {
            builder.setTables("program");
            builder.appendWhere("(_id = " +
                    uri.getLastPathSegment() + ")");
            break;
        }
        default:
        {
            throw new IllegalArgumentException("query invalid URI: " + uri);
        }
        }

        SQLiteDatabase database = helper.getReadableDatabase();
        Cursor cursor = builder.query(database, projection, selection, selectionArgs, null, null,
                sortOrder);

        // Virtual APK authorities get no notification URI, matching the notify paths below.
        if (!LmsUtil.isVirtualApk(ThingsProvider.sProviderAuthority))
        {
            cursor.setNotificationUri(context.getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // A new database is treated as an upgrade from version 0, so creation and upgrade share
        // one path.
        updateDatabase(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        updateDatabase(db, oldVersion, newVersion);
    }

    /**
     * The where is built the same way as in delete. The update must change at least one row before
     * any notice is sent.
     */
    public static int update(int match, SQLiteOpenHelper helper, Context context, Uri uri,
            ContentValues values, String where, String[] whereArgs)
    {
        int nRet = 0;

        String strTable = null;
        String strWhere = where;
        String strSub = null;

        switch(match)
        {
        case MATCHER_CHANNEL:
        {
            strTable = "channel";
            break;
        }
        case MATCHER_CHANNEL_ID:
        {
            strTable = "channel";
            strSub = "_id = " + uri.getLastPathSegment();
            break;
        }
        case MATCHER_PROGRAM:
        {
            strTable = "program";
            break;
        }
        case MATCHER_PROGRAM_ID:
        {
            strTable = "program";
            strSub = "_id = " + uri.getLastPathSegment();
            break;
        }
        default:
        {
            throw new IllegalArgumentException("update invalid URI: " + uri);
        }
        }

        if(strSub != null)
        {
            strWhere = DatabaseUtils.concatenateWhere(where, strSub);
        }

        SQLiteDatabase database = helper.getWritableDatabase();

        nRet = database.update(strTable, values, strWhere, whereArgs);

        if(nRet > 0)
        {
            notifyBatch(context.getContentResolver(), uri);
        }

        return nRet;
    }

    /**
     * Any accepted upgrade rebuilds the tables, so data stored under the old version is lost. A
     * target other than DATABASE_VERSION, or any downgrade, throws before the tables are touched.
     */
    private static void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if(newVersion != DATABASE_VERSION)
        {
            CLog.e(TAG, "Illegal update request. Got " + newVersion + ", expected "
                    + DATABASE_VERSION);
            throw new IllegalArgumentException();
        }
        else if(oldVersion > newVersion)
        {
            CLog.e(TAG, "Illegal update request: can't downgrade from " + oldVersion + " to "
                    + newVersion + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        INIT_TABLE(db);
    }

    /**
     * Synchronized together with setNotifyStatus so the batch flag is read under the same lock
     * that writes it.
     */
    synchronized private static void notifyBatch(ContentResolver resolver, Uri uri)
    {
        if (!sUsingBatch && !LmsUtil.isVirtualApk(ThingsProvider.sProviderAuthority))
        {
            resolver.notifyChange(uri, null);
        }
    }

    public static boolean isMatched(int match)
    {
        // True only for codes 1 to 4.
        return ((match > MATCHER_MIN) && (match < MATCHER_MAX));
    }

    synchronized static public void setNotifyStatus(boolean useBatch)
    {
        sUsingBatch = useBatch;
    }

} // Class ThingsProviderHelper
