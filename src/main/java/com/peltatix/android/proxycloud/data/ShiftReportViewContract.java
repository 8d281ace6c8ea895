/*
 * Builds content URIs for shift report views under the shift authority; the shift_report_view path
 * selects shift_report_view_table in WorkplaceProvider.
 */
package com.peltatix.android.proxycloud.data;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines URIs to interact with the proxy cloud content provider.
 *
 */
public final class ShiftReportViewContract implements BaseColumns {

    private final static String BASE_PATH_CONTENT = "com.peltatix.android.proxycloud.shift";
    private final static String CONTENT_PATH_SHIFT_REPORT_VIEW = "shift_report_view";

    public static final Uri baseUri = Uri.parse("content://" + BASE_PATH_CONTENT);
    public final static Uri contentUri = baseUri.buildUpon()
            .appendPath(CONTENT_PATH_SHIFT_REPORT_VIEW)
            .build();

    /**
     * Appends the row id, e.g. 1 gives .../shift_report_view/1, which the provider answers with at
     * most one row.
     */
    public static Uri buildUriWithId(long id) {
        return ContentUris.withAppendedId(contentUri, id);
    }
}
