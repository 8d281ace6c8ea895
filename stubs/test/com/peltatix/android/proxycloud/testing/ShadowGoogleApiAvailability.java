package com.peltatix.android.proxycloud.testing;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Google Play services app, a host that Robolectric lacks: it answers that Play
 * services are present (both availability checks, with and without a minimum version), so the
 * app's code goes on past its availability check. Named in {@code @Config(shadows = ...)}; its
 * location service is {@link ShadowPlayServicesLocation#install}.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        // Always SUCCESS and ignores minApkVersion, where the real check can report Play services
        // missing or too old.
        return ConnectionResult.SUCCESS;
    }
}
