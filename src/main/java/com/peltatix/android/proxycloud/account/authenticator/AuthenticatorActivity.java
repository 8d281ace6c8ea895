/*
 * Drives the login screen that turns a three-part licence key, a device IMEI and an optional
 * password into the single account of type com.peltatix.proxycloud. The button, or the GO key on
 * the last key field, runs the phone-state and then the location permission checks before
 * attemptLogin validates the input and restarts loader 10 with it. The loader's status bundles
 * come back through onLoadFinished. There it shows an error, asks for a password, or stores the
 * returned preferences and adds the account. finishAuthentication answers the
 * AccountAuthenticatorResponse from the launching intent at most once and then closes the screen.
 */
package com.peltatix.android.proxycloud.account.authenticator;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.account.AccountHelper;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.gcm.GcmPrefs;
import com.peltatix.android.proxycloud.util.PlayServicesDialogs;
import com.peltatix.android.proxycloud.util.VersionUtils;

public class AuthenticatorActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Bundle> {

    private static final String TAG = AuthenticatorActivity.class.getSimpleName();

    private View rootView;
    private EditText key1EditText;
    private EditText key2EditText;
    private EditText key3EditText;
    private EditText imeiEditText;
    private CardView loginSendButton;
    private ProgressBar progressBar;
    private View licenceKeyView;
    private View passwordView;
    private EditText passwordEditText;
    private TextView loginHeaderTextView;

    /**
     * Callback handed in by the account framework. It is null when the screen is opened without
     * one, and finishAuthentication clears it once it has been answered.
     */
    private AccountAuthenticatorResponse accountAuthenticatorResponse;
    /**
     * Set only after an account is added. finishAuthentication reports it as the result; while it
     * is null the response gets a cancel error instead.
     */
    private Bundle resultBundle = null;

    /**
     * On API 29 and later the IMEI is whatever the user typed in the IMEI field. Earlier versions
     * read it through VersionUtils.getDeviceId2, and onCreate hides the field.
     */
    private String getDeviceImei() {
        if (VersionUtils.isSdkAtLeast(29)) {
            return getImeiText();
        } else {
            return VersionUtils.getDeviceId2(this);
        }
    }

    /**
     * Both branches return true for an empty string. The stream version needs API 24, so older
     * devices use the plain loop.
     */
    private Boolean isAllDigits(String imei) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return imei.chars().allMatch(x -> Character.isDigit(x));
        } else {
            for (char x : imei.toCharArray()) {
                if (!Character.isDigit(x)) {
                    return false;
                }
            }
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1002 is the request code attemptLogin passes to the Play services check; the result is
        // only logged.
        if(requestCode == 1002) {
            Log.i(TAG, "Google Play Services result" + resultCode);
        }
    }

    private String getImeiText() {
        return imeiEditText.getText().toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_authenticator);

        rootView = findViewById(R.id.root);
        key1EditText = findViewById(R.id.key1_editText);
        key2EditText = findViewById(R.id.key2_editText);
        key3EditText = findViewById(R.id.key3_editText);
        imeiEditText = findViewById(R.id.imei_editText);
        loginSendButton = findViewById(R.id.login_send_button);
        progressBar = findViewById(R.id.login_progress_bar);
        licenceKeyView = findViewById(R.id.licence_key_view);
        passwordView = findViewById(R.id.password_view);
        passwordEditText = findViewById(R.id.password_edit_text);
        loginHeaderTextView = findViewById(R.id.login_header_text_view);

        // Below API 29 the IMEI is not typed in, so its label and input row are removed from the
        // layout.
        if (!VersionUtils.isSdkAtLeast(29)) {
            TextView imeiTextView = findViewById(R.id.imei_textView);
            LinearLayout linearLayout = findViewById(R.id.imei_linearLayout);
            linearLayout.setVisibility(View.GONE);
            imeiTextView.setVisibility(View.GONE);
        }

        // Pressing the GO action on the last key field starts the same login flow as the button.
        key3EditText.setOnEditorActionListener((textView, id, keyEvent) -> handleEditorAction(textView, id, keyEvent));

        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        // Telling the response that the request continues keeps the account framework waiting
        // while the user fills in the form.
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onRequestContinued();
        }

        loginSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginButtonHandler(v);
            }
        });
    }

    /**
     * Both branches return false, so the keyboard still runs its default handling for the action.
     */
    private boolean handleEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == EditorInfo.IME_ACTION_GO) {
            loginButtonHandler(textView);
            return false;
        }
        return false;
    }

    /**
     * Runtime permissions exist from API 23, so only there does the phone-then-location check
     * chain run; older devices go straight to attemptLogin.
     */
    public void loginButtonHandler(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPhonePermission();
        } else {
            attemptLogin();
        }
    }

    /**
     * Relaunches this screen with the same intent, then closes this instance. Unless a result was
     * already stored, the current response is answered with a cancel.
     */
    public void retryImportButtonHandler(View view) {
        startActivity(getIntent());
        finishAuthentication();
    }

    private void requestLocationPermission(View view) {
        requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 1001);
    }

    private void requestPhonePermission(View view) {
        requestPermissions(new String[]{READ_PHONE_STATE}, 1000);
    }

    /**
     * Last step of the permission chain. Granted access, or an API below 23, leads to
     * attemptLogin. After an earlier refusal, a persistent snackbar lets the user ask again;
     * otherwise the system dialog opens with request code 1001.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            attemptLogin();

        } else if (shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)) {
            Snackbar.make(rootView, R.string.location_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.location_permission_rationale_action, view -> requestLocationPermission(view))
                    .show();

        } else {
            requestPermissions(new String[]{ACCESS_FINE_LOCATION}, 1001);
        }
    }

    /**
     * Reached only on API 23 and later through loginButtonHandler. Once phone state is granted it
     * moves on to the location check; otherwise it explains or asks with request code 1000.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkPhonePermission() {
        if (checkSelfPermission(READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            checkLocationPermission();

        } else if (shouldShowRequestPermissionRationale(READ_PHONE_STATE)) {
            Snackbar.make(rootView, R.string.phone_permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.phone_permission_rationale_action, view -> requestPhonePermission(view))
                    .show();

        } else {
            requestPermissions(new String[]{READ_PHONE_STATE}, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // A granted phone permission continues the chain to the location check; a refusal only
        // repeats the rationale.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocationPermission();

            } else {
                Snackbar.make(rootView, R.string.phone_permission_rationale, Snackbar.LENGTH_LONG).show();
            }
        }

        // Login is attempted after the location dialog whatever the user chose.
        if (requestCode == 1001) {
            attemptLogin();
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Copies the KEY_DATA_PREFERENCES bundle built by LicenceLoader.buildSuccessResult into
     * PreferenceStore and GcmPrefs, so the container must hold that nested bundle.
     */
    private void applyPreferences(Bundle containerBundle) {

        Bundle preferencesBundle = containerBundle.getBundle("KEY_DATA_PREFERENCES");

        PreferenceStore.setLocationSyncEnabled(this, preferencesBundle.getBoolean("KEY_DATA_LOCATION_SYNC_ENABLED"));
        long timestamp = preferencesBundle.getLong("KEY_DATA_TIMESTAMP");

        // Stores the server clock offset: a server timestamp of 1,000,500 against a local
        // 1,000,000 gives a drift of 500. A zero or negative timestamp leaves the earlier drift in
        // place.
        if (timestamp > 0) {
            PreferenceStore.setDriftTime(this, timestamp - System.currentTimeMillis());
        }

        PreferenceStore.setLicenceId(this, preferencesBundle.getInt("KEY_DATA_LICENCE_ID"));
        PreferenceStore.setCleaningMode(this, preferencesBundle.getBoolean("KEY_DATA_IS_PRESENCE"));
        PreferenceStore.setMandownMode(this, preferencesBundle.getBoolean("KEY_DATA_IS_MANDOWN"));
        PreferenceStore.setMaintenanceMode(this, preferencesBundle.getBoolean("KEY_DATA_IS_MAINTENANCE"));
        GcmPrefs.save(this,
                preferencesBundle.getString("KEY_DATA_GCM_TOKEN"),
                preferencesBundle.getString("KEY_DATA_AZURE_REG_ID")
        );

        String chooseMode = preferencesBundle.getBoolean("KEY_DATA_TAG_CONTRACT_SELECTION") ? "Tag" : "List";
        PreferenceStore.setContractChooseMode(this, chooseMode);

        PreferenceStore.setLockEnabledSettings(this, preferencesBundle.getBoolean("KEY_DATA_HIDDEN_SETTINGS"));
        PreferenceStore.setLockPassword(this, preferencesBundle.getString("KEY_DATA_PASSWORD_SETTINGS"));
        PreferenceStore.setMandownOff(this, preferencesBundle.getInt("KEY_DATA_MANDOWN_OFF"));
        PreferenceStore.setMandownWarn(this, preferencesBundle.getInt("KEY_DATA_MANDOWN_WARN"));
        PreferenceStore.setPro(this, preferencesBundle.getBoolean("KEY_DATA_IS_PRO"));
        PreferenceStore.setValidationPassword(this, preferencesBundle.getString("KEY_DATA_PASSWORD_VALIDATION"));
    }

    /**
     * Shows the login error carried in the result bundle;
     * a wrong password brings the password prompt back, any other error the editable form.
     */
    private void showLoginError(Bundle data) {
        String message = getString(R.string.error_occurred);
        boolean showPromptPassword = false;

        // Without an error type, as in the loader's push-token failure, the generic message stays.
        if (data.containsKey("KEY_ERROR_TYPE")) {
            int errorType = data.getInt("KEY_ERROR_TYPE");

            // The codes match those set by LicenceLoader; an unknown code also keeps the generic
            // message.
            switch (errorType) {
                case 24:
                    message = getString(R.string.device_not_active);
                    break;

                case 22:
                    message = getString(R.string.wrong_key_licence);
                    break;

                case 21:
                    message = getString(R.string.bad_imei);
                    break;

                case 25:
                    showPromptPassword = true;
                    message = getResources().getString(R.string.wrong_password);
                    break;

                // Network and HTTP failures append the loader's detail text after a colon when one
                // was supplied.
                case 23:
                    message = getResources().getString(R.string.error_occurred);
                    if (data.containsKey("KEY_ERROR_OTHER_MESSAGE")) {
                        message += ": " + data.getString("KEY_ERROR_OTHER_MESSAGE");
                    }
                    break;
            }
        }

        // A wrong password reopens the password prompt; every other error unlocks the whole form
        // for another try.
        runOnUiThread(showPromptPassword ? this::showPasswordPrompt : this::showEditableForm);
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
    }

    private void attemptLogin() {
        int message;

        // Each failed check falls through to the shared snackbar with its own message; only fully
        // valid input starts the loader and returns early.
        if (PlayServicesDialogs.ensurePlayServices(this, 1002)) {
            final String deviceImei = getDeviceImei();
            if (deviceImei == null) {
                message = R.string.bad_imei;
            } else {
                // The IMEI must be exactly 15 digits, so a 14-digit value or one containing a
                // letter is refused.
                if (deviceImei.length() != 15 || !isAllDigits(deviceImei)) {
                    message = R.string.bad_imei_length;
                } else {
                    // The key is joined as part1-part2-part3, so the 17-character minimum means at
                    // least 15 characters typed across the three fields, for example three parts
                    // of five.
                    final String licenceKey = getLicenceKey();
                    // An empty password is still passed on, but onCreateLoader drops it, so the
                    // loader has no expected password.
                    final String password = passwordEditText.getText().toString();
                    if (licenceKey == null || licenceKey.length() < 17) {
                        message = R.string.bad_key_licence;
                    } else {
                        // Locks the inputs before the request so they cannot change while it runs.
                        showLoadingState();
                        Bundle bundle = new Bundle();

                        bundle.putString("ARG_DEVICE_IMEI", deviceImei);
                        bundle.putString("ARG_LICENCE_KEY", licenceKey);
                        bundle.putString("ARG_PASSWORD", password);

                        // restartLoader drops any earlier loader with id 10. A retry with a new
                        // password or key therefore gets a fresh LicenceLoader instead of reusing
                        // the old one's cached result.
                        getSupportLoaderManager().restartLoader(10, bundle, this);
                        return;
                    }
                }
            }

        } else {
            message = R.string.missing_google_play_services;
        }

        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Restores the form after an error, including the licence key block that the password prompt
     * hides.
     */
    private void showEditableForm() {
        progressBar.setVisibility(View.GONE);
        loginSendButton.setVisibility(View.VISIBLE);
        key1EditText.setEnabled(true);
        key2EditText.setEnabled(true);
        key3EditText.setEnabled(true);
        imeiEditText.setEnabled(true);
        licenceKeyView.setVisibility(View.VISIBLE);
        passwordEditText.setEnabled(true);
    }

    private void showAccountLimitToast() {
        Toast.makeText(this, R.string.app_account_limit, Toast.LENGTH_SHORT).show();
    }

    private void showLoadingState() {
        progressBar.setVisibility(View.VISIBLE);
        loginSendButton.setVisibility(View.INVISIBLE);
        key1EditText.setEnabled(false);
        key2EditText.setEnabled(false);
        key3EditText.setEnabled(false);
        imeiEditText.setEnabled(false);
        passwordEditText.setEnabled(false);
    }

    /**
     * Switches to password entry by hiding the licence key block and focusing the password field.
     * The key fields keep their text, so the next login sends the key and the password together.
     */
    private void showPasswordPrompt() {
        progressBar.setVisibility(View.GONE);
        loginSendButton.setVisibility(View.VISIBLE);
        licenceKeyView.setVisibility(View.GONE);
        passwordView.setVisibility(View.VISIBLE);
        passwordEditText.setEnabled(true);
        loginHeaderTextView.setText(R.string.password);
        passwordEditText.requestFocus();
    }

    private String getLicenceKey() {
        return String.format("%1$s-%2$s-%3$s", key1EditText.getText(), key2EditText.getText(), key3EditText.getText());
    }

    /**
     * Answers the response at most once, because it is cleared afterwards. The activity closes
     * even when there is no response to answer.
     */
    public void finishAuthentication() {
        if (accountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }

            accountAuthenticatorResponse = null;
        }

        finish();
    }

    /**
     * Called on status 30. Preferences are written before the account check, so they are stored
     * even when the account is refused.
     */
    private void handleAuthResult(Bundle data) {
        applyPreferences(data);
        Intent result = new Intent();
        result.putExtras(data);
        String accountName = result.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String authToken = result.getStringExtra(AccountManager.KEY_AUTHTOKEN);

        final AccountManager accountManager = (AccountManager) getSystemService(ACCOUNT_SERVICE);

        // Only one account of this type is allowed. If one already exists, the result is cancelled
        // and the limit toast shown.
        Account[] accounts = accountManager.getAccountsByType("com.peltatix.proxycloud");
        if (accounts.length >= 1) {
            runOnUiThread(this::showAccountLimitToast);
            setResult(RESULT_CANCELED, result);
        } else {
            // add the account and report success if it was added
            final Account newAccount = new Account(accountName, result.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
            // The account gets an empty password; access relies on the auth token stored below.
            final String accountPassword = "";
            final Bundle userData = result.getBundleExtra(AccountManager.KEY_USERDATA);
            if (accountManager.addAccountExplicitly(newAccount, accountPassword, userData)) {
                // The token is stored under the type "Normal access".
                // ProxyAccountAuthenticator.getAuthToken returns it without the login screen only
                // when asked for that same type.
                accountManager.setAuthToken(newAccount, "Normal access", authToken);
                AccountHelper.onAccountAdded(newAccount);
                // Setting resultBundle here is what makes finishAuthentication report success
                // rather than a cancel.
                resultBundle = result.getExtras();
                setResult(RESULT_OK, result);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AuthenticatorActivity.this, R.string.error_occurred, Toast.LENGTH_SHORT).show();
                    }
                });
                setResult(RESULT_CANCELED, result);
            }
        }

        finishAuthentication();
    }

    public void helpButtonHandler(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://help.example/Home/FAQ"));
        startActivity(intent);
    }

    /**
     * Builds the LicenceLoader for id 10 from the arguments attemptLogin supplied. Missing keys
     * stay null, and the loader then does no work; any other id returns null.
     */
    @NonNull
    @Override
    public Loader<Bundle> onCreateLoader(int id, @Nullable Bundle args) {
        if (id == 10) {
            String imei = null;
            String licenceKey = null;
            String password = null;

            if (args != null) {
                if (args.containsKey("ARG_DEVICE_IMEI")) {
                    imei = args.getString("ARG_DEVICE_IMEI");
                }

                if (args.containsKey("ARG_LICENCE_KEY")) {
                    licenceKey = args.getString("ARG_LICENCE_KEY");
                }

                if (args.containsKey("ARG_PASSWORD")) {
                    password = args.getString("ARG_PASSWORD");
                }
            }

            LicenceLoader loader = new LicenceLoader(this, imei, licenceKey);

            // An empty password is not set, so a server that requires one answers with status 40
            // and the prompt appears.
            if (!TextUtils.isEmpty(password)) {
                loader.setExpectedPassword(password);
            }
            return loader;
        }
        return null;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Bundle> loader, Bundle data) {
        // Status codes match LicenceLoader: 10 is only logged, 20 is an error, 30 is success, 40
        // means a password is needed. A null bundle is only logged.
        if (loader.getId() == 10) {
            if (data != null) {
                int status = data.getInt("KEY_STATUS");

                switch (status) {
                    case 10:
                        Log.d(TAG, "onLoadFinished: STATUS_STARTED");
                        break;
                    case 20:
                        Log.d(TAG, "onLoadFinished: STATUS_ERROR");
                        showLoginError(data);
                        break;
                    case 30:
                        Log.d(TAG, "onLoadFinished: STATUS_FINISH");
                        handleAuthResult(data);
                        break;
                    case 40:
                        Log.d(TAG, "onLoadFinished: STATUS_WAITING_PASSWORD");
                        showPasswordPrompt();
                        break;
                    default:
                        Log.d(TAG, "onLoadFinished: STATUS_EMPTY");
                        break;
                }
            } else {
                Log.d(TAG, "onLoadFinished: null");
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Bundle> loader) {
    }
}
