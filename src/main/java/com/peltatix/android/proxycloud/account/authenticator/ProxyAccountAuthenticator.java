/*
 * Answers AccountManager requests for the com.peltatix.proxycloud account type. Adding an account
 * is refused while one already exists. Otherwise the answer is an intent for AuthenticatorActivity
 * carrying the response, which the activity completes later. Token requests return the stored
 * token when there is one and otherwise send the user to the same activity. Of the other
 * operations, confirmCredentials returns null and the rest throw UnsupportedOperationException.
 */
package com.peltatix.android.proxycloud.account.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.peltatix.android.proxycloud.R;

class ProxyAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;
    /**
     * Created on the thread that builds the authenticator; addAccount posts its toast through it
     * so the toast runs on that thread's looper.
     */
    private final Handler handler;

    public ProxyAccountAuthenticator(final Context context) {
        super(context);
        this.context = context;
        handler = new Handler();
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        Bundle result = new Bundle();
        final AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.peltatix.proxycloud");

        // Error code 1 and a message go back to the caller. The same one-account limit is checked
        // again in AuthenticatorActivity.handleAuthResult.
        if (accounts.length >= 1) {
            result.putInt(AccountManager.KEY_ERROR_CODE, 1);
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "app account limit");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.app_account_limit, Toast.LENGTH_SHORT).show();
                }
            });

        } else {
            Intent intent = new Intent(context, AuthenticatorActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            result.putParcelable(AccountManager.KEY_INTENT, intent);
        }

        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        AccountManager accountManager = AccountManager.get(context);
        // peekAuthToken only reads the token stored for this type; the activity stores it under
        // "Normal access".
        final String accountToken = accountManager.peekAuthToken(account, authTokenType);

        if (!TextUtils.isEmpty(accountToken)) {
            Bundle accountAuthTokenBundle = new Bundle();
            accountAuthTokenBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            accountAuthTokenBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            accountAuthTokenBundle.putString(AccountManager.KEY_AUTHTOKEN, accountToken);
            return accountAuthTokenBundle;
        }

        // With no stored token, the caller gets an intent to log in again through
        // AuthenticatorActivity.
        Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
        throw new UnsupportedOperationException();
    }
}
