package com.lge.lms.things.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.lge.common.CLog;
import com.lge.lms.util.LmsUtil;

/**
 * The provider over ThingsProviderHelper's channel and program tables in things.db. Its URIs are
 * content://AUTHORITY/things/TABLE, with /ID for one row; ThingsProviderHelper routes them and
 * does the work.
 */
public class ThingsProvider extends ContentProvider {
    private static final String TAG = "ThingsProvider";

    /** Appended to the package that hosts the provider (see LmsUtil.getProviderAuthPrefix). */
    private static final String AUTHORITY_SUFFIX = ".things.provider";

    /**
     * Null until the first initUri; after that it keeps its value for the life of the process.
     */
    public static String sProviderAuthority = null;
    public static String sProviderContentAuthority = null;

    private UriMatcher mUriMatcher = null;

    /**
     * Synchronized with a null check, so only the first context sets the authority and later calls
     * change nothing.
     */
    public static synchronized void initUri(Context context) {
        if (sProviderAuthority == null) {
            sProviderAuthority = LmsUtil.getProviderAuthPrefix(context) + AUTHORITY_SUFFIX;
            sProviderContentAuthority = "content://" + sProviderAuthority;
        }
    }

    public static String getUri() {
        return sProviderContentAuthority + "/things";
    }

    @Override
    public boolean onCreate() {
        initUri(getContext());
        // NO_MATCH is the root code. ThingsProviderHelper adds the real table and row codes.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        ThingsProviderHelper.SET_URI_MATCHER(mUriMatcher);
        if (CLog.sIsEnabled) CLog.d(TAG, "onCreate authority: " + sProviderAuthority);
        return true;
    }

    /**
     * Every operation, getType included, passes through here, so an unknown URI throws
     * IllegalArgumentException before the helper is reached.
     */
    private int match(Uri uri) {
        int match = mUriMatcher.match(uri);
        if (!ThingsProviderHelper.isMatched(match)) {
            throw new IllegalArgumentException("invalid URI: " + uri);
        }
        return match;
    }

    @Override
    public String getType(Uri uri) {
        return ThingsProviderHelper.getType(match(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The helper instance is looked up on every call, not stored in the provider.
        return ThingsProviderHelper.query(match(uri), ThingsProviderHelper.getInstance(getContext()), getContext(),
                uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ThingsProviderHelper.insert(match(uri), ThingsProviderHelper.getInstance(getContext()), getContext(),
                uri, values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return ThingsProviderHelper.update(match(uri), ThingsProviderHelper.getInstance(getContext()), getContext(),
                uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return ThingsProviderHelper.delete(match(uri), ThingsProviderHelper.getInstance(getContext()), getContext(),
                uri, selection, selectionArgs);
    }
}
