package com.peltatix.android.proxycloud.fragments;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.snackbar.Snackbar;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.PasswordSettingsActivity;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.loader.BooleanPreferenceLiveData;
import com.peltatix.android.proxycloud.services.LocationService;
import com.peltatix.android.proxycloud.util.DeviceInfo;
import com.peltatix.android.proxycloud.util.PlayServicesDialogs;

import java.io.IOException;

/**
 * Settings screen. It also receives Play Services connection and location-settings callbacks and
 * the loader that watches whether location sync is enabled.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>, LoaderManager.LoaderCallbacks<Boolean> {

    private static final String TAG = "SettingsFragment";

    private static final String ACCOUNT_TYPE = "com.peltatix.proxycloud";

    private static final String AUTH_TOKEN_TYPE = "Normal access";

    private static final String LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION;

    private static final int RC_LOCATION_PERMISSION = 100;

    private static final int RC_CHECK_LOCATION_SETTINGS = 200;

    private static final int RC_UPDATE_PLAY_SERVICES = 301;

    private static final int RC_GET_PLAY_SERVICES = 302;

    private static final int RC_PASSWORD_SETTINGS = 1;

    private static final int LOCATION_SYNC_ENABLED_LOADER = 10;

    private SwitchPreferenceCompat locationSyncPreference;

    private ListPreference appearanceThemePreference;

    private GoogleApiClient googleApiClient;

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    // Set once the password has been entered in the password settings screen,
    // which unlocks the preferences
    private boolean passwordEntered = false;

    // Call back onAccountRemoved method in the activity
    private void handleAccountRemoved() {
        Log.d(TAG, "accountManagerCallback: ACCOUNT REMOVED");
        // The host activity must implement AccountRemovedListener, or this cast throws. getActivity() is
        // null once the fragment is detached, so nothing is notified then.
        AccountRemovedListener accountRemovedListener = (AccountRemovedListener) getActivity();
        if (accountRemovedListener != null) {
            accountRemovedListener.onAccountRemoved();
        }
    }

    // Relaunch the app from its launch activity, clearing the current task
    private void restartApp() {
        Context context = getContext();
        // Relaunches this app's own launch activity so a new theme or service mode is applied from
        // a fresh start.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        // Unbind the shared preference listener
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // See if the request code is for permission setup
        if (requestCode == RC_LOCATION_PERMISSION) {
            // If a permission has been granted to us, immediately update our state
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Attempt to turn on location tracking
                requestLocationUpdates();

            } else {
                // Reset the toggle
                locationSyncPreference.setChecked(false);

                View view = getView();
                // getView() is null when the fragment has no view, so no message can be shown. The
                // toggle has still been reset.
                if (view == null) return;

                // This is our last resort - show a message that this feature won't work
                // without location permissions granted
                Snackbar.make(view, R.string.location_permission_rationale, Snackbar.LENGTH_LONG).show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        updatePreferenceAvailability();

        // Set up a listener whenever a key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client connects here, and onStop() disconnects it only if it is connected.
        // requestLocationUpdates() depends on that connected state.
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }

        super.onStop();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        int prefsResource;

        // Mandown mode loads a different preference XML. Every key looked up later with findPreference()
        // must exist in the XML that is loaded, or the lookup returns null.
        if (PreferenceStore.isMandownMode(getContext())) {
            prefsResource = R.xml.preferences_mandown;
        } else {
            prefsResource = R.xml.preferences;
        }

        addPreferencesFromResource(prefsResource);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // On suspension the client reconnects at once, whatever the cause.
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Do nothing
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here, before onResume() registers it. Key strings must match the preference XML keys
        // exactly.
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
                // The key is null when the whole store is cleared (the account deleted).
                // Toggle the service
                if ("location_syncing_key".equals(key)) {
                    toggleLocationSyncing();
                } else if ("location_sync_frequency_key".equals(key)) {
                    LocationService.changeFrequency(getContext());
                } else if ("appearance_theme_key".equals(key)
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    showThemeChangeDialog();
                } else if ("service_mode_key".equals(key)) {
                    showServiceModeDialog();
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RC_PASSWORD_SETTINGS is the request code used by openPasswordSettings(). An OK result
        // here unlocks the locked preferences.
        if (requestCode == RC_PASSWORD_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                // The password has been entered - unlock the preferences
                passwordEntered = true;
                refreshPreferenceStates();
            }
        } else if (requestCode == RC_GET_PLAY_SERVICES
                || requestCode == RC_UPDATE_PLAY_SERVICES) {
            // Result from the Google Play Services activity
            Log.i(TAG, "Google Play Services result: " + resultCode);
        } else if (requestCode == RC_CHECK_LOCATION_SETTINGS) {
            // Defaults to unknown/disabled
            String result = "gps_setup_unknown";

            // Any result code other than OK or CANCELED stays "gps_setup_unknown", which
            // handleGpsSetupResult treats as a failure.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    result = "gps_setup_success";
                    break;

                case Activity.RESULT_CANCELED:
                    result = "gps_setup_denied";
                    break;
            }

            // Handle successes/failure in a unified way
            handleGpsSetupResult(result);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.getErrorCode());

        // Check if the error can be resolved
        if (connectionResult.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(), RC_UPDATE_PLAY_SERVICES);

            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "SendIntentException occurred: " + e);

            }
        } else {
            // Display notification
            PlayServicesDialogs.ensurePlayServices(getActivity(), RC_GET_PLAY_SERVICES);
        }
    }

    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
        // Only the location-sync loader id is served. Any other id yields null.
        if (id == LOCATION_SYNC_ENABLED_LOADER) {
            return new BooleanPreferenceLiveData(getContext(),
                    "location_sync_enabled_key");
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences are looked up after creation, because onCreatePreferences has inflated the XML by then.
        locationSyncPreference = findPreference("location_syncing_key");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            appearanceThemePreference = findPreference("appearance_theme_key");
        }

        bindPreferenceClickListeners();

        buildGoogleApiClient();

        // This runs before the change listener is registered in onResume(). Toggles written here do not
        // trigger toggleLocationSyncing.
        updateLocationPreferences();
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) {
        // Not used
    }

    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
        //  Callback for when the loader detects a change in location service
        int id = loader.getId();
        if (id == LOCATION_SYNC_ENABLED_LOADER) {
            updateLocationPreferences();

            // The loader is destroyed after its first delivery, so each startLocationSyncLoader()
            // call refreshes the UI once.
            LoaderManager.getInstance(this).destroyLoader(LOCATION_SYNC_ENABLED_LOADER);
        }
    }

    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.getStatus();

        String result = "gps_setup_unknown";

        // Unlisted status codes return without touching the toggle or showing a message.
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                result = "gps_setup_success";
                break;

            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // Show the dialog by calling startResolutionForResult()
                    // and check the result in onActivityResult().
                    status.startResolutionForResult(getActivity(), RC_CHECK_LOCATION_SETTINGS);

                    // Stop further execution - the result will be handled upon return from the
                    // Activity
                    return;

                } catch (IntentSender.SendIntentException e) {
                    // Ignore the error.

                }
                // If the resolution intent cannot be sent, the result stays unknown and is handled
                // as a failure.
                break;

            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                result = "gps_setup_denied";
                break;

            default:
                return;
        }

        // Handle successes/failure in a unified way
        handleGpsSetupResult(result);
    }

    public void openPasswordSettings() {
        Intent intent = new Intent(getContext(), PasswordSettingsActivity.class);
        startActivityForResult(intent, RC_PASSWORD_SETTINGS);
    }

    // Starts the loader that watches whether location sync is enabled
    public void startLocationSyncLoader() {
        LoaderManager.getInstance(this).initLoader(LOCATION_SYNC_ENABLED_LOADER, null, this);
    }

    // Whether the preferences are locked behind a password that has not been entered yet
    private boolean isSettingsLocked() {
        // True while the settings lock is enabled and no OK result has come back from the password
        // screen. passwordEntered is not saved, so a recreated fragment starts locked again.
        return PreferenceStore.isLockEnabledSettings(getContext()) && !passwordEntered;
    }

    // Initialise the GoogleApiClient used to check the location settings
    private void buildGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getContext());
        builder.addApi(LocationServices.API);

        // Set listener for deciding what to do on connection failures
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        googleApiClient = builder.build();
    }

    private void requestLocationUpdates() {
        // Checking the settings needs a connected client. Otherwise the toggle is reverted and the
        // user is told Play Services failed.
        if (googleApiClient.isConnected()) {
            // Check that the location settings allow high accuracy, asking the user
            // to change them if needed
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder locationBuilder
                    = new LocationSettingsRequest.Builder();
            locationBuilder.addLocationRequest(locationRequest);
            locationBuilder.setNeedBle(true);

            LocationSettingsRequest settingsRequest = locationBuilder.build();

            // The outcome arrives asynchronously in onResult().
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                    settingsRequest).setResultCallback(this);

        } else {
            // Reset the toggle
            locationSyncPreference.setChecked(false);

            View view = getView();
            if (view == null) return;

            // This is our last resort - show a message that the GPS tracking feature won't work
            // without Play Services
            Snackbar.make(view, R.string.play_services_error_occurred, Snackbar.LENGTH_LONG).show();
        }
    }

    private void requestLocationPermission() {
        // True after an earlier denial. In that case the toggle is reset and the request is only
        // re-sent when the user taps the snackbar action.
        if (shouldShowRequestPermissionRationale(LOCATION_PERMISSION)) {
            // Reset the toggle
            locationSyncPreference.setChecked(false);

            View view = getView();
            if (view == null) return;

            // Show the rationale
            Snackbar snackbar = Snackbar.make(view,
                    R.string.location_permission_rationale, Snackbar.LENGTH_INDEFINITE);

            // Prompt the user when clicking the accept button
            snackbar.setAction(R.string.location_permission_rationale_action,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SettingsFragment.this.requestPermissions(new String[]{
                                    LOCATION_PERMISSION
                            }, RC_LOCATION_PERMISSION);
                        }
                    });
            snackbar.show();
        } else {
            // Request the permission - this will be asked from the user and the results will be
            // handled in the onRequestPermissionsResult() callback
            requestPermissions(new String[]{
                    LOCATION_PERMISSION
            }, RC_LOCATION_PERMISSION);
        }
    }

    // Lock the preferences while the password has not been entered
    private void updatePreferenceAvailability() {
        if (isSettingsLocked()) {
            disableDependentPreferences();
        }
    }

    // Removes this app's accounts from the device
    private void removeAllAccounts() {
        AccountManager accountManager = AccountManager.get(getContext());
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        // Iterates only this app's ACCOUNT_TYPE accounts. With no accounts nothing happens and the
        // listener is never called.
        for (final Account account : accounts) {
            accountManager.getAuthToken(account, AUTH_TOKEN_TYPE, null, false,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            accountManager.clearPassword(account);
                            try {
                                accountManager.invalidateAuthToken(ACCOUNT_TYPE,
                                        future.getResult().getString(AccountManager.KEY_AUTHTOKEN));
                            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                                Crashlytics.logException(e);
                            }

                            removeAccount(account, accountManager);
                        }
                    }, null);
        }
    }

    private void handleGpsSetupResult(String result) {
        // Any value other than "gps_setup_success" takes the failure path.
        if (result.equals("gps_setup_success")) {
            locationSyncPreference.setChecked(true);

            // The battery optimization warning is shown before the service starts.
            DeviceInfo.showBatteryOptimizationWarning(getContext());

            LocationService.start(getContext());

        } else {
            locationSyncPreference.setChecked(false);

            View view = getView();
            if (view == null) return;

            // Show a message that the GPS tracking feature won't work
            // without location and accuracy settings granted
            Snackbar.make(view, R.string.location_accuracy_needed, Snackbar.LENGTH_LONG).show();
        }
    }

    private void disableDependentPreferences() {
        PreferenceGroup screen = getPreferenceScreen();

        Preference preference;
        // findPreference returns null for a missing key, so each of these keys must be present in the loaded
        // XML.
        preference = screen.findPreference("photo_resolution_key");
        preference.setEnabled(false);

        preference = screen.findPreference("appearance_theme_key");
        preference.setEnabled(false);

        preference = screen.findPreference("block_readings_no_service_key");
        preference.setEnabled(false);

        preference = screen.findPreference("service_mode_key");
        preference.setEnabled(false);

        preference = screen.findPreference("alert_devices_intent_key");
        preference.setEnabled(false);

        preference = screen.findPreference("action_delete_account_key");
        preference.setEnabled(false);

        // location_sync_frequency_key is left unchanged by the lock.
        locationSyncPreference.setEnabled(false);
    }

    private void toggleLocationSyncing() {
        if (PreferenceStore.isLocationTracking(getContext())) {
            // Make sure we have already obtained location permissions before continuing
            checkLocationPermission();
        } else {
            LocationService.stop(getContext());
        }
    }

    // Update the UI depending on location setting
    private void updateLocationPreferences() {
        PreferenceGroup screen = getPreferenceScreen();

        Preference preference;

        // In mandown mode only the frequency preference is changed. The sync toggle's title and
        // state are not touched here.
        if (PreferenceStore.isMandownMode(getContext())) {
            // In mandown mode, the location sync frequency is turned off
            preference = screen.findPreference("location_sync_frequency_key");
            preference.setEnabled(false);

        } else {
            if (PreferenceStore.isServiceMode(getContext())) {
                preference = screen.findPreference("block_readings_no_service_key");
                preference.setEnabled(false);

            } else if (!isSettingsLocked()) {
                preference = screen.findPreference("block_readings_no_service_key");
                preference.setEnabled(true);
            }

            if (PreferenceStore.isLocationSyncEnabled(getContext())) {
                locationSyncPreference.setTitle(R.string.location_sync_title);

                // The preference is only enabled when the lock is not active, so a refresh never
                // undoes disableDependentPreferences().
                if (!isSettingsLocked()) {
                    locationSyncPreference.setEnabled(true);
                }
            } else {
                locationSyncPreference.setTitle(R.string.location_sync_disabled_title);

                locationSyncPreference.setEnabled(false);

                // Reset button to default state of switched off
                locationSyncPreference.setChecked(false);
            }
        }
    }

    private void showThemeChangeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.appearance_theme_apply_alert_title));
        builder.setMessage(getString(R.string.appearance_theme_apply_alert_message));

        builder.setPositiveButton(getString(R.string.restart_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Change the delegate theme
                        AppCompatDelegate.setDefaultNightMode(PreferenceStore
                                .getAppearanceTheme(getContext())
                                .equals("dark")
                                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO
                        );

                        // Restart the app to apply the theme
                        restartApp();
                    }
                });

        builder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String currentTheme = PreferenceStore.getAppearanceTheme(getContext());

                        // Temporarily disable the shared preference listener while reverting the theme
                        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
                        appearanceThemePreference.setValue(
                                currentTheme.equals("dark")
                                        ? "light"
                                        : "dark");
                        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void checkLocationPermission() {
        // First check for if we are running > M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                &&
                // This is a runtime permission in Android SDK M+
                getActivity().checkSelfPermission(
                        LOCATION_PERMISSION)
                        != PackageManager.PERMISSION_GRANTED) {

            requestLocationPermission();

        } else {
            // If we are running M+, we already have the right permission, otherwise
            // we are running pre M and thus already have the right permissions
            requestLocationUpdates();

        }
    }

    private void refreshPreferenceStates() {
        // Re-enable the preferences once the password has been entered
        PreferenceGroup screen = getPreferenceScreen();

        Preference preference;

        preference = screen.findPreference("photo_resolution_key");
        preference.setEnabled(true);

        preference = screen.findPreference("appearance_theme_key");
        preference.setEnabled(true);

        preference = screen.findPreference("service_mode_key");
        preference.setEnabled(true);

        preference = screen.findPreference("alert_devices_intent_key");
        preference.setEnabled(true);

        preference = screen.findPreference("action_delete_account_key");
        preference.setEnabled(true);

        if (PreferenceStore.isLocationSyncEnabled(getContext())) {
            locationSyncPreference.setEnabled(true);
        } else {
            locationSyncPreference.setEnabled(false);
        }

        boolean isServiceMode = PreferenceStore.isServiceMode(getContext());

        preference = screen.findPreference("block_readings_no_service_key");
        // Service mode always keeps block_readings_no_service_key disabled, including after an
        // unlock.
        if (isServiceMode) {
            preference.setEnabled(false);
        } else {
            preference.setEnabled(true);
        }
    }

    private void showServiceModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.multi_service_apply_alert_title));
        builder.setMessage(getString(R.string.multi_service_apply_alert_message));

        builder.setPositiveButton(getString(R.string.restart_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        restartApp();
                    }
                });

        builder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    private void bindPreferenceClickListeners() {
        Preference preference = findPreference("alert_devices_intent_key");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAlertApp();
                // Returning false lets the preference's default click handling run as well.
                return false;
            }
        });

        preference = findPreference("action_delete_account_key");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showDeleteAccountDialog();
                return false;
            }
        });
    }

    private void openAlertApp() {
        PackageManager pm = getActivity().getPackageManager();
        try {
            // First check if it's already installed
            pm.getPackageInfo("com.peltatix.android.proxyalert",
                    PackageManager.GET_ACTIVITIES);

            startActivity(pm.getLaunchIntentForPackage("com.peltatix.android.proxyalert"));
        } catch (PackageManager.NameNotFoundException e) {
            try {
                // Otherwise attempt to open the Play Store app
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + "com.peltatix.android.proxyalert")));
            } catch (ActivityNotFoundException anfe) {
                // Otherwise load it using the browser
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + "com.peltatix.android.proxyalert")));
            }
        }
    }

    private void removeAccount(Account account, AccountManager accountManager) {
        // Handle removing accounts
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            accountManager.removeAccount(account, getActivity(),
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> result) {
                            try {
                                // Any non-null result counts as removed and notifies the activity.
                                if (result.getResult() != null) {
                                    handleAccountRemoved();
                                }
                            } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                                // Failures are only reported to Crashlytics. The activity is not
                                // notified.
                                Crashlytics.logException(e);
                            }
                        }
                    }, null);
        } else {
            accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> result) {
                    try {
                        if (result.getResult() != null) {
                            handleAccountRemoved();
                        }
                    } catch (OperationCanceledException | IOException | AuthenticatorException e) {
                        Crashlytics.logException(e);
                    }
                }
            }, null);
        }
    }

    private void showDeleteAccountDialog() {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(getContext());
        dialogBuilder.setTitle(getString(R.string.warning));
        dialogBuilder.setMessage(getString(R.string.remove_account_summary));

        dialogBuilder.setPositiveButton(getString(R.string.delete_account),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAllAccounts();
                    }
                });

        dialogBuilder.setNegativeButton(getString(android.R.string.cancel),
                null);

        Dialog dialog = dialogBuilder.create();
        // Touching outside the dialog does not dismiss it, so an accidental tap cannot close it
        // without a choice.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public interface AccountRemovedListener {
        void onAccountRemoved();
    }
}
