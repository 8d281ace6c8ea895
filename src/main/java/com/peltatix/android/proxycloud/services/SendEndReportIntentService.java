/*
 * Turns one end-of-service intent into stored records. onHandleIntent reads the optional extras
 * and picks one of three save methods from the licence flags in PreferenceStore. Each save method
 * writes an END_SERVICE row through the content resolver, asks ShiftSyncAdapter to sync at once,
 * and then wipes the local shift detail and tour tables along with the active-service preference.
 * The custom-views path also bulk-inserts name/value rows tied to the id of the new action row.
 * The nested ActivitySyncService hosts an ActivitySyncAdapter for the sync framework.
 */
package com.peltatix.android.proxycloud.services;

import android.app.IntentService;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.data.ShiftActionContract;
import com.peltatix.android.proxycloud.data.ShiftDetailContract;
import com.peltatix.android.proxycloud.data.ShiftReportDataContract;
import com.peltatix.android.proxycloud.data.ShiftTourContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.sync.ActivitySyncAdapter;
import com.peltatix.android.proxycloud.sync.ShiftSyncAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * As an IntentService it handles intents one at a time on a worker thread, so the blocking content
 * resolver and preference calls below stay off the main thread.
 */
public class SendEndReportIntentService extends IntentService {

    private final static String TAG = SendEndReportIntentService.class.getSimpleName();

    public SendEndReportIntentService() {
        super(TAG);
    }

    /**
     * Writes one report-data row per map entry, each holding the entry's key and value and the id
     * of the parent action row. It returns without writing anything when the parent insert gave no
     * uri, or when the map is null or empty.
     */
    private void insertReportData(HashMap<String, String> dataMap, Uri uri) {

        if (uri == null || dataMap == null || dataMap.size() <= 0) {
            return;
        }

        Vector<ContentValues> cVVector = new Vector<>(dataMap.size());

        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            ContentValues cv = new ContentValues();
            cv.put("shift_report_data_name", key);
            cv.put("shift_report_data_value", value);

            // The parent id is the last path segment of the uri returned by the action insert, so
            // a uri ending in "/42" gives 42 for every row. A non-numeric segment throws
            // NumberFormatException, which goes up to the caller's catch and skips both the sync
            // and the clearing.
            int lastId = Integer.parseInt(uri.getLastPathSegment());
            cv.put("shift_report_data_shift_id", lastId);

            cVVector.add(cv);

        }

        ContentValues[] cValues = new ContentValues[cVVector.size()];
        cVVector.toArray(cValues);

        // One bulkInsert call writes all entries together rather than one insert per row.
        getContentResolver().bulkInsert(ShiftReportDataContract.contentUri, cValues);
    }

    /**
     * A null selection deletes every row of both tables, not just the rows of the current service.
     */
    private void clearShiftData() {
        getContentResolver().delete(ShiftDetailContract.contentUri, null, null);
        getContentResolver().delete(ShiftTourContract.contentUri, null, null);
        PreferenceStore.clearActiveService(this);
    }

    /**
     * Location columns are written only as a pair; if either value is null, both are left out.
     */
    private void putLocation(Double latitude, Double longitude, ContentValues cv) {
        if (latitude != null && longitude != null) {
            cv.put("shift_action_latitude", latitude);
            cv.put("shift_action_longitude", longitude);
        }
    }

    private void putSignature(String base64, ContentValues cv) {
        if (base64 != null) {
            cv.put("shift_action_report_signature", base64);
        }
    }

    /**
     * Like the two methods below, it catches and logs any exception. A failure before
     * clearShiftData therefore leaves the shift tables and the active-service preference
     * untouched.
     */
    private void saveEndReportWithSchedule(String reportText, String signature, Double latitude, Double longitude,
                                           String employee, String date1, String date2, String date3) {
        try {
            Long driftTime = PreferenceStore.getDriftTime(this);
            String activeContract;
            // Outside service mode, the employee from the intent is replaced by the stored
            // employee tag. In service mode the passed value is kept and may be null.
            if (!PreferenceStore.isServiceMode(this)) {
                employee = PreferenceStore.getEmployeeTag(this);
                activeContract = PreferenceStore.getActiveServiceContractTag(this);
            } else {
                activeContract = PreferenceStore.getActiveServiceContractTagV2(this);
            }

            // This path always reads the schedule id with getActiveServiceScheduleId, whatever the
            // mode.
            int scheduleId = PreferenceStore.getActiveServiceScheduleId(this);

            ContentValues cv = new ContentValues();
            cv.put("shift_action_type", "END_SERVICE");
            cv.put("shift_action_contract", activeContract);
            cv.put("shift_action_report_text", reportText);
            cv.put("shift_action_active_employee", employee);
            cv.put("shift_action_time_offset", driftTime);
            cv.put("shift_action_date", System.currentTimeMillis());
            cv.put("shift_action_extra1_date", date1);
            cv.put("shift_action_extra2_date", date2);
            cv.put("shift_action_extra3_date", date3);
            cv.put("shift_action_schedule_id", scheduleId);

            putSignature(signature, cv);
            putLocation(latitude, longitude, cv);

            // The action row is inserted before the sync request so the immediate sync can pick it
            // up. Local shift data is cleared only after that.
            getContentResolver().insert(ShiftActionContract.contentUri, cv);

            ShiftSyncAdapter.syncImmediately(this);

            clearShiftData();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same flow as the schedule variant, but it stores the check-list string in place of the three
     * extra dates, and it reads the schedule id from the V2 getter in service mode.
     */
    private void saveEndReportWithCheckList(String reportText, String signature, Double latitude, Double longitude,
                                            String employee, String checkListResult) {
        try {
            Long driftTime = PreferenceStore.getDriftTime(this);
            String activeContract;
            int scheduleId;
            if (!PreferenceStore.isServiceMode(this)) {
                employee = PreferenceStore.getEmployeeTag(this);
                activeContract = PreferenceStore.getActiveServiceContractTag(this);
                scheduleId = PreferenceStore.getActiveServiceScheduleId(this);
            } else {
                activeContract = PreferenceStore.getActiveServiceContractTagV2(this);
                scheduleId = PreferenceStore.getActiveServiceScheduleIdV2(this);
            }

            ContentValues cv = new ContentValues();
            cv.put("shift_action_type", "END_SERVICE");
            cv.put("shift_action_contract", activeContract);
            cv.put("shift_action_report_text", reportText);
            cv.put("shift_action_active_employee", employee);
            cv.put("shift_action_time_offset", driftTime);
            cv.put("shift_action_date", System.currentTimeMillis());
            cv.put("shift_action_check_list", checkListResult);
            cv.put("shift_action_schedule_id", scheduleId);

            putSignature(signature, cv);
            putLocation(latitude, longitude, cv);

            getContentResolver().insert(ShiftActionContract.contentUri, cv);

            ShiftSyncAdapter.syncImmediately(this);

            clearShiftData();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Same flow again, but it keeps the uri of the inserted action row so the custom-view values
     * can be stored as child rows of that row.
     */
    private void saveEndReportWithCustomViews(String reportText, String signature, Double latitude, Double longitude,
                                              String employee, HashMap<String, String> dataMap) {
        try {
            long driftTime = PreferenceStore.getDriftTime(this);
            String activeContract;
            int scheduleId;
            if (!PreferenceStore.isServiceMode(this)) {
                employee = PreferenceStore.getEmployeeTag(this);
                activeContract = PreferenceStore.getActiveServiceContractTag(this);
                scheduleId = PreferenceStore.getActiveServiceScheduleId(this);
            } else {
                activeContract = PreferenceStore.getActiveServiceContractTagV2(this);
                scheduleId = PreferenceStore.getActiveServiceScheduleIdV2(this);
            }

            ContentValues cv = new ContentValues();
            cv.put("shift_action_type", "END_SERVICE");
            cv.put("shift_action_contract", activeContract);
            cv.put("shift_action_report_text", reportText);
            cv.put("shift_action_active_employee", employee);
            cv.put("shift_action_time_offset", driftTime);
            cv.put("shift_action_date", System.currentTimeMillis());
            cv.put("shift_action_schedule_id", scheduleId);

            putSignature(signature, cv);
            putLocation(latitude, longitude, cv);

            // insert returns the new row's uri. insertReportData takes its parent id from that uri
            // and writes nothing if the uri is null.
            Uri uri = getContentResolver().insert(ShiftActionContract.contentUri, cv);
            insertReportData(dataMap, uri);

            ShiftSyncAdapter.syncImmediately(this);

            clearShiftData();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();

        // An intent without extras is only logged; no row is written and no local data is cleared.
        if (extras != null) {

            String reportText = null;
            if (extras.containsKey("report_extra_comment")) {
                reportText = extras.getString("report_extra_comment");
            }

            String base64 = null;
            if (extras.containsKey("report_extra_image")) {
                base64 = extras.getString("report_extra_image");
            }

            Double latitude = null;
            Double longitude = null;
            // Coordinates are read only when both keys are present; otherwise both stay null and
            // putLocation leaves them out.
            if (extras.containsKey("report_extra_lat")
                    && extras.containsKey("report_extra_lon")) {
                latitude = extras.getDouble("report_extra_lat");
                longitude = extras.getDouble("report_extra_lon");
            }

            String employee = null;
            if (extras.containsKey("report_extra_employee")) {
                employee = extras.getString("report_extra_employee");
            }

            // The flags are checked in order, so if both licences are set the schedule path wins.
            // Only one save method runs per intent.
            if (PreferenceStore.isLicence92(this)) {
                String dateDetailExtra1 = null;
                if (extras.containsKey("report_extra_text1")) {
                    dateDetailExtra1 = extras.getString("report_extra_text1");
                }

                String dateDetailExtra2 = null;
                if (extras.containsKey("report_extra_text2")) {
                    dateDetailExtra2 = extras.getString("report_extra_text2");
                }

                String dateDetailExtra3 = null;
                if (extras.containsKey("report_extra_text3")) {
                    dateDetailExtra3 = extras.getString("report_extra_text3");
                }

                saveEndReportWithSchedule(reportText, base64, latitude, longitude, employee,
                        dateDetailExtra1, dateDetailExtra2, dateDetailExtra3);
            } else if (PreferenceStore.isLicence164(this)) {
                String checkList = "test";
                if (extras.containsKey("report_extra_check_list")) {
                    checkList = extras.getString("report_extra_check_list");
                }
                saveEndReportWithCheckList(reportText, base64, latitude, longitude, employee, checkList);
            } else {

                HashMap<String, String> dataMap = null;
                if (extras.containsKey("report_extra_custom_views")) {
                    // The serializable extra is cast to a HashMap. If the key is missing, the map
                    // stays null and insertReportData skips the child rows.
                    dataMap = (HashMap<String, String>) extras.getSerializable("report_extra_custom_views");
                }
                saveEndReportWithCustomViews(reportText, base64, latitude, longitude, employee, dataMap);
            }
        } else {
            Log.e(TAG, "onHandleIntent: Bundle is null");
        }
    }

    /**
     * Bound by the sync framework. It creates one ActivitySyncAdapter under a static lock when the
     * service is created, and onBind returns that adapter's binder.
     */
    public static class ActivitySyncService extends Service {
        // Storage for an instance of the sync adapter
        private ActivitySyncAdapter syncAdapter = null;
        // Object to use as a thread-safe lock
        private static final Object syncLock = new Object();

        @Override
        public void onCreate() {
        /*
         * Create the sync adapter as a singleton.
         */
            synchronized (syncLock) {
                // The null check keeps a second onCreate on the same instance from replacing an
                // adapter that already exists.
                if (syncAdapter == null) {
                    syncAdapter = new ActivitySyncAdapter(getApplicationContext());
                }
            }
        }

        /**
         * Return an object that allows the system to invoke
         * the sync adapter.
         */
        @Override
        public IBinder onBind(Intent intent) {
        /*
         * Get the object that allows external processes
         * to call onPerformSync(). The object is created
         * in the base class code when the SyncAdapter
         * constructors call super()
         */
            return syncAdapter.getSyncAdapterBinder();
        }
    }
}
