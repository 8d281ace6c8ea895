/*
 * Checks whether Google Play services are available. For four error codes (missing, update
 * required, disabled and invalid) that the user can resolve, it offers a fix. ensurePlayServices
 * shows an error dialog over an activity, and resolvePlayServicesError posts a system notification
 * for callers that only have a Context.
 */
package com.peltatix.android.proxycloud.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesDialogs {

    private static final String TAG = "PlayServicesDialogs";

    /**
     * Shows the Play services error dialog when the error can be resolved by the user.
     * @param activity finished when the dialog is cancelled
     * @param requestCode request code for the error dialog
     * @return true if Play services are available
     */
    public static boolean ensurePlayServices(final Activity activity, int requestCode) {
        GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        int errorCode = gApi.isGooglePlayServicesAvailable(activity);
        if (errorCode != ConnectionResult.SUCCESS) {
            // service missing, update required, disabled or invalid
            if (errorCode == ConnectionResult.SERVICE_MISSING ||
                    errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                    errorCode == ConnectionResult.SERVICE_DISABLED ||
                    errorCode == ConnectionResult.SERVICE_INVALID) {
                if (gApi.isUserResolvableError(errorCode)) {
                    // The requestCode comes back to the activity's onActivityResult once the user
                    // finishes the resolution flow; cancelling the dialog instead finishes the
                    // activity.
                    Dialog dialog = gApi.getErrorDialog(activity, errorCode, requestCode,
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    try {
                                        activity.finish();
                                    } catch (Exception e) {
                                        // Errors are logged so that a failing finish does not
                                        // escape the cancel callback.
                                        Log.e(TAG, "onCancel: ", e);
                                    }
                                }
                            });
                    dialog.show();
                }
            }
            // False is returned for every non-success code, including those that show no dialog,
            // so callers cannot count on the user being prompted.
            return false;
        }
        return true;
    }

    public static void resolvePlayServicesError(Context context) {
        final GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
        final int errorCode = gApi.isGooglePlayServicesAvailable(context);
        if (errorCode == ConnectionResult.SERVICE_MISSING ||
                errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
                errorCode == ConnectionResult.SERVICE_DISABLED ||
                errorCode == ConnectionResult.SERVICE_INVALID) {

            if (gApi.isUserResolvableError(errorCode)) {
                // Posts a notification instead of a dialog, so this works without an activity in
                // front.
                gApi.showErrorNotification(context, errorCode);
            }
        }
    }

}
