/*
 * Uploads stored location points for one account. Each sync first deletes points dated three days
 * back or older. It then reads every row with flag 0 in date order, marks each row synced at once,
 * and keeps a point only when the same-second check against the last kept point does not match.
 * Kept points become LocationRecord objects and are sent one at a time, each posted on the handler
 * 3 seconds after the previous one was enqueued. Only a transport failure sets a row's flag back
 * to 0.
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
import com.peltatix.android.proxycloud.api.tour.PointInfo;
import com.peltatix.android.proxycloud.data.LocationContract;
import com.peltatix.android.proxycloud.util.DateFormatter;
import com.peltatix.android.proxycloud.util.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Binds to the Looper of the constructing thread. Every delayed upload step after the first
     * runs there, in order.
     */
    private final Handler handler = new Handler();
    private final Context context;
    private final ContentResolver resolver;
    private final AccountManager accountManager;
    private final static String TAG = LocationSyncAdapter.class.getSimpleName();

    public LocationSyncAdapter(Context context) {
        super(context, true);
        this.context = context;
        this.resolver = context.getContentResolver();
        this.accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    }

    /**
     * Converts the record's date into UTC date parts through the shared calendar and sends them
     * with a null third argument. Any HTTP response is ignored, so the flag set while loading
     * stays; onFailure sets the row back to unsynced and counts an I/O exception.
     */
    private void uploadLocation(final LocationRecord record, ProxyCloudApiClient apiClient, final SyncResult syncResult, String userToken, String userImei, Calendar calendar, String version) {

        LocationEntry entry = new LocationEntry(calendar, record).fillFields();
        Call<PointInfo> call = apiClient.submitTag(
                userToken,
                userImei,
                null,
                entry.getYear(),
                entry.getMonth(),
                entry.getDay(),
                entry.getHour(),
                entry.getMinute(),
                entry.getSecond(),
                record.getEmployee(),
                record.getContract(),
                record.getLatitude(),
                record.getLongitude(),
                record.getTimeOffset(),
                version);
        call.enqueue(new Callback<PointInfo>() {
            @Override
            public void onResponse(Call<PointInfo> call, Response<PointInfo> response) {}
            @Override
            public void onFailure(Call<PointInfo> call, Throwable t) {
                markLocationSynced(record.getId(), false, syncResult);
                syncResult.stats.numIoExceptions++;
            }
        });
    }

    private void deleteOldLocations() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // The cutoff is now minus three days in UTC. Rows with location_date at or before it are
        // removed whatever their sync flag.
        calendar.add(Calendar.DATE, -3);
        long createdBefore = calendar.getTimeInMillis();

        try {
            resolver.delete(LocationContract.contentUri, "location_date <= ?",
                    new String[] { Long.toString(createdBefore) });
        } catch (Exception e) {
            // A failed delete is only logged, so the upload still runs.
            Crashlytics.logException(e);
        }
    }

    /**
     * Sends records[index], then posts itself for index + 1 after 3000 ms. A list of two sends at
     * about 0 s and 3 s and stops at index 2. No step waits for the previous response.
     */
    private void uploadLocationsFrom(final int index, final List<LocationRecord> records, final ProxyCloudApiClient apiClient, final SyncResult syncResult, final String userToken, final String userImei, final Calendar calendar, final String version) {
        if (records.size() > index) {
            syncResult.stats.numEntries++;
            uploadLocation(records.get(index), apiClient, syncResult, userToken, userImei, calendar, version);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    uploadLocationsFrom(index + 1, records, apiClient, syncResult, userToken, userImei, calendar, version);
                }
            }, 3000);
        }
    }

    /**
     * Returns the only account of this type, or null when there are none or several, so callers
     * must check for null.
     */
    private static Account getSyncAccount(Context context) {
        Account account;
        AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = manager.getAccountsByType("com.peltatix.proxycloud");
        if (accounts.length == 1) {
            account = accounts[0];
        } else {
            account = null;
            Log.i(TAG, "getAccount: bad number of accounts");
        }
        return account;
    }

    private Cursor queryUnsyncedLocations() {
        // Orders by date, oldest first, because the same-second filter compares each row only with
        // the last kept one.
        return resolver.query(LocationContract.contentUri, null, "location_is_sync = ?", new String[] { "0" }, "location_date");
    }

    /**
     * Sets one row's flag by _id. numUpdates rises on every call, whether or not a row matched.
     */
    private void markLocationSynced(int reportId, boolean isSync, SyncResult syncResult) {
        ContentValues values = new ContentValues();
        values.put("location_is_sync", isSync);
        resolver.update(LocationContract.contentUri, values, "_id = ?", new String[] {Integer.toString(reportId)});
        syncResult.stats.numUpdates++;
    }

    /**
     * Requests an expedited, manual sync for the location authority. It does nothing unless
     * exactly one account exists.
     */
    public static void requestImmediateSync(Context context) {
        Account account = getSyncAccount(context);
        if (account != null) {
            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(
                    account,
                    context.getString(R.string.location_provider_authority),
                    settingsBundle);
        }
    }

    /**
     * Loads, marks and filters the rows on the sync thread, then starts the upload chain. Any
     * exception, including an auth failure from the blocking token call, is logged and passed to
     * SyncFailures.count.
     */
    private void uploadUnsyncedLocations(Account account, SyncResult syncResult) {
        try {
            String token = accountManager.blockingGetAuthToken(account, "Normal access", true);
            String userImei = accountManager.getUserData(account, "userImei");

            Cursor cursor = queryUnsyncedLocations();
            List<LocationRecord> records = new ArrayList<LocationRecord>();

            // Date of the last kept point; it stays -1 until a point is kept.
            long previousKeptDate = -1;

            Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
            String version = DeviceInfo.getVersionLabel(context);

            ProxyCloudApiClient apiClient = ApiFactory.createService(ProxyCloudApiClient.class);
            if (cursor != null) {
                int idColumn = cursor.getColumnIndex("_id");
                int dateColumn = cursor.getColumnIndex("location_date");
                int employeeColumn = cursor.getColumnIndex("location_active_employee");
                int contractColumn = cursor.getColumnIndex("location_active_contract");
                int latitudeColumn = cursor.getColumnIndex("location_latitude");
                int longitudeColumn = cursor.getColumnIndex("location_longitude");
                int timeOffsetColumn = cursor.getColumnIndex("location_time_offset");
                while (cursor.moveToNext()) {
                    int locationId = cursor.getInt(idColumn);
                    long locationDate = cursor.getLong(dateColumn);
                    String locationEmployee = cursor.getString(employeeColumn);
                    String locationContract = cursor.getString(contractColumn);
                    double locationLatitude = cursor.getDouble(latitudeColumn);
                    double locationLongitude = cursor.getDouble(longitudeColumn);
                    long locationTimeOffset = cursor.getLong(timeOffsetColumn);

                    // Mark each loaded location as synced
                    markLocationSynced(locationId, true, syncResult);

                    // Skip locations too close to the previously kept one
                    if (DateFormatter.isSameSecond(previousKeptDate, locationDate)) {
                        // The skipped point was already marked synced above, so no later sync will
                        // send it.
                        continue;
                    } else {
                        // The reference moves only when a point is kept. Points that match the
                        // check against it are dropped without moving it.
                        previousKeptDate = locationDate;
                    }

                    records.add(new LocationRecord(locationId, locationDate, locationEmployee, locationContract, locationLatitude, locationLongitude, locationTimeOffset));
                }
                cursor.close();
            }

            // Also runs when the cursor was null; the list is then empty and nothing is sent.
            uploadLocationsFrom(0, records, apiClient, syncResult, token, userImei, cal, version);
        } catch (Exception e) {
            Crashlytics.logException(e);
            SyncFailures.count(syncResult, e);
        }
    }

    /**
     * Pruning runs before the query, so rows past the three-day cutoff are deleted rather than
     * uploaded. The provider client argument is unused.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient providerClient, SyncResult syncResult) {

        deleteOldLocations();
        uploadUnsyncedLocations(account, syncResult);
    }

    /**
     * Holds one location row's values, all set once in the constructor.
     */
    class LocationRecord {
        private int id;
        private long date;
        private String employee;
        private String contract;
        private double latitude;
        private double longitude;
        private long timeOffset;

        public LocationRecord(int id, long date, String employee, String contract, double latitude, double longitude, long timeOffset) {
            this.id = id;
            this.date = date;
            this.employee = employee;
            this.contract = contract;
            this.latitude = latitude;
            this.longitude = longitude;
            this.timeOffset = timeOffset;
        }

        public String getContract() {
            return contract;
        }

        public long getDate() {
            return date;
        }

        public String getEmployee() {
            return employee;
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

        public long getTimeOffset() {
            return timeOffset;
        }
    }

    /**
     * Splits one record's date into UTC fields for the submit call.
     */
    private class LocationEntry {
        private Calendar calendar;
        private LocationRecord record;

        public LocationEntry(Calendar calendar, LocationRecord record) {
            this.calendar = calendar;
            this.record = record;
        }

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

        /**
         * Sets the calendar from this record's date before reading any field, so nothing carries
         * over from the previous record. Example: 1,000 ms past the epoch gives 1970-01-01
         * 00:00:01, with month 0 + 1 = 1.
         */
        public LocationEntry fillFields() {
            calendar.setTimeInMillis(record.getDate());
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH) + 1;
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
            this.hour = calendar.get(Calendar.HOUR_OF_DAY);
            this.minute = calendar.get(Calendar.MINUTE);
            this.second = calendar.get(Calendar.SECOND);
            return this;
        }
    }
}
