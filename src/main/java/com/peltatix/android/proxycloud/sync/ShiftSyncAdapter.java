/*
 * Uploads locally recorded shift start and end actions to the server and, unless the sync is
 * upload-only, downloads shift routes, tours and maintenance frequencies into local
 * content-provider tables. onPerformSync first runs uploadPendingActions, which prunes action rows
 * older than a month, reads every unsynced row in date order into ShiftAction objects, and hands
 * the list to uploadActionAt. That method sends one action per step through buildActionCall and
 * sendAction, then schedules the next step three seconds later on the Handler. Each response
 * updates the row's sync flag, the employee-state table and stored preferences, and reports an
 * outcome string to the optional StatusListener. syncImmediately lets callers request an expedited
 * manual sync for the single account of this type.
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
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.EmployeeSettings;
import com.peltatix.android.proxycloud.api.tour.Route;
import com.peltatix.android.proxycloud.api.tour.RoundFrequency;
import com.peltatix.android.proxycloud.api.tour.Tour;
import com.peltatix.android.proxycloud.data.MaintenanceContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftActionContract;
import com.peltatix.android.proxycloud.data.ShiftDetailContract;
import com.peltatix.android.proxycloud.data.ShiftEmployeeContract;
import com.peltatix.android.proxycloud.data.ShiftTourContract;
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

public class ShiftSyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String TAG = ShiftSyncAdapter.class.getSimpleName();
    private final Context context;
    private final ContentResolver contentResolver;
    private final AccountManager accountManager;
    /**
     * Columns read by upsertEmployeeState; that method only checks whether any row matches, so the
     * values themselves are never read.
     */
    private static final String[] PROJECTION = new String[]{"_id", "employee_state_tag"};
    /**
     * Returned by getBinder so a component that binds to the hosting service can reach this
     * adapter, typically to call setStatusListener.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Optional receiver of outcome strings from the upload callbacks; it stays null until
     * setStatusListener is called, and the notify helpers then do nothing.
     */
    private ShiftSyncAdapter.StatusListener statusListener;

    /**
     * Created without an explicit looper, so it is bound to the looper of the thread that
     * constructs the adapter. The delayed upload steps in uploadActionAt run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Receives a status key such as "employee_response_ok" plus data, which is the employee name
     * for that key and an empty string otherwise.
     */
    public interface StatusListener {
        void onStatus(String status, String data);
    }

    public class LocalBinder extends Binder {
        public ShiftSyncAdapter getService() {
            return ShiftSyncAdapter.this;
        }
    }

    public ShiftSyncAdapter(Context context) {
        // The true argument asks AbstractThreadedSyncAdapter to initialize syncing automatically
        // for accounts that are not yet set up.
        super(context, true);
        this.context = context;
        this.contentResolver = context.getContentResolver();
        this.accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
    }

    /**
     * Keyed by employee tag. When a row already exists, only the started flag is rewritten and the
     * stored name and contract stay as they were. When the query finds no row or returns a null
     * cursor, a full row is inserted. For example, a first START_SERVICE for a tag inserts the
     * flag true with the name and contract, and a later END_SERVICE for the same tag only sets the
     * flag to false.
     */
    private void upsertEmployeeState(String employeeTag, boolean isInProgress, String employeeName, String contract) {
        Uri uri = ShiftEmployeeContract.contentUri;
        Cursor cursor = contentResolver.query(uri, PROJECTION, "employee_state_tag = ?", new String[]{employeeTag}, null);
        if (cursor != null && cursor.getCount() > 0) {
            // There is a row
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("employee_state_is_shift_started", isInProgress);
            contentResolver.update(uri, values, "employee_state_tag = ?", new String[]{employeeTag});
        } else {
            if (cursor != null) cursor.close();
            // There is no row
            ContentValues values = new ContentValues();
            values.put("employee_state_is_shift_started", isInProgress);
            values.put("employee_state_name", employeeName);
            values.put("employee_state_tag", employeeTag);
            values.put("employee_state_contract_tag", contract);
            contentResolver.insert(uri, values);
        }
    }

    /**
     * Enqueues the call asynchronously, so this returns at once and the row flag, the stats, the
     * employee state and the preferences are all updated later in the callback. A transport
     * failure counts as an I/O exception, while an unsuccessful HTTP response counts as a skipped
     * entry. Both cases go through handleActionFailure.
     */
    private void sendAction(Call<EmployeeSettings> call, final ShiftAction action, final SyncResult syncResult) {
        call.enqueue(new Callback<EmployeeSettings>() {
            @Override
            public void onFailure(Call<EmployeeSettings> call, Throwable t) {
                handleActionFailure(action, syncResult);
                syncResult.stats.numIoExceptions++;
            }

            @Override
            public void onResponse(Call<EmployeeSettings> call, Response<EmployeeSettings> response) {
                // A non-2xx response or an empty body counts as a failure, and the action is
                // marked unsynced so it is sent again later; otherwise it is marked synced.
                if (response.isSuccessful() && response.body() != null) {
                    // The row counts as synced as soon as a body arrives, even when the body
                    // reports isSuccess false, so that action is not sent again.
                    markActionSynced(action.getActionId(), true, syncResult);
                    EmployeeSettings employeeSettings = response.body();
                    if (!employeeSettings.isSuccess()) {
                        notifyStatus("employee_response_error");
                    } else if (employeeSettings.isEmployee()) {
                        notifyStatusWithData("employee_response_ok", employeeSettings.getEmployeeName());
                        // The started flag is true only for START_SERVICE; every other type,
                        // including END_SERVICE, records the shift as not started.
                        upsertEmployeeState(action.getActiveEmployee(), action.getType().equals("START_SERVICE"), employeeSettings.getEmployeeName(), action.getContract());
                    } else {
                        notifyStatus("employee_response_unknown");
                    }
                    // Runs for every body received, whether or not the server reported success or
                    // recognized the employee.
                    saveResponseSettings(employeeSettings);
                } else {
                    handleActionFailure(action, syncResult);
                    syncResult.stats.numSkippedEntries++;
                }
            }
        });
    }

    /**
     * Deletes action rows whose stored millisecond date is at or before the same moment one
     * calendar month ago in UTC. Calendar.add clamps the day of month, so running on the 31st
     * compares against the last day of a shorter previous month. Failures are logged and never
     * stop the sync.
     */
    private void deleteOldData() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.add(Calendar.MONTH, -1);
        long until = calendar.getTimeInMillis();
        try {
            int rows = contentResolver.delete(ShiftActionContract.contentUri, "shift_action_date <= ?", new String[]{Long.toString(until)});
            if (rows > 0) {
                Log.d(TAG, "deleteOldData: " + rows);
            }
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }
    }

    /**
     * Advances one position per call and stops once position reaches the list size, so an empty
     * list sends nothing. The next step is posted 3000 ms after this request is enqueued, whether
     * or not its response has arrived. With three actions, requests go out at roughly 0, 3 and 6
     * seconds, and the step at 9 seconds sees position 3 and ends.
     */
    private void uploadActionAt(final int position, final List<ShiftAction> actionList, ProxyCloudApiClient service, SyncResult syncResult, String token, String imei, String deviceId) {
        if (actionList.size() > position) {
            syncResult.stats.numEntries++;
            ShiftAction mainAction = actionList.get(position);
            Call<EmployeeSettings> call = buildActionCall(service, mainAction, token, imei, deviceId);
            sendAction(call, mainAction, syncResult);
            handler.postDelayed(() -> resumeUpload(position, actionList, service, syncResult, token, imei, deviceId), 3000);
        }
    }

    /**
     * Resolves every column index once per cursor so each row's load only does positional reads.
     * load must run before any getter is used, because until then every index is 0.
     */
    private static class ColumnIndexes {
        private Cursor cursor;
        private int idColumn;
        private int typeColumn;
        private int contractColumn;
        private int reportTextColumn;
        private int reportSignatureColumn;
        private int dateColumn;
        private int activeEmployeeColumn;
        private int latitudeColumn;
        private int longitudeColumn;
        private int timeOffsetColumn;
        private int extra1DateColumn;
        private int extra2DateColumn;
        private int extra3DateColumn;
        private int checkListColumn;
        private int scheduleIdColumn;

        public ColumnIndexes(Cursor cursor) {
            this.cursor = cursor;
        }

        public int getCheckListColumn() {
            return checkListColumn;
        }

        public int getContractColumn() {
            return contractColumn;
        }

        public int getDateColumn() {
            return dateColumn;
        }

        public int getActiveEmployeeColumn() {
            return activeEmployeeColumn;
        }

        public int getExtra1DateColumn() {
            return extra1DateColumn;
        }

        public int getExtra2DateColumn() {
            return extra2DateColumn;
        }

        public int getExtra3DateColumn() {
            return extra3DateColumn;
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

        public int getReportSignatureColumn() {
            return reportSignatureColumn;
        }

        public int getReportTextColumn() {
            return reportTextColumn;
        }

        public int getScheduleIdColumn() {
            return scheduleIdColumn;
        }

        public int getTypeColumn() {
            return typeColumn;
        }

        public int getTimeOffsetColumn() {
            return timeOffsetColumn;
        }

        /**
         * getColumnIndex returns -1 for a name the cursor lacks. The query must therefore project
         * all of these columns, which queryUnsyncedActions does by passing a null projection.
         */
        public ColumnIndexes load() {
            idColumn = cursor.getColumnIndex("_id");
            typeColumn = cursor.getColumnIndex("shift_action_type");
            contractColumn = cursor.getColumnIndex("shift_action_contract");
            reportTextColumn = cursor.getColumnIndex("shift_action_report_text");
            reportSignatureColumn = cursor.getColumnIndex("shift_action_report_signature");
            dateColumn = cursor.getColumnIndex("shift_action_date");
            activeEmployeeColumn = cursor.getColumnIndex("shift_action_active_employee");
            latitudeColumn = cursor.getColumnIndex("shift_action_latitude");
            longitudeColumn = cursor.getColumnIndex("shift_action_longitude");
            timeOffsetColumn = cursor.getColumnIndex("shift_action_time_offset");
            extra1DateColumn = cursor.getColumnIndex("shift_action_extra1_date");
            extra2DateColumn = cursor.getColumnIndex("shift_action_extra2_date");
            extra3DateColumn = cursor.getColumnIndex("shift_action_extra3_date");
            checkListColumn = cursor.getColumnIndex("shift_action_check_list");
            scheduleIdColumn = cursor.getColumnIndex("shift_action_schedule_id");
            return this;
        }
    }

    /**
     * Snapshot of one action row with its timestamp split into UTC date and time parts for the
     * API. It keeps the cursor only so that load can read from it. load must therefore run while
     * the cursor sits on the wanted row and before the cursor is closed.
     */
    private static class ShiftAction {
        private int actionId;
        private String type;
        private String contract;
        private int day;
        private int month;
        private int year;
        private int hour;
        private int minute;
        private int second;
        private String activeEmployee;
        private double latitude;
        private double longitude;
        private long timeOffset;
        private String extra1Date;
        private String extra2Date;
        private String extra3Date;
        private String reportText;
        private String reportSignature;
        private String checkList;
        /**
         * Not final, because uploadPendingActions replaces the value "-1" with the stored default
         * schedule id after load.
         */
        private String scheduleId;

        private Cursor cursor;
        private ColumnIndexes columns;
        /**
         * One Calendar is shared by every action built from the same cursor. load copies the
         * fields out at once, so reusing it is fine as long as the loads run one after another.
         */
        private Calendar calendar;

        public ShiftAction(Cursor cursor, ColumnIndexes columns, Calendar calendar) {
            this.cursor = cursor;
            this.columns = columns;
            this.calendar = calendar;
        }

        public String getCheckList() {
            return checkList;
        }

        public String getContract() {
            return contract;
        }

        public int getDay() {
            return day;
        }

        public String getActiveEmployee() {
            return activeEmployee;
        }

        public String getExtra1Date() {
            return extra1Date;
        }

        public String getExtra2Date() {
            return extra2Date;
        }

        public String getExtra3Date() {
            return extra3Date;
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

        public String getScheduleId() {
            return scheduleId;
        }

        public int getSecond() {
            return second;
        }

        public String getReportText() {
            return reportText;
        }

        public int getActionId() {
            return actionId;
        }

        public String getReportSignature() {
            return reportSignature;
        }

        public String getType() {
            return type;
        }

        public long getTimeOffset() {
            return timeOffset;
        }

        public int getYear() {
            return year;
        }

        /**
         * Reads the row at the cursor's current position. The calendar is set to UTC by the
         * caller, so the parts are UTC wall-clock values. For example, a stored date of 0 gives
         * year 1970, month 1 and day 1 at 00:00:00.
         */
        public ShiftAction load() {
            actionId = cursor.getInt(columns.getIdColumn());
            contract = cursor.getString(columns.getContractColumn());
            type = cursor.getString(columns.getTypeColumn());
            long ts = cursor.getLong(columns.getDateColumn());
            calendar.setTimeInMillis(ts);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, so 1 is added to send January as 1.
            month = calendar.get(Calendar.MONTH) + 1;
            year = calendar.get(Calendar.YEAR);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);
            activeEmployee = cursor.getString(columns.getActiveEmployeeColumn());
            latitude = cursor.getDouble(columns.getLatitudeColumn());
            longitude = cursor.getDouble(columns.getLongitudeColumn());
            timeOffset = cursor.getLong(columns.getTimeOffsetColumn());
            extra1Date = cursor.getString(columns.getExtra1DateColumn());
            extra2Date = cursor.getString(columns.getExtra2DateColumn());
            extra3Date = cursor.getString(columns.getExtra3DateColumn());
            reportText = cursor.getString(columns.getReportTextColumn());
            reportSignature = cursor.getString(columns.getReportSignatureColumn());
            checkList = cursor.getString(columns.getCheckListColumn());
            scheduleId = cursor.getString(columns.getScheduleIdColumn());
            return this;
        }
    }

    /**
     * Does nothing when no service tag is stored. Otherwise it fetches a token, which may block,
     * and enqueues the shift download. When the account's userMode is "maintenance", it also
     * enqueues a maintenance download. The two requests are independent, so either set of tables
     * can be refreshed without the other. Any exception during setup is logged and then swallowed.
     */
    private void downloadShifts(Account account) {
        try {
            final String contractTag = PreferenceStore.getCurrentServiceTag(context);
            if (contractTag == null || contractTag.isEmpty()) return;
            // The true argument asks AccountManager to post a notification instead of throwing
            // when the user must sign in again. In that case the token comes back null.
            String token = accountManager.blockingGetAuthToken(account, "Normal access", true);
            String imei = accountManager.getUserData(account, "userImei");
            String userMode = accountManager.getUserData(account, "userMode");

            ProxyCloudApiClient service = ApiFactory.createService(ProxyCloudApiClient.class);

            Call<List<Route>> call = service.getShifts(token, imei, contractTag);
            Log.d(TAG, String.format("%s, %s", imei, contractTag));
            call.enqueue(new Callback<List<Route>>() {

                @Override
                public void onResponse(Call<List<Route>> call, Response<List<Route>> response) {
                    // An empty or failed response leaves the existing shift tables untouched. Only
                    // a successful response with a body replaces them.
                    if (response.isSuccessful() && response.body() != null) {
                        storeShifts(response);
                    }
                }

                @Override
                public void onFailure(Call<List<Route>> call, Throwable t) {
                    Log.d(TAG, "download: " + t.getMessage());
                }
            });

            // Constant-first equals keeps a missing userMode value from throwing; such an account
            // simply skips the maintenance download.
            if ("maintenance".equals(userMode)) {
                Call<List<RoundFrequency>> call2 = service.getMaintenances(token, imei, contractTag);
                call2.enqueue(new Callback<List<RoundFrequency>>() {
                    @Override
                    public void onResponse(Call<List<RoundFrequency>> call, Response<List<RoundFrequency>> response) {
                        if (response.isSuccessful() && response.body() != null) {
                            storeMaintenances(response);
                        }
                    }

                    @Override
                    public void onFailure(Call<List<RoundFrequency>> call, Throwable t) {
                        Log.d(TAG, "download: " + t.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Picks the endpoint from the action type. START_SERVICE goes to startShift. END_SERVICE goes
     * to one of three stop variants chosen by licence flags, and isLicence92 is checked first, so
     * it wins if both flags are set. The 92 variant sends the three extra dates and an empty
     * checklist. The 164 variant sends empty dates and the checklist. The default stopShift sends
     * neither. Any other type leaves the result null.
     */
    private Call<EmployeeSettings> buildActionCall(ProxyCloudApiClient service, ShiftAction action, String token, String imei, String deviceId) {
        Call<EmployeeSettings> call = null;
        if (action.getType().equals("START_SERVICE")) {
            call = service.startShift(token, imei,
                    action.getYear(),
                    action.getMonth(),
                    action.getDay(),
                    action.getHour(),
                    action.getMinute(),
                    action.getSecond(),
                    action.getActiveEmployee(),
                    action.getContract(),
                    action.getLatitude(),
                    action.getLongitude(),
                    action.getTimeOffset(),
                    deviceId,
                    action.getScheduleId()
            );
        } else if (action.getType().equals("END_SERVICE")) {
            if (PreferenceStore.isLicence92(getContext())) {
                call = service.stopShiftExtra(token, imei,
                        action.getYear(),
                        action.getMonth(),
                        action.getDay(),
                        action.getHour(),
                        action.getMinute(),
                        action.getSecond(),
                        action.getActiveEmployee(),
                        action.getContract(),
                        action.getLatitude(),
                        action.getLongitude(),
                        action.getTimeOffset(),
                        deviceId,
                        action.getReportText(),
                        action.getReportSignature(),
                        action.getExtra1Date(),
                        action.getExtra2Date(),
                        action.getExtra3Date(),
                        "",
                        action.getScheduleId()
                );
            } else if (PreferenceStore.isLicence164(getContext())) {
                call = service.stopShiftExtra(token, imei,
                        action.getYear(),
                        action.getMonth(),
                        action.getDay(),
                        action.getHour(),
                        action.getMinute(),
                        action.getSecond(),
                        action.getActiveEmployee(),
                        action.getContract(),
                        action.getLatitude(),
                        action.getLongitude(),
                        action.getTimeOffset(),
                        deviceId,
                        action.getReportText(),
                        action.getReportSignature(),
                        "",
                        "",
                        "",
                        action.getCheckList(),
                        action.getScheduleId()
                );
            } else {
                call = service.stopShift(token, imei,
                        action.getYear(),
                        action.getMonth(),
                        action.getDay(),
                        action.getHour(),
                        action.getMinute(),
                        action.getSecond(),
                        action.getActiveEmployee(),
                        action.getContract(),
                        action.getLatitude(),
                        action.getLongitude(),
                        action.getTimeOffset(),
                        deviceId,
                        action.getReportText(),
                        action.getReportSignature(),
                        action.getScheduleId()
                );
            }
        }
        return call;
    }

    /**
     * Unsynced rows are stored with flag 0, which is passed as the text "0". They are sorted
     * ascending by date so older actions are uploaded first. The null projection returns every
     * column that ColumnIndexes needs.
     */
    private Cursor queryUnsyncedActions() {
        Uri uri = ShiftActionContract.contentUri;
        String[] projection = null;
        String selection = "shift_action_is_sync = ?";
        String[] selectionArgs = new String[]{"0"};
        String sortOrder = "shift_action_date";
        return contentResolver.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Resets the row to unsynced so the next sync's query selects it again, and tells the listener
     * the request failed.
     */
    private void handleActionFailure(ShiftAction action, SyncResult syncResult) {
        notifyStatus("employee_response_error");
        markActionSynced(action.getActionId(), false, syncResult);
    }

    private void resumeUpload(final int position, final List<ShiftAction> actionList, final ProxyCloudApiClient service, final SyncResult syncResult, final String token, final String imei, final String deviceId) {
        uploadActionAt(position + 1, actionList, service, syncResult, token, imei, deviceId);
    }

    /**
     * Writes the boolean flag for the row with this _id. numUpdates is incremented even when no
     * row matches the id.
     */
    private void markActionSynced(int actionId, boolean isSynced, SyncResult syncResult) {
        ContentValues values = new ContentValues();
        values.put("shift_action_is_sync", isSynced);
        contentResolver.update(ShiftActionContract.contentUri, values, "_id = ?", new String[]{Integer.toString(actionId)});
        syncResult.stats.numUpdates++;
    }

    private void notifyStatus(String status) {
        if (statusListener != null)
            statusListener.onStatus(status, "");
    }

    private void notifyStatusWithData(String status, String data) {
        if (statusListener != null)
            statusListener.onStatus(status, data);
    }

    /**
     * The response must have a body; the callback only passes a successful response with one.
     */
    private void storeMaintenances(Response<List<RoundFrequency>> response) {
        List<RoundFrequency> maintenanceList = response.body();
        Vector<ContentValues> cVVector = new Vector<>(maintenanceList.size());

        for (RoundFrequency f : maintenanceList) {
            ContentValues taskValues = new ContentValues();
            taskValues.put("shift_maintenance_freq_id", f.getFrequencyId());
            taskValues.put("shift_maintenance_freq_name", f.getFrequencyName());
            taskValues.put("shift_maintenance_freq_checks", f.getChecks());
            taskValues.put("shift_maintenance_freq_days", f.getDays());
            taskValues.put("shift_maintenance_deadline", f.getDeadline());
            taskValues.put("shift_maintenance_activities", new Gson().toJson(f.getActivities()));
            cVVector.add(taskValues);
        }

        ContentValues[] cvArray = new ContentValues[cVVector.size()];
        cVVector.toArray(cvArray);
        try {
            // Delete old data
            contentResolver.delete(MaintenanceContract.contentUri, null, null);
            // Insert new data
            contentResolver.bulkInsert(MaintenanceContract.contentUri, cvArray);
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }
    }

    /**
     * Replaces the shift detail and tour tables together. Each route becomes one detail row, with
     * the worker list stored as JSON, and each of its tours becomes one tour row. Detail rows are
     * deleted and reinserted before tour rows. An exception partway through is logged and the
     * remaining steps are skipped.
     */
    private void storeShifts(Response<List<Route>> response) {
        List<Route> routeList = response.body();
        Vector<ContentValues> cVVector = new Vector<>(routeList.size());
        List<ContentValues> tourVector = new ArrayList<>();

        for (Route r : routeList) {
            ContentValues routeValues = new ContentValues();
            routeValues.put("shift_detail_key", r.getId());
            routeValues.put("shift_detail_name", r.getScheduleName());
            routeValues.put("shift_detail_contract_name", r.getContractName());
            routeValues.put("shift_detail_customer_name", r.getCustomerName());
            routeValues.put("shift_detail_time_start", r.getStart());
            routeValues.put("shift_detail_time_end", r.getEnd());
            routeValues.put("shift_detail_min_time_between_tours", r.getMinTimeBetweenRounds());
            routeValues.put("shift_detail_frequency", r.getShiftName());
            routeValues.put("shift_detail_trackers", r.getTrackers());
            routeValues.put("shift_detail_initial_wait_time", r.getInitialWaitTime());
            routeValues.put("shift_detail_revisions", r.getRevisions());
            routeValues.put("shift_detail_is_presence", r.isPresence());
            routeValues.put("shift_detail_workerlist", new Gson().toJson(r.getWorkers()));

            cVVector.add(routeValues);

            for (Tour t : r.getTours()) {
                ContentValues tourValues = new ContentValues();
                // The tour's key is the value of getId() + getStart(), not shift_detail_key alone.
                // Code that matches tours to their route must build the same value.
                tourValues.put("shift_tour_shift_key", r.getId() + r.getStart());
                tourValues.put("shift_tour_name", t.getTourName());
                tourValues.put("shift_tour_max_tour_duration", t.getMaxTourDuration());
                tourValues.put("shift_tour_revisions", t.getRevisions());
                tourValues.put("shift_tour_stop_alarm", t.getStopAlarm());

                tourVector.add(tourValues);
            }
        }

        ContentValues[] cvArray = new ContentValues[cVVector.size()];
        cVVector.toArray(cvArray);

        ContentValues[] tourArray = new ContentValues[tourVector.size()];
        tourVector.toArray(tourArray);

        try {
            // Delete old data
            contentResolver.delete(ShiftDetailContract.contentUri, null, null);
            // Insert new data
            contentResolver.bulkInsert(ShiftDetailContract.contentUri, cvArray);

            // Delete old data
            contentResolver.delete(ShiftTourContract.contentUri, null, null);
            // Insert new data
            contentResolver.bulkInsert(ShiftTourContract.contentUri, tourArray);
        } catch (Exception exception) {
            Crashlytics.logException(exception);
        }
    }

    /**
     * Pruning runs before the query, so an unsynced action older than a month is deleted rather
     * than uploaded. Every row is read into memory and the cursor is closed before any request
     * goes out. This matters because the upload steps run later on the Handler, after the cursor
     * is gone. Exceptions, including a failed token fetch, are logged and passed to
     * SyncFailures.count.
     */
    private void uploadPendingActions(Account account, SyncResult syncResult) {
        deleteOldData();
        try {
            String token = accountManager.blockingGetAuthToken(account, "Normal access", true);
            String imei = accountManager.getUserData(account, "userImei");
            Cursor cursor = queryUnsyncedActions();
            // Read once before the loop and used for every row whose schedule id is "-1". For
            // example, a stored default of 42 turns "-1" into "42".
            int defaultScheduleId = PreferenceStore.getActiveServiceScheduleId(getContext());
            if (cursor != null) {
                ColumnIndexes columns = new ColumnIndexes(cursor).load();

                Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
                // Sent to the server in the deviceId parameter of every start and stop request.
                String deviceId = DeviceInfo.getVersionLabel(context);
                ProxyCloudApiClient service = ApiFactory.createService(ProxyCloudApiClient.class);
                List<ShiftAction> actionList = new ArrayList<>();
                try {
                    while (cursor.moveToNext()) {
                        ShiftAction action = new ShiftAction(cursor, columns, calendar).load();
                        // A row is flagged as synced only when the server accepts its request, so a
                        // row whose request never ran is picked up again by a later sync. If the
                        // request fails, handleActionFailure keeps the flag at 0.
                        // Rows whose schedule id is the text "-1" are sent with the stored default
                        // schedule id instead. A row with a NULL schedule id column is sent without
                        // one.
                        if ("-1".equals(action.scheduleId)) {
                            action.scheduleId = Integer.toString(defaultScheduleId);
                        }
                        actionList.add(action);
                    }
                } finally {
                    cursor.close();
                }

                // Only the first request is sent here. The others follow on the Handler every
                // three seconds, after this method and onPerformSync have returned.
                uploadActionAt(0, actionList, service, syncResult, token, imei, deviceId);

            }
        } catch (Exception exception) {
            Crashlytics.logException(exception);
            SyncFailures.count(syncResult, exception);
        }
    }

    /**
     * Copies server-side settings from the response into local preferences. The boolean flag for
     * the contract selection mode is stored as the string "Tag" or "List".
     */
    private void saveResponseSettings(EmployeeSettings employeeSettings) {
        PreferenceStore.setContractChooseMode(getContext(), employeeSettings.isContractSelectionTagMode() ? "Tag" : "List");
        PreferenceStore.setLockEnabledSettings(getContext(), employeeSettings.hasHiddenSettings());
        PreferenceStore.setLockPassword(getContext(), employeeSettings.getSettingsPassword());
        PreferenceStore.setMandownOff(getContext(), employeeSettings.getMandownOff());
        PreferenceStore.setMandownWarn(getContext(), employeeSettings.getMandownWarnAlarm());
    }

    /**
     * Replaces any earlier listener, and passing null turns notifications off. The listener is
     * called from the request callbacks, not from the sync thread.
     */
    public void setStatusListener(ShiftSyncAdapter.StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        uploadPendingActions(account, syncResult);
        boolean upload = extras.getBoolean("upload", false);
        if (!upload) {
            Log.d(TAG, "onPerformSync: No upload only");
            downloadShifts(account);
        }
    }

    public IBinder getBinder() {
        return binder;
    }

    /**
     * Requests an expedited manual sync for the shift provider authority, but only when exactly
     * one account of this type exists. With zero or several accounts it logs and requests nothing.
     */
    public static void syncImmediately(Context context) {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account account = null;
        Account[] accounts = accountManager.getAccountsByType("com.peltatix.proxycloud");
        if (accounts.length == 1) {
            account = accounts[0];
            Bundle bundle = new Bundle();
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, context.getString(R.string.shift_provider_authority), bundle);
        } else {
            Log.i(TAG, "syncImmediately: bad number of accounts");
        }
    }
}
