/*
 * Builds content URIs for tag activities; the tag authority is shared with TagContract, so the
 * activity path is what makes WorkplaceProvider use activity_table.
 */
package com.peltatix.android.proxycloud.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines URIs to interact with the proxy cloud content provider.
 *
 */
public final class TagActivityContract implements BaseColumns {

    private final static String BASE_PATH_CONTENT = "com.peltatix.android.proxycloud.tag";
    private final static String CONTENT_PATH_ACTIVITY = "activity";

    public static final Uri baseUri = Uri.parse("content://" + BASE_PATH_CONTENT);
    public final static Uri contentUri = baseUri.buildUpon()
            .appendPath(CONTENT_PATH_ACTIVITY)
            .build();

    /**
     * Returns segment 1, the row id in .../activity/3; without an id segment get(1) throws
     * IndexOutOfBoundsException.
     */
    public static String getPathSegment(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static Uri buildUriWithId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }
}
