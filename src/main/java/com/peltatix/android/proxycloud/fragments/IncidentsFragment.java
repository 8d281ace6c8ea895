/*
 * Lists incident types from a content provider and lets the user file a report for one of them,
 * inserting it locally and requesting an immediate sync. Loader 0 feeds the adapter's cursor.
 * Tapping a row first passes a readings-block check and then a confirmation dialog. The report is
 * then saved either directly or after loader 1 looks up whether the service-mode employee has
 * started a shift. A GoogleApiClient, connected from onStart to onStop, supplies the last known
 * location attached to each report. The floating button opens a separate free-incident screen, and
 * a success snackbar appears when that screen returns RESULT_OK.
 */
package com.peltatix.android.proxycloud.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.FreeIncidentActivity;
import com.peltatix.android.proxycloud.data.IncidentReportContract;
import com.peltatix.android.proxycloud.data.IncidentTypeContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftEmployeeContract;
import com.peltatix.android.proxycloud.sync.IncidentSyncAdapter;
import com.peltatix.android.proxycloud.util.CursorUtils.WrappedCursor;

public class IncidentsFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = IncidentsFragment.class.getSimpleName();

    /**
     * Column order matters here: the adapter reads index 0 as the shown name, index 1 as the key
     * passed on click and index 2 as the group shown under the name.
     */
    private static final String[] INCIDENT_PROJECTION = {
            "incident_name",
            "incident_key",
            "incident_group",
    };

    /**
     * onLoadFinished reads index 0 as the contract tag and compares index 1 with 1 to decide
     * whether the employee's shift is started.
     */
    private static final String[] EMPLOYEE_PROJECTION = {
            "employee_state_contract_tag",
            "employee_state_is_shift_started"
    };

    /**
     * Set in onCreateView and used as the anchor view for every snackbar this fragment shows.
     */
    private View rootView;
    /**
     * Built once in onCreate, connected in onStart and disconnected in onStop; addLocation queries
     * it for the last known location.
     */
    private GoogleApiClient googleApiClient;
    private ImageView noFeedImage;

    /**
     * Created in onCreateView; loader 0 hands it the cursor in onLoadFinished and clears it in
     * onLoaderReset.
     */
    private IncidentAdapter adapter;

    /**
     * When we build the GoogleApiClient we specify where connected and
     * connection failed callbacks should be returned.
     */
    private synchronized void buildGoogleApiClient() {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(getContext());
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        // The location API is the only one added, and it backs the getLastLocation calls in
        // addLocation.
        builder.addApi(LocationServices.API);
        googleApiClient = builder.build();
    }

    /**
     * Loads a drawable resource into the view through Glide with disk caching turned off; any
     * exception while building or starting the request is swallowed, leaving the view without the
     * image.
     */
    public static void loadImageInto(Context context, ImageView iv, int resourceId) {
        try {
            RequestBuilder request = Glide
                    .with(context)
                    .load(resourceId);
            request.diskCacheStrategy(DiskCacheStrategy.NONE);
            request.into(iv);
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Shown in place of the confirmation dialog when readings are blocked; it cannot be cancelled
     * by tapping outside, and OK only dismisses it, so no report is saved.
     */
    private void showBlockedReadingsAlert() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setCancelable(false);
        alert.setTitle(getString(R.string.block_readings_alert_title));
        alert.setMessage(getString(R.string.block_readings_apply_alert_message));
        alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    private void setupFab(View rootView) {
        FloatingActionButton fab = rootView.findViewById(R.id.add_free_incident_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFreeIncidentActivity();
            }
        });
    }

    /**
     * Request code 10 is matched in onActivityResult, which shows the success snackbar when this
     * activity returns RESULT_OK.
     */
    private void openFreeIncidentActivity() {
        Intent intent = new Intent(getContext(), FreeIncidentActivity.class);
        startActivityForResult(intent, 10);
    }

    /**
     * Builds one report row, inserts it through the content resolver and requests a sync.
     * employeeTag and contractTag may be null, as in service mode with no stored employee. An
     * exception from the location lookup, the insert or the sync request shows the error snackbar
     * and is logged to Crashlytics instead of showing success.
     */
    private void saveIncident(String incidentType, String incidentName,
                              String employeeTag, String contractTag) {
        try {
            long driftTime = PreferenceStore.getDriftTime(getContext());
            ContentValues contentValues = new ContentValues();
            contentValues.put("incident_report_type", incidentType);
            contentValues.put("incident_report_alter_text", incidentName);
            // The drift value from PreferenceStore is stored beside the device's current time, not
            // added to it.
            contentValues.put("incident_report_time_offset", driftTime);
            contentValues.put("incident_report_active_employee", employeeTag);
            contentValues.put("incident_report_active_contract", contractTag);
            contentValues.put("incident_report_date", System.currentTimeMillis());

            // Coordinates are added only when permission and a last location are available;
            // otherwise the row is inserted without them.
            addLocation(contentValues);

            getActivity().getContentResolver().insert(
                    IncidentReportContract.contentUri,
                    contentValues);
            // Requested right after the insert so the new report is sent without waiting for a
            // scheduled sync.
            IncidentSyncAdapter.requestImmediateSync(getContext());

            Snackbar.make(rootView, R.string.request_incidence_success,
                    Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Snackbar.make(rootView, R.string.error_occurred,
                    Snackbar.LENGTH_LONG).show();
            Crashlytics.logException(e);
        }
    }

    /**
     * Puts latitude and longitude from the fused provider's last known location. contentValues is
     * left unchanged when coarse location permission is missing on API 23 and above, or when no
     * last location exists.
     */
    private void addLocation(ContentValues contentValues) {
        Location loc;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // location permission not granted, just exit
                return;
            } else {
                loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
                if (loc != null) {
                    contentValues.put("incident_report_latitude", loc.getLatitude());
                    contentValues.put("incident_report_longitude", loc.getLongitude());
                }
            }
        } else {
            loc = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (loc != null) {
                contentValues.put("incident_report_latitude", loc.getLatitude());
                contentValues.put("incident_report_longitude", loc.getLongitude());
            }
        }
    }

    /**
     * Fills the styled message resource with the incident name and asks for confirmation; on Send
     * the report takes one of three paths depending on service mode and the stored employee tag.
     * The suppression covers the one-argument Html.fromHtml used below API 24.
     */
    @SuppressWarnings("deprecation")
    private void showConfirmDialog(final String name, final String key) {
        // message with android placeholders %s
        android.text.SpannedString message = (android.text.SpannedString) getText(R.string.incidence_message);

        android.text.Spanned formattedMessage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The round trip through HTML keeps the resource's styling while substituting the
            // name. Every "%s" is replaced, so a message like "Send <b>%s</b>?" with name "Fire"
            // becomes "Send Fire?" with "Fire" in bold.
            String html = Html.toHtml(message, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
            html = html.replace("%s", name);
            formattedMessage = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            String html = Html.toHtml(message);
            html = html.replace("%s", name);
            formattedMessage = Html.fromHtml(html);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(getString(R.string.warning));
        alert.setMessage(formattedMessage);
        alert.setPositiveButton(getString(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String activeEmployee = PreferenceStore.getEmployeeTag(getContext());
                if (PreferenceStore.isServiceMode(getContext())) {
                    // Service mode with no employee tag stored: the report is saved with both
                    // employee and contract null.
                    if (TextUtils.isEmpty(activeEmployee)) {
                        saveIncident(key, name, null, null);
                    } else {
                        // The shift state is not known here, so the incident and employee are
                        // handed to loader 1. onLoadFinished saves the report once the lookup
                        // returns.
                        Bundle args = new Bundle();
                        args.putString("extra_incident_tag", key);
                        args.putString("extra_incident_name", name);
                        args.putString("extra_employee_tag", activeEmployee);
                        // we need to determine if employee is on a shift
                        getLoaderManager().initLoader(1, args, IncidentsFragment.this);
                    }
                } else {
                    // Outside service mode, the stored employee and contract tags are used as they
                    // are, without a shift lookup.
                    String activeContract = PreferenceStore.getActiveServiceContractTag(getContext());
                    saveIncident(key, name, activeEmployee, activeContract);
                }
                dialog.dismiss();
            }
        });
        alert.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh only asks the sync adapter for an immediate sync and tells the user to wait; it
        // does not restart loader 0 itself.
        if (item.getItemId() == R.id.action_refresh) {
            IncidentSyncAdapter.requestImmediateSync(getContext());
            Snackbar.make(rootView, R.string.refresh_sync_wait,
                    Snackbar.LENGTH_LONG).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects each time the fragment starts, since onStop disconnects it; results arrive
        // through onConnected or onConnectionFailed.
        googleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only disconnects when connected, because a start may have ended in a failed connection.
        if (googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Results are routed by loader id: 0 is the incident type list and 1 is the one-off shift
        // lookup started from the confirmation dialog.
        int id = loader.getId();
        if (id == 0) {
            adapter.swapCursor(data);
        }

        if (id == 1) {
            // Loader 1's loadInBackground wraps the query cursor together with the original args.
            // This lets the incident tag, name and employee tag be recovered here.
            final WrappedCursor wrappedCursor = (WrappedCursor) data;
            String activeContractTag = null;
            if (wrappedCursor != null) {
                Cursor c = wrappedCursor.getWrappedCursor();
                // Only the first row is checked. The employee counts as on shift when column 1
                // equals 1, and then column 0 gives the contract tag. With no row, or a value
                // other than 1, the report is saved with a null contract tag.
                boolean isActive = (c != null && c.moveToNext()) &&
                        (c.getInt(1) == 1);
                if (isActive) {
                    activeContractTag = c.getString(0);
                }

                Bundle args = (Bundle) wrappedCursor.getData();
                String incidentTag = args.getString("extra_incident_tag");
                String incidentName = args.getString("extra_incident_name");
                String employeeTag = args.getString("extra_employee_tag");
                saveIncident(incidentTag, incidentName, employeeTag, activeContractTag);
            }
            // Destroying loader 1 lets the next confirmation create a fresh lookup with its own
            // args, instead of getting this loader back unchanged.
            getLoaderManager().destroyLoader(1);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Connection was interrupted, attempt to reconnect
        googleApiClient.connect();
    }

    /**
     * Nothing is needed on connect; the location is read on demand when a report is saved.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the incident type list once the host activity exists, with this fragment
        // receiving the callbacks.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 10 with RESULT_OK gives feedback; every other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                Snackbar.make(rootView, R.string.request_incidence_success,
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures are only logged with their error code; no resolution is attempted.
        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        // Loader 0 queries every incident type row, with no selection and no sort order.
        if (id == 0) {
            return new CursorLoader(
                    getContext(),
                    IncidentTypeContract.contentUri,
                    INCIDENT_PROJECTION,
                    null,
                    null,
                    null);
        }

        // Loader 1 filters shift employee state by the employee tag from args; without args no
        // loader is created.
        if (id == 1) {
            if (args != null) {
                String selection = "employee_state_tag = ?";
                String[] selectionArgs = {args.getString("extra_employee_tag")};
                return new CursorLoader(
                        getContext(),
                        ShiftEmployeeContract.contentUri,
                        EMPLOYEE_PROJECTION,
                        selection,
                        selectionArgs,
                        null) {
                    @Override
                    public Cursor loadInBackground() {
                        Cursor cursor = super.loadInBackground();
                        return new WrappedCursor<>(cursor, args);
                    }
                };
            }
            return null;
        }

        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the refresh menu. The client is built once per fragment instance so that onStart
        // can connect it.
        setHasOptionsMenu(true);
        buildGoogleApiClient();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only loader 0's cursor is held by the adapter, so only that one needs clearing.
        if (loader.getId() == 0) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_incidences, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_incidents, container, false);
        setupFab(rootView);

        noFeedImage = rootView.findViewById(R.id.img_no_feed);
        loadImageInto(getContext(), noFeedImage, R.drawable.img_no_feed);

        RecyclerView recyclerView = rootView.findViewById(R.id.incidents_recycler_view);
        // setHasFixedSize tells the list that item changes do not alter its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                DividerItemDecoration.VERTICAL));

        // Passed to the adapter, which shows it whenever a swapped cursor leaves no rows.
        View emptyView = rootView.findViewById(R.id.empty_view);

        adapter = new IncidentAdapter(emptyView, new IncidentAdapter.OnIncidentClickListener() {
            @Override
            public void onIncidentClick(String name, String key) {
                // A tap is blocked only when the block preference is on and no active contract tag
                // is stored; the alert then replaces the confirmation dialog.
                boolean canRead = true;
                if (PreferenceStore.isBlockReadingsNoService(getContext())) {
                    if (!PreferenceStore.hasActiveServiceContractTag(getContext())) {
                        canRead = false;
                        showBlockedReadingsAlert();
                    }
                }
                if (canRead) {
                    showConfirmDialog(name, key);
                }
            }
        });
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Adapts the incident type cursor to list rows. It only repositions the cursor, both to bind
     * rows and to resolve clicks, and never closes it.
     */
    private static class IncidentAdapter extends RecyclerView.Adapter<IncidentAdapter.IncidentViewHolder> {

        private Cursor cursor;
        private final OnIncidentClickListener listener;
        private final View emptyView;

        public IncidentAdapter(View emptyView, OnIncidentClickListener listener) {
            this.listener = listener;
            this.emptyView = emptyView;
        }

        @Override
        public void onBindViewHolder(IncidentViewHolder holder, int position) {
            // The cursor is moved to each bound position before reading, because binding and
            // clicks share the same cursor.
            cursor.moveToPosition(position);
            String name = cursor.getString(0);
            String group = cursor.getString(2);
            holder.nameTextView.setText(name);
            holder.groupTextView.setText(group);
        }

        @Override
        public IncidentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_incident, parent, false);
            view.setFocusable(true);
            return new IncidentViewHolder(view);
        }

        /**
         * Replaces the cursor and redraws every row. emptyView is shown when the count is zero,
         * which includes a null cursor.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();

            emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            if (cursor == null) return 0;
            return cursor.getCount();
        }

        /**
         * Each holder listens for clicks on its whole row view.
         */
        public class IncidentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView nameTextView;
            public final TextView groupTextView;

            public IncidentViewHolder(View view) {
                super(view);
                nameTextView = view.findViewById(R.id.incident_name_text_view);
                groupTextView = view.findViewById(R.id.incident_group_text_view);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Name and key are read from the row at the holder's adapter position at click
                    // time, so they match the cursor currently swapped in.
                    int position = getAdapterPosition();
                    cursor.moveToPosition(position);
                    String name = cursor.getString(0);
                    String key = cursor.getString(1);
                    listener.onIncidentClick(name, key);
                }
            }
        }

        public interface OnIncidentClickListener {
            void onIncidentClick(String name, String key);
        }
    }

}
