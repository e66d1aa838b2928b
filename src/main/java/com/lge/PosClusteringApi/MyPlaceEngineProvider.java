package com.lge.PosClusteringApi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lge.PosClustering.API;

import java.util.List;

public class MyPlaceEngineProvider extends ContentProvider {

    private static String logTag = "MY_PLACE_ENGINE_PROVIDER";

    private API placeApi;

    public MyPlaceEngineProvider() {
        super();
    }

    @Override
    public String getType(Uri uri) {

        return null;
    }

    @Override
    public boolean onCreate() {
        placeApi = new API(getContext());
        // Returns false even though the API object was created.
        return false;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() >= 1) {
            // The first path segment must be numeric, or parseInt throws NumberFormatException.
            // Type 8 returns a new URI with the home position info appended; every other type
            // echoes the input uri.
            int requestType = Integer.parseInt(pathSegments.get(0));
            switch (requestType) {
                case 8:
                {
                    Log.i(logTag, "TYPE_GET_HOME_POS_INFO");
                    return Uri.parse("content://com.lge.myplace.engine.app.data/" + requestType + "/" + placeApi.getHomePosInfo());
                }
                default:
                    break;
            }
        }
        return uri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
