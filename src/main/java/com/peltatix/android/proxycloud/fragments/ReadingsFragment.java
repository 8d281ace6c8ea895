/*
 * Shows the latest tag reading and, in the mode the preferences call mandown, the
 * location-tracking state. It also offers SOS, note, tracking and element-maintenance actions.
 * Loaders chain the reading data: loader 1 reads the tag table, and outside point mode it starts
 * loader 2 for the tour location, which then starts loader 6 to compare the service contract date.
 * Each step fills the shared ElementInfo before updateViews renders it. In mandown mode, loaders
 * 3, 4 and 5 watch the last synced location and two preferences, and loader 7 reads the warning
 * time once. Turning tracking on goes through a permission check, then a Play Services
 * location-settings check, then onResult or onActivityResult, before setTrackingEnabled starts or
 * stops LocationService.
 */
package com.peltatix.android.proxycloud.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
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
import com.peltatix.android.proxycloud.activities.GpsSchedulesActivity;
import com.peltatix.android.proxycloud.activities.MaintenanceActivity;
import com.peltatix.android.proxycloud.activities.NoteActivity;
import com.peltatix.android.proxycloud.activities.SyncLogsActivity;
import com.peltatix.android.proxycloud.loader.BooleanPreferenceLiveData;
import com.peltatix.android.proxycloud.loader.IntegerPreferenceLiveData;
import com.peltatix.android.proxycloud.loader.LongPreferenceLiveData;
import com.peltatix.android.proxycloud.util.DateFormatter;
import com.peltatix.android.proxycloud.util.DeviceInfo;
import com.peltatix.android.proxycloud.util.PlayServicesDialogs;
import com.peltatix.android.proxycloud.data.LocationContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftTourLocationContract;
import com.peltatix.android.proxycloud.data.SosContract;
import com.peltatix.android.proxycloud.data.TagContract;
import com.peltatix.android.proxycloud.services.LocationService;
import com.peltatix.android.proxycloud.sync.SettingSyncAdapter;
import com.peltatix.android.proxycloud.sync.SosSyncAdapter;

/**
 * Acts as its own Play Services connection callbacks, location-settings callback, loader callbacks
 * and click listener, so all of that traffic arrives in the overrides below. Because
 * LoaderCallbacks is used raw, onLoadFinished receives a plain Object that each case casts itself,
 * to a Cursor or an Integer.
 */
public class ReadingsFragment extends Fragment implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<LocationSettingsResult>, LoaderManager.LoaderCallbacks,
        View.OnClickListener {

    private static final String TAG = ReadingsFragment.class.getSimpleName();

    /**
     * Column order matters because readTagCursor and onLoadFinished read by index. Index 0 is the
     * tag number, 1 the employee name, 3 to 5 the contract, tour and point names, and 6 the exists
     * flag. Index 7 is the date, 8 the remark, 9 the sync flag, 10 the is-point flag and 11 the
     * contract guid.
     */
    private static final String[] tagProjection = {
            "tag_number",
            "tag_response_employee_name",
            "tag_response_employee_alias",
            "tag_response_contract_name",
            "tag_response_tour_name",
            "tag_response_point_name",
            "tag_response_exists",
            "tag_date",
            "tag_response_point_remark",
            "tag_is_sync",
            "tag_is_point",
            "tag_contract_guid"
    };

    /**
     * readTourCursor reads by index: 0 is the location name, 1 the tour, 2 the contract and 3 the
     * remark.
     */
    private static final String[] tourProjection = {
            "tour_location_name",
            "tour_location_tour",
            "tour_location_contract",
            "tour_location_remark"
    };

    /**
     * Single column, read as a long at index 0 in the loader 3 case.
     */
    private static final String[] locationProjection = {
            "location_date"
    };

    /**
     * Inflated in onCreateView. sendSos and onActivityResult use it directly as the snackbar
     * anchor instead of calling getView().
     */
    private View rootView;

    /**
     * Present in both layouts. updateViews writes every one of them.
     */
    private TextView contractText, tourText, locationText, dateText, tagText, remarkText;
    /**
     * Found only in the mandown layout and null otherwise. updateTrackingButton dereferences it,
     * so that method is only reached from the mandown branch and from loader 4, which only that
     * branch starts.
     */
    private Button trackingButton;
    /**
     * Shared state between the loader callbacks. Loaders 1, 2 and 6 each overwrite parts of it,
     * and it survives loader restarts, so fields not replaced keep values from the previous
     * reading.
     */
    private ElementInfo elementInfo = new ElementInfo();
    /**
     * Read from preferences in onCreateView. They decide the layout, which views exist, which
     * loaders start, the menu, and whether the service is bound.
     */
    private boolean isMandown = false, isContractOnly = false, isPointMode = false;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop. Calls that use it check
     * isConnected first, because connect() does not finish before returning.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Both views exist only in the mandown layout.
     */
    private TextView lastRecordText, warnTimeText;
    /**
     * Null outside mandown mode; updateCardVisibility checks for this.
     */
    private CardView readingCard;
    /**
     * Assigned only in point mode and starts disabled until loader 1 reports the is-point column.
     */
    private Button manageElementButton;

    /**
     * Details of the last reading, shown in the views and passed to
     * {@link com.peltatix.android.proxycloud.activities.MaintenanceActivity}.
     */
    private class ElementInfo {
        String tag;
        /**
         * Time of the reading in milliseconds. Loader 6 compares it with the service contract date
         * to decide which of the two is shown.
         */
        long date;
        String contractName, tourName, locationName, remark;
        /**
         * Decides whether an empty location name shows "-" or the disconnected text.
         */
        boolean isSynced;
        /**
         * Filled by loader 3 and used to work out the minutes since the last synced location.
         */
        long lastLocationDate;
        String contractGuid;
    }

    /**
     * sosLayout and noteLayout are looked up in both layouts. trackingLayout is assigned only in
     * the mandown branch of onCreateView.
     */
    private LinearLayout sosLayout, noteLayout, trackingLayout;
    private ImageView trackingIcon;
    private TextView trackingLabel;
    /**
     * Guards unbindLocationService, so unbindService runs only after onServiceConnected has set
     * this. It is cleared on disconnect and after unbinding.
     */
    private boolean isServiceBound = false;
    /**
     * Each time the service connects, a fresh status listener is installed on it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            // The cast only works with the LocalBinder type that LocationService hands back.
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            LocationService locationService = binder.getService();
            isServiceBound = true;

            locationService.setStatusListener(new LocationService.StatusListener() {
                @Override
                public void onStatusChanged(String status) {
                    // Skips the update once the fragment is detached. Otherwise the view change is
                    // posted to the UI thread before it touches any view.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The service is bound only in mandown mode, where warnTimeText
                                // exists. The status text replaces the minutes countdown and
                                // resets any warning colour set by updateWarnTime.
                                warnTimeText.setText(status);
                                int textColor = ContextCompat.getColor(getContext(), R.color.text_normal_color);
                                warnTimeText.setTextColor(textColor);
                            }
                        });
                    }
                }

                @Override
                public void onSignalProgress(int diff, int warnTime) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                            }
                        });
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceDisconnected()");
            isServiceBound = false;
        }
    };

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public ReadingsFragment() {
        super();
    }

    /**
     * Wires click listeners on the views found in this layout. It must run after onCreateView has
     * assigned the mode-specific fields, which are null-checked below.
     */
    private void initButtons(View v) {
        // Each lookup is wrapped in its own try block. If a layout lacks the button, the null
        // lookup only prints a stack trace and the remaining wiring still runs.
        try {
            Button noteButton = v.findViewById(R.id.note_button);
            noteButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Button sosButton = v.findViewById(R.id.sos_button);
            sosButton.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These two lookups are not guarded, so both layouts must contain these ids.
        sosLayout = v.findViewById(R.id.btn_sos);
        noteLayout = v.findViewById(R.id.btn_note);
        sosLayout.setOnClickListener(this);
        noteLayout.setOnClickListener(this);

        // These views are set only in onCreateView for the matching mode, so they are null in the other
        // mode.
        if (trackingButton != null) {
            trackingButton.setOnClickListener(this);
        }
        if (trackingLayout != null) {
            trackingLayout.setOnClickListener(this);
        }
        if (manageElementButton != null) {
            manageElementButton.setOnClickListener(this);
        }
    }

    /**
     * Binds only in mandown mode. BIND_AUTO_CREATE creates the service if it is not already
     * running, and the result arrives later in serviceConnection.
     */
    private void bindLocationService(Context context) {
        if (isMandown) {
            Intent locationIntent = new Intent(context, LocationService.class);
            context.bindService(locationIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private synchronized void buildGoogleApiClient() {
        // The builder uses the host activity, so this needs an attached activity; onCreate
        // provides one.
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getActivity());
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API); // location services API
        googleApiClient = builder.build();
    }

    /**
     * Asks Play Services to check the location settings for a high-accuracy request; the answer
     * arrives in onResult(). If the client is not connected, tracking is turned off and an error is shown
     * instead.
     */
    private void requestLocationUpdates() {
        LocationRequest locationRequest;

        if (googleApiClient != null && googleApiClient.isConnected()) {
            // The request only describes the accuracy that the settings check should verify. No
            // location updates are requested here.
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            // Also asks the settings check to require Bluetooth low energy scanning.
            builder.setNeedBle(true);

            // The answer is delivered to onResult, because this fragment is the ResultCallback.
            LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(this);
        } else {
            setTrackingEnabled(false);
            View view = getView();
            if (view != null) {
                Snackbar.make(view, R.string.play_services_error_occurred, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When a rationale should be shown, tracking is switched off first and the permission is only
     * requested again from the snackbar action; request code 100 is matched in onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        // The platform returns true here when the user has already denied the permission without
        // choosing not to be asked again.
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            setTrackingEnabled(false);
            View view = getView();
            if (view != null) {
                Snackbar snackbar = Snackbar.make(
                        view,
                        R.string.location_permission_rationale,
                        Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.location_permission_rationale_action,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Request code 100 is routed back to onRequestPermissionsResult.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        100);
                            }
                        });
                snackbar.show();
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    100);
        }
    }

    private void showBlockReadingsAlert() {
        // The dialog is not cancelable, so it can only be closed with its OK button.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(getString(R.string.block_readings_alert_title));
        alertDialogBuilder.setMessage(getString(R.string.block_readings_apply_alert_message));
        alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * Renders elementInfo into the text views, with fallbacks for empty fields. For example, an
     * empty location name with isSynced false shows the disconnected string, and with isSynced
     * true it shows "-".
     */
    private void updateViews() {
        String contractName = elementInfo.contractName;
        if (TextUtils.isEmpty(contractName)) {
            contractText.setText("-");
        } else {
            contractText.setText(contractName);
        }

        String tourName = elementInfo.tourName;
        if (TextUtils.isEmpty(tourName)) {
            tourText.setText("-");
        } else {
            tourText.setText(tourName);
        }

        String locationName;
        if (TextUtils.isEmpty(elementInfo.locationName)) {
            if (elementInfo.isSynced) {
                locationName = "-";
            } else {
                locationName = getString(R.string.disconnected);
            }
        } else {
            locationName = elementInfo.locationName;
        }
        locationText.setText(locationName);

        String dateString = DateFormatter.formatDateTime(elementInfo.date);
        dateText.setText(dateString);

        // An empty tag leaves tagText holding whatever it showed before, instead of clearing it.
        if (!TextUtils.isEmpty(elementInfo.tag)) {
            tagText.setText(elementInfo.tag.toUpperCase());
        }

        if (TextUtils.isEmpty(elementInfo.remark)) {
            String remarkString = getString(R.string.no_remarks);
            remarkText.setText(remarkString);
        } else {
            remarkText.setText(elementInfo.remark);
        }

    }

    /**
     * Called when loader 5 delivers, so the card follows the hide-readings preference while the
     * fragment is shown.
     */
    private void updateCardVisibility() {
        if (readingCard != null) {
            if (PreferenceStore.isNfcReadingsHidden(getContext())) {
                readingCard.setVisibility(View.GONE);
            } else {
                readingCard.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only "gps_setup_success" turns tracking on, after showing the battery optimization warning.
     * "gps_setup_denied" and "gps_setup_unknown" both turn it off and show the accuracy snackbar.
     */
    private void handleGpsSetupResult(String result) {
        if (result.equals("gps_setup_success")) {
            DeviceInfo.showBatteryOptimizationWarning(getContext());
            setTrackingEnabled(true);
        } else {

            setTrackingEnabled(false);

            View view = getView();
            if (view != null) {
                Snackbar.make(view, R.string.location_accuracy_needed, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void openManageElement() {
        // With no tag loaded yet there is nothing to maintain, so the click does nothing.
        if (elementInfo.tag == null) return;
        Intent maintenanceIntent = new Intent(getActivity(), MaintenanceActivity.class);
        maintenanceIntent.putExtra("extra_element_name", elementInfo.locationName);
        maintenanceIntent.putExtra("extra_element_remark", elementInfo.remark);
        maintenanceIntent.putExtra("extra_element_tag", elementInfo.tag);
        // The tour name is sent as the zone, and the contract name as the workplace.
        maintenanceIntent.putExtra("extra_element_zone", elementInfo.tourName);
        maintenanceIntent.putExtra("extra_element_workplace", elementInfo.contractName);
        maintenanceIntent.putExtra("extra_element_contract_guid", elementInfo.contractGuid);
        startActivity(maintenanceIntent);
    }

    /**
     * When readings are blocked and not bypassed, a note may only be written after a service
     * contract exists. Request code 400 is checked in onActivityResult to show the success message.
     */
    private void openNoteActivity() {
        boolean shouldOpenNoteActivity = true;
        // Show an alert if not suitable to proceed
        if (!PreferenceStore.isServiceMode(getContext())
                && PreferenceStore.isBlockReadingsNoService(getContext())) {
            if (!PreferenceStore.hasActiveServiceContractTag(getContext())) {
                // if there's no contract
                shouldOpenNoteActivity = false;
                showBlockReadingsAlert();
            }
        }
        if (shouldOpenNoteActivity) {
            Intent noteIntent = new Intent(getContext(), NoteActivity.class);
            noteIntent.putExtra("extra_note_type", 1);
            startActivityForResult(noteIntent, 400);
        }
    }

    /**
     * Reads the row the caller has already positioned, which is the last row in loader 1.
     */
    private void readTagCursor(Cursor cursor) {
        Log.d(TAG, "readTagDescription: ");

        // Indexes follow tagProjection.
        elementInfo.tag = cursor.getString(0);
        elementInfo.date = cursor.getLong(7);
        elementInfo.contractName = cursor.getString(3);
        elementInfo.tourName = cursor.getString(4);
        elementInfo.locationName = cursor.getString(5);
        elementInfo.remark = cursor.getString(8);
        boolean exists = cursor.getInt(6) != 0;
        String employeeName = cursor.getString(1);
        elementInfo.isSynced = cursor.getInt(9) != 0;
        elementInfo.contractGuid = cursor.getString(11);

        // The order of these overrides matters. The point name is replaced by the not-exists text
        // when the exists flag is 0, and then by the employee name if one is present. So a row
        // with exists 0 and an employee name shows the employee name.
        if (!exists) {
            elementInfo.locationName = getString(R.string.not_exists);
        }
        if (!TextUtils.isEmpty(employeeName)) {
            elementInfo.locationName = employeeName;
        }
    }

    /**
     * Reads the first tour-location row. Only non-empty columns overwrite the values taken from
     * the tag row, so an empty tour column keeps the tag's tour name.
     */
    private void readTourCursor(Cursor cursor) {
        Log.d(TAG, "readTourTagDescription: ");
        String locationContract = cursor.getString(2);
        String locationTour = cursor.getString(1);
        String locationName = cursor.getString(0);
        String locationRemark = cursor.getString(3);
        if (!TextUtils.isEmpty(locationContract)) {
            elementInfo.contractName = locationContract;
        }
        if (!TextUtils.isEmpty(locationTour)) {
            elementInfo.tourName = locationTour;
        }
        if (!TextUtils.isEmpty(locationName)) {
            elementInfo.locationName = locationName;
        }
        if (!TextUtils.isEmpty(locationRemark)) {
            elementInfo.remark = locationRemark;
        }
    }

    private void updateWarnTime(int diffMinutes, int warnTime) {
        // Remaining minutes are clamped at zero. For example, a warn time of 15 with 11 minutes
        // elapsed gives 4 (orange), 13 minutes gives 2 (pomegranate), and 20 minutes gives 0,
        // shown as "0 minutes" in pomegranate.
        int time = Math.max(0, warnTime - diffMinutes);
        warnTimeText.setText(String.format("%s %s",
                time, getString(R.string.minutes)));
        int textColor;
        // More than 5 minutes uses the normal colour, 3 to 5 uses orange, and 0 to 2 uses
        // pomegranate.
        if (time > 5) {
            textColor = ContextCompat.getColor(getContext(),
                    R.color.text_normal_color);
        } else if (time <= 5 && time > 2) {
            textColor = ContextCompat.getColor(getContext(),
                    R.color.orange);
        } else {
            textColor = ContextCompat.getColor(getContext(),
                    R.color.pomegranate);
        }
        warnTimeText.setTextColor(textColor);
    }

    private void sendSos() {
        // Any exception from reading the preferences or inserting the record shows the error
        // snackbar and is reported to Crashlytics. The success snackbar appears only after the
        // insert returns.
        try {
            String employeeGuid = PreferenceStore.getEmployeeTag(getContext());
            String contractGuid = PreferenceStore.getCurrentServiceTag(getContext());

            insertSosRecord(employeeGuid, contractGuid);
            Snackbar.make(rootView, R.string.request_sos_success, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Snackbar.make(rootView, R.string.error_occurred, Snackbar.LENGTH_LONG).show();
            Log.e(TAG, "sendSOS: ", e);
            Crashlytics.logException(e);
        }
    }

    /**
     * Adds latitude and longitude only when a last known location is available. On API 23 and
     * later it also needs the permission to be granted; otherwise the values are left without
     * coordinates and the SOS is still inserted.
     */
    private void putLocation(ContentValues cv) {

        Location location;

        // Runtime permission checks exist only from API 23; older versions grant permissions at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android
                    .Manifest
                    .permission
                    .ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location == null) return;
        } else {
            location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (location == null) return;
        }
        cv.put("sos_latitude", location.getLatitude());
        cv.put("sos_longitude", location.getLongitude());
    }

    /**
     * Does not change the tracking preference itself. That happens only once handleGpsSetupResult
     * runs at the end of the permission and settings steps.
     */
    private void startLocationTracking() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {

                requestLocationPermission();

            } else {
                requestLocationUpdates();
            }
        } else {
            requestLocationUpdates();
        }

    }

    private void showSosConfirm() {
        AlertDialog.Builder alertDialogBuilder;

        alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.warning));
        alertDialogBuilder.setMessage(getString(R.string.sos_message));
        // The SOS is sent only from the OK button; cancel just dismisses.
        alertDialogBuilder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        sendSos();
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    private void setTrackingEnabled(boolean enable) {
        // The preference is stored before the service is started or stopped. Enabling also
        // requests a settings sync.
        PreferenceStore.setLocationSyncing(getContext(), enable);
        if (enable) {
            SettingSyncAdapter.requestSync(getContext());
            LocationService.start(getContext());
        } else {
            LocationService.stop(getContext());
        }
    }

    private void insertSosRecord(String employee, String contract) {

        // The stored drift time is saved next to the device clock time in sos_time_offset.
        long timeOffset = PreferenceStore.getDriftTime(getActivity());
        // Build the SOS record
        ContentValues cv = new ContentValues();
        cv.putNull("sos_device");
        cv.put("sos_active_employee", employee);
        cv.put("sos_active_contract", contract);
        cv.put("sos_time_offset", timeOffset);
        cv.put("sos_date", System.currentTimeMillis());
        // Add the last known location, if available
        putLocation(cv);

        // The row is inserted before the sync request, so the sync can pick it up.
        getActivity().getContentResolver().insert(SosContract.contentUri, cv);
        // Start sync adapter
        SosSyncAdapter.requestSync(getActivity());
    }

    private void toggleTracking() {
        // Stopping is immediate. Starting first has to pass the permission and location-settings
        // checks.
        if (PreferenceStore.isLocationTracking(getContext())) {
            setTrackingEnabled(false);
        } else {
            startLocationTracking();
        }
    }

    private void unbindLocationService(Context context) {
        if (isServiceBound) {
            context.unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    /**
     * Mandown-only views. The button text, the label and the icon are all kept in step with the
     * tracking preference.
     */
    private void updateTrackingButton() {
        int iconResId;
        if (PreferenceStore.isLocationTracking(getContext())) {
            trackingButton.setText(R.string.stop_tracking);
            trackingLabel.setText(R.string.stop_tracking);
            trackingIcon.setImageResource(R.drawable.ic_location_disabled_white);
            iconResId = R.drawable.ic_location_disabled_white;
        } else {
            trackingButton.setText(R.string.start_tracking);
            trackingLabel.setText(R.string.start_tracking);
            iconResId = R.drawable.ic_my_location_white;
            trackingIcon.setImageResource(R.drawable.ic_my_location_white);
        }
        trackingButton.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        // Known menu items open a screen and consume the event. Anything else goes to the
        // superclass.
        switch (id) {
            case R.id.action_memory:
                intent = new Intent(getContext(), SyncLogsActivity.class);
                break;
            case R.id.action_gps_schedules:
                intent = new Intent(getContext(), GpsSchedulesActivity.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) {
            // An empty result array is treated as a denial.
            if (grantResults.length > 0
                    && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
            } else {
                setTrackingEnabled(false);

                View view = getView();
                if (view != null) {
                    Snackbar.make(view, R.string.location_permission_rationale, Snackbar.LENGTH_LONG).show();
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Connects the Play Services client on start; onCreate must have built it before this runs.
     */
    @Override
    public void onStart() {
        super.onStart();
        googleApiClient.connect();
        bindLocationService(getContext());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only if connected, since connect() may not have finished by the time the
        // fragment stops.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
        unbindLocationService(getContext());
    }

    /**
     * SUCCESS and SETTINGS_CHANGE_UNAVAILABLE go straight to handleGpsSetupResult.
     * RESOLUTION_REQUIRED shows the system dialog and returns, with the outcome delivered to onActivityResult
     * under request code 200. If that dialog cannot be sent, the step falls through as
     * "gps_setup_unknown", which turns tracking off. Other codes are ignored.
     */
    @Override
    public void onResult(LocationSettingsResult locationSettingsResult) {
        // This default is what SETTINGS_CHANGE_UNAVAILABLE reaches handleGpsSetupResult with,
        // which turns tracking off.
        String response = "gps_setup_denied";
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                response = "gps_setup_success";
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                response = "gps_setup_unknown";
                try {
                    // Show the dialog and check the result in onActivityResult().
                    status.startResolutionForResult(getActivity(), 200);
                    return;
                } catch (IntentSender.SendIntentException ignored) {
                }
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way
                // to fix the settings so we won't show the dialog.
                break;
            default:
                return;
        }
        handleGpsSetupResult(response);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Asks the client to connect again as soon as the connection is suspended.
        googleApiClient.connect();
    }

    /**
     * Cases that break fall through to updateViews at the end; cases that return skip it. In point
     * mode, loader 1 breaks and renders directly. Otherwise it hands off to loader 2, which
     * renders and then starts loader 6, which renders again only when the service contract is
     * newer.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {

        switch (loader.getId()) {
            case 1: {
                Cursor cursor = (Cursor) data;
                if (cursor != null) {
                    // The last row of the unsorted tag query is taken as the current reading. An
                    // empty cursor leaves the views unchanged.
                    if (cursor.moveToLast()) {
                        readTagCursor(cursor);

                        if (!isPointMode) {
                            // Column 0, the tag number, is the key for the tour location query
                            // "tour_location_tag = ?".
                            String tourLocation = cursor.getString(0);
                            Bundle bundle = new Bundle();
                            bundle.putString("extra_shift_tour_location", tourLocation);
                            // restartLoader is used so that the new bundle takes effect.
                            // initLoader would keep an existing loader with its old arguments.
                            getLoaderManager().restartLoader(2, bundle, this);
                            return;
                        } else {
                            // Column 10 equal to 1 enables the manage button; any other value
                            // disables it.
                            boolean isManageEnabled = cursor.getInt(10) == 1;
                            if (manageElementButton != null) {
                                manageElementButton.setEnabled(isManageEnabled);
                            }
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                break;
            }

            case 2: {
                Cursor cursor = (Cursor) data;
                if (cursor != null && cursor.moveToFirst()) {
                    readTourCursor(cursor);
                }
                // Loader 6 is restarted even when no tour row matched.
                getLoaderManager().restartLoader(6, null, this);
                break;
            }

            case 3: {
                Cursor cursor = (Cursor) data;
                if (cursor != null && cursor.moveToFirst()) {
                    elementInfo.lastLocationDate = cursor.getLong(0);
                    String dateString = DateFormatter.formatDateTime(elementInfo.lastLocationDate);
                    lastRecordText.setText(dateString);

                    // The warning time is read only while tracking is on and the last synced
                    // location is at most 5 minutes old. For example, a location from 3 minutes
                    // ago starts loader 7, while one from 6 minutes ago does not.
                    if (PreferenceStore.isLocationTracking(getContext())) {
                        int diff = DateFormatter.minutesBetween(elementInfo.lastLocationDate,
                                System.currentTimeMillis());
                        if (diff <= 5) {
                            getLoaderManager().initLoader(7, null, this);
                        }
                    }
                } else {
                    return;
                }
                return;
            }
            case 7:
                // Loader 7 delivers an Integer. Zero or negative values leave the countdown text
                // as it is.
                int time = (Integer) data;
                if (time > 0) {
                    int diff = DateFormatter.minutesBetween(elementInfo.lastLocationDate,
                            System.currentTimeMillis());
                    updateWarnTime(diff, time);
                }
                // Destroying the loader makes it one-shot, so the next initLoader(7) creates a
                // fresh one and reads the value again.
                getLoaderManager().destroyLoader(7);
                return;
            // Loaders 4 and 5 update only their own views and return without calling updateViews.
            case 4: { // Mandown: Tracking status
                updateTrackingButton();
                return;
            }
            case 5: { // Mandown: Hide readings status
                updateCardVisibility();
                return;
            }
            case 6: { // Service contract
                boolean hasServiceContract = PreferenceStore.hasActiveServiceContractTag(getContext());
                if (hasServiceContract) {
                    long serviceContractDate = PreferenceStore.getServiceContractDate(getContext());
                    // The contract replaces the reading only when it is later. For example, a
                    // reading dated 1000 and a contract dated 2000 shows the contract, while a
                    // contract dated 500 leaves the reading as it is.
                    if (serviceContractDate > elementInfo.date) {
                        Log.d(TAG, "onLoadFinished: refresh service contract");
                        elementInfo.remark = null;
                        elementInfo.locationName = getString(R.string.contract_tag);
                        elementInfo.tourName = null;
                        elementInfo.contractName = PreferenceStore.getActiveServiceContractName(getContext());
                        elementInfo.date = serviceContractDate;
                        elementInfo.tag = PreferenceStore.getActiveServiceContractTag(getContext());
                        break;
                    }
                }
                return;
            }
            default:
                return;
        }
        updateViews();
    }

    @Override
    public void onConnected(Bundle args) {
        // Required abstract method
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Started after the view exists, so the text views are assigned by the time results
        // arrive.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The note success message needs RESULT_OK. The location-settings result below is checked
        // whatever the result code.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 400) {
                Snackbar.make(rootView, R.string.request_note_success, Snackbar.LENGTH_LONG).show();
            }
        }
        if (requestCode == 200) {
            String response = "gps_setup_unknown";
            // RESULT_OK means success and RESULT_CANCELED means denied. Any other code stays
            // unknown, and unknown, like denied, turns tracking off.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    response = "gps_setup_success";
                    break;
                case Activity.RESULT_CANCELED:
                    response = "gps_setup_denied";
                    break;
            }
            handleGpsSetupResult(response);
        } else if (requestCode == 301 || requestCode == 302) {
            // Results from the two Play Services resolution paths are only logged.
            Log.i(TAG, "Google Play Services result: " + resultCode);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + result.getErrorCode());

        // Code 301 is used when Play Services offers a resolution, and 302 for its error dialog.
        // onActivityResult handles both only by logging.
        if (result.hasResolution()) {
            try {
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult(getActivity(), 301);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "SendIntentException occurred: " + e);
            }
        } else {
            // If no resolution is available, display a Google Play Services Error dialog
            PlayServicesDialogs.ensurePlayServices(
                    getActivity(), 302);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Loader 1 queries every row of the tag table with no selection or sort order.
        if (id == 1) {
            return new CursorLoader(getContext(),
                    TagContract.contentUri,
                    tagProjection,
                    null,
                    null,
                    null);
        } else if (id == 2) {
            // Loader 2 needs the tag bundle from loader 1; without it the method falls through and
            // returns null.
            if (args != null) {
                String tour = args.getString("extra_shift_tour_location");
                return new CursorLoader(
                        getContext(),
                        ShiftTourLocationContract
                                .contentUri,
                        tourProjection,
                        "tour_location_tag = ?",
                        new String[]{tour},
                        null);
            }
        } else if (id == 3) {
            // Synced locations are sorted newest first, so moveToFirst in onLoadFinished gives the
            // latest one.
            return new CursorLoader(getContext(),
                    LocationContract.contentUri,
                    locationProjection,
                    "location_is_sync = ?",
                    new String[]{"1"}, "location_date DESC");
        } else if (id == 4) {
            // Ids 4 to 7 return loaders backed by the named preference keys. Unknown ids return
            // null.
            return new BooleanPreferenceLiveData(getContext(), "location_syncing_key");
        } else if (id == 5) {
            return new BooleanPreferenceLiveData(getContext(), "hide_nfc_readings_key");
        } else if (id == 6) {
            return new LongPreferenceLiveData(getContext(), "service_contract_date_key");
        } else if (id == 7) {
            return new IntegerPreferenceLiveData(getContext(), "mandown_warn_key");
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the options menu; the client is built here so onStart can connect it.
        setHasOptionsMenu(true);
        buildGoogleApiClient();
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Each action has both a button id and a layout id, so a click works whichever of the two a
     * layout provides.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sos_button:
            case R.id.btn_sos:
                showSosConfirm();
                break;
            case R.id.note_button:
            case R.id.btn_note:
                openNoteActivity();
                break;
            case R.id.tracking_button:
            case R.id.btn_tracking:
                toggleTracking();
                break;
            case R.id.manage_element_button:
                openManageElement();
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource depends on the mandown flag set in onCreateView.
        int menuId = isMandown ? R.menu.menu_input_mandown : R.menu.menu_input;
        inflater.inflate(menuId, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The flags are re-read every time the view is created. Mandown decides the layout, and
        // contract-only is checked first when choosing which labels to hide.
        isMandown = PreferenceStore.isMandownMode(getContext());
        isContractOnly = PreferenceStore.isCleaningMode(getContext());
        isPointMode = PreferenceStore.isMaintenanceMode(getContext());

        if (isMandown) {
            rootView = inflater.inflate(R.layout.fragment_readings_md, container, false);
            trackingButton = rootView.findViewById(R.id.tracking_button);
            trackingLayout = rootView.findViewById(R.id.btn_tracking);
            trackingIcon = rootView.findViewById(R.id.img_track);
            trackingLabel = rootView.findViewById(R.id.tv_track);

            lastRecordText = rootView.findViewById(R.id.last_record_textview);
            warnTimeText = rootView.findViewById(R.id.warn_time_textview);
            readingCard = rootView.findViewById(R.id.reading_cardview);

            // Shows the current tracking state right away, before loader 4 has delivered.
            updateTrackingButton();

            // Only the mandown layout has the views these three loaders update.
            getLoaderManager().initLoader(3, null, this);
            getLoaderManager().initLoader(4, null, this);
            getLoaderManager().initLoader(5, null, this);
        } else {
            rootView = inflater.inflate(R.layout.fragment_readings, container, false);

            if (isPointMode) {
                rootView.findViewById(R.id.manage_divider).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.manage_view).setVisibility(View.VISIBLE);
                manageElementButton = rootView.findViewById(R.id.manage_element_button);
                manageElementButton.setEnabled(false);
            }
        }

        contractText = rootView.findViewById(R.id.contract_tv);
        tourText = rootView.findViewById(R.id.tour_tv);
        locationText = rootView.findViewById(R.id.location_tv);
        dateText = rootView.findViewById(R.id.date_tv);
        tagText = rootView.findViewById(R.id.tag_tv);
        remarkText = rootView.findViewById(R.id.remark_tv);

        // Must run after the mode-specific fields above are assigned, because it null-checks them.
        initButtons(rootView);

        TextView labelTour = rootView.findViewById(R.id.label_tour_tv);
        TextView labelContract = rootView.findViewById(R.id.label_contract_tv);
        TextView labelRemark = rootView.findViewById(R.id.label_remark_tv);
        // Contract-only mode hides the tour and remark rows. Other non-mandown modes show the tour
        // row, labelled as zone in point mode. Mandown mode hides the tour and contract rows.
        if (isContractOnly) {
            labelTour.setVisibility(View.GONE);
            tourText.setVisibility(View.GONE);
            labelRemark.setVisibility(View.GONE);
            remarkText.setVisibility(View.GONE);
        } else if (!isMandown) {
            if (isPointMode) {
                labelTour.setText(R.string.zone);
            }
            labelTour.setVisibility(View.VISIBLE);
            tourText.setVisibility(View.VISIBLE);
        } else {
            labelTour.setVisibility(View.GONE);
            tourText.setVisibility(View.GONE);
            labelContract.setVisibility(View.GONE);
            contractText.setVisibility(View.GONE);
        }

        return rootView;
    }
}
