/*
 * Stores SOS rows and requests an SOS sync. A proxy-alert intent carries its own coordinates and
 * sensor name, so its row is written at once and a notification is shown. Any other intent sets
 * sosPending and blocks while a location client connects. The sosPending flag makes sure only the
 * first of onConnected, onConnectionFailed or onDestroy writes the single row for that request.
 * The client is built in onCreate and disconnected in onDestroy.
 */
package com.peltatix.android.proxycloud.services;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.util.NotificationHelper;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.SosContract;
import com.peltatix.android.proxycloud.sync.SosSyncAdapter;

import java.util.concurrent.TimeUnit;

/**
 * On a normal SOS request the row is written in a connection callback, after the location
 * client connects or fails, or without coordinates when the service ends before either.
 */
public class SendSosIntentService extends IntentService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private final static String TAG = SendSosIntentService.class.getSimpleName();
    private GoogleApiClient googleApiClient;
    /**
     * The flag is set on the intent worker thread and read in the client callbacks and in
     * onDestroy, which may run on other threads; volatile makes the write visible to them.
     */
    private volatile boolean sosPending;

    public SendSosIntentService() {
        super(TAG);
    }

    /**
     * Builds the location client with this service registered for both its connection callbacks
     * and its failure callback, so every connect attempt ends in onConnected or
     * onConnectionFailed.
     */
    private synchronized void buildApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
    }

    private void connectApiClient() {
        if (googleApiClient != null && !googleApiClient.isConnected()) {
            googleApiClient.connect();
        }
    }

    private void disconnectApiClient() {
        if (googleApiClient != null && (googleApiClient.isConnected() || googleApiClient.isConnecting())) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Returns null when coarse location permission is denied on Android 6.0 or later, where
     * permissions are granted at runtime. On older versions permission comes with the install, so
     * the check is skipped. The fused provider can also return null when no fix is known, and the
     * row is then stored without coordinates.
     */
    private Location getLastLocation() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }

        return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
    }

    /**
     * Checking the flag and then clearing it makes the first caller write the row, and later
     * callers return at once. A request therefore gives one row, not one per callback.
     */
    private void insertSosRecord(Location location) {
        if (!sosPending) return;
        sosPending = false;

        long driftTime = PreferenceStore.getDriftTime(this);

        ContentValues cv = new ContentValues();
        cv.putNull("sos_device");
        cv.putNull("sos_active_employee");
        cv.putNull("sos_active_contract");
        cv.put("sos_time_offset", driftTime);
        cv.put("sos_date", System.currentTimeMillis());
        if (location != null) {
            cv.put("sos_latitude", location.getLatitude());
            cv.put("sos_longitude", location.getLongitude());
        }
        getContentResolver().insert(SosContract.contentUri, cv);
        SosSyncAdapter.requestSync(this);
    }

    /**
     * The alert path does not use sosPending, so onDestroy writes no second row after it.
     * Bundle.getDouble returns 0.0 for a missing latitude or longitude key, and the sensor column
     * is null when no sensor name was sent.
     */
    private void insertSosAlert(double latitude, double longitude, String sensor) {

        long driftTime = PreferenceStore.getDriftTime(this);

        ContentValues cv = new ContentValues();
        cv.putNull("sos_device");
        cv.putNull("sos_active_employee");
        cv.putNull("sos_active_contract");
        cv.put("sos_time_offset", driftTime);
        cv.put("sos_date", System.currentTimeMillis());
        cv.put("sos_latitude", latitude);
        cv.put("sos_longitude", longitude);
        cv.put("sos_sensor", sensor);
        getContentResolver().insert(SosContract.contentUri, cv);
        SosSyncAdapter.requestSync(this);
        // Only the alert path shows this notification; the location path stores its row without
        // one.
        showSosNotification();
    }

    private void showSosNotification() {
        NotificationHelper.showNotification(this, 100, getString(R.string.sos),
                getString(R.string.request_sos_success), false, false, null, true, NotificationCompat.PRIORITY_DEFAULT);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnecting keeps the request alive so a later onConnected can still store the pending
        // SOS.
        connectApiClient();
    }

    @Override
    public void onConnected(Bundle bundle) {
        insertSosRecord(getLastLocation());
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        insertSosRecord(null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The client must exist before onHandleIntent, which calls blockingConnect on it without a
        // null check.
        buildApiClient();
    }

    @Override
    public void onDestroy() {
        // onDestroy runs once onHandleIntent returns, which is before onConnected fires when the
        // wait there timed out: a pending SOS is then stored without coordinates.
        insertSosRecord(null);
        super.onDestroy();
        // Disconnect runs after the last chance to store the pending row, and it only acts on a
        // client that is connected or connecting.
        disconnectApiClient();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: ");
        try {
            Bundle bundle = intent.getExtras();
            // An intent without extras is a normal request.
            if (bundle != null && bundle.containsKey("EXTRA_PROXYALERT")) {
                double latitude = bundle.getDouble("EXTRA_LATITUDE");
                double longitude = bundle.getDouble("EXTRA_LONGITUDE");
                String sensor = null;
                if (bundle.containsKey("EXTRA_SENSOR_NAME")) {
                    sensor = bundle.getString("EXTRA_SENSOR_NAME");
                }
                insertSosAlert(latitude, longitude, sensor);
            } else {
                sosPending = true;
                // The service stops once onHandleIntent returns, so its worker thread waits here
                // for the client, whose connection callback stores the SOS.
                googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            Log.e(TAG, "onHandleIntent: ", e);
            Crashlytics.logException(e);
        }
    }

}
