package com.peltatix.android.proxycloud.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play services app with its location service, a host that Robolectric lacks.
 * Present (both availability checks answer SUCCESS) and, once {@link #install} is called, it
 * answers the bind of the fused location client, so a GoogleApiClient connects and reports
 * onConnected, and it accepts every call (location requests, their removal) without an answer.
 * Fixes do not come from it: the test hands a Location to the app's own listener. Named in
 * {@code @Config(shadows = ...)} in place of {@link ShadowGoogleApiAvailability}.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowPlayServicesLocation extends ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }

    public static void install(Application app) {
        Binder locationService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
        };
        locationService.attachInterface(null, "com.google.android.gms.location.internal.IGoogleLocationManagerService");
        IGmsServiceBroker.Stub broker = new IGmsServiceBroker.Stub() {
            @Override
            public void getService(IGmsCallbacks callbacks, GetServiceRequest request) throws RemoteException {
                callbacks.onPostInitComplete(ConnectionResult.SUCCESS, locationService, null);
            }
        };
        Intent bind = new Intent("com.google.android.location.internal.GoogleLocationManagerService.START")
                .setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.google.android.gms", "GoogleLocationManagerService"), broker);
    }
}
