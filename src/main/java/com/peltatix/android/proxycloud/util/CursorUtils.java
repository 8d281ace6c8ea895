/*
 * Cursor helpers: a CursorWrapper that carries one extra value next to its rows, and a query for
 * the newest date among synced location rows.
 */
package com.peltatix.android.proxycloud.util;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;

import com.peltatix.android.proxycloud.data.LocationContract;

public class CursorUtils {
    public static class WrappedCursor<D> extends CursorWrapper {
        private final D data;

        public WrappedCursor(Cursor cursor, D data) {
            super(cursor);
            this.data = data;
        }

        public D getData() {
            return data;
        }
    }

    private static final String[] projection = new String[] {"location_date"};

    public static Long queryLastLocationDate(Context context) {
        Cursor cursor = context.getContentResolver().query(
                LocationContract.contentUri,
                projection,
                "location_is_sync = ?",
                new String[] {"1"},
                "location_date DESC");

        // Rows come sorted newest first, so column 0 of the first row is the latest synced date;
        // the result is null when the resolver returns no cursor or no row matches.
        Long result = cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : null;
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
}
