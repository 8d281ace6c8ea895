package com.peltatix.android.proxycloud.account;

import android.accounts.Account;
import android.content.ContentResolver;

/**
 * Turns syncing on for the app's account: every sync adapter waits for the sync framework, which
 * runs an adapter only for an account that is syncable for its authority.
 */
public class AccountHelper {

    private static final String[] AUTHORITIES = {
            "com.peltatix.android.proxycloud.activity",
            "com.peltatix.android.proxycloud.contract",
            "com.peltatix.android.proxycloud.incident",
            "com.peltatix.android.proxycloud.location",
            "com.peltatix.android.proxycloud.note",
            "com.peltatix.android.proxycloud.setting",
            "com.peltatix.android.proxycloud.shift",
            "com.peltatix.android.proxycloud.sos",
            "com.peltatix.android.proxycloud.tag",
    };

    /**
     * A new account is made syncable for every authority and synced automatically, so a change
     * of its data starts an upload.
     */
    public static void onAccountAdded(Account account) {
        markAuthenticated(account);
        for (String authority : AUTHORITIES) {
            ContentResolver.setSyncAutomatically(account, authority, true);
        }
    }

    /**
     * The account holds a valid token again: every authority may sync for it.
     */
    public static void markAuthenticated(Account account) {
        for (String authority : AUTHORITIES) {
            ContentResolver.setIsSyncable(account, authority, 1);
        }
    }
}
