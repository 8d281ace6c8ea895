/*
 * Base activity that connects a Google Play services client for the fused location API and offers
 * its last known location. A subclass must call buildApiClient before onStart. The client then
 * connects in onStart, disconnects in onStop, and reconnects when suspended. On a failed
 * connection the activity launches the resolution flow or the Play services dialog, and it logs
 * their results in onActivityResult.
 */
package com.peltatix.android.proxycloud.loader;

import android.Manifest;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.peltatix.android.proxycloud.util.PlayServicesDialogs;

public class LocationActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks , GoogleApiClient.OnConnectionFailedListener{

    private static final String TAG = LocationActivity.class.getSimpleName();

    /**
     * Provides access to the Fused Location Provider API.
     */
    protected GoogleApiClient apiClient;

    /**
     * Must run before onStart, for example in onCreate, or the connect call in onStart throws
     * NullPointerException.
     */
    protected synchronized void buildApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(LocationActivity.this);
        builder.addConnectionCallbacks( this );
        builder.addOnConnectionFailedListener( this );
        builder.addApi( LocationServices.API);
        apiClient = builder.build();
    }

    protected Location getLastLocation() {
        // Before Android M the permission is granted at install time, so the runtime check is done
        // only on M and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        // The result can still be null when no location is known, so callers should check for
        // null.
        return LocationServices.FusedLocationApi.getLastLocation(apiClient);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once on any suspension cause.
        apiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected: ");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "Connection failed = " + result.getErrorCode());

        if (result.hasResolution()) {
            try {
                // The resolution activity reports back to onActivityResult with request code 200.
                result.startResolutionForResult(LocationActivity.this, 200);
            }catch (IntentSender.SendIntentException e){
                Log.e(TAG, "SendIntentException occurred: " + e);
            }
        } else {
            // Used when the error has no built-in resolution; code 201 also ends up in
            // onActivityResult.
            PlayServicesDialogs.ensurePlayServices(LocationActivity.this, 201);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both codes are only logged here; the client connects again on the next onStart.
        if(requestCode == 200 || requestCode == 201) {
            Log.i(TAG, "Google Play Services result: " + resultCode);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        // Disconnects only a connected client, so stopping while a connection is still pending
        // skips the call.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
        super.onStop();
    }
}
