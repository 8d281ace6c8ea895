/*
 * Uploads locally stored tag scans to the server during an Android account sync and writes each
 * server reply back into the tag table. onPerformSync first prunes old tags, then reads every
 * unsynced row into memory and hands the list to doSync. doSync sends one row and schedules the
 * next through a Handler three seconds later. Each request's callback sets the row's sync flag,
 * and on a successful reply applyResponse copies the returned employee, contract, point, settings,
 * tour and activity data into preferences and the provider. A bound client can reach the adapter
 * through SyncBinder and register a MessageListener to receive short status strings.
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
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.microsoft.appcenter.crashes.Crashes;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.Assignment;
import com.peltatix.android.proxycloud.api.tour.PointInfo;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.TagActivityContract;
import com.peltatix.android.proxycloud.data.TagContract;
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

/**
 * The adapter is also handed to clients by getBinder, so the listener and handler fields are
 * shared between the sync thread, Handler callbacks and the binding client.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String logTag = SyncAdapter.class.getSimpleName ();
    private final AccountManager accountManager;
    private final Context context;
    private final ContentResolver resolver;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the adapter; doSync uses it to pace requests.
     */
    private final Handler handler;
    /**
     * Not final: it is set or cleared at any time through setListener and may stay null, in which
     * case notifyListener drops messages.
     */
    private MessageListener listener;
    private final IBinder binder;

    /**
     * Set up the sync adapter
     */
    public SyncAdapter(Context context) {
        // The true argument asks AbstractThreadedSyncAdapter to auto-initialize the adapter's
        // accounts.
        super(context, true);
        handler = new Handler ();
        binder = new SyncBinder ();
        /*
         * If your app uses a content resolver, get an instance of it
		 * from the incoming Context
		 */
        this.context = context;
        resolver = context.getContentResolver();
        accountManager = (AccountManager) context.getSystemService (Context.ACCOUNT_SERVICE);
    }

    /**
     * Sends one row to the server asynchronously and returns at once; the row's sync flag and the
     * SyncResult stats change only later, inside the Retrofit callback. The date goes as separate
     * UTC parts prepared by TagRow.load.
     */
    private void callService (
            final TagRow row,
            final ProxyCloudApiClient client,
            final SyncResult result,
            final String authToken,
            final String userImei,
            final String version
    ) throws Exception {
        Log.i (logTag, "callService: " + row.getId ());
        final Call<PointInfo> request = client.submitTag (
                authToken,
                userImei,
                row.getTagNumber (),
                row.getYear (),
                row.getMonth (),
                row.getDay (),
                row.getHour (),
                row.getMinute (),
                row.getSecond (),
                row.getEmployee (),
                row.getContract (),
                row.getLatitude (),
                row.getLongitude (),
                row.getTimeOffset (),
                version
        );
        request.enqueue (new Callback<PointInfo> () {
            @Override
            public void onFailure (Call<PointInfo> call, Throwable t) {
                try {
                    // On a network failure the row is written back as unsynced so the next sync
                    // retries it; markSynced also counts this in numUpdates even though the flag
                    // stays false.
                    markSynced (row.getId (), false, result);
                } catch (Exception e) {
                    e.printStackTrace ();
                }
                result.stats.numIoExceptions++;
                notifyListener ("offline");
            }

            @Override
            public void onResponse (Call<PointInfo> call, Response<PointInfo> response) {
                ContentValues values = new ContentValues ();
                // A successful HTTP response flags the row synced; when its body is null or
                // reports no success, that flag is all that is written back.
                if (response.isSuccessful ()) {
                    values.put ("tag_is_sync", true);
                    PointInfo body = response.body ();
                    if (null != body && body.isSuccess ()) {
                        try {
                            applyResponse (values, body, row.getTagNumber (), result);
                        } catch (Exception e) {
                            Crashes.trackError (e);
                            e.printStackTrace ();
                        }
                    }
                } else {//http error
                    values.put ("tag_is_sync", false);
                    // An HTTP error is counted as a skipped entry rather than an IO error, and the
                    // listener hears the same "offline" message as for a network failure.
                    result.stats.numSkippedEntries++;
                    notifyListener ("offline");
                }
                // values always holds the sync flag by now; if applyResponse threw, only the
                // values it put before that are written with it.
                resolver.update (TagContract.contentUri, values, "_id = ?", new String[]{
                        Integer.toString (row.getId ())
                });
            }
        });
    }

    /**
     * Deletes tags whose tag_date is at or before one month ago, comparing raw millisecond values.
     * Calendar.add clamps the day, so when run on the 31st of a month the cutoff falls on the last
     * day of the previous month. Provider errors are reported and swallowed, so a failed purge
     * never stops the upload.
     */
    private void deleteOldData () throws Exception{
        Calendar calendar = new GregorianCalendar (TimeZone.getTimeZone ("UTC"));
        calendar.add (Calendar.MONTH, -1);
        final long time = calendar.getTimeInMillis ();
        try {
            int deleted = resolver.delete (TagContract.contentUri, "tag_date <= ?", new String[]{
                    Long.toString (time)
            });
            if (deleted > 0) {
                Log.d (logTag, "deleteOldData: " + deleted);
            }
        } catch (Exception e) {
            Crashlytics.logException (e);
        }
    }

    /**
     * Sends row i and schedules row i+1 three seconds later via continueSync, so requests are
     * spaced by time rather than by waiting for each reply. With 5 rows, the last is sent about 12
     * seconds after the first. An index past the end stops the chain, and an empty list sends
     * nothing.
     */
    private void doSync (final int i, final List<TagRow> rows, final ProxyCloudApiClient client, final SyncResult result, final String authToken, final String userImei, final String version) throws Exception {
        if (rows.size () > i) {
            Log.i (logTag, "doSync: " + i);
            // numEntries counts rows attempted, before any reply arrives.
            result.stats.numEntries++;
            callService (rows.get (i), client, result, authToken, userImei, version);
            //noinspection Convert2Lambda
            handler.postDelayed (new Runnable () {
                @Override
                public void run () {
                    continueSync (i, rows, client, result, authToken, userImei, version);
                }
            }, 3000);
        }
    }

    /**
     * Returns every row whose tag_is_sync is 0, oldest tag_date first, so rows are uploaded in
     * recorded order; the boolean flag is stored by ContentValues as 0 or 1.
     */
    private Cursor queryUnsynced () throws Exception {
        return resolver.query (TagContract.contentUri,
                null,
                "tag_is_sync = ?",
                new String[]{"0"},
                "tag_date");
    }

    /**
     * Runs on the handler's looper thread. Any exception from the next step is reported and ends
     * the chain there, so later rows stay unsynced until the next sync.
     */
    private void continueSync (
            int i,
            List rows,
            ProxyCloudApiClient client,
            SyncResult result,
            String authToken,
            String userImei,
            String version
    ){
        try {
            doSync (i + 1, rows, client, result, authToken, userImei, version);
        } catch (Exception e) {
            Crashes.trackError (e);
            e.printStackTrace ();
        }
    }

    /**
     * Writes the sync flag for one row by _id and counts the write as an update whatever the flag
     * value.
     */
    private void markSynced (final int id, final boolean isSynced, final SyncResult result) throws Exception {
        ContentValues values = new ContentValues ();
        values.put ("tag_is_sync", isSynced);
        resolver.update (TagContract.contentUri, values, "_id = ?", new String[]{ Integer.toString (id) });
        result.stats.numUpdates++;
    }

    /**
     * Messages sent are "offline" after a network or HTTP failure and
     * "employee_change_not_allowed" when a scanned employee tag is refused.
     */
    private void notifyListener (String s) {
        if (null != listener) {
            listener.onMessage (s);
        }
    }

    /**
     * Hands out the SyncBinder created in the constructor, through which a client reaches this
     * adapter to call setListener.
     */
    public IBinder getBinder () {
        return binder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPerformSync (
            Account account,
            Bundle bundle,
            String authorizationType,
            ContentProviderClient contentProviderClient,
            SyncResult result
    ) {
        Log.d (logTag, "onPerformSync: ");
        try {
            // Pruning runs first and separately; its failure is only logged, so the upload still
            // proceeds.
            deleteOldData ();
        } catch (Exception e) {
            Crashes.trackError (e);
            e.printStackTrace ();
        }
        try {
            // Blocks until the account's token is available, and true asks AccountManager to
            // notify the user if credentials are needed. A failure here, in the query or while
            // reading rows, falls to the catch below.
            String authToken = accountManager.blockingGetAuthToken (account, "Normal access", true);
            String userImei = accountManager.getUserData (account, "userImei");
            Cursor cursor = queryUnsynced ();
            if (cursor != null) {
                final ColumnIndexes columns = new ColumnIndexes (cursor).resolveColumns ();
                // One UTC calendar is shared by all TagRows and reset by each load, so rows must
                // be loaded one at a time, as here.
                Calendar calendar = GregorianCalendar.getInstance (TimeZone.getTimeZone ("UTC"));
                List<TagRow> rows = new ArrayList<TagRow> ();
                while (cursor.moveToNext ()) {
                    final TagRow row = new TagRow (cursor, columns, calendar).load ();
                    // A row is flagged synced only by a successful HTTP response, so a crash or
                    // kill before its request returns leaves it unsynced for the next sync. A
                    // failed request (onFailure) or an HTTP error response keeps it unsynced.
                    rows.add (row);
                }
                // The cursor is closed only on the normal path; if reading throws, control goes
                // straight to the catch below.
                cursor.close ();
                final String version = DeviceInfo.getVersionLabel (context);
                final ProxyCloudApiClient client = ApiFactory.createService (ProxyCloudApiClient.class);
                Log.i (logTag, "onPerformSync: " + rows.size ());
                // Only the first request is sent on this thread; the rest are sent from the
                // handler after onPerformSync has returned, so their stats are added to result
                // after this method ends.
                doSync (0, rows, client, result, authToken, userImei, version);
            }
        } catch (Exception e) {
            Crashlytics.logException (e);
            SyncFailures.count(result, e);
        }
    }

    /**
     * Caches the cursor's column positions once, so load does not look them up per row.
     * resolveColumns must run before any getter, or each getter returns 0.
     */
    private class ColumnIndexes {
        private Cursor cursor;
        private int idColumn;
        private int tagNumberColumn;
        private int dateColumn;
        private int employeeColumn;
        private int contractColumn;
        private int latitudeColumn;
        private int longitudeColumn;
        private int timeOffsetColumn;


        public ColumnIndexes (Cursor cursor) {
            this.cursor = cursor;
        }

        public int getContractColumn () {
            return contractColumn;
        }

        public int getDateColumn () {
            return dateColumn;
        }

        public int getEmployeeColumn () {
            return employeeColumn;
        }

        public int getIdColumn () {
            return idColumn;
        }

        public int getLatitudeColumn () {
            return latitudeColumn;
        }

        public int getLongitudeColumn () {
            return longitudeColumn;
        }

        public int getTagNumberColumn () {
            return tagNumberColumn;
        }

        public int getTimeOffsetColumn () {
            return timeOffsetColumn;
        }

        public ColumnIndexes resolveColumns () {
            // getColumnIndex gives -1 for a column that is missing from the query.
            idColumn = cursor.getColumnIndex ("_id");
            tagNumberColumn = cursor.getColumnIndex ("tag_number");
            dateColumn = cursor.getColumnIndex ("tag_date");
            employeeColumn = cursor.getColumnIndex ("tag_active_employee");
            contractColumn = cursor.getColumnIndex ("tag_active_service_contract");
            latitudeColumn = cursor.getColumnIndex ("tag_latitude");
            longitudeColumn = cursor.getColumnIndex ("tag_longitude");
            timeOffsetColumn = cursor.getColumnIndex ("tag_time_offset");
            return this;
        }
    }

    /**
     * Copies one cursor row into plain fields so the data outlives the cursor, which onPerformSync
     * closes before the first request is sent.
     */
    private class TagRow {
        private int id;
        private String tagNumber;
        private int year;
        private int month;
        private int day;
        private int hour;
        private int minute;
        private int second;
        private String employee;
        private String contract;
        private double latitude;
        private double longitude;
        private Cursor cursor;
        private ColumnIndexes columns;
        private Calendar calendar;
        private long timeOffset;


        public TagRow (Cursor cursor, ColumnIndexes columns, Calendar calendar) {
            this.cursor = cursor;
            this.columns = columns;
            this.calendar = calendar;
        }

        public String getContract () {
            return contract;
        }

        public int getDay () {
            return day;
        }

        public String getEmployee () {
            return employee;
        }

        public int getHour () {
            return hour;
        }

        public int getId () {
            return id;
        }

        public double getLatitude () {
            return latitude;
        }

        public double getLongitude () {
            return longitude;
        }

        public int getMinute () {
            return minute;
        }

        public int getMonth () {
            return month;
        }

        public int getSecond () {
            return second;
        }

        public String getTagNumber () {
            return tagNumber;
        }

        public long getTimeOffset () {
            return timeOffset;
        }

        public int getYear () {
            return year;
        }

        /**
         * Reads the row the cursor is currently on, so the caller must have moved onto a row
         * first. tag_date holds epoch milliseconds, which are split here into UTC fields.
         */
        public TagRow load () {
            id = cursor.getInt (columns.getIdColumn ());
            tagNumber = cursor.getString (columns.getTagNumberColumn ());
            final long time = cursor.getLong (columns.getDateColumn ());
            calendar.setTimeInMillis (time);
            year = calendar.get (Calendar.YEAR);
            // Calendar.MONTH is zero-based, so January reads as 0 and is sent as 1.
            month = calendar.get (Calendar.MONTH) + 1;
            day = calendar.get (Calendar.DAY_OF_MONTH);
            hour = calendar.get (Calendar.HOUR_OF_DAY);
            minute = calendar.get (Calendar.MINUTE);
            second = calendar.get (Calendar.SECOND);
            employee = cursor.getString (columns.getEmployeeColumn ());
            contract = cursor.getString (columns.getContractColumn ());
            latitude = cursor.getDouble (columns.getLatitudeColumn ());
            longitude = cursor.getDouble (columns.getLongitudeColumn ());
            // timeOffset is sent as stored, beside the UTC parts, without being applied to them.
            timeOffset = cursor.getLong (columns.getTimeOffsetColumn ());
            return this;
        }
    }

    private void applyResponse (ContentValues values, PointInfo pointInfo, String tagNumber, SyncResult result) throws Exception {
        String oldEmployeeTag;
        // Fills values in a fixed order: employee, then contract, then point, then exists. Because
        // point runs after contract, a reply flagged as both keeps the point's contract and point
        // names. Settings, tour and activities follow, and an exception in any step skips every
        // step after it.
        if (pointInfo.isEmployee ()) {
            boolean isService = PreferenceStore.isServiceMode (context);
            String name = pointInfo.getEmployeeName ();
            String alias = pointInfo.getEmployeeAlias ();
            int delegation = pointInfo.getDelegation ();
            // Outside service mode, a new employee tag is refused only when a service-contract tag
            // is active and a different, non-empty employee tag is already stored; scanning the
            // same tag again re-saves it. In service mode the employee is always replaced.
            if (!isService) {
                oldEmployeeTag = PreferenceStore.getEmployeeTag (context);
                if (PreferenceStore.hasActiveServiceContractTag (context)
                        && !TextUtils.isEmpty (oldEmployeeTag)
                        && !tagNumber.equals (oldEmployeeTag)) {
                    notifyListener ("employee_change_not_allowed");
                } else {
                    PreferenceStore.setEmployee (context, tagNumber, name, alias, delegation);
                }
            } else {
                PreferenceStore.setEmployee (context, tagNumber, name, alias, delegation);
            }
            // Name and alias go into the row even when the employee change was refused.
            values.put ("tag_response_employee_name", name);
            values.put ("tag_response_employee_alias", alias);
        }
        if (pointInfo.isContract ()) {
            String contractName = pointInfo.getContractName ();
            values.put ("tag_response_contract_name", contractName);
            // A contract tag has no point name of its own, so the row shows a fixed string
            // resource instead.
            values.put ("tag_response_point_name", context.getString (R.string.contract_tag));
        }
        if (pointInfo.isPoint ()) {
            values.put ("tag_response_contract_name", pointInfo.getContractName ());
            values.put ("tag_response_tour_name", pointInfo.getTourName ());
            values.put ("tag_response_point_name", pointInfo.getPointName ());
            values.put ("tag_response_point_remark", pointInfo.getPointRemark ());
            values.put ("tag_is_point", true);
            values.put("tag_contract_guid", pointInfo.getContractGuid());
        }
        values.put ("tag_response_exists", pointInfo.isExists ());
        storeResponseSettings (pointInfo);
        updateTour (pointInfo, result);
        syncActivities (pointInfo, result);
    }

    private void storeResponseSettings (PointInfo pointInfo) throws Exception{
        // Every successful reply overwrites these stored settings, so the server's latest values
        // win; a true selection mode stores "Tag", otherwise "List".
        PreferenceStore.setContractChooseMode (getContext (), pointInfo.isContractSelectionTagMode () ? "Tag" : "List");
        PreferenceStore.setLockEnabledSettings (getContext (), pointInfo.hasHiddenSettings ());
        PreferenceStore.setLockPassword (getContext (), pointInfo.getSettingsPassword ());
        PreferenceStore.setMandownOff (getContext (), pointInfo.getMandownOff ());
        PreferenceStore.setMandownWarn (getContext (), pointInfo.getMandownWarnAlarm ());
    }

    public void setListener (MessageListener listener) {
        // Passing null stops messages.
        this.listener = listener;
    }

    /**
     * Requests an expedited, manual sync for the tag provider authority, so the framework runs it
     * regardless of the auto-sync setting. It only logs when there are zero accounts of this type,
     * or more than one.
     */
    public static void syncImmediately (Context context) throws Exception {
        AccountManager accountManager = (AccountManager) context.getSystemService (Context.ACCOUNT_SERVICE);
        Account accounts[] = accountManager.getAccountsByType ("com.peltatix.proxycloud");
        if (accounts.length == 1) {
            Account account = accounts[0];
            Bundle options = new Bundle ();
            options.putBoolean (ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            options.putBoolean (ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync (account, context.getString (R.string.tag_provider_authority), options);
        } else {
            Log.i (logTag, "syncImmediately: bad number of accounts");
        }
    }

    /**
     * Replaces the whole activity table with the reply's list. A null list leaves the table as it
     * is, while an empty list deletes every row and inserts none.
     */
    private void syncActivities (PointInfo pointInfo, SyncResult result) throws Exception {
        List<Assignment> activities = pointInfo.getActivities ();
        if (activities == null) {
            return;
        }
        Vector<ContentValues> cVVector = new Vector<ContentValues> (pointInfo.getActivities ().size ());
        for (Assignment a : activities) {
            ContentValues values = new ContentValues ();
            values.put ("activity_id", a.getId ());
            values.put ("activity_name", a.getName ());
            // Each assignment must carry a frequency, since it is read for four columns; an
            // exception here ends applyResponse.
            values.put ("activity_frequency_id", a.getFrequency ().getFrequencyId ());
            values.put ("activity_frequency_name", a.getFrequency ().getFrequencyName ());
            values.put ("activity_frequency_checks", a.getFrequency ().getChecks ());
            values.put ("activity_frequency_days", a.getFrequency ().getDays ());
            // States are stored as one JSON string built by Gson.
            values.put ("activity_states", new Gson ().toJson (a.getStates ()));
            cVVector.add (values);
        }
        ContentValues[] cvArray = new ContentValues[cVVector.size ()];
        cVVector.toArray (cvArray);
        try {
            resolver.delete (TagActivityContract.contentUri, null, null);
            resolver.bulkInsert (TagActivityContract.contentUri, cvArray);
        } catch (Exception e) {
            Crashlytics.logException (e);
        }
    }



    /**
     * Delegates to the tour object, which writes its own content through the resolver; a reply
     * without a tour changes nothing.
     */
    private void updateTour (PointInfo pointInfo, SyncResult result) throws Exception{
        if (pointInfo.getTour() != null) {
            pointInfo.getTour().updateContent(resolver);
        }
    }

    /**
     * getService returns the adapter itself, so a bound client can register a listener on it
     * directly.
     */
    public class SyncBinder extends Binder {
        public SyncAdapter getService () {
            return SyncAdapter.this;
        }
    }

    /**
     * Receives the status strings from notifyListener, on whichever thread runs the callback that
     * sends them.
     */
    public interface MessageListener {
        void onMessage (String message);
    }
}
