/*
 * Uploads locally stored SOS alerts to the server as an Android sync adapter. Each sync first
 * deletes rows at least a month old, then reads every row flagged unsynced and splits its
 * timestamp into UTC date and time parts. It then sends the rows one at a time through Retrofit,
 * three seconds apart, using a Handler chain. Each Retrofit callback writes the row's sync flag
 * back through the content resolver and updates the SyncResult counters, so the counters keep
 * changing after onPerformSync returns. requestSync asks the framework to run this sync at once
 * for the single account of the app's type.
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
import com.peltatix.android.proxycloud.data.SosContract;
import com.peltatix.android.proxycloud.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SosSyncAdapter extends AbstractThreadedSyncAdapter {
    private final Context context;
    private final ContentResolver contentResolver;
    private final AccountManager accountManager;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the adapter. The delayed sends in syncFrom run there, not on the sync thread.
     */
    private final Handler handler = new Handler();


    public SosSyncAdapter(Context context) {
        super(context, true);
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    }

    /**
     * Submission is asynchronous; the sync result counters are updated from the callback, which
     * can run after onPerformSync has already returned. The row is flagged synced only when the
     * server accepts it.
     */
    private void sendSos(final SosEntry entry, final SyncResult syncResult, ProxyCloudApiClient proxyCloudApiClient, String accessToken, String userImei, String version) {
        // Sends the account's userImei alongside the row's own device value; the date fields are
        // the UTC parts computed in SosEntry.load.
        Call<Void> call = proxyCloudApiClient.submitSOS(accessToken, userImei, entry.getDevice(), entry.getYear(), entry.getMonth(), entry.getDay(), entry.getHour(), entry.getMinute(), entry.getSecond(), entry.getEmployee(), entry.getContract(), entry.getLatitude(), entry.getLongitude(), entry.getTimeOffset(), entry.getSensor(), version);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // A non-2xx reply returns the row to unsynced so a later sync sends it again; a
                // successful reply sets the flag.
                if (!response.isSuccessful()) {
                    markSynced(entry.getId(), false, syncResult);
                    syncResult.stats.numSkippedEntries++;
                } else {
                    markSynced(entry.getId(), true, syncResult);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                // A network or conversion failure also leaves the row unsynced and counts as an
                // I/O exception.
                markSynced(entry.getId(), false, syncResult);
                syncResult.stats.numIoExceptions++;
            }
        });
    }

    /**
     * Deletes every row, synced or not, whose sos_date in epoch milliseconds is at or before the
     * same moment one calendar month ago in UTC. A day past the end of the previous month is
     * clamped, so day 31 becomes that month's last day. Failures are only logged, so the upload
     * still runs.
     */
    private void deleteOldData() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.MONTH, -1);
        long oneMonthAgo = calendar.getTimeInMillis();
        try {
            int rows = contentResolver.delete(SosContract.contentUri, "sos_date <= ?", new String[]{Long.toString(oneMonthAgo)});
            if (rows > 0) {
                Log.d("SosSyncAdapter", "deleteOldData: " + rows);
            }
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    // Sends the entries one by one, three seconds apart.
    private void syncFrom(final int index, final List<SosEntry> entries, final SyncResult syncResult, final ProxyCloudApiClient proxyCloudApiClient, final String accessToken, final String userImei, final String version) {
        // Stops once the index passes the last entry. With four entries the sends start at 0, 3, 6
        // and 9 seconds, and the step posted for 12 seconds finds nothing left. An empty list
        // sends and posts nothing.
        if (entries.size() > index) {
            // Counts sends started, not sends accepted.
            syncResult.stats.numEntries++;
            sendSos(entries.get(index), syncResult, proxyCloudApiClient, accessToken, userImei, version);
            // The next send is scheduled without waiting for this one's reply, so a slow reply can
            // overlap later sends.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncFrom(index + 1, entries, syncResult, proxyCloudApiClient, accessToken, userImei, version);
                }
            }, 3000);
        }
    }

    private Cursor queryUnsynced() {
        // Selects all columns of the rows still flagged unsynced.
        String where = "sos_is_sync = ?";
        String[] whereArgs = new String[]{"0"};
        return contentResolver.query(SosContract.contentUri, null, where, whereArgs, null);
    }

    private void markSynced(int id, boolean synced, SyncResult syncResult) {
        ContentValues values = new ContentValues();
        // Written for both outcomes: true on acceptance, false on rejection or failure. Each reply
        // therefore touches the row and bumps numUpdates either way.
        values.put("sos_is_sync", synced);
        String where = "_id = ?";
        // The row is addressed both by the id in the URI and by the _id selection.
        contentResolver.update(SosContract.buildUriWithId(id), values, where, new String[]{Integer.toString(id)});
        syncResult.stats.numUpdates++;
    }

    public static void requestSync(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccountsByType("com.peltatix.proxycloud");
        // Requests a sync only when exactly one account of the app's type exists; with none or
        // several it only logs.
        if (accounts.length == 1) {
            Account account = accounts[0];
            Bundle bundle = new Bundle();
            // Expedited moves the request ahead of others, and manual makes the framework run it
            // even when automatic sync is off.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, context.getString(R.string.sos_provider_authority), bundle);
        } else {
            Log.i("SosSyncAdapter", "syncImmediately: bad number of accounts");
        }
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Old rows go first, so rows past a month are removed before they can be read as unsynced
        // and sent.
        deleteOldData();
        try {
            // Blocks this sync thread until a token is available. Because notifyAuthFailure is
            // true, the account manager notifies the user when credentials are needed.
            String token = accountManager.blockingGetAuthToken(account, "Normal access", true);
            String userImei = accountManager.getUserData(account, "userImei");
            Cursor cursor = queryUnsynced();
            // A null cursor means nothing is sent this round.
            if (cursor != null) {
                SosColumns columns = new SosColumns(cursor).load();
                // One UTC calendar serves every entry. Each load sets it from the row's timestamp
                // and copies the fields out at once, so no state carries between rows.
                Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
                String version = DeviceInfo.getVersionLabel(context);
                ProxyCloudApiClient proxyCloudApiClient = ApiFactory.createService(ProxyCloudApiClient.class);
                List<SosEntry> entries = new ArrayList<>();

                // Entries are flagged as synced only once a submission is accepted.
                while (cursor.moveToNext()) {
                    SosEntry entry = new SosEntry(cursor, columns, calendar).load();
                    entries.add(entry);
                }
                // Closed before any send starts, so every row must already be copied into its
                // entry.
                cursor.close();

                // A row stays unsynced until its submission is accepted, so one whose send never
                // ran is picked up again by the next sync.
                syncFrom(0, entries, syncResult, proxyCloudApiClient, token, userImei, version);
            }
        } catch (Exception ex) {
            // Failures while getting the token, querying or reading rows skip the sends; they are
            // logged and added to the sync result.
            Crashlytics.logException(ex);
            SyncFailures.count(syncResult, ex);
        }
    }

    /**
     * Looks up column indexes once per cursor, so each row read in SosEntry uses plain index
     * calls. load must run before the getters, which return 0 until then, and a missing column
     * gives -1.
     */
    private class SosColumns {
        private int idColumn;
        private int deviceColumn;
        private int dateColumn;
        private int employeeColumn;
        private int contractColumn;
        private int latitudeColumn;
        private int longitudeColumn;
        private int timeOffsetColumn;
        private int sensorColumn;
        private Cursor cursor;

        public SosColumns(Cursor cursor) {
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

        public int getLatitudeColumn() {
            return latitudeColumn;
        }

        public int getLongitudeColumn() {
            return longitudeColumn;
        }

        public int getSensorColumn() {
            return sensorColumn;
        }

        public int getDeviceColumn() {
            return deviceColumn;
        }

        public int getTimeOffsetColumn() {
            return timeOffsetColumn;
        }

        public SosColumns load() {
            idColumn = cursor.getColumnIndex("_id");
            deviceColumn = cursor.getColumnIndex("sos_device");
            dateColumn = cursor.getColumnIndex("sos_date");
            employeeColumn = cursor.getColumnIndex("sos_active_employee");
            contractColumn = cursor.getColumnIndex("sos_active_contract");
            latitudeColumn = cursor.getColumnIndex("sos_latitude");
            longitudeColumn = cursor.getColumnIndex("sos_longitude");
            timeOffsetColumn = cursor.getColumnIndex("sos_time_offset");
            sensorColumn = cursor.getColumnIndex("sos_sensor");
            return this;
        }
    }

    /**
     * A snapshot of the cursor's current row. load must run while the cursor sits on that row,
     * because the cursor is closed before the entry is sent.
     */
    private class SosEntry {
        private int id;
        private String device;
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
        private String sensor;
        private Cursor cursor;
        private SosColumns columns;
        private Calendar calendar;

        public SosEntry(Cursor cursor, SosColumns columns, Calendar calendar) {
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

        public int getSecond() {
            return second;
        }

        public String getSensor() {
            return sensor;
        }

        public String getDevice() {
            return device;
        }

        public int getId() {
            return id;
        }

        public long getTimeOffset() {
            return timeOffset;
        }

        public int getYear() {
            return year;
        }

        public SosEntry load() {
            this.id = cursor.getInt(columns.getIdColumn());
            this.device = cursor.getString(columns.getDeviceColumn());
            long date = cursor.getLong(columns.getDateColumn());
            // sos_date is read as epoch milliseconds and split in the calendar's UTC zone, so the
            // server receives UTC date and time parts.
            calendar.setTimeInMillis(date);
            this.day = calendar.get(Calendar.DATE);
            // Calendar months are zero-based, so adding one gives 1 to 12.
            this.month = calendar.get(Calendar.MONTH) + 1;
            this.year = calendar.get(Calendar.YEAR);
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
            this.second = calendar.get(Calendar.SECOND);
            this.employee = cursor.getString(columns.getEmployeeColumn());
            this.contract = cursor.getString(columns.getContractColumn());
            this.latitude = cursor.getDouble(columns.getLatitudeColumn());
            this.longitude = cursor.getDouble(columns.getLongitudeColumn());
            // The stored offset is passed through unchanged next to the UTC parts.
            this.timeOffset = cursor.getLong(columns.getTimeOffsetColumn());
            this.sensor = cursor.getString(columns.getSensorColumn());
            return this;
        }
    }

}
