/*
 * Builds content URIs for maintenance rows under the shift authority, which the other shift
 * contracts share; WorkplaceProvider maps the maintenance path to shift_maintenance_table.
 */
package com.peltatix.android.proxycloud.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines URIs to interact with the proxy cloud content provider.
 *
 */
public final class MaintenanceContract implements BaseColumns {

    private final static String BASE_PATH_CONTENT = "com.peltatix.android.proxycloud.shift";
    private final static String CONTENT_PATH_MAINTENANCE = "maintenance";

    public static final Uri baseUri = Uri.parse("content://" + BASE_PATH_CONTENT);
    public final static Uri contentUri = baseUri.buildUpon()
            .appendPath(CONTENT_PATH_MAINTENANCE)
            .build();

    /**
     * Returns the second path segment, the id of an item URI such as .../maintenance/5; a
     * directory URI has only one segment, so get(1) throws IndexOutOfBoundsException.
     */
    public static String getPathSegment(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    public static Uri buildUriWithId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }
}
