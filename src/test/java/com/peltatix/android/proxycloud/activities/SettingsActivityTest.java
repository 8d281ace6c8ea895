/*
 * Exercises the settings screen under Robolectric across five flows: the password lock that
 * enables preferences, deleting the app's account, the dark theme, the location tracking switch,
 * and a licence refused during a settings sync. Before each test, addAccount registers an account
 * of type com.peltatix.proxycloud holding a licence token and an IMEI. Activities are launched
 * through start, which records their controllers so that endActivities can close them and reset
 * the night mode after each test. Preferences are looked up by key on the SettingsFragment in
 * settings_container. Dialogs are confirmed through their positive button, and the main looper is
 * idled afterwards.
 */
package com.peltatix.android.proxycloud.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.material.textfield.TextInputLayout;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.account.authenticator.AuthenticatorActivity;
import com.peltatix.android.proxycloud.backend.BackendStandIn;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.fragments.SettingsFragment;
import com.peltatix.android.proxycloud.services.LocationService;
import com.peltatix.android.proxycloud.services.SettingSyncService;
import com.peltatix.android.proxycloud.sync.SettingSyncAdapter;
import com.peltatix.android.proxycloud.testing.ShadowAccountManagerHost;
import com.peltatix.android.proxycloud.testing.ShadowGoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AppCompat recreates every live activity of the JVM on a night-mode change, those other test
 * classes left too: instrumentedPackages (androidx is instrumented anyway) gives this class its own
 * sandbox, and each test ends its own activities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGoogleApiAvailability.class, ShadowAccountManagerHost.class},
        instrumentedPackages = "androidx.appcompat")
public class SettingsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Account account = new Account("worker", "com.peltatix.proxycloud");
    // Only start adds to this list, and every controller in it is closed after the test.
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void addAccount() {
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(account, "secret", null);
        // This licence token is what the refused-licence test expects the backend to have
        // received.
        accountManager.setAuthToken(account, "Normal access", "licence-key");
        accountManager.setUserData(account, "userImei", "imei-1");
    }

    @Test
    public void lockedSettingsOpenOnlyWithTheRightPassword() {
        // With the lock on, opening settings asks for the password through startActivityForResult.
        // The protected preferences stay disabled until a matching result comes back.
        PreferenceStore.setLockEnabledSettings(app, true);
        PreferenceStore.setLockPassword(app, "4711");
        SettingsActivity settings = start(SettingsActivity.class, null);
        // Robolectric records started activities without launching them, so the request intent is
        // taken from the shadow and the password screen is started with it by hand.
        Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
        PasswordSettingsActivity password = start(PasswordSettingsActivity.class, ask);

        // A wrong code keeps the password screen open, sets wrong_password as the input's error
        // and leaves the preferences disabled.
        type(password, "1234");
        assertFalse(password.isFinishing());
        assertEquals(password.getString(R.string.wrong_password),
                ((TextInputLayout) password.findViewById(R.id.password_text_input)).getError().toString());
        assertFalse(preference(settings, "photo_resolution_key").isEnabled());
        assertFalse(preference(settings, "action_delete_account_key").isEnabled());

        // The right code finishes the password screen. Handing its result back with receiveResult
        // is the step that enables the preferences, so the asserts must come after it.
        type(password, "4711");
        assertTrue(password.isFinishing());
        shadowOf(settings).receiveResult(ask, shadowOf(password).getResultCode(), shadowOf(password).getResultIntent());
        assertTrue(preference(settings, "photo_resolution_key").isEnabled());
        assertTrue(preference(settings, "action_delete_account_key").isEnabled());
        assertTrue(preference(settings, "block_readings_no_service_key").isEnabled());
    }

    @Test
    public void deletingTheAccountRemovesItWithTheWorkersStateAndLeadsToTheLogin() {
        // Employee and active-service state are stored first, so the test can check that deletion
        // clears both.
        PreferenceStore.setEmployee(app, "0x0a0b", "Ann Smith", "ann", 1);
        PreferenceStore.setActiveService(app, "0xc0ffee", "ACME", "Main hall", 7);
        // An account of another type is added to show that deletion removes only this app's
        // account and leaves the other's password intact.
        Account mail = new Account("ann@example.com", "com.example.mail");
        AccountManager.get(app).addAccountExplicitly(mail, "other", null);
        SettingsActivity settings = start(SettingsActivity.class, null);
        preference(settings, "action_delete_account_key").performClick();
        // Confirms the deletion dialog; positiveButton also runs the work queued on the main
        // looper before the asserts.
        positiveButton();

        // another app's account stays as it was
        assertEquals(Arrays.asList(mail), Arrays.asList(AccountManager.get(app).getAccounts()));
        assertEquals("other", AccountManager.get(app).getPassword(mail));
        assertNull(PreferenceStore.getEmployeeTag(app));
        assertNull(PreferenceStore.getActiveServiceContractTag(app));
        // Deletion starts MainActivity and finishes settings. Starting that MainActivity with no
        // account left must lead straight to AuthenticatorActivity.
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(settings.isFinishing());
        start(MainActivity.class, restart);
        assertEquals(AuthenticatorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theDarkThemeSetsTheNightModeAndRestarts() {
        SettingsActivity settings = start(SettingsActivity.class, null);
        ((ListPreference) preference(settings, "appearance_theme_key")).setValue("dark");
        // The theme change asks for confirmation in a dialog. Once it is confirmed, the default
        // night mode becomes MODE_NIGHT_YES and MainActivity is started.
        positiveButton();

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTrackingSwitchStartsTheLocationService() {
        // a licence with GPS
        PreferenceStore.setLocationSyncEnabled(app, true);
        // The switch is asserted enabled only with both in place: location sync allowed in the
        // store and fine location granted before the activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity settings = start(SettingsActivity.class, null);
        SwitchPreferenceCompat tracking = (SwitchPreferenceCompat) preference(settings, "location_syncing_key");
        assertTrue(tracking.isEnabled());
        tracking.performClick();

        // Play services' part: the location settings allow high accuracy.
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        // onResult is called by hand with a SUCCESS status, the answer a location settings check
        // gives when high accuracy is allowed.
        fragment.onResult(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS), null));

        // the last service intent (without a connected client the click itself reset the switch)
        Intent started = shadowOf(app).getNextStartedService();
        // Drains the started-service queue so that only the last intent is kept, and that intent
        // must be LocationService's start action.
        while (shadowOf(app).peekNextStartedService() != null) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        assertEquals(LocationService.ACTION_START_SERVICE, started.getAction());
    }

    @Test
    public void aRefusedLicenceRemovesTheAccountAndTheMainScreenAsksForTheLogin() throws Exception {
        BackendStandIn backend = BackendStandIn.start(0, "stubs/backend/data.json");
        // The backend serves the data file given, and its URL becomes the API base, as the
        // MockWebServer URL does in the other tests.
        System.setProperty("proxycloud.api.url", backend.url());
        // The system's part: a bind with SETTING_SYNC_INFO reaches the settings sync's own binder.
        Intent bind = new Intent("com.peltatix.android.proxycloud.SETTING_SYNC_INFO").setClass(app, SettingSyncService.class);
        SettingSyncService service = Robolectric.buildService(SettingSyncService.class, bind).create().get();
        // The same binder is later cast to SettingSyncAdapter.LocalBinder to run a sync directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(app, SettingSyncService.class), service.onBind(bind));
        start(MainActivity.class, null);
        // MainActivity is started first so that it is alive when the licence is refused. Clearing
        // its own launches makes the next started activity the one the sync causes.
        shadowOf(app).clearNextStartedActivities();

        ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient("com.peltatix.android.proxycloud.setting");
        ((SettingSyncAdapter.LocalBinder) service.onBind(bind)).getService().onPerformSync(account, new Bundle(),
                "com.peltatix.android.proxycloud.setting", client, new SyncResult());
        // Runs what the sync posted to the main thread, after which the account is gone and the
        // login screen has been started.
        ShadowLooper.idleMainLooper();

        // submitted("licence") lists the licence requests the backend received; the first one must
        // carry the token stored in addAccount.
        assertEquals("licence-key", backend.submitted("licence").get(0).get("licence"));
        assertEquals(0, AccountManager.get(app).getAccounts().length);
        assertEquals(AuthenticatorActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        backend.stop();
    }

    // @After runs even when a test fails. It closes every activity start launched and resets the
    // process-wide default night mode so that it does not carry into the next test.
    @After
    public void endActivities() {
        started.forEach(ActivityController::close);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    // setup drives the activity to the resumed, visible state. The controller is kept so that
    // endActivities can close it.
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    // Preferences live on the fragment in settings_container, not on the activity. findPreference
    // gives null for a key the fragment does not have.
    private static Preference preference(SettingsActivity settings, String key) {
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings_container);
        return fragment.findPreference(key);
    }

    private static void type(Activity password, String text) {
        ((EditText) password.findViewById(R.id.password_edit_text)).setText(text);
        // the dialog's OK button, after Cancel
        ViewGroup buttons = (ViewGroup) ((ViewGroup) password.findViewById(R.id.password_text_input).getParent()).getChildAt(1);
        buttons.getChildAt(1).performClick();
    }

    // This acts on the latest dialog shown anywhere, so it must follow right after the action that
    // opens the dialog in question.
    private static void positiveButton() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }
}
