/*
 * Stores a free-form incident report built from intent extras and requests an immediate incident
 * sync. onHandleIntent pulls the text, an extra field and optional coordinates. sendFreeIncident
 * adds the stored employee and current service tags, and insertFreeIncident writes the row through
 * the content resolver before asking IncidentSyncAdapter to sync.
 */
package com.peltatix.android.proxycloud.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.IncidentReportContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.sync.IncidentSyncAdapter;

public class SendFreeIncidentIntentService extends IntentService {

    public SendFreeIncidentIntentService() {
        super("SendFreeIncidentIS");
    }

    /**
     * Any exception, including one thrown inside insertFreeIncident, is only logged to
     * Crashlytics; no row is then written and no sync is requested.
     */
    private void sendFreeIncident(String alterText, String extra1, Double latitude, Double longitude) {
        try {

            String employee = PreferenceStore.getEmployeeTag(this);
            String activeService = PreferenceStore.getCurrentServiceTag(this);
            insertFreeIncident(alterText, extra1, latitude, longitude, employee, activeService);

        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void insertFreeIncident(String alterText, String extra1, Double latitude, Double longitude, String employee, String activeService) {
        long driftTime = PreferenceStore.getDriftTime(this);
        ContentValues cv = new ContentValues();

        // The type column holds the localized text of the free_incident string resource, and the
        // is_free flag is set to 1.
        cv.put("incident_report_type", getString(R.string.free_incident));
        cv.put("incident_report_is_free", 1);
        cv.put("incident_report_alter_text", alterText);
        // The stored drift time is saved next to the device clock reading in incident_report_date.
        cv.put("incident_report_time_offset", driftTime);
        cv.put("incident_report_active_employee", employee);
        cv.put("incident_report_active_contract", activeService);
        cv.put("incident_report_date", System.currentTimeMillis());
        cv.put("incident_report_extra_1", extra1);

        // Coordinates are written only as a pair, and onHandleIntent sets both or neither.
        if (latitude != null && longitude != null) {
            cv.put("incident_report_latitude", latitude);
            cv.put("incident_report_longitude", longitude);
        }

        getContentResolver().insert(IncidentReportContract.contentUri, cv);
        // The sync is requested only after the insert returns, so the new row is already in the
        // provider when the sync runs.
        IncidentSyncAdapter.requestImmediateSync(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras is dropped silently. Missing text or extra keys reach the row
        // as null, because Bundle.getString returns null for an absent key.
        if (extras != null) {

            String text = extras.getString("incident_extra_text");
            String extra1 = extras.getString("incident_extra_1");
            Double latitude = null;
            Double longitude = null;
            if (extras.containsKey("incident_extra_lat") && extras.containsKey("incident_extra_lon")) {
                latitude = extras.getDouble("incident_extra_lat");
                longitude = extras.getDouble("incident_extra_lon");
            }

            sendFreeIncident(text, extra1, latitude, longitude);
        }
    }
}
