/*
 * Drives the account authenticator service through its binder, as the account manager does, and
 * checks three calls in turn. A first addAccount answers with an intent for AuthenticatorActivity
 * that carries the response. A second addAccount, made once an account of this type exists,
 * answers with error code 1 and a toast. getAuthToken then returns the token stored for the
 * account. One response stub collects every onResult bundle in call order, so indices 0, 1 and 2
 * belong to those three calls.
 */
package com.peltatix.android.proxycloud.account.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.peltatix.android.proxycloud.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProxyAccountAuthenticatorTest {

    private static final String TYPE = "com.peltatix.proxycloud";

    @Test
    public void addsOneAccountAndHandsOutItsToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // the account manager binds the service and talks to the authenticator through its binder
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(ProxyNfcAuthenticatorService.class).create().get()
                        .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // Each call here must report through onResult exactly once, because the later asserts read
        // results by index; onError adds nothing to the list.
        List<Bundle> results = new ArrayList<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override public void onResult(Bundle value) { results.add(value); }
            @Override public void onRequestContinued() { }
            @Override public void onError(int errorCode, String errorMessage) { }
        };

        authenticator.addAccount(response, TYPE, null, null, new Bundle());
        Intent login = results.get(0).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AuthenticatorActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        AccountManager accountManager = AccountManager.get(app);
        Account account = new Account("Peltatix", TYPE);
        // Leaves the account as a finished login would: it is added directly with an empty
        // password, and its token is set.
        accountManager.addAccountExplicitly(account, "", null);
        accountManager.setAuthToken(account, "Normal access", "ABCDE-FGHIJ-KLMNO");

        authenticator.addAccount(response, TYPE, null, null, new Bundle());
        assertEquals(1, results.get(1).getInt(AccountManager.KEY_ERROR_CODE));
        // Runs pending main-looper work so the toast is shown before its text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.app_account_limit), ShadowToast.getTextOfLatestToast());

        // The token type matches the one set above, so the stored token comes back together with
        // the account name.
        authenticator.getAuthToken(response, account, "Normal access", new Bundle());
        assertEquals("ABCDE-FGHIJ-KLMNO", results.get(2).getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(account.name, results.get(2).getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
