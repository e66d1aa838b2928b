package com.lge.lms.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.lge.common.CLog;
import com.lge.lms.util.LmsUtil;

/**
 * The provider over LmsProviderHelper's tables in default.db. Its URIs are
 * content://AUTHORITY/default/TABLE, with /ID or /primary/KEY for one row; LmsProviderHelper routes
 * them and does the work.
 */
public class LmsProvider extends ContentProvider {
    private static final String TAG = "LmsProvider";

    /** Appended to the package that hosts the provider (see LmsUtil.getProviderAuthPrefix). */
    private static final String AUTHORITY_SUFFIX = ".lms.provider";

    /**
     * These stay null until initUri runs, so getUri before that returns "null/default".
     */
    public static String sProviderAuthority = null;
    public static String sProviderContentAuthority = null;

    private UriMatcher mUriMatcher = null;

    /**
     * Sets the authority before any *Db class builds a URI; the provider does it when it starts,
     * which comes before the application's own code.
     */
    public static synchronized void initUri(Context context) {
        // The first context decides the authority, and later calls change nothing.
        if (sProviderAuthority == null) {
            sProviderAuthority = LmsUtil.getProviderAuthPrefix(context) + AUTHORITY_SUFFIX;
            sProviderContentAuthority = "content://" + sProviderAuthority;
        }
    }

    public static String getUri() {
        return sProviderContentAuthority + "/default";
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // The authority is set before the URI matcher is filled in.
        initUri(context);
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        LmsProviderHelper.SET_URI_MATCHER(mUriMatcher);
        if (CLog.sIsEnabled) CLog.d(TAG, "onCreate authority: " + sProviderAuthority);
        return true;
    }

    private int match(Uri uri) {
        int match = mUriMatcher.match(uri);
        // An unknown URI throws instead of passing NO_MATCH (-1) on. getType, query, insert,
        // update and delete all go through this check.
        if (!LmsProviderHelper.isMatched(match)) {
            throw new IllegalArgumentException("invalid URI: " + uri);
        }
        return match;
    }

    @Override
    public String getType(Uri uri) {
        return LmsProviderHelper.getType(match(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return LmsProviderHelper.query(match(uri), LmsProviderHelper.getInstance(getContext()), getContext(), uri,
                projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return LmsProviderHelper.insert(match(uri), LmsProviderHelper.getInstance(getContext()), getContext(), uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return LmsProviderHelper.update(match(uri), LmsProviderHelper.getInstance(getContext()), getContext(), uri,
                values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return LmsProviderHelper.delete(match(uri), LmsProviderHelper.getInstance(getContext()), getContext(), uri,
                selection, selectionArgs);
    }
}
