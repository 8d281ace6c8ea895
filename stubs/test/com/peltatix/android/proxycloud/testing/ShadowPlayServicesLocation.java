package com.peltatix.android.proxycloud.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.internal.GetServiceRequest;
import com.google.android.gms.common.internal.IGmsCallbacks;
import com.google.android.gms.common.internal.IGmsServiceBroker;

/**
 * Stand-in for the Play services app's location service, a host that Robolectric lacks. Once
 * {@link #install} is called it answers the bind of the fused location client, so a
 * GoogleApiClient connects and reports onConnected, and it accepts every call (location requests,
 * their removal) without an answer. Fixes do not come from it: the test hands a Location to the
 * app's own listener. The app sees Play services as present through
 * {@link ShadowGoogleApiAvailability}, named in {@code @Config(shadows = ...)}.
 */
public class ShadowPlayServicesLocation {

    public static void install(Application app) {
        Binder locationService = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                // Every call, whatever its code, succeeds with an empty reply, where the real
                // service acts on the call.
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
