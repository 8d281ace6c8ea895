/*
 * Refreshes the device's licence settings from the server on each sync, and removes the account
 * when the server reports it is no longer valid. onPerformSync reads a token, the stored IMEI, the
 * stored tracker id and name and the push registration id, then calls submitLicence synchronously.
 * An OK tracker is written into account user data and PreferenceStore through updateLocalAccount
 * and applyLicence, and a tracker that is not OK starts account removal. Removal finishes in a
 * callback that, when it succeeded, stops location tracking, deletes stored locations and informs
 * the listener. A component that binds gets this adapter through LocalBinder and attaches that
 * listener.
 */
package com.peltatix.android.proxycloud.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.Tracker;
import com.peltatix.android.proxycloud.data.LocationContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.gcm.GcmPrefs;
import com.peltatix.android.proxycloud.services.LocationService;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

public class SettingSyncAdapter extends AbstractThreadedSyncAdapter {

    private final AccountManager accountManager;
    private final Context context;
    /**
     * getBinder returns this so a bound component can reach this instance and register its
     * listener.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Set only through setListener; while it is null, account removal is reported to no one.
     */
    private InactiveAccountListener listener;

    public SettingSyncAdapter(Context context) {
        super(context, true);
        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        this.context = context;
    }

    private void handleRemovalResult(AccountManagerFuture future) {
        try {
            // On API 22 and up the removal future yields a Bundle whose KEY_BOOLEAN_RESULT says
            // whether the account was removed. The callback fires only after the request
            // completes, so getResult returns at once.
            Bundle bundle = (Bundle) future.getResult();
            if (bundle.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                clearLocalData();
                notifyInactive("inactive_account");
            }
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            Log.e("SettingSyncAdapter", "handleRemovalResult: ", e);
        }
    }

    private void handleRemovalBoolean(AccountManagerFuture future) {
        try {
            // The older removal API yields a plain Boolean; what follows is the same as in
            // handleRemovalResult.
            boolean result = (Boolean) future.getResult();
            if (result) {
                clearLocalData();
                notifyInactive("inactive_account");
            }
        } catch (OperationCanceledException | IOException | AuthenticatorException e) {
            Log.e("SettingSyncAdapter", "handleRemovalBoolean: ", e);
        }
    }

    private void notifyInactive(String extra) {
        if(listener != null) {
            listener.onInactive(extra);
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void removeAccount(Account account) {
        // API 22 added the overload that takes an Activity. With a null Activity and a null
        // Handler, the result callback runs on the main thread.
        if (Build.VERSION.SDK_INT >= 22) {
            accountManager.removeAccount(account, null, this::handleRemovalResult, null);
        } else {
            accountManager.removeAccount(account, this::handleRemovalBoolean, null);
        }
    }

    private void updateLocalAccount(Tracker tracker,
                                    Account account,
                                    String oldTrackerId,
                                    String oldTrackerName) {
        // The id and name are rewritten only when they differ from the values stored before the
        // request.
        if(!oldTrackerId.equals(tracker.getTrackerId())) {
            accountManager.setUserData(account,
                    "userTrackerId",
                    tracker.getTrackerId());
        }
        if(!oldTrackerName.equals(tracker.getTrackerName())) {
            accountManager.setUserData(account,
                    "userTrackerName",
                    tracker.getTrackerName());
        }

        // Modes are exclusive here, checked in the order cleaning, mandown, maintenance, so a
        // tracker flagged for both cleaning and mandown is stored as "cleaning". applyLicence
        // still stores each flag separately in PreferenceStore.
        if(tracker.isCleaningMode()) {
            accountManager.setUserData(account, "userMode", "cleaning");
        } else if(tracker.isMandownMode()) {
            accountManager.setUserData(account, "userMode", "mandown");
        } else if(tracker.isMaintenanceMode()) {
            accountManager.setUserData(account, "userMode", "maintenance");
        } else {
            accountManager.setUserData(account, "userMode", "normal");
        }
        applyLicence(tracker);
    }

    private void applyLicence(Tracker tracker) {
        boolean gpsEnabled = tracker.hasGps();
        // When the licence has no GPS, location sync is switched off and existing location data is
        // cleared.
        PreferenceStore.setLocationSyncEnabled(getContext(), gpsEnabled);
        if(!gpsEnabled) {
            clearLocalData();
        }
        // Drift is the tracker timestamp minus the local clock, and it is stored only when the
        // timestamp is positive. For example, a stamp of 1,000,500 against a local clock of
        // 1,000,000 stores 500 ms.
        if(tracker.getTimeStamp() > 0) {
            long driftTime = tracker.getTimeStamp() - System.currentTimeMillis();
            PreferenceStore.setDriftTime(getContext(), driftTime);
        }
        PreferenceStore.setLicenceId(getContext(), tracker.getId());
        PreferenceStore.setCleaningMode(getContext(), tracker.isCleaningMode());
        PreferenceStore.setMandownMode(getContext(), tracker.isMandownMode());
        PreferenceStore.setMaintenanceMode(getContext(), tracker.isMaintenanceMode());
        // A tracker in tag-selection mode stores "Tag"; any other tracker stores "List".
        PreferenceStore.setContractChooseMode(getContext(), tracker.isContractSelectionTagMode()
                ? "Tag"
                : "List");
        PreferenceStore.setLockEnabledSettings(getContext(), tracker.hasHiddenSettings());
        PreferenceStore.setLockPassword(getContext(), tracker.getSettingsPassword());
        PreferenceStore.setMandownOff(getContext(), tracker.getMandownOff());
        PreferenceStore.setMandownWarn(getContext(), tracker.getMandownWarnAlarm());
        PreferenceStore.setPro(getContext(), tracker.isPro());
        PreferenceStore.setValidationPassword(getContext(), tracker.getValidationPassword());
    }

    private void clearLocalData() {
        // Location tracking is stopped before its rows are deleted; a failed delete is only
        // logged.
        LocationService.stop(getContext());
        try {
            context.getContentResolver().delete(LocationContract.contentUri, null, null);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    public static void requestSync(Context context) {
        AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = manager.getAccountsByType("com.peltatix.proxycloud");
        // Uses the same single-account rule as the note adapter's requestSync, but requests the
        // settings authority.
        if (accounts.length == 1) {
            Account account = accounts[0];
            Bundle bundle = new Bundle();

            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

            ContentResolver.requestSync(account,
                    "com.peltatix.android.proxycloud.setting",
                    bundle);

        } else {
            Log.i("SettingSyncAdapter", "syncImmediately: bad number of accounts");
        }
    }

    public IBinder getBinder() {
        return binder;
    }

    public class LocalBinder extends Binder {
        public SettingSyncAdapter getService() {
            return SettingSyncAdapter.this;
        }
    }

    public void setListener(InactiveAccountListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPerformSync(Account account,
                              Bundle extras,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult) {
        Log.d("SettingSyncAdapter", "onPerformSync()");
        try {
            String authToken = accountManager.blockingGetAuthToken(account,
                    "Normal access",
                    true);
            String userImei = accountManager.getUserData(account, "userImei");
            String oldTrackerId = accountManager.getUserData(account, "userTrackerId");
            String oldTrackerName = accountManager.getUserData(account, "userTrackerName");
            String registrationId = GcmPrefs.getHubRegistrationId(getContext());

            ProxyCloudApiClient client = ApiFactory.createService(ProxyCloudApiClient.class);
            Call<Tracker> call = client.submitLicence(authToken, userImei, registrationId);
            // execute blocks the sync thread until the response arrives. An unsuccessful HTTP
            // status leaves local settings and the account unchanged.
            Response<Tracker> response = call.execute();
            if(response.isSuccessful()) {
                Tracker tracker = response.body();
                if (tracker.isOk()) {
                    updateLocalAccount(tracker, account, oldTrackerId, oldTrackerName);
                } else {
                    removeAccount(account);
                }
            }

        } catch (Exception ex) {
            // Exceptions, including authentication failures, are only logged, and nothing is
            // recorded in syncResult.
            Crashlytics.logException(ex);
        }
    }

    public interface InactiveAccountListener {
        void onInactive(String message);
    }
}
