package com.peltatix.android.proxycloud.testing;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Stand-in for the account manager service's part of getAuthTokenByFeatures, which Robolectric's
 * AccountManager lacks (it ends in a NullPointerException on SDK 35): the token of the first
 * account of the type, the one the test added, as getAuthToken answers it. Named in
 * {@code @Config(shadows = ...)}.
 */
@Implements(AccountManager.class)
public class ShadowAuthTokenByFeatures extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
            Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        Account account = getAccountsByType(accountType)[0];
        return getAuthToken(account, authTokenType, getAuthTokenOptions, activity, callback, handler);
    }
}
