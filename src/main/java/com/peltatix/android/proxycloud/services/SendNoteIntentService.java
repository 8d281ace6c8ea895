/*
 * Saves a note made of a message, an optional image and optional coordinates, then requests a note
 * sync. onHandleIntent collects the values from the extras, turning the image extras into a base64
 * string through FileUtils. insertNote adds the drift time, the employee tag and the current
 * service tag from PreferenceStore, and then writes the row through the content resolver.
 */
package com.peltatix.android.proxycloud.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.util.FileUtils;
import com.peltatix.android.proxycloud.data.NoteContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.sync.NoteSyncAdapter;

public class SendNoteIntentService extends IntentService {

    private final static String TAG = SendNoteIntentService.class.getSimpleName();

    public SendNoteIntentService() {
        super(TAG);
    }

    private void insertNote(String message, String imageBase64, Double latitude, Double longitude) {
        // The drift time is stored beside the device clock reading in note_date.
        long driftTime = PreferenceStore.getDriftTime(this);
        String employee = PreferenceStore.getEmployeeTag(this);
        String activeService = PreferenceStore.getCurrentServiceTag(this);

        ContentValues cv = new ContentValues();
        cv.put("note_time_offset", driftTime);
        cv.put("note_text", message);
        cv.put("note_active_employee", employee);
        cv.put("note_active_contract", activeService);
        cv.put("note_date", System.currentTimeMillis());

        // TextUtils.isEmpty is true for both null and "", so in either case the note_image column
        // is left out of the row.
        if (!TextUtils.isEmpty(imageBase64)) {
            cv.put("note_image", imageBase64);
        }

        // Both coordinates must be present; a single one is never stored.
        if (latitude != null && longitude != null) {
            cv.put("note_latitude", latitude);
            cv.put("note_longitude", longitude);
        }

        getContentResolver().insert(NoteContract.contentUri, cv);
        // The sync is requested after the insert, so the new note is already in the provider when
        // the sync runs.
        NoteSyncAdapter.requestSync(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {

            String message = null;
            if (extras.containsKey("extra_message")) {
                message = extras.getString("extra_message");
            }

            // Both the bitmap key and the uri key are passed to FileUtils, which builds the base64
            // image string from the extras.
            String imageBase64 = FileUtils.bundleToBase64(this, extras,
                    "extra_image_bitmap", "extra_image_uri");

            Double latitude = null;
            Double longitude = null;
            if (extras.containsKey("extra_lat") && extras.containsKey("extra_lon")) {
                latitude = extras.getDouble("extra_lat");
                longitude = extras.getDouble("extra_lon");
            }

            insertNote(message, imageBase64, latitude, longitude);
        } else {
            // With no extras, nothing is inserted and the error goes to the Crashlytics log
            // instead of being thrown.
            Crashlytics.log(Log.ERROR, TAG, "onHandleIntent: Bundle is null");
        }
    }
}
