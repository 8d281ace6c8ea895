package com.peltatix.android.proxycloud.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Workplace Content Provider.
 *
 * Exposes the contract table of the local database.
 */
public class WorkplaceProvider extends ContentProvider {

    /**
     * Match code that uriMatcher returns for the contract directory URI; any other URI gives
     * NO_MATCH and goes to the default branches.
     */
    private final static int CONTRACT = 100;

    private static final String DATABASE_TABLE_CONTRACT = "contract_table";

    private static final UriMatcher uriMatcher = buildUriMatcher();

    private ProxyCloudDatabaseHelper databaseHelper;

    private static UriMatcher buildUriMatcher() {

        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Authority and path must equal those in ContractContract, or its contentUri would not
        // match CONTRACT and every call would go to the default branch.
        final String contentAuthority = "com.peltatix.android.proxycloud.contract";
        final String pathBaseContract = "contract";

        matcher.addURI(contentAuthority, pathBaseContract, CONTRACT);

        return matcher;
    }

    /**
     * Inserts the whole batch in one transaction, so it commits once. Rows whose insert returns -1
     * are skipped and not counted. Unmatched URIs go to the base ContentProvider implementation.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int insert = 0;
        int match = uriMatcher.match(uri);

        switch (match) {
            case CONTRACT: {
                // endTransaction in the finally block rolls the batch back if an exception escapes
                // before setTransactionSuccessful runs.
                database.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        long id = database.insert(DATABASE_TABLE_CONTRACT, null, value);
                        if (id != -1) {
                            insert++;
                        }
                    }
                    database.setTransactionSuccessful();
                }
                finally {
                    database.endTransaction();
                }
                // getContext can be null before the provider is attached. Observers are notified
                // once per batch, even when no row was inserted.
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
     * Deletes rows from the contract table. Returns the number of rows removed; unknown URIs
     * throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int rowsDeleted = 0;
        int match = uriMatcher.match(uri);
        // A null where clause is replaced by "1" so that deleting every row still returns the real
        // count rather than 0.
        selection = (selection == null) ? "1" : selection;

        switch (match) {
            case CONTRACT:
                rowsDeleted = database.delete(DATABASE_TABLE_CONTRACT, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Observers are notified only when at least one row changed.
        if (rowsDeleted != 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }


    @Override
    public String getType(Uri uri) {

        int match = uriMatcher.match(uri);
        String type;

        switch (match) {
            case CONTRACT:
                // The provider has only one match code, so every accepted URI is reported as a
                // directory of rows.
                type = "vnd.android.cursor.dir/com.peltatix.android.proxycloud.contract/contract";
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        return type;
    }

    /**
     * Inserts one row and returns contentUri with the new row id appended. Observers are notified
     * on every matched call.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int match = uriMatcher.match(uri);
        Uri insertUri;

        switch (match) {
            case CONTRACT: {
                long id = database.insert(DATABASE_TABLE_CONTRACT, null, values);
                insertUri = ContractContract.buildUriWithId(id);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return insertUri;
    }

    /**
     * The helper is created here; SQLiteOpenHelper opens the database only on the first
     * getWritableDatabase or getReadableDatabase call.
     */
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

        switch (match) {
            case CONTRACT:
                // The selection and sortOrder from the caller are passed straight to SQLite; a
                // null selection returns all rows.
                cursor = databaseHelper.getReadableDatabase().query(DATABASE_TABLE_CONTRACT, projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // The cursor watches the request URI, so a notifyChange on the same URI tells holders of
        // the cursor to reload.
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    /**
     * Updates the matching rows; a null selection updates every row. Observers are notified only
     * when a row changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final SQLiteDatabase database = databaseHelper.getWritableDatabase();
        int rowsUpdated = 0;
        int match = uriMatcher.match(uri);

        switch (match) {
            case CONTRACT:
                rowsUpdated = database.update(DATABASE_TABLE_CONTRACT, values, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (rowsUpdated != 0 && getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }
}
