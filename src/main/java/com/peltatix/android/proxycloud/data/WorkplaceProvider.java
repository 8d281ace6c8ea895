/*
 * Serves the app's local SQLite tables through one ContentProvider. buildUriMatcher registers a
 * directory URI and an item URI for each TABLES entry, and every operation turns the match code
 * into a table with table() and, for item URIs, adds an _id filter with selection() and
 * selectionArgs(). bulkInsert relies on the contract entry staying at index 0, because its
 * directory code equals CONTRACT. Writes notify the URI they were given, and query registers the
 * cursor on that URI.
 */
package com.peltatix.android.proxycloud.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Workplace Content Provider.
 *
 * Exposes every table of the local database, each under the authority and path of its Contract
 * class, as a directory URI and as item URIs (the directory's URI with a row id appended).
 */
public class WorkplaceProvider extends ContentProvider {

    /**
     * Base match code; it is also the directory code of TABLES[0], the contract table, which
     * bulkInsert handles itself.
     */
    private final static int CONTRACT = 100;

    private static final String DATABASE_TABLE_CONTRACT = "contract_table";

    /**
     * Authority suffix, path and table of each directory URI; entry i matches CONTRACT + 2 * i and
     * its item URIs CONTRACT + 2 * i + 1.
     */
    private static final String[][] TABLES = {
            {"contract", "contract", DATABASE_TABLE_CONTRACT},
            {"tag", "tag", "tag_table"},
            {"tag", "activity", "activity_table"},
            {"shift", "shift_action", "shift_action_table"},
            {"shift", "shift_detail", "shift_detail_table"},
            {"shift", "shift_report_data", "shift_report_data_table"},
            {"shift", "shift_report_view", "shift_report_view_table"},
            {"shift", "shift_tour", "shift_tour_table"},
            {"shift", "shift_tour_location", "tour_location_table"},
            {"shift", "maintenance", "shift_maintenance_table"},
            {"shift_employee", "shift_employee", "shift_employee_state_table"},
            {"incident", "incident_report", "incident_report_table"},
            {"incident", "incident_type", "incident_table"},
            {"note", "note", "note_table"},
            {"sos", "sos", "sos_table"},
            {"location", "location", "location_table"},
            {"activity", "activity_report", "activity_report_table"},
    };

    /**
     * Built once when the class loads; the codes run from 100 to 133 for the 17 entries.
     */
    private static final UriMatcher uriMatcher = buildUriMatcher();

    /**
     * Created in onCreate; every operation gets its database from it, so it must be set before any
     * call.
     */
    private ProxyCloudDatabaseHelper databaseHelper;

    private static UriMatcher buildUriMatcher() {

        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String contentAuthority = "com.peltatix.android.proxycloud.contract";
        final String pathBaseContract = "contract";

        matcher.addURI(contentAuthority, pathBaseContract, CONTRACT);
        // Example: i = 3 (shift_action) registers .../shift/shift_action as 106 and
        // .../shift/shift_action/# as 107; # matches only a numeric segment.
        for (int i = 0; i < TABLES.length; i++) {
            String authority = "com.peltatix.android.proxycloud." + TABLES[i][0];
            matcher.addURI(authority, TABLES[i][1], CONTRACT + 2 * i);
            matcher.addURI(authority, TABLES[i][1] + "/#", CONTRACT + 2 * i + 1);
        }

        return matcher;
    }

    /**
     * The table of a matched URI; unknown URIs throw.
     */
    private static String table(Uri uri, int match) {
        // NO_MATCH is -1, so any unregistered URI falls below CONTRACT and throws here.
        if (match < CONTRACT) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Integer division drops the kind bit, e.g. 107 gives (107 - 100) / 2 = 3, which is
        // shift_action_table.
        return TABLES[(match - CONTRACT) / 2][2];
    }

    /**
     * For an item URI, narrows the selection to its row id, passed as the last argument.
     */
    private static String selection(Uri uri, int match, String selection) {
        // An even offset is a directory URI, so the selection passes through unchanged.
        if ((match - CONTRACT) % 2 == 0) {
            return selection;
        }
        String byId = BaseColumns._ID + " = ?";
        // The parentheses keep an OR in the caller's selection inside the id filter, e.g. a = 1 OR
        // b = 2 becomes (a = 1 OR b = 2) AND _id = ?.
        return selection == null ? byId : "(" + selection + ") AND " + byId;
    }

    private static String[] selectionArgs(Uri uri, int match, String[] selectionArgs) {
        if ((match - CONTRACT) % 2 == 0) {
            return selectionArgs;
        }
        // The id goes last to match the placeholder that selection() adds at the end; args [x] for
        // .../shift_action/42 become [x, 42], built in a new array.
        String[] args = selectionArgs == null ? new String[1]
                : java.util.Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = uri.getLastPathSegment();
        return args;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int insert = 0;
        int match = uriMatcher.match(uri);

        // Only the contract directory URI is inserted in one transaction here; every other URI,
        // including contract item URIs, goes to the default bulkInsert, which calls insert once
        // per value.
        switch (match) {
            case CONTRACT: {
                database.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long id = database.insert(DATABASE_TABLE_CONTRACT, null, value);
                        // insert returns -1 for a row it could not store, so only stored rows are
                        // counted.
                        if (id != -1) {
                            insert++;
                        }
                    }
                    database.setTransactionSuccessful();
                }
                finally {
                    // If the loop throws before setTransactionSuccessful, endTransaction rolls
                    // back every row of the batch.
                    database.endTransaction();
                }
                // One notification for the whole batch, sent after the commit.
                if (getContext() != null) {
                    getContext().getContentResolver().notifyChange(uri, null);
                }
                break;
            }
            default: {
                insert = super.bulkInsert(uri, values);
            }
        }

        return insert;
    }

    /**
     * Deletes the matching rows. Returns the number of rows removed; unknown URIs
     * throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int rowsDeleted = 0;
        int match = uriMatcher.match(uri);
        // Passing 1 instead of null makes SQLite report the number of rows removed; on an item URI
        // the filter becomes (1) AND _id = ?.
        selection = (selection == null) ? "1" : selection;

        rowsDeleted = database.delete(table(uri, match), selection(uri, match, selection),
                selectionArgs(uri, match, selectionArgs));

        if (rowsDeleted != 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }


    @Override
    public String getType(Uri uri) {

        int match = uriMatcher.match(uri);
        String type;

        // Called only for its check, so an unknown URI throws before TABLES is indexed.
        table(uri, match);
        String[] entry = TABLES[(match - CONTRACT) / 2];
        // E.g. code 107 gives
        // vnd.android.cursor.item/com.peltatix.android.proxycloud.shift/shift_action.
        type = ((match - CONTRACT) % 2 == 0 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/")
                + "com.peltatix.android.proxycloud." + entry[0] + "/" + entry[1];

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);
        Uri insertUri;

        // A failed insert returns -1, and that value is appended to the URI as it is.
        long id = database.insert(table(uri, match), null, values);
        insertUri = ContentUris.withAppendedId(uri, id);

        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return insertUri;
    }

    @Override
    public boolean onCreate() {

        databaseHelper = new ProxyCloudDatabaseHelper(getContext());

        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        Cursor cursor;
        int match = uriMatcher.match(uri);

        // Item URIs get the same _id filter as update and delete; no grouping or having clause is
        // applied.
        cursor = databaseHelper.getReadableDatabase().query(table(uri, match), projection, selection(uri, match, selection),
                selectionArgs(uri, match, selectionArgs), null, null, sortOrder);

        if (getContext() != null) {
            // Lets the cursor's observers be told when a later notifyChange targets this URI.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int rowsUpdated = 0;
        int match = uriMatcher.match(uri);

        rowsUpdated = database.update(table(uri, match), values, selection(uri, match, selection),
                selectionArgs(uri, match, selectionArgs));

        if (rowsUpdated != 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }
}
