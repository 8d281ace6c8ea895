/*
 * Runs the licence check in the background and reports each stage as a status bundle delivered
 * straight to the loader's listener. loadInBackground first delivers status 10, then asks
 * NotificationHubHelper for push identifiers. Its callbacks call submitLicence3, which sends the
 * key, IMEI and registration id to the server with a blocking Retrofit call. handleLicenceResponse
 * turns the reply into an error (20 with a type code), a password request (40) or, through
 * buildSuccessResult, an account bundle (30). Every delivered bundle is cached in result so
 * onStartLoading can hand it back.
 */
package com.peltatix.android.proxycloud.account.authenticator;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.loader.content.AsyncTaskLoader;

import com.peltatix.android.proxycloud.api.ApiFactory;
import com.peltatix.android.proxycloud.api.ProxyCloudApiClient;
import com.peltatix.android.proxycloud.api.tour.Tracker;
import com.peltatix.android.proxycloud.gcm.NotificationHubHelper;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Response;

class LicenceLoader extends AsyncTaskLoader<Bundle> {

    private final String imei;
    private final String licenceKey;
    /**
     * Password the user typed. It stays null unless setExpectedPassword is called, which
     * onCreateLoader does only for a non-empty password.
     */
    private String expectedPassword;
    /**
     * Last bundle delivered. onStartLoading redelivers it and starts no new load while it is set,
     * unless content changed.
     */
    private Bundle result;

    public LicenceLoader(Context context, String imei, String licenceKey) {
        super(context);
        this.imei = imei;
        this.licenceKey = licenceKey;
    }

    /**
     * Without an IMEI it reports error 21. Otherwise it blocks on the HTTP call on the thread that
     * invoked the token callback, and an IOException becomes error 23.
     */
    private void submitLicence3(final String gcmToken, final String azureRegId) {
        if (imei == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_STATUS", 20);
            bundle.putInt("KEY_ERROR_TYPE", 21);
            setResultAndDeliver(bundle);

        } else {
            ProxyCloudApiClient service = ApiFactory.createService(ProxyCloudApiClient.class);
            Call<Tracker> call = service.submitLicence(licenceKey, imei, azureRegId);

            try {
                Response<Tracker> response = call.execute();
                handleLicenceResponse(response, gcmToken, azureRegId);
            } catch (IOException e) {
                handleNetworkError(e);
            }
        }
    }

    private void buildSuccessResult(final String gcmToken, final String azureRegId, Tracker tracker) {

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_STATUS", 30);

        // The account is named after the tracker's company and carries the tracker key as its auth
        // token; the activity reads these keys back when adding the account.
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, tracker.getCompany());
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.peltatix.proxycloud");
        bundle.putString(AccountManager.KEY_AUTHTOKEN, tracker.getKey());

        Bundle userData = new Bundle();
        userData.putString("userTrackerId", tracker.getTrackerId());
        userData.putString("userTrackerName", tracker.getTrackerName());
        userData.putString("userImei", imei);

        // Mode priority is cleaning, then mandown, then maintenance, so a tracker with both
        // cleaning and mandown set is stored as "cleaning".
        String mode = "normal";

        if (tracker.isCleaningMode()) {
            mode = "cleaning";

        } else if (tracker.isMandownMode()) {
            mode = "mandown";

        } else if (tracker.isMaintenanceMode()) {
            mode = "maintenance";
        }

        userData.putString("userMode", mode);
        bundle.putBundle(AccountManager.KEY_USERDATA, userData);

        // Every key here is read back by AuthenticatorActivity.applyPreferences. The push
        // identifiers are null when no token was available.
        Bundle settingsBundle = new Bundle();
        settingsBundle.putString("KEY_DATA_GCM_TOKEN", gcmToken);
        settingsBundle.putString("KEY_DATA_AZURE_REG_ID", azureRegId);
        settingsBundle.putBoolean("KEY_DATA_LOCATION_SYNC_ENABLED", tracker.hasGps());
        settingsBundle.putLong("KEY_DATA_TIMESTAMP", tracker.getTimeStamp());
        settingsBundle.putInt("KEY_DATA_LICENCE_ID", tracker.getId());
        settingsBundle.putBoolean("KEY_DATA_IS_PRESENCE", tracker.isCleaningMode());
        settingsBundle.putBoolean("KEY_DATA_IS_MANDOWN", tracker.isMandownMode());
        settingsBundle.putBoolean("KEY_DATA_IS_MAINTENANCE", tracker.isMaintenanceMode());
        settingsBundle.putBoolean("KEY_DATA_TAG_CONTRACT_SELECTION", tracker.isContractSelectionTagMode());
        settingsBundle.putBoolean("KEY_DATA_HIDDEN_SETTINGS", tracker.hasHiddenSettings());
        settingsBundle.putString("KEY_DATA_PASSWORD_SETTINGS", tracker.getSettingsPassword());
        settingsBundle.putInt("KEY_DATA_MANDOWN_OFF", tracker.getMandownOff());
        settingsBundle.putInt("KEY_DATA_MANDOWN_WARN", tracker.getMandownWarnAlarm());
        settingsBundle.putBoolean("KEY_DATA_IS_PRO", tracker.isPro());
        settingsBundle.putString("KEY_DATA_PASSWORD_VALIDATION",
                tracker.getValidationPassword());
        bundle.putBundle("KEY_DATA_PREFERENCES", settingsBundle);

        setResultAndDeliver(bundle);
    }

    private void handleNetworkError(IOException e) {
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_STATUS", 20);
        bundle.putInt("KEY_ERROR_TYPE", 23);
        // Prefers the cause's message, so a wrapped error shows the underlying reason rather than
        // the wrapper's text.
        bundle.putString("KEY_ERROR_OTHER_MESSAGE", e.getCause() == null ? e.getMessage() : e.getCause().getMessage());
        setResultAndDeliver(bundle);
    }

    private void handleLicenceResponse(Response<Tracker> response, String gcmToken, String azureRegId) {
        Bundle bundle;

        if (response.isSuccessful()) {
            Tracker tracker = response.body();

            // Success needs isOk and an active tracker. On failure, isOk with a non-zero id gives
            // error 24, for example id 7 with the tracker inactive; anything else gives error 22.
            if (tracker.isOk() && !tracker.isTrackerNotActive()) {
                // a validation password set on the server must be entered before the account is created
                if (!TextUtils.isEmpty(tracker.getValidationPassword())) {
                    // No password was typed yet, so status 40 asks the activity for one; the
                    // activity then restarts the check with it.
                    if (expectedPassword == null) {
                        bundle = new Bundle();
                        bundle.putInt("KEY_STATUS", 40);
                        setResultAndDeliver(bundle);
                        return;

                    } else {
                        // Compared exactly with String.equals, so case and spacing must match.
                        if (!expectedPassword.equals(tracker.getValidationPassword())) {
                            bundle = new Bundle();
                            bundle.putInt("KEY_STATUS", 20);
                            bundle.putInt("KEY_ERROR_TYPE", 25);
                            setResultAndDeliver(bundle);
                            return;
                        }
                    }
                }

                buildSuccessResult(gcmToken, azureRegId, tracker);
                return;
            }

            bundle = new Bundle();
            if (tracker.getId() != 0 && tracker.isOk()) {
                bundle.putInt("KEY_STATUS", 20);
                bundle.putInt("KEY_ERROR_TYPE", 24);

            } else {
                bundle.putInt("KEY_STATUS", 20);
                bundle.putInt("KEY_ERROR_TYPE", 22);
            }

        } else {
            // An HTTP error status becomes error 23 carrying the response's status message.
            bundle = new Bundle();
            bundle.putInt("KEY_STATUS", 20);
            bundle.putInt("KEY_ERROR_TYPE", 23);
            bundle.putString("KEY_ERROR_OTHER_MESSAGE", response.message());
        }

        setResultAndDeliver(bundle);
    }

    /**
     * Caches the bundle before delivering it, which is how onStartLoading can repeat the latest
     * status.
     */
    private void setResultAndDeliver(Bundle data) {
        result = data;
        super.deliverResult(data);
    }

    private void requestPushIdsAndSubmit() {

        final NotificationHubHelper helper = new NotificationHubHelper(getContext());

        helper.refreshToken(new NotificationHubHelper.TokenListener() {
            @Override
            public void onTokenReceived(String gcmToken, String azureRegId) {
                submitLicence3(gcmToken, azureRegId);
            }

            @Override
            public String getUserImei() {
                return imei;
            }

            @Override
            public void onException(Exception exception) {
                // No error type is set, so the activity shows only its generic error.
                Bundle bundle = new Bundle();
                bundle.putInt("KEY_STATUS", 20);
                setResultAndDeliver(bundle);
            }

            @Override
            public void onTokenUnavailable() {
                // Without push identifiers the licence is still submitted, with both ids null.
                submitLicence3(null,null);
            }
        });
    }

    @Nullable
    @Override
    public Bundle loadInBackground() {
        // Does nothing without both an IMEI and a key. Statuses reach the activity through
        // setResultAndDeliver, not through this null return.
        if (imei != null & licenceKey != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_STATUS", 10);
            setResultAndDeliver(bundle);
            requestPushIdsAndSubmit();
        }
        return null;
    }

    public void setExpectedPassword(String expectedPassword) {
        this.expectedPassword = expectedPassword;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();

        // hand back a result delivered earlier
        if (result != null) {
            setResultAndDeliver(result);
        }

        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }
}
