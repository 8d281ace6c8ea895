/*
 * Uploads locally stored notes that are not yet flagged as synced, and prunes notes older than a
 * month. onPerformSync first deletes old rows, then gets an auth token and the account's stored
 * IMEI. It reads every unsynced row into NoteRecord snapshots, using column indexes that
 * NoteColumns binds once, and then starts uploadFrom. uploadFrom sends one note at a time through
 * the handler, three seconds apart, and each asynchronous server response writes that row's sync
 * flag through markSynced and updates counters in the shared SyncResult. requestSync is the static
 * entry point that asks the platform to run this adapter for the single app account.
 */
package com.peltatix.android.proxycloud.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.data.NoteContract;
import com.peltatix.android.proxycloud.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NoteSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Runs the delayed steps of the upload chain on the looper of the thread that constructed this
     * adapter.
     */
    private final Handler handler = new Handler();
    private final Context context;
    private final ContentResolver resolver;
    private final AccountManager accountManager;

    public NoteSyncAdapter(Context context) {
        // autoInitialize is true, so the base class handles initialization sync requests by
        // marking the account syncable.
        super(context, true);
        this.context = context;

        resolver = context.getContentResolver();
        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    }

    private void uploadNote(final NoteRecord record,
                            final ProxyCloudApiClient client,
                            final SyncResult syncResult,
                            final String token,
                            final String userImei,
                            final String version) {
        // The note date is sent as separate year, month, day, hour, minute and second fields in
        // UTC, as computed by NoteRecord.load, together with the stored time offset and the app
        // version label.
        Call<Void> call = client.submitNote(token,
                userImei,
                record.getText(),
                record.getYear(),
                record.getMonth(),
                record.getDay(),
                record.getHour(),
                record.getMinute(),
                record.getSecond(),
                record.getEmployee(),
                record.getContract(),
                record.getLatitude(),
                record.getLongitude(),
                record.getTimeOffset(),
                version,
                record.getImage());

        // enqueue returns at once and the outcome arrives later through the callback, usually
        // after uploadFrom has already scheduled the next note.
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // An accepted note is flagged synced; a rejected response clears the flag and the
                // next sync retries it.
                if (!response.isSuccessful()) {
                    markSynced(record.getId(), false, syncResult);
                    ++syncResult.stats.numSkippedEntries;
                } else {
                    markSynced(record.getId(), true, syncResult);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A call that produced no HTTP response leaves the note unsynced for the next run
                // and is counted as an I/O exception instead of a skipped entry.
                markSynced(record.getId(), false, syncResult);
                ++syncResult.stats.numIoExceptions;
            }
        });
    }

    private void deleteOldNotes() {
        // The cutoff is one month before now, in UTC milliseconds. For example, a run on 15 March
        // at 10:00 UTC removes notes dated at or before 15 February 10:00 UTC, whether or not they
        // were synced.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.MONTH, -1);
        long time = calendar.getTimeInMillis();
        try {
            int count = resolver.delete(NoteContract.contentUri,
                        "note_date <= ?",
                        new String[]{ Long.toString(time) });
            if (count > 0) {
                Log.d("NoteSyncAdapter", "deleteOldData: " + count);
            }
        } catch (Exception e) {
            // Delete failures are only logged, so the sync still goes on to upload.
            Crashlytics.logException(e);
        }
    }

    // Uploads one note, then schedules the next one three seconds later.
    private void uploadFrom(final int index,
                            final List<NoteRecord> records,
                            final ProxyCloudApiClient client,
                            final SyncResult syncResult,
                            final String token,
                            final String userImei,
                            final String version) {
        // The chain ends once index reaches the list size. With three notes, uploads start at
        // about 0, 3 and 6 seconds, and the step scheduled at 9 seconds does nothing; numEntries
        // counts each attempted upload.
        if (records.size() > index) {
            ++syncResult.stats.numEntries;
            uploadNote(records.get(index), client, syncResult, token, userImei, version);
            // The next note is scheduled whatever happens to this one's response.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadFrom(index + 1, records, client, syncResult, token, userImei, version);
                }
            }, 3000);
        }
    }

    private Cursor queryUnsynced() {
        // Selects rows whose flag matches "0", oldest note_date first. The resolver may return
        // null, which onPerformSync checks.
        return resolver.query(NoteContract.contentUri,
                null,
                "note_is_sync = ?",
                new String[]{ "0" },
                "note_date");
    }

    private void markSynced(final int id, boolean value, SyncResult syncResult) {
        ContentValues values = new ContentValues();
        // Success and failure both write the flag, and each write counts once in numUpdates.
        values.put("note_is_sync", value);

        resolver.update(
                NoteContract.contentUri,
                values,
                "_id = ?",
                new String[]{ Integer.toString(id) });

        ++syncResult.stats.numUpdates;
    }

    public static void requestSync(Context context) {
        AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = manager.getAccountsByType("com.peltatix.proxycloud");
        // Exactly one account of this type is required; with zero or several accounts the method
        // only logs and requests nothing.
        if (accounts.length == 1) {
            Account account = accounts[0];
            Bundle bundle = new Bundle();

            // The expedited and manual flags ask the platform to run the sync right away and to
            // ignore the user's auto-sync setting.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

            ContentResolver.requestSync(account,
                    context.getString(R.string.note_provider_authority),
                    bundle);

        } else {
            Log.i("NoteSyncAdapter", "syncImmediately: bad number of accounts");
        }
    }

    @Override
    public void onPerformSync(Account account,
                              Bundle extras,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult) {
        // Pruning runs before the token is fetched and outside the try, so it still happens when
        // authentication fails.
        deleteOldNotes();
        try {
            // Blocks this sync thread until a token is available; failures fall through to the
            // catch, which counts them, and abort the whole sync.
            String authToken = accountManager.blockingGetAuthToken(account, "Normal access", true);
            String userImei = accountManager.getUserData(account, "userImei");
            NoteColumns columns;
            Calendar calendar;
            Cursor cursor = queryUnsynced();
            if (cursor != null) {
                // Column indexes are resolved once for the cursor and reused for every row.
                columns = new NoteColumns(cursor).bind();
                // Every NoteRecord shares this one UTC calendar and load overwrites it for each
                // row, so load copies out the date fields before the next row is read.
                calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));

                String version = DeviceInfo.getVersionLabel(context);

                ProxyCloudApiClient client = ApiFactory.createService(ProxyCloudApiClient.class);
                List<NoteRecord> data = new ArrayList<>();

                // Notes are flagged as synced only once the server accepts them.
                while (cursor.moveToNext()) {
                    NoteRecord record = new NoteRecord(cursor, columns, calendar).load();
                    data.add(record);
                }
                // All rows are copied into records before the cursor is closed, because later
                // uploads run from handler callbacks after this method has returned.
                cursor.close();
                uploadFrom(0, data, client, syncResult, authToken, userImei, version);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            SyncFailures.count(syncResult, e);
        }
    }

    /**
     * Holds a snapshot of one cursor row, with the note date split into UTC calendar fields; only
     * load sets the fields and the getters read them.
     */
    private class NoteRecord {

        private NoteColumns columns;
        private Calendar calendar;
        private Cursor cursor;

        private int id;
        private String text;
        private String image;
        private int day;
        private int month;
        private int year;
        private int hour;
        private int minute;
        private int second;
        private String employee;
        private String contract;
        private double latitude;
        private double longitude;
        private long timeOffset;

        public NoteRecord(Cursor cursor, NoteColumns columns, Calendar calendar) {
            this.cursor = cursor;
            this.columns = columns;
            this.calendar = calendar;
        }

        public String getContract() {
            return contract;
        }

        public int getDay() {
            return day;
        }

        public String getEmployee() {
            return employee;
        }

        public int getHour() {
            return hour;
        }

        public int getId() {
            return id;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getMinute() {
            return minute;
        }

        public int getMonth() {
            return month;
        }

        public String getImage() {
            return image;
        }

        public String getText() {
            return text;
        }

        public int getSecond() {
            return second;
        }

        public long getTimeOffset() {
            return timeOffset;
        }

        public int getYear() {
            return year;
        }

        public NoteRecord load() {
            // Reads the cursor's current row, so the caller must position the cursor first, as the
            // moveToNext loop does.
            id = cursor.getInt(columns.getIdColumn());
            text = cursor.getString(columns.getTextColumn());
            image = cursor.getString(columns.getImageColumn());
            long dateValue = cursor.getLong(columns.getDateColumn());

            calendar.setTimeInMillis(dateValue);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH counts from 0, so January comes out here as 1.
            month = calendar.get(Calendar.MONTH) + 1;
            year = calendar.get(Calendar.YEAR);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);

            employee = cursor.getString(columns.getEmployeeColumn());
            contract = cursor.getString(columns.getContractColumn());
            latitude = cursor.getDouble(columns.getLatitudeColumn());
            longitude = cursor.getDouble(columns.getLongitudeColumn());
            timeOffset = cursor.getLong(columns.getTimeOffsetColumn());

            return this;
        }
    }

    /**
     * Maps the note table's column names to cursor indexes; getColumnIndex gives -1 for a name the
     * cursor does not have.
     */
    private class NoteColumns {

        private Cursor cursor;

        private int idColumn;
        private int textColumn;
        private int imageColumn;
        private int dateColumn;
        private int employeeColumn;
        private int contractColumn;
        private int latitudeColumn;
        private int longitudeColumn;
        private int timeOffsetColumn;

        public NoteColumns(Cursor cursor) {
            this.cursor = cursor;
        }

        public int getContractColumn() {
            return contractColumn;
        }

        public int getDateColumn() {
            return dateColumn;
        }

        public int getEmployeeColumn() {
            return employeeColumn;
        }

        public int getIdColumn() {
            return idColumn;
        }

        public int getImageColumn() {
            return imageColumn;
        }

        public int getLatitudeColumn() {
            return latitudeColumn;
        }

        public int getLongitudeColumn() {
            return longitudeColumn;
        }

        public int getTextColumn() {
            return textColumn;
        }

        public int getTimeOffsetColumn() {
            return timeOffsetColumn;
        }

        public NoteColumns bind() {
            idColumn = cursor.getColumnIndex("_id");
            textColumn = cursor.getColumnIndex("note_text");
            imageColumn = cursor.getColumnIndex("note_image");
            dateColumn = cursor.getColumnIndex("note_date");
            employeeColumn = cursor.getColumnIndex("note_active_employee");
            contractColumn = cursor.getColumnIndex("note_active_contract");
            latitudeColumn = cursor.getColumnIndex("note_latitude");
            longitudeColumn = cursor.getColumnIndex("note_longitude");
            timeOffsetColumn = cursor.getColumnIndex("note_time_offset");

            return this;
        }
    }

}
