/*
 * Bound service that exposes the account authenticator's binder to the system; onCreate builds the
 * authenticator before any onBind call reads it.
 */
package com.peltatix.android.proxycloud.account.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ProxyNfcAuthenticatorService extends Service {

    private ProxyAccountAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new ProxyAccountAuthenticator(this);
    }
}
