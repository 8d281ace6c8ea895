/*
 * When the push token is rotated, wipes the stored registration so isRegistered reports false,
 * then starts RegistrationIntentService to get a new token and hub registration; any failure is
 * only logged to Crashlytics.
 */
package com.peltatix.android.proxycloud.gcm;

import android.content.Intent;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.peltatix.android.proxycloud.services.RegistrationIntentService;

public class MyInstanceIDService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Log.i("MyInstanceIDService", "Refreshing GCM Registration Token");

        try {
            GcmPrefs.clear(this);
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }
}
