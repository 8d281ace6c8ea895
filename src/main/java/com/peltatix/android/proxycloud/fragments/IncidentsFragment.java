package com.peltatix.android.proxycloud.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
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

import c.i.a.d_2;
import c.m.b.c_2;

import com.google.android.gms.common.api.f_2;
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

/**
 * Incident type list screen: a confirmed tap stores an incident report row through the content
 * resolver and requests an immediate sync. Loader 0 feeds the list, and loader 1 looks up whether
 * the active employee is on a shift.
 */
public class IncidentsFragment extends d_2 implements f_2.b_2, f_2.c_2,
        c.m.a.a.a_2<Cursor> {

    private static final String TAG = IncidentsFragment.class.getSimpleName();

    /**
     * Column order matters: the adapter reads name at index 0, key at 1 and group at 2.
     */
    private static final String[] INCIDENT_PROJECTION = {
            "incident_name",
            "incident_key",
            "incident_group",
    };

    /**
     * Column order matters: onLoadFinished reads the contract tag at index 0 and the shift-started
     * flag at index 1.
     */
    private static final String[] EMPLOYEE_PROJECTION = {
            "employee_state_contract_tag",
            "employee_state_is_shift_started"
    };

    private View rootView;
    private f_2 googleApiClient;
    private ImageView noFeedImage;

    private IncidentAdapter adapter;

    /**
     * When we build the GoogleApiClient we specify where connected and
     * connection failed callbacks should be returned.
     */
    private synchronized void connectGoogleApi() {
        f_2.a builder = new f_2.a(z());
        builder.b(this);
        builder.c(this);
        builder.a(com.google.android.gms.location.d_2.c);
        googleApiClient = builder.d();
    }

    /**
     * Any failure while loading the image is swallowed, so a missing placeholder image never
     * breaks view creation.
     */
    public static void loadImageInto(Context context, ImageView iv, int resourceId) {
        try {
            d.a.a.a request = d.a.a.e_2
                    .q(context)
                    .t(resourceId);
            request.w(d.a.a.l.i.b_2.NONE);
            request.j(iv);
        } catch (Exception e) {
            // ignore
        }
    }

    private void showBlockedReadingsAlert() {
        androidx.appcompat.app.b_2.a alert = new androidx.appcompat.app.b_2.a(z());
        alert.d(false);
        alert.m(Q(R.string.block_readings_alert_title));
        alert.g(Q(R.string.block_readings_apply_alert_message));
        alert.k(Q(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.a().show();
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

    private void openFreeIncidentActivity() {
        Intent intent = new Intent(z(), FreeIncidentActivity.class);
        C1(intent, 10);
    }

    /**
     * Stores one incident report. Employee and contract tags may be null when no one is signed in
     * or no shift is active. Any failure shows an error snackbar and is reported instead of being
     * thrown.
     */
    private void saveIncident(String incidentType, String incidentName,
                              String employeeTag, String contractTag) {
        try {
            long driftTime = PreferenceStore.getDriftTime(z());
            ContentValues contentValues = new ContentValues();
            contentValues.put("incident_report_type", incidentType);
            contentValues.put("incident_report_alter_text", incidentName);
            // The stored drift offset is saved next to the device time so the server side can
            // correct the report date.
            contentValues.put("incident_report_time_offset", driftTime);
            contentValues.put("incident_report_active_employee", employeeTag);
            contentValues.put("incident_report_active_contract", contractTag);
            contentValues.put("incident_report_date", System.currentTimeMillis());

            // Location is optional, so the row is still inserted when permission is missing or no
            // last location is known.
            addLocation(contentValues);

            s().getContentResolver().insert(
                    IncidentReportContract.contentUri,
                    contentValues);
            IncidentSyncAdapter.requestImmediateSync(z());

            Snackbar.w(rootView, R.string.request_incidence_success,
                    Snackbar.LENGTH_LONG).s();
        } catch (Exception e) {
            Snackbar.w(rootView, R.string.error_occurred,
                    Snackbar.LENGTH_LONG).s();
            com.crashlytics.android.a.A(e);
        }
    }

    /**
     * Adds latitude and longitude only when a last known location exists. Below API 23 permission
     * is granted at install, so no runtime check is made.
     */
    private void addLocation(ContentValues contentValues) {
        Location loc;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (s().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // location permission not granted, just exit
                return;
            } else {
                loc = com.google.android.gms.location.d_2.d.b(googleApiClient);
                if (loc != null) {
                    contentValues.put("incident_report_latitude", loc.getLatitude());
                    contentValues.put("incident_report_longitude", loc.getLongitude());
                }
            }
        } else {
            loc = com.google.android.gms.location.d_2.d.b(googleApiClient);
            if (loc != null) {
                contentValues.put("incident_report_latitude", loc.getLatitude());
                contentValues.put("incident_report_longitude", loc.getLongitude());
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void showConfirmDialog(final String name, final String key) {
        // message with android placeholders %s
        android.text.SpannedString message = (android.text.SpannedString) T(R.string.incidence_message);

        android.text.Spanned formattedMessage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String html = Html.toHtml(message, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
            html = html.replace("%s", name);
            formattedMessage = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            String html = Html.toHtml(message);
            html = html.replace("%s", name);
            formattedMessage = Html.fromHtml(html);
        }

        androidx.appcompat.app.b_2.a alert = new androidx.appcompat.app.b_2.a(z());
        alert.m(Q(R.string.warning));
        alert.g(formattedMessage);
        alert.k(Q(R.string.send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // In service mode with an active employee, the contract depends on whether that
                // employee is on a shift, so saving waits for loader 1. Otherwise it saves right
                // away.
                String activeEmployee = PreferenceStore.getEmployeeTag(z());
                if (PreferenceStore.isServiceMode(z())) {
                    if (TextUtils.isEmpty(activeEmployee)) {
                        saveIncident(key, name, null, null);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("extra_incident_tag", key);
                        args.putString("extra_incident_name", name);
                        args.putString("extra_employee_tag", activeEmployee);
                        // we need to determine if employee is on a shift
                        G().d(1, args, IncidentsFragment.this);
                    }
                } else {
                    String activeContract = PreferenceStore.getActiveServiceContractTag(z());
                    saveIncident(key, name, activeEmployee, activeContract);
                }
                dialog.dismiss();
            }
        });
        alert.i(Q(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.a().show();
    }

    @Override
    public boolean A0(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            IncidentSyncAdapter.requestImmediateSync(z());
            Snackbar.w(rootView, R.string.refresh_sync_wait,
                    Snackbar.LENGTH_LONG).s();
            return true;
        }
        return super.A0(item);
    }

    @Override
    public void I0() {
        super.I0();
        // Connecting in onStart and disconnecting in onStop ties the location client to the
        // visible lifecycle.
        googleApiClient.d();
    }

    @Override
    public void J0() {
        super.J0();
        if (googleApiClient.l()) {
            googleApiClient.f();
        }
    }

    @Override
    public void d(c_2<Cursor> loader, Cursor data) {
        // Loader 1 is single-use: it saves once and is then destroyed, so a later reload does not
        // save the incident again.
        int id = loader.j();
        if (id == 0) {
            adapter.swapCursor(data);
        }

        if (id == 1) {
            final WrappedCursor wrappedCursor = (WrappedCursor) data;
            String activeContractTag = null;
            if (wrappedCursor != null) {
                Cursor c = wrappedCursor.getWrappedCursor();
                // Only the first row counts, and a contract is attached only when its shift flag
                // equals 1.
                boolean isActive = (c != null && c.moveToNext()) &&
                        (c.getInt(1) == 1);
                if (isActive) {
                    activeContractTag = c.getString(0);
                }

                // The request arguments come back with the cursor, because the saving data is not
                // kept anywhere else in the fragment.
                Bundle args = (Bundle) wrappedCursor.getData();
                String incidentTag = args.getString("extra_incident_tag");
                String incidentName = args.getString("extra_incident_name");
                String employeeTag = args.getString("extra_employee_tag");
                saveIncident(incidentTag, incidentName, employeeTag, activeContractTag);
            }
            G().a(1);
        }
    }

    @Override
    public void b(int i) {
        // Connection was interrupted, attempt to reconnect
        googleApiClient.d();
    }

    @Override
    public void e(Bundle bundle) {
    }

    @Override
    public void g0(Bundle savedInstanceState) {
        super.g0(savedInstanceState);
        // Loaders are started here, after the view exists, because the callbacks touch the adapter
        // created in onCreateView.
        G().d(0, null, this);
    }

    @Override
    public void h0(int requestCode, int resultCode, Intent data) {
        super.h0(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                Snackbar.w(rootView, R.string.request_incidence_success,
                        Snackbar.LENGTH_LONG).s();
            }
        }
    }

    @Override
    public void i(com.google.android.gms.common.b_2 result) {
        Log.e(TAG, "Connection failed: ConnectionResult.getErrorCode() = "
                + result.b());
    }

    @Override
    public c_2<Cursor> j(int id, final Bundle args) {
        if (id == 0) {
            Uri uri = IncidentTypeContract.contentUri;
            return new c.m.b.b_2(
                    z(),
                    uri,
                    INCIDENT_PROJECTION,
                    null,
                    null,
                    null);
        }

        if (id == 1) {
            // Without arguments there is no employee tag to filter by, so no loader is created.
            if (args != null) {
                String selection = "employee_state_tag = ?";
                String[] selectionArgs = {args.getString("extra_employee_tag")};
                return new c.m.b.b_2(
                        z(),
                        ShiftEmployeeContract.contentUri,
                        EMPLOYEE_PROJECTION,
                        selection,
                        selectionArgs,
                        null) {
                    // Wraps the cursor with the request arguments so onLoadFinished can recover
                    // which incident to save.
                    @Override
                    public Cursor G() {
                        Cursor cursor = super.G();
                        return new WrappedCursor<>(cursor, args);
                    }
                };
            }
            return null;
        }

        return null;
    }

    @Override
    public void m0(Bundle savedInstanceState) {
        super.m0(savedInstanceState);
        p1(true);
        connectGoogleApi();
    }

    @Override
    public void o(c_2<Cursor> loader) {
        if (loader.j() == 0) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void p0(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_incidences, menu);
    }

    @Override
    public View q0(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_incidents, container, false);
        setupFab(rootView);

        noFeedImage = rootView.findViewById(R.id.img_no_feed);
        loadImageInto(z(), noFeedImage, R.drawable.img_no_feed);

        RecyclerView recyclerView = rootView.findViewById(R.id.incidents_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(z()));
        recyclerView.i(new androidx.recyclerview.widget.g_2(recyclerView.getContext(),
                androidx.recyclerview.widget.g_2.VERTICAL));

        View emptyView = rootView.findViewById(R.id.empty_view);

        adapter = new IncidentAdapter(emptyView, new IncidentAdapter.OnIncidentClickListener() {
            @Override
            public void onIncidentClick(String name, String key) {
                boolean canRead = true;
                // When readings are blocked without service, a tap is rejected unless an active
                // service contract tag exists.
                if (PreferenceStore.isBlockReadingsNoService(z())) {
                    if (!PreferenceStore.hasActiveServiceContractTag(z())) {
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

    private static class IncidentAdapter extends RecyclerView.g_2<IncidentAdapter.IncidentViewHolder> {

        private Cursor cursor;
        private final OnIncidentClickListener listener;
        private final View emptyView;

        public IncidentAdapter(View emptyView, OnIncidentClickListener listener) {
            this.listener = listener;
            this.emptyView = emptyView;
        }

        @Override
        public void q(IncidentViewHolder holder, int position) {
            cursor.moveToPosition(position);
            String name = cursor.getString(0);
            String group = cursor.getString(2);
            holder.nameTextView.setText(name);
            holder.groupTextView.setText(group);
        }

        @Override
        public IncidentViewHolder s(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.list_item_incident, parent, false);
            view.setFocusable(true);
            return new IncidentViewHolder(view);
        }

        /**
         * Swapping to null empties the list and shows the empty view. The old cursor is not closed
         * here.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            j();

            emptyView.setVisibility(e() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int e() {
            if (cursor == null) return 0;
            return cursor.getCount();
        }

        public class IncidentViewHolder extends RecyclerView.d0 implements View.OnClickListener {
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
                    // The adapter position is used to read the row that was tapped, since the
                    // cursor position may have been moved by binding.
                    int position = j();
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
