package com.peltatix.android.proxycloud.fragments;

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

import c.m.a.a;
import c.m.b.c_2;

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
import com.peltatix.android.proxycloud.utils.DeviceInfo;
import com.peltatix.android.proxycloud.utils.PlayServicesDialogs;

import java.io.IOException;

/**
 * Settings screen. It also receives Play Services connection and location-settings callbacks and
 * the loader that watches whether location sync is enabled.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>, a.a_2<Boolean> {

    private static final String TAG = "SettingsFragment";

    private static final String ACCOUNT_TYPE = "com.peltatix.proxycloud";

    private static final String ACCOUNT_TOKEN = "Normal access";

    private static final String LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";

    private static final int RC_LOCATION_PERMISSION = 100;

    private static final int RC_CHECK_LOCATION_SETTINGS = 200;

    private static final int RC_UPDATE_PLAY_SERVICES = 301;

    private static final int RC_GET_PLAY_SERVICES = 302;

    private static final int PLAY_SERVICES_REQUEST = 1;

    private static final int LOCATION_SYNC_ENABLED_LOADER = 10;

    private SwitchPreferenceCompat locationSyncPreference;

    private ListPreference appearanceThemePreference;

    private GoogleApiClient googleApiClient;

    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    // Set once the password has been entered in the password settings screen,
    // which unlocks the preferences
    private boolean gpsSetupDone = false;

    // Call back onAccountRemoved method in the activity
    private void handleAccountRemoved() {
        Log.d(TAG, "accountManagerCallback: ACCOUNT REMOVED");
        // The host activity must implement AccountRemovedListener, or this cast throws. s() is
        // null once the fragment is detached, so nothing is notified then.
        AccountRemovedListener accountRemovedListener = (AccountRemovedListener) s();
        if (accountRemovedListener != null) {
            accountRemovedListener.onAccountRemoved();
        }
    }

    // Relaunch the app from its launch activity, clearing the current task
    private void restartApp() {
        Context context = z();
        // Relaunches this app's own launch activity so a new theme or service mode is applied from
        // a fresh start.
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        A1(intent);
    }

    @Override
    public void C0() {
        // Unbind the shared preference listener
        J1().j().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);

        super.C0();
    }

    @Override
    public void F0(int requestCode, String[] permissions, int[] grantResults) {
        // See if the request code is for permission setup
        if (requestCode == RC_LOCATION_PERMISSION) {
            // If a permission has been granted to us, immediately update our state
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Attempt to turn on location tracking
                requestLocationUpdates();

            } else {
                // Reset the toggle
                locationSyncPreference.D0(false);

                View view = U();
                // U() is null when the fragment has no view, so no message can be shown. The
                // toggle has still been reset.
                if (view == null) return;

                // This is our last resort - show a message that this feature won't work
                // without location permissions granted
                Snackbar.w(view, R.string.location_permission_rationale, Snackbar.LENGTH_LONG).s();
            }
        }

        super.F0(requestCode, permissions, grantResults);
    }

    @Override
    public void G0() {
        super.G0();

        updatePreferenceAvailability();

        // Set up a listener whenever a key changes
        J1().j().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    @Override
    public void I0() {
        super.I0();

        // The client connects here, and J0() disconnects it only if it is connected.
        // requestLocationUpdates() depends on that connected state.
        googleApiClient.d();
    }

    @Override
    public void J0() {
        if (googleApiClient.l()) {
            googleApiClient.f();
        }

        super.J0();
    }

    @Override
    public void O1(Bundle savedInstanceState, String rootKey) {
        int prefsResource;

        // Mandown mode loads a different preference XML. Every key looked up later with E0 or l()
        // must exist in the XML that is loaded, or the lookup returns null.
        if (PreferenceStore.isMandownMode(z())) {
            prefsResource = R.xml.preferences_mandown;
        } else {
            prefsResource = R.xml.preferences;
        }

        F1(prefsResource);
    }

    @Override
    public void b(int cause) {
        // On suspension the client reconnects at once, whatever the cause.
        googleApiClient.d();
    }

    @Override
    public void e(Bundle connectionHint) {
        // Do nothing
    }

    @Override
    public void g0(Bundle savedInstanceState) {
        super.g0(savedInstanceState);

        // Created here, before G0() registers it. Key strings must match the preference XML keys
        // exactly.
        preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
                // Toggle the service
                if (key.equals("location_syncing_key")) {
                    toggleLocationSyncing();
                } else if (key.equals("location_sync_frequency_key")) {
                    LocationService.changeFrequency(z());
                } else if (key.equals("appearance_theme_key")
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    showThemeChangeDialog();
                } else if (key.equals("service_mode_key")) {
                    showServiceModeDialog();
                }
            }
        };
    }

    @Override
    public void h0(int requestCode, int resultCode, Intent data) {
        super.h0(requestCode, resultCode, data);

        // PLAY_SERVICES_REQUEST is the request code used by openPasswordSettings(). An OK result
        // here unlocks the locked preferences.
        if (requestCode == PLAY_SERVICES_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // The password has been entered - unlock the preferences
                gpsSetupDone = true;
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
    public void i(ConnectionResult connectionResult) {
        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + connectionResult.b());

        // Check if the error can be resolved
        if (connectionResult.e()) {
            try {
                // Start an Activity that tries to resolve the error
                connectionResult.g(s(), RC_UPDATE_PLAY_SERVICES);

            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "SendIntentException occurred: " + e);

            }
        } else {
            // Display notification
            PlayServicesDialogs.show(s(), RC_GET_PLAY_SERVICES);
        }
    }

    @Override
    public c_2<Boolean> j(int id, Bundle args) {
        // Only the location-sync loader id is served. Any other id yields null.
        if (id == LOCATION_SYNC_ENABLED_LOADER) {
            return new BooleanPreferenceLiveData(z(),
                    "location_sync_enabled_key");
        }

        return null;
    }

    @Override
    public void m0(Bundle savedInstanceState) {
        super.m0(savedInstanceState);

        // The preferences are looked up after creation, because O1 has inflated the XML by then.
        locationSyncPreference = (SwitchPreferenceCompat) l("location_syncing_key");
        if (Build.VERSION.SDK_INT >= 14) {
            appearanceThemePreference = (ListPreference) l("appearance_theme_key");
        }

        bindPreferenceClickListeners();

        buildGoogleApiClient();

        // This runs before the change listener is registered in G0(). Toggles written here do not
        // trigger toggleLocationSyncing.
        updateLocationPreferences();
    }

    @Override
    public void o(c_2<Boolean> loader) {
        // Not used
    }

    @Override
    public void d(c_2<Boolean> loader, Boolean data) {
        //  Callback for when the loader detects a change in location service
        int id = loader.j();
        if (id == LOCATION_SYNC_ENABLED_LOADER) {
            updateLocationPreferences();

            // The loader is destroyed after its first delivery, so each startLocationSyncLoader()
            // call refreshes the UI once.
            G().a(LOCATION_SYNC_ENABLED_LOADER);
        }
    }

    @Override
    public void k(LocationSettingsResult locationSettingsResult) {
        Status status = locationSettingsResult.a();

        String result = "gps_setup_unknown";

        // Unlisted status codes return without touching the toggle or showing a message.
        switch (status.b()) {
            case LocationSettingsStatusCodes.SUCCESS:
                result = "gps_setup_success";
                break;

            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    // Show the dialog by calling startResolutionForResult()
                    // and check the result in onActivityResult().
                    status.f(s(), RC_CHECK_LOCATION_SETTINGS);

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
        Intent intent = new Intent(z(), PasswordSettingsActivity.class);
        C1(intent, PLAY_SERVICES_REQUEST);
    }

    // Starts the loader that watches whether location sync is enabled
    public void startLocationSyncLoader() {
        G().d(LOCATION_SYNC_ENABLED_LOADER, null, this);
    }

    // Whether the preferences are locked behind a password that has not been entered yet
    private boolean isLocationSyncActive() {
        // True while the settings lock is enabled and no OK result has come back from the password
        // screen. gpsSetupDone is not saved, so a recreated fragment starts locked again.
        return PreferenceStore.isLockEnabledSettings(z()) && !gpsSetupDone;
    }

    // Initialise the GoogleApiClient used to check the location settings
    private void buildGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(z());
        builder.a(LocationServices.API);

        // Set listener for deciding what to do on connection failures
        builder.b(this);
        builder.c(this);
        googleApiClient = builder.d();
    }

    private void requestLocationUpdates() {
        // Checking the settings needs a connected client. Otherwise the toggle is reverted and the
        // user is told Play Services failed.
        if (googleApiClient.l()) {
            // Check that the location settings allow high accuracy, asking the user
            // to change them if needed
            LocationRequest locationRequest = LocationRequest.b();
            locationRequest.e(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder locationBuilder
                    = new LocationSettingsRequest.Builder();
            locationBuilder.a(locationRequest);
            locationBuilder.c(true);

            LocationSettingsRequest settingsRequest = locationBuilder.b();

            // The outcome arrives asynchronously in k().
            LocationServices.e.a(googleApiClient,
                    settingsRequest).e(this);

        } else {
            // Reset the toggle
            locationSyncPreference.D0(false);

            View view = U();
            if (view == null) return;

            // This is our last resort - show a message that the GPS tracking feature won't work
            // without Play Services
            Snackbar.w(view, R.string.play_services_error_occurred, Snackbar.LENGTH_LONG).s();
        }
    }

    private void requestLocationPermission() {
        // True after an earlier denial. In that case the toggle is reset and the request is only
        // re-sent when the user taps the snackbar action.
        if (z1(LOCATION_PERMISSION)) {
            // Reset the toggle
            locationSyncPreference.D0(false);

            View view = U();
            if (view == null) return;

            // Show the rationale
            Snackbar snackbar = Snackbar.w(view,
                    R.string.location_permission_rationale, Snackbar.LENGTH_INDEFINITE);

            // Prompt the user when clicking the accept button
            snackbar.y(R.string.location_permission_rationale_action,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SettingsFragment.this.i1(new String[]{
                                    LOCATION_PERMISSION
                            }, RC_LOCATION_PERMISSION);
                        }
                    });
            snackbar.s();
        } else {
            // Request the permission - this will be asked from the user and the results will be
            // handled in the onRequestPermissionsResult() callback
            i1(new String[]{
                    LOCATION_PERMISSION
            }, RC_LOCATION_PERMISSION);
        }
    }

    // Lock the preferences while the password has not been entered
    private void updatePreferenceAvailability() {
        if (isLocationSyncActive()) {
            disableDependentPreferences();
        }
    }

    // Removes all accounts registered to the device
    private void removeAllAccounts() {
        AccountManager accountManager = AccountManager.get(z());
        Account[] accounts = accountManager.getAccounts();
        // Iterates every account on the device, not only ACCOUNT_TYPE ones. With no accounts
        // nothing happens and the listener is never called.
        for (final Account account : accounts) {
            accountManager.getAuthToken(account, ACCOUNT_TOKEN, null, false,
                    new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            accountManager.clearPassword(account);
                            accountManager.invalidateAuthToken(ACCOUNT_TYPE, future.toString());

                            removeAccount(account, accountManager);
                        }
                    }, null);
        }
    }

    private void handleGpsSetupResult(String result) {
        // Any value other than "gps_setup_success" takes the failure path.
        if (result.equals("gps_setup_success")) {
            locationSyncPreference.D0(true);

            // Device info is refreshed before the service starts.
            DeviceInfo.update(z());

            LocationService.start(z());

        } else {
            locationSyncPreference.D0(false);

            View view = U();
            if (view == null) return;

            // Show a message that the GPS tracking feature won't work
            // without location and accuracy settings granted
            Snackbar.w(view, R.string.location_accuracy_needed, Snackbar.LENGTH_LONG).s();
        }
    }

    private void disableDependentPreferences() {
        PreferenceGroup screen = K1();

        Preference preference;
        // E0 returns null for a missing key, so each of these keys must be present in the loaded
        // XML.
        preference = screen.E0("photo_resolution_key");
        preference.l0(false);

        preference = screen.E0("appearance_theme_key");
        preference.l0(false);

        preference = screen.E0("block_readings_no_service_key");
        preference.l0(false);

        preference = screen.E0("service_mode_key");
        preference.l0(false);

        preference = screen.E0("alert_devices_intent_key");
        preference.l0(false);

        preference = screen.E0("action_delete_account_key");
        preference.l0(false);

        // location_sync_frequency_key is left unchanged by the lock.
        locationSyncPreference.l0(false);
    }

    private void toggleLocationSyncing() {
        if (PreferenceStore.isLocationTracking(z())) {
            // Make sure we have already obtained location permissions before continuing
            checkLocationPermission();
        } else {
            LocationService.stop(z());
        }
    }

    // Update the UI depending on location setting
    private void updateLocationPreferences() {
        PreferenceGroup screen = K1();

        Preference preference;

        // In mandown mode only the frequency preference is changed. The sync toggle's title and
        // state are not touched here.
        if (PreferenceStore.isMandownMode(z())) {
            // In mandown mode, the location sync frequency is turned off
            preference = screen.E0("location_sync_frequency_key");
            preference.l0(false);

        } else {
            if (PreferenceStore.isServiceMode(z())) {
                preference = screen.E0("block_readings_no_service_key");
                preference.l0(false);

            } else if (!isLocationSyncActive()) {
                preference = screen.E0("block_readings_no_service_key");
                preference.l0(true);
            }

            if (PreferenceStore.isLocationSyncEnabled(z())) {
                locationSyncPreference.v0(R.string.location_sync_title);

                // The preference is only enabled when the lock is not active, so a refresh never
                // undoes disableDependentPreferences().
                if (!isLocationSyncActive()) {
                    locationSyncPreference.l0(true);
                }
            } else {
                locationSyncPreference.v0(R.string.location_sync_disabled_title);

                locationSyncPreference.l0(false);

                // Reset button to default state of switched off
                locationSyncPreference.D0(false);
            }
        }
    }

    private void showThemeChangeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(z());
        builder.d(false);
        builder.m(Q(R.string.appearance_theme_apply_alert_title));
        builder.g(Q(R.string.appearance_theme_apply_alert_message));

        builder.k(Q(R.string.restart_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Change the delegate theme
                        AppCompatDelegate.y(PreferenceStore
                                .getAppearanceTheme(z())
                                .equals("dark")
                                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO
                        );

                        // Restart the app to apply the theme
                        restartApp();
                    }
                });

        builder.i(Q(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        String currentTheme = PreferenceStore.getAppearanceTheme(z());

                        // Temporarily disable the shared preference listener while reverting the theme
                        J1().j().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
                        appearanceThemePreference.O0(
                                currentTheme.equals("dark")
                                        ? "light"
                                        : "dark");
                        J1().j().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
                    }
                });

        AlertDialog mAppTheme = builder.a();

        mAppTheme.show();
    }

    private void checkLocationPermission() {
        // First check for if we are running > M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                &&
                // This is a runtime permission in Android SDK M+
                s().checkSelfPermission(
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
        PreferenceGroup screen = K1();

        Preference preference;

        preference = screen.E0("photo_resolution_key");
        preference.l0(true);

        preference = screen.E0("appearance_theme_key");
        preference.l0(true);

        preference = screen.E0("service_mode_key");
        preference.l0(true);

        preference = screen.E0("alert_devices_intent_key");
        preference.l0(true);

        preference = screen.E0("action_delete_account_key");
        preference.l0(true);

        if (PreferenceStore.isLocationSyncEnabled(z())) {
            locationSyncPreference.l0(true);
        } else {
            locationSyncPreference.l0(false);
        }

        boolean isServiceMode = PreferenceStore.isServiceMode(z());

        preference = screen.E0("block_readings_no_service_key");
        // Service mode always keeps block_readings_no_service_key disabled, including after an
        // unlock.
        if (isServiceMode) {
            preference.l0(false);
        } else {
            preference.l0(true);
        }
    }

    private void showServiceModeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(z());
        builder.d(false);
        builder.m(Q(R.string.multi_service_apply_alert_title));
        builder.g(Q(R.string.multi_service_apply_alert_message));

        builder.k(Q(R.string.restart_now),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        restartApp();
                    }
                });

        builder.i(Q(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog mAppTheme = builder.a();

        mAppTheme.show();
    }

    private void bindPreferenceClickListeners() {
        Preference preference = l("alert_devices_intent_key");
        preference.s0(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                openAlertApp();
                // Returning false lets the preference's default click handling run as well.
                return false;
            }
        });

        preference = l("action_delete_account_key");
        preference.s0(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean a(Preference preference) {
                showDeleteAccountDialog();
                return false;
            }
        });
    }

    private void openAlertApp() {
        PackageManager pm = s().getPackageManager();
        try {
            // First check if it's already installed
            pm.getPackageInfo("com.peltatix.android.proxyalert",
                    PackageManager.GET_ACTIVITIES);

            A1(pm.getLaunchIntentForPackage("com.peltatix.android.proxyalert"));
        } catch (PackageManager.NameNotFoundException e) {
            try {
                // Otherwise attempt to open the Play Store app
                A1(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id="
                                + "com.peltatix.android.proxyalert")));
            } catch (ActivityNotFoundException anfe) {
                // Otherwise load it using the browser
                A1(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + "com.peltatix.android.proxyalert")));
            }
        }
    }

    private void removeAccount(Account account, AccountManager accountManager) {
        // Handle removing accounts
        if (Build.VERSION.SDK_INT >= 22) {
            accountManager.removeAccount(account, s(),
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
                                com.crashlytics.android.a.A(e);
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
                        com.crashlytics.android.a.A(e);
                    }
                }
            }, null);
        }
    }

    private void showDeleteAccountDialog() {
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(z());
        dialogBuilder.m(Q(R.string.warning));
        dialogBuilder.g(Q(R.string.remove_account_summary));

        dialogBuilder.k(Q(R.string.delete_account),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        removeAllAccounts();
                    }
                });

        dialogBuilder.i(Q(android.R.string.cancel),
                null);

        Dialog dialog = dialogBuilder.a();
        // Touching outside the dialog does not dismiss it, so an accidental tap cannot close it
        // without a choice.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public interface AccountRemovedListener {
        void onAccountRemoved();
    }
}
