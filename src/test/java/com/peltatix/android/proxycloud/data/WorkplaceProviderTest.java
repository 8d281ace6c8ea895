/*
 * Exercises the app's content providers through the application ContentResolver, and the database
 * helper's upgrade path, under Robolectric. The first test runs insert, update, query and delete
 * for three content URIs through assertRoundTrip. That helper also checks that a second row, which
 * is not addressed, is left alone. The second test writes rows straight into SQLite, marks the
 * file as an older schema version and checks which rows survive the upgrades. The third test
 * expects an unrecognised path to be rejected with an exception.
 */
package com.peltatix.android.proxycloud.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkplaceProviderTest {

    /**
     * Every test uses this resolver, and each call reaches the provider that is registered for the
     * URI's authority.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void rowsOfSeveralAuthoritiesComeBackByTheirItemUri() {
        // assertRoundTrip inserts each values set twice, so the same ContentValues must be valid
        // for two rows.
        ContentValues note = new ContentValues();
        note.put("note_text", "gate open");
        note.put("note_time_offset", 0);
        note.put("note_date", 1L);
        assertRoundTrip(NoteContract.contentUri, note, "note_text", "gate closed");

        ContentValues report = new ContentValues();
        report.put("activity_report_activity_id", 7);
        report.put("activity_report_note", "checked");
        assertRoundTrip(ActivityReportContract.contentUri, report, "activity_report_note", "redone");

        ContentValues tour = new ContentValues();
        tour.put("tour_location_tag", "0x01");
        tour.put("tour_location_name", "Door");
        tour.put("tour_location_contract", "C1");
        tour.put("tour_location_tour", "T1");
        tour.put("tour_location_is_first", 1);
        assertRoundTrip(ShiftTourLocationContract.contentUri, tour, "tour_location_name", "Back door");
    }

    /**
     * Inserts two identical rows, then works only through the second row's item URI. The first row
     * is a control that must be the only row left at the end. For example, if the first insert
     * gets id 1 and the second gets id 2, the final full-table query must return one row whose _id
     * is 1.
     */
    private void assertRoundTrip(Uri contentUri, ContentValues values, String column, String newValue) {
        Uri other = resolver.insert(contentUri, values);
        Uri row = resolver.insert(contentUri, values);
        long id = ContentUris.parseId(row);
        // The provider must return the collection URI with the new id appended, not some other
        // form of URI.
        assertEquals(ContentUris.withAppendedId(contentUri, id), row);

        ContentValues update = new ContentValues();
        update.put(column, newValue);
        // The selection is null, so the provider itself must narrow the update to the id in the
        // URI; a count above 1 would mean it touched the control row too.
        assertEquals(1, resolver.update(row, update, null, null));
        try (Cursor cursor = resolver.query(row, new String[]{column}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(newValue, cursor.getString(0));
            assertFalse(cursor.moveToNext());
        }

        // The delete also goes by item URI with no selection, and it must remove exactly one row.
        assertEquals(1, resolver.delete(row, null, null));
        // An unfiltered query on the collection URI shows every row that is left, so the control
        // row's id must be the only one.
        try (Cursor cursor = resolver.query(contentUri, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(ContentUris.parseId(other), cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        }
    }

    @Test
    public void upgradesDropReportDataWithTheirShiftActionsAndLaterOnesKeepLocations() {
        // Building the helper directly gives raw SQLite access, so rows and the schema version can
        // be set without going through a provider.
        ProxyCloudDatabaseHelper helper = new ProxyCloudDatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues action = new ContentValues();
        action.put("shift_action_type", "END_SERVICE");
        action.put("shift_action_contract", "C1");
        action.put("shift_action_time_offset", 0);
        action.put("shift_action_date", 1L);
        ContentValues data = new ContentValues();
        data.put("shift_report_data_name", "km");
        data.put("shift_report_data_value", "120");
        // db.insert returns the new action row's id, and that id links the report data row to its
        // shift action.
        data.put("shift_report_data_shift_id", db.insert("shift_action_table", null, action));
        db.insert("shift_report_data_table", null, data);
        // Closing the helper after lowering the stored version makes the next getWritableDatabase
        // reopen the file, read version 44 and run the upgrade.
        db.setVersion(44);
        helper.close();
        // Reopening runs onUpgrade(44, 46) before onOpen turns foreign keys on, as on a device.
        db = helper.getWritableDatabase();
        // After the upgrade the report data row must be gone.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "shift_report_data_table"));

        ContentValues location = new ContentValues();
        location.put("location_time_offset", 0);
        location.put("location_date", 1L);
        db.insert("location_table", null, location);
        // Calls onUpgrade directly on the open database, with foreign keys already on from onOpen.
        helper.onUpgrade(db, 46, 47); // the next version's update, with the fix not yet synced
        // The location row written before this step must survive that upgrade.
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "location_table"));
        helper.close();
    }

    @Test(expected = UnsupportedOperationException.class)
    public void unknownUriThrows() {
        // The authority is a registered one, but the path matches none of its URIs, so the query
        // must throw instead of returning a cursor.
        resolver.query(Uri.parse("content://com.peltatix.android.proxycloud.note/unknown"), null, null, null, null);
    }
}
