package com.peltatix.android.proxycloud.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Stand-in for the parts of the system's account manager service that Robolectric's AccountManager
 * lacks. getAuthTokenByFeatures (a NullPointerException on SDK 35 there): the token of the first
 * account of the type, the one the test added, as getAuthToken answers it. addAccount (Robolectric
 * adds a made-up account there): as Android does, it binds the app's authenticator service, asks
 * it to add the account and starts the screen it answers with. Named in
 * {@code @Config(shadows = ...)}.
 */
@Implements(AccountManager.class)
public class ShadowAccountManagerHost extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
            Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        // Unlike Android, features are ignored and no account is picked or added: the first
        // account of the type is used, and having none throws.
        Account account = getAccountsByType(accountType)[0];
        return getAuthToken(account, authTokenType, getAuthTokenOptions, activity, callback, handler);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
            Bundle addAccountOptions, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(activity.getPackageName());
        ResolveInfo service = activity.getPackageManager().resolveService(bind, 0);
        // the account manager service holds this permission, which the authenticator checks
        Shadows.shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        try {
            IBinder binder = Robolectric.buildService(Class.forName(service.serviceInfo.name).asSubclass(Service.class), bind)
                    .create().get().onBind(bind);
            IAccountAuthenticator.Stub.asInterface(binder).addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override public void onResult(Bundle value) {
                    Intent screen = value.getParcelable(AccountManager.KEY_INTENT);
                    if (screen != null) {
                        activity.startActivity(screen);
                    }
                }
                @Override public void onRequestContinued() { }
                @Override public void onError(int errorCode, String errorMessage) { }
            }, accountType, authTokenType, requiredFeatures, addAccountOptions);
        } catch (ReflectiveOperationException | RemoteException e) {
            throw new IllegalStateException(e);
        }
        // Android returns a future; this returns null and never calls back.
        return null;
    }
}
