/*
 * Builds content URIs for tags under the tag authority, which TagActivityContract shares;
 * WorkplaceProvider maps the tag path to tag_table.
 */
package com.peltatix.android.proxycloud.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines URIs to interact with the proxy cloud content provider.
 *
 */
public final class TagContract implements BaseColumns {

    private final static String BASE_PATH_CONTENT = "com.peltatix.android.proxycloud.tag";
    private final static String CONTENT_PATH_TAG = "tag";

    public static final Uri baseUri = Uri.parse("content://" + BASE_PATH_CONTENT);
    public final static Uri contentUri = baseUri.buildUpon()
            .appendPath(CONTENT_PATH_TAG)
            .build();

    /**
     * Returns the row id segment of an item URI like .../tag/6; a directory URI makes get(1) throw
     * IndexOutOfBoundsException.
     */
    public static String getPathSegment(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static Uri buildUriWithId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }
}
