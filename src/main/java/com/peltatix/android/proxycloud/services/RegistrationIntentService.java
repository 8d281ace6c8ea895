/*
 * Chains asynchronous account-manager, push and network calls. onHandleIntent looks up accounts of
 * one type; with exactly one, an auth token is requested, then registerDevice either reuses the
 * stored push registration or gets one through NotificationHubHelper, and submitLicence2 posts the
 * licence with Retrofit. A successful, OK reply updates the account's user data and
 * PreferenceStore settings, and only then are the push ids saved to GcmPrefs.
 */
package com.peltatix.android.proxycloud.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.peltatix.android.proxycloud.account.AccountHelper;
import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.Tracker;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.gcm.GcmPrefs;
import com.peltatix.android.proxycloud.gcm.NotificationHubHelper;
import com.peltatix.android.proxycloud.gcm.NotificationHubHelper.TokenListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registers the device for push notifications and submits the licence for the single
 * account of this app.
 */
public class RegistrationIntentService extends IntentService {

  /**
   * Set in onCreate and used by callbacks that can run after onHandleIntent has returned.
   */
  private AccountManager accountManager;

  public RegistrationIntentService() {
    super("RegIntentService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    accountManager = AccountManager.get(this);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // With a null handler the callback runs on the main thread after this method returns, by which
    // time IntentService may already have stopped itself.
    if (intent != null) {

      accountManager.getAccountsByTypeAndFeatures(
          "com.peltatix.proxycloud",
          null,
          accountManagerFuture -> onAccountsResult(accountManagerFuture),
          null);
    }
  }

  private void registerDevice(final Account account, final String authToken) {
    // A valid stored registration skips the hub step and reuses both stored ids.
    if (GcmPrefs.isRegistered(this)) {
      submitLicence2(account, authToken, GcmPrefs.getGcmToken(this),
          GcmPrefs.getHubRegistrationId(this));
    } else {
      NotificationHubHelper hubHelper = new NotificationHubHelper(this);

      TokenListener tokenListener = new TokenListener() {
        @Override
        public void onTokenReceived(String gcmToken, String hubRegistrationId) {
          // May run on the AsyncTask worker thread; submitLicence2 only enqueues the request, so
          // it returns at once.
          submitLicence2(account, authToken, gcmToken, hubRegistrationId);
        }

        @Override
        public String getUserImei() {
          return accountManager.getUserData(account, "userImei");
        }

        @Override
        public void onException(Exception e) {
          Crashlytics.logException(e);
          // The licence is still sent without push ids; GcmPrefs then saves nulls, which
          // isRegistered reports as unregistered, so the next run tries the hub again.
          submitLicence2(account, authToken, null, null);
        }

        @Override
        public void onTokenUnavailable() {
          submitLicence2(account, authToken, null, null);
        }
      };

      hubHelper.refreshToken(tokenListener);
    }
  }

  private void submitLicence2(Account account, String authToken, String gcmToken, String azureToken) {
    // The imei comes from the account's user data; gcmToken is not sent, only carried on to
    // handleLicenceResponse.
    String imei = accountManager.getUserData(account, "userImei");

    ProxyCloudApiClient client = ApiFactory.createService(ProxyCloudApiClient.class);
    client.submitLicence(authToken, imei, azureToken).enqueue(new Callback<Tracker>() {
      @Override
      public void onResponse(Call<Tracker> call, Response<Tracker> response) {
        // Unsuccessful replies change nothing, leaving GcmPrefs as it was.
        if (response.isSuccessful()) {
          handleLicenceResponse(response, account, gcmToken, azureToken);
        }
      }

      @Override
      public void onFailure(Call<Tracker> call, Throwable t) {
        Crashlytics.logException(t);
      }
    });
  }

  private void requestAuthToken(Account account) {
    AccountManagerCallback<Bundle> callback =
        future -> onAuthTokenResult(account, future);

    // The overload with an options Bundle exists from ICE_CREAM_SANDWICH on; both ask for no
    // notification on auth failure, so a missing token simply yields a result without
    // KEY_AUTHTOKEN.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      accountManager.getAuthToken(account, "Normal access", null, false,
          callback, null);
    } else {
      accountManager.getAuthToken(account, "Normal access", false,
          callback, null);
    }
  }

  private void onAuthTokenResult(Account account, AccountManagerFuture future) {
    try {
      Bundle result = (Bundle) future.getResult();
      String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);
      // A null token ends the chain; the account is marked authenticated only after registerDevice
      // has been started with a token.
      if (authToken != null) {
        registerDevice(account, authToken);
        AccountHelper.markAuthenticated(account);
      }
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  private void onAccountsResult(AccountManagerFuture future) {
    try {
      Account[] accounts = (Account[]) future.getResult();
      // Any count other than one ends the chain after logging.
      if (accounts.length == 1) {
        Account account = accounts[0];
        requestAuthToken(account);
      } else {
        Log.e("RegIntentService", "more than one account");
      }
    } catch (Exception e) {
      Crashlytics.logException(e);
    }
  }

  private void handleLicenceResponse(Response<Tracker> response, Account account, String gcmToken,
      String azureToken) {

    String oldTrackerId = accountManager.getUserData(account, "userTrackerId");
    String oldTrackerName = accountManager.getUserData(account, "userTrackerName");

    // Body of a successful reply; isOk decides whether any setting is changed.
    Tracker tracker = response.body();

    if (tracker.isOk()) {
      String newTrackerId = tracker.getTrackerId();
      // Account data is rewritten only when the value differs.
      if (!oldTrackerId.equals(newTrackerId)) {
        accountManager.setUserData(account, "userTrackerId", newTrackerId);
      }

      String newTrackerName = tracker.getTrackerName();
      if (!oldTrackerName.equals(newTrackerName)) {
        accountManager.setUserData(account, "userTrackerName", newTrackerName);
      }

      // The first true flag wins, checked in the order cleaning, mandown, maintenance; none gives
      // normal.
      if (tracker.isCleaningMode()) {
        accountManager.setUserData(account, "userMode", "cleaning");
      } else if (tracker.isMandownMode()) {
        accountManager.setUserData(account, "userMode", "mandown");
      } else if (tracker.isMaintenanceMode()) {
        accountManager.setUserData(account, "userMode", "maintenance");
      } else {
        accountManager.setUserData(account, "userMode", "normal");
      }

      applyTrackerSettings(gcmToken, azureToken, tracker);
    }
  }

  private void applyTrackerSettings(String gcmToken, String azureToken, Tracker tracker) {
    boolean isGpsEnabled = tracker.hasGps();
    PreferenceStore.setLocationSyncEnabled(this, isGpsEnabled);

    // GPS off stops a running location service; GPS on does not start it here.
    if (!isGpsEnabled) {
      LocationService.stop(this);
    }

    if (tracker.getTimeStamp() > 0) {
      // Drift is server time minus device time: a stamp of 10000 against a device time of 9000
      // stores 1000; a stamp of 0 or less keeps the old drift.
      long time = tracker.getTimeStamp() - System.currentTimeMillis();
      PreferenceStore.setDriftTime(this, time);
    }

    PreferenceStore.setLicenceId(this, tracker.getId());
    PreferenceStore.setCleaningMode(this, tracker.isCleaningMode());
    PreferenceStore.setMaintenanceMode(this, tracker.isMaintenanceMode());
    PreferenceStore.setMandownMode(this, tracker.isMandownMode());
    PreferenceStore.setContractChooseMode(this, tracker.isContractSelectionTagMode()
        ? "Tag" : "List");

    PreferenceStore.setLockEnabledSettings(this, tracker.hasHiddenSettings());
    PreferenceStore.setLockPassword(this, tracker.getSettingsPassword());

    PreferenceStore.setMandownOff(this, tracker.getMandownOff());
    PreferenceStore.setMandownWarn(this, tracker.getMandownWarnAlarm());

    PreferenceStore.setPro(this, tracker.isPro());
    PreferenceStore.setValidationPassword(this, tracker.getValidationPassword());

    // Saved last, so the push ids count as registered only after the server returned an OK
    // tracker.
    GcmPrefs.save(this, gcmToken, azureToken);
  }
}
