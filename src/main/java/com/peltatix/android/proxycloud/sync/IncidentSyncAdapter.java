/*
 * Syncs incident data between the local provider and the server for one account. A sync first
 * replaces the incident type table with the server's list, unless the extras ask for an
 * upload-only run. It then prunes reports older than a month and uploads every report whose sync
 * flag is 0. Unsynced rows are copied from a cursor into IncidentEntry objects, using column
 * indexes resolved once and one shared UTC Calendar, and the cursor is closed before any request
 * is sent. Uploads go one at a time, each posted on the handler 3 seconds after the previous one
 * was enqueued, and each response writes the row's sync flag back.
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
import com.peltatix.android.proxycloud.api.tour.GroupInfo;
import com.peltatix.android.proxycloud.data.IncidentReportContract;
import com.peltatix.android.proxycloud.data.IncidentTypeContract;
import com.peltatix.android.proxycloud.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IncidentSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the adapter, so
     * construction must happen on a thread that has one. Every delayed upload step runs on that
     * thread, one after another.
     */
    private final Handler handler = new Handler();
    /**
     * Field initializers run after super(context, true), so getContext() already returns the
     * constructor's context here.
     */
    private final Context context = getContext();
    private final ContentResolver resolver;
    private final AccountManager accountManager;

    public IncidentSyncAdapter(Context context) {
        // With autoInitialize true, the base class handles initialization requests itself by
        // marking the account syncable, so onPerformSync only sees real sync runs.
        super(context, true);
        this.resolver = context.getContentResolver();
        this.accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    }

    /**
     * Returns as soon as the request is enqueued; the callback later updates the row and the
     * syncResult counters.
     */
    private void uploadEntry(final IncidentEntry entry, ProxyCloudApiClient apiClient, final SyncResult syncResult, String token, String userImei, String version) {
        Call<Void> call = createSubmitCall(entry, apiClient, token, userImei, version);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Only a successful response marks the row as synced; a non-2xx answer resets it,
                // so the next sync retries it.
                if (!response.isSuccessful()) {
                    markIncidentSynced(entry.getReportId(), false, syncResult);
                    syncResult.stats.numSkippedEntries++;
                } else {
                    markIncidentSynced(entry.getReportId(), true, syncResult);
                }
            }

            // A transport failure, where no HTTP response arrives at all, leaves the row unsynced
            // and counts an I/O exception rather than a skipped entry.
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                markIncidentSynced(entry.getReportId(), false, syncResult);
                syncResult.stats.numIoExceptions++;
            }
        });
    }

    /**
     * Deletes every report dated at or before now minus one calendar month, whatever its sync
     * flag, so an unsent report that old is dropped before the upload query runs. Calendar.add
     * clamps the day: on 31 March the cutoff is the last day of February at the same time of day.
     */
    private void deleteOldIncidents() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.MONTH, -1);
        long createdBefore = calendar.getTimeInMillis();

        try {
            int deleted = resolver.delete(IncidentReportContract.contentUri, "incident_report_date <= ?",
                    new String[] { Long.toString(createdBefore) });
            if (deleted > 0)
                Log.d("IncidentSyncAdapter", "deleteOldData: " + deleted);
        } catch (Exception e) {
            // A failed delete is only logged, so the upload that follows still runs.
            Crashlytics.logException(e);
        }
    }

    /**
     * Sends entries[index], then schedules itself for index + 1 after 3000 ms. With three entries,
     * sends happen at about 0 s, 3 s and 6 s; the call at index 3 finds the size not greater than
     * the index and stops. An empty list sends nothing, and no step waits for the previous
     * response.
     */
    private void uploadEntriesFrom(final int index, final List<IncidentEntry> entries, final ProxyCloudApiClient apiClient, final SyncResult syncResult, final String userToken, final String userImei, final String version) {
        if (entries.size() > index) {
            syncResult.stats.numEntries++;
            uploadEntry(entries.get(index), apiClient, syncResult, userToken, userImei, version);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadEntriesFrom(index + 1, entries, apiClient, syncResult, userToken, userImei, version);
                }
            }, 3000);
        }
    }

    /**
     * Fetches the token with a blocking call, so this must not run on the main thread;
     * onPerformSync calls it on the sync thread. With notifyAuthFailure true, the account manager
     * posts a notification when credentials are needed. Any exception here is only logged, the
     * type list is left as it was, and syncResult is not touched.
     */
    private void downloadIncidents(Account account) {
        try {
            String token = accountManager.blockingGetAuthToken(account, "Normal access", true);
            String userImei = accountManager.getUserData(account, "userImei");

            ProxyCloudApiClient apiClient = ApiFactory.createService(ProxyCloudApiClient.class);
            Call<List<GroupInfo>> incidents = apiClient.getIncidents(token, userImei);
            incidents.enqueue(new Callback<List<GroupInfo>>() {
                @Override
                public void onResponse(Call<List<GroupInfo>> call, Response<List<GroupInfo>> response) {
                    if (response.isSuccessful() && response.body() != null) {
                        List<GroupInfo> incidents = response.body();
                        // The old types are deleted only after a successful response with a body.
                        // A failed request or a missing body keeps the previous list. An empty list
                        // leaves the table empty.
                        resolver.delete(IncidentTypeContract.contentUri, null, null);
                        // Each GroupInfo becomes one row holding its name, its group and its tag
                        // stored as incident_key. The Vector is then copied into an array because
                        // bulkInsert takes an array.
                        Vector<ContentValues> values = new Vector<ContentValues>(incidents.size());
                        for (GroupInfo incident : incidents) {
                            ContentValues value = new ContentValues();
                            value.put("incident_name", incident.getName());
                            value.put("incident_group", incident.getGroup());
                            value.put("incident_key", incident.getTag());
                            values.add(value);
                        }
                        ContentValues[] valuesArray = new ContentValues[values.size()];
                        values.toArray(valuesArray);
                        resolver.bulkInsert(IncidentTypeContract.contentUri, valuesArray);
                    } else {
                        // Logs only the HTTP status message; this path does not update syncResult.
                        Log.e("IncidentSyncAdapter", response.message());
                    }
                }

                @Override
                public void onFailure(Call<List<GroupInfo>> call, Throwable t) {
                    Log.e("IncidentSyncAdapter", "downloadIncidents: ", t);
                }
            });
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Picks the endpoint by the free flag. A regular entry sends its type, while a free entry
     * sends alterText and extra1 in that place. All the other arguments are the same and in the
     * same order.
     */
    private Call<Void> createSubmitCall(IncidentEntry entry, ProxyCloudApiClient apiClient,
                                              String userToken, String userImei, String version) {
        if (!entry.isFree()) {
            return apiClient.submitIncident(
                    userToken,
                    userImei,
                    entry.getType(),
                    entry.getYear(),
                    entry.getMonth(),
                    entry.getDay(),
                    entry.getHour(),
                    entry.getMinute(),
                    entry.getSecond(),
                    entry.getEmployee(),
                    entry.getContract(),
                    entry.getLatitude(),
                    entry.getLongitude(),
                    entry.getTimeOffset(),
                    version);
        } else {
            return apiClient.submitFreeIncident(
                    userToken,
                    userImei,
                    entry.getAlterText(),
                    entry.getExtra1(),
                    entry.getYear(),
                    entry.getMonth(),
                    entry.getDay(),
                    entry.getHour(),
                    entry.getMinute(),
                    entry.getSecond(),
                    entry.getEmployee(),
                    entry.getContract(),
                    entry.getLatitude(),
                    entry.getLongitude(),
                    entry.getTimeOffset(),
                    version);
        }
    }

    /**
     * Returns only rows with flag 0, oldest first, so uploads go out in report-date order.
     * ContentResolver.query can return null, and the caller checks for that.
     */
    private Cursor queryUnsyncedIncidents() {
        return resolver.query(IncidentReportContract.contentUri, null, "incident_report_is_sync = ?", new String[] { "0" }, "incident_report_date");
    }

    /**
     * Runs on the sync thread. It prunes old reports, copies all unsynced rows into memory and
     * closes the cursor, then starts the paced upload chain and returns.
     */
    private void uploadUnsyncedIncidents(Context context, Account account, SyncResult syncResult) {
        deleteOldIncidents();

        try {
            String userToken = accountManager.blockingGetAuthToken(account, "Normal access", true);
            String userImei = accountManager.getUserData(account, "userImei");
            // A null cursor skips the upload entirely. The outer catch also covers token
            // retrieval, so an auth failure ends the sync with the failure counted.
            Cursor incidents = queryUnsyncedIncidents();
            if (incidents != null) {
                IncidentColumns columns = new IncidentColumns(incidents).resolveColumns();

                // One UTC calendar is shared by every IncidentEntry. Each readFromCursor sets its
                // time before reading the date parts, so entries must be built one at a time, as
                // this loop does.
                Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
                String version = DeviceInfo.getVersionLabel(context);

                ProxyCloudApiClient apiClient = ApiFactory.createService(ProxyCloudApiClient.class);
                List<IncidentEntry> entries = new ArrayList<IncidentEntry>();
                while (incidents.moveToNext()) {
                    IncidentEntry entry = new IncidentEntry(incidents, columns, cal).readFromCursor();

                    entries.add(entry);
                }
                // Closing here is possible because each entry has already copied its values out of
                // the row.
                incidents.close();

                // Begin uploading incidents
                uploadEntriesFrom(0, entries, apiClient, syncResult, userToken, userImei, version);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            SyncFailures.count(syncResult, e);
        }
    }

    /**
     * Sets the flag on one row by _id. numUpdates rises on every call, whether or not a row
     * matched.
     */
    private void markIncidentSynced(int reportId, boolean isSync, SyncResult syncResult) {
        ContentValues values = new ContentValues();
        values.put("incident_report_is_sync", isSync);
        resolver.update(IncidentReportContract.contentUri, values, "_id = ?", new String[] {Integer.toString(reportId)});
        syncResult.stats.numUpdates++;
    }

    /**
     * Asks the framework to run this adapter now for the single account of this type. EXPEDITED
     * moves the request ahead, and MANUAL lets it run even when automatic sync is off. No "upload"
     * extra is set, so such a run also refreshes incident types. With zero or several accounts it
     * only logs.
     */
    public static void requestImmediateSync(Context context) {
        Account account;
        AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = manager.getAccountsByType("com.peltatix.proxycloud");
        if (accounts.length == 1) {
            account = accounts[0];

            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(
                    account,
                    context.getString(R.string.incident_provider_authority),
                    settingsBundle);
        } else {
            Log.i("IncidentSyncAdapter", "syncImmediately: bad number of accounts");
        }
    }

    /**
     * The type download runs in its own callback, so its outcome does not gate the upload that
     * starts right after. Neither path uses the provider client passed in; all access goes through
     * resolver.
     */
    @Override
    public void onPerformSync(Account account,
                              Bundle extras,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult) {

        if (!extras.getBoolean("upload", false)) {
            downloadIncidents(account);
        }
        uploadUnsyncedIncidents(context, account, syncResult);
    }

    /**
     * Copy of one report row, filled by readFromCursor from the cursor's current position. Date
     * parts are taken in the calendar's time zone, which is UTC as passed here.
     */
    private class IncidentEntry {
        private Cursor cursor;
        private IncidentColumns columns;
        private Calendar calendar;

        public IncidentEntry(Cursor cursor, IncidentColumns columns, Calendar calendar) {
            this.cursor = cursor;
            this.columns = columns;
            this.calendar = calendar;
        }

        private int reportId;
        public int getReportId() { return reportId; }

        private String type;
        public String getType() { return type; }

        private int day;
        public int getDay() {
            return day;
        }

        private int month;
        public int getMonth() {
            return month;
        }

        private int year;
        public int getYear() {
            return year;
        }

        private int hour;
        public int getHour() {
            return hour;
        }

        private int minute;
        public int getMinute() {
            return minute;
        }

        private int second;
        public int getSecond() {
            return second;
        }

        private String employee;
        public String getEmployee() { return  employee; }

        private String contract;
        public String getContract() { return contract; }

        private double latitude;
        public double getLatitude() {
            return latitude;
        }

        private double longitude;
        public double getLongitude() {
            return longitude;
        }

        private long timeOffset;
        public long getTimeOffset() { return timeOffset; }

        private boolean isFreeFlag;
        public boolean isFree() { return isFreeFlag; }

        private String alterText;
        public String getAlterText() { return alterText; }

        private String extra1;
        public String getExtra1() { return extra1; }

        /**
         * Must be called while the cursor is on a row. Example: a date of 0 ms gives year 1970,
         * month 0 + 1 = 1, day 1 and time 00:00:00 UTC. isFreeFlag is true only when the stored
         * value is exactly 1.
         */
        public IncidentEntry readFromCursor() {
            this.reportId = cursor.getInt(columns.getIdColumn());
            this.type = cursor.getString(columns.getTypeColumn());
            long reportDate = cursor.getLong(columns.getDateColumn());
            calendar.setTimeInMillis(reportDate);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
            this.month = calendar.get(Calendar.MONTH) + 1;
            this.year = calendar.get(Calendar.YEAR);
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
            this.second = calendar.get(Calendar.SECOND);
            this.employee = cursor.getString(columns.getEmployeeColumn());
            this.contract = cursor.getString(columns.getContractColumn());
            this.latitude = cursor.getDouble(columns.getLatitudeColumn());
            this.longitude = cursor.getDouble(columns.getLongitudeColumn());
            this.timeOffset = cursor.getLong(columns.getTimeOffsetColumn());
            this.isFreeFlag = cursor.getInt(columns.getIsFreeColumn()) == 1;
            this.alterText = cursor.getString(columns.getAlterTextColumn());
            this.extra1 = cursor.getString(columns.getExtra1Column());
            return this;
        }
    }

    /**
     * Looks up the report table's column indexes by name once per cursor, so the row loop can read
     * by index. getColumnIndex gives -1 for a name the cursor lacks.
     */
    private class IncidentColumns {

        private Cursor cursor;

        public IncidentColumns(Cursor cursor) {
            this.cursor = cursor;
        }

        private int idColumn;
        public int getIdColumn() { return idColumn; }

        private int typeColumn;
        public int getTypeColumn() { return typeColumn; }

        private int dateColumn;
        public int getDateColumn() { return dateColumn; }

        private int employeeColumn;
        public int getEmployeeColumn() { return employeeColumn; }

        private int contractColumn;
        public int getContractColumn() { return contractColumn; }

        private int latitudeColumn;
        public int getLatitudeColumn() { return latitudeColumn; }

        private int longitudeColumn;
        public int getLongitudeColumn() { return longitudeColumn; }

        private int timeOffsetColumn;
        public int getTimeOffsetColumn() { return timeOffsetColumn; }

        private int isFreeColumn;
        public int getIsFreeColumn() { return isFreeColumn; }

        private int alterTextColumn;
        public int getAlterTextColumn() { return alterTextColumn; }

        private int extra1Column;
        public int getExtra1Column() { return extra1Column; }

        public IncidentColumns resolveColumns() {
            this.idColumn = cursor.getColumnIndex("_id");
            this.typeColumn = cursor.getColumnIndex("incident_report_type");
            this.dateColumn = cursor.getColumnIndex("incident_report_date");
            this.employeeColumn = cursor.getColumnIndex("incident_report_active_employee");
            this.contractColumn = cursor.getColumnIndex("incident_report_active_contract");
            this.latitudeColumn = cursor.getColumnIndex("incident_report_latitude");
            this.longitudeColumn = cursor.getColumnIndex("incident_report_longitude");
            this.timeOffsetColumn = cursor.getColumnIndex("incident_report_time_offset");
            this.isFreeColumn = cursor.getColumnIndex("incident_report_is_free");
            this.alterTextColumn = cursor.getColumnIndex("incident_report_alter_text");
            this.extra1Column = cursor.getColumnIndex("incident_report_extra_1");
            return this;
        }
    }
}
