/*
 * Builds content URIs for SOS rows under the sos authority; WorkplaceProvider maps the directory
 * URI to sos_table.
 */
package com.peltatix.android.proxycloud.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines URIs to interact with the proxy cloud content provider.
 *
 */
public final class SosContract implements BaseColumns {

    private final static String BASE_PATH_CONTENT = "com.peltatix.android.proxycloud.sos";
    private final static String CONTENT_PATH_SOS = "sos";

    public static final Uri baseUri = Uri.parse("content://" + BASE_PATH_CONTENT);
    public final static Uri contentUri = baseUri.buildUpon()
            .appendPath(CONTENT_PATH_SOS)
            .build();

    /**
     * Returns the id segment of an item URI such as .../sos/8; the directory URI alone has one
     * segment, so get(1) throws IndexOutOfBoundsException.
     */
    public static String getPathSegment(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static Uri buildUriWithId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }
}
