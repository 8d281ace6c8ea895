/*
 * Shows whether a work service is running at a contract, lets the user start or finish it, and
 * lists the shifts and maintenance deadlines that belong to it. The loader with id 10 watches the
 * preference key active_service_contract_tag_key; a non-null tag marks the service as running,
 * shows the elapsed time and starts the shift loader (11) and, in maintenance mode, the
 * maintenance loader (12). Button clicks open an EmployeeBottomSheet, and handleDialogResult sends
 * its choice to contract selection (request 100), TPIActivity (101) or ShiftReportActivity (102),
 * which onActivityResult handles in turn. Choosing a contract stores a START_SERVICE action row
 * and updates the active-service preferences. The flags serviceRunning, scheduleEnabled,
 * tpiRequired and pendingEmployee are shared across all of these steps.
 */
package com.peltatix.android.proxycloud.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.MaintenanceDetailActivity;
import com.peltatix.android.proxycloud.activities.SchedulesActivity;
import com.peltatix.android.proxycloud.activities.SelectContractActivity;
import com.peltatix.android.proxycloud.activities.ShiftDetailActivity;
import com.peltatix.android.proxycloud.activities.ShiftReportActivity;
import com.peltatix.android.proxycloud.activities.TPIActivity;
import com.peltatix.android.proxycloud.data.MaintenanceContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.ShiftActionContract;
import com.peltatix.android.proxycloud.data.ShiftDetailContract;
import com.peltatix.android.proxycloud.loader.StringPreferenceLiveData;
import com.peltatix.android.proxycloud.sync.ShiftSyncAdapter;
import com.peltatix.android.proxycloud.util.DateFormatter;

public class ShiftsFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks {
    private static final String TAG = ShiftsFragment.class.getSimpleName();
    /**
     * Column order is a contract with ShiftAdapter, which reads by index: 0 is the row id, 1 the
     * title, 2 the start time and 5 the presence flag, so reordering these entries changes what
     * the list shows and opens.
     */
    private static final String[] SHIFT_PROJECTION = new String[]{
            "_id",
            "shift_detail_name",
            "shift_detail_time_start",
            "shift_detail_contract_name",
            "shift_detail_customer_name",
            "shift_detail_is_presence"
    };
    /**
     * Read by index in FrequencyAdapter: 0 is the maintenance id, 1 the frequency name and 2 the
     * deadline, which is also the sort column for loader 12.
     */
    private static final String[] MAINTENANCE_PROJECTION = new String[]{
            "_id",
            "shift_maintenance_freq_name",
            "shift_maintenance_deadline"
    };
    /**
     * Set in onAttach and used for preferences, intents, loaders and adapters, so these calls are
     * only valid while the fragment is attached.
     */
    private Context context;
    private View rootView;
    private TextView workplaceNameView;
    private TextView infoView;
    private TextView worktimeView;
    private Button serviceButton;
    private View shiftEmptyView;
    private View scheduleContentView;
    private View frequencyEmptyView;
    private ImageView emptyImageView;
    private View maintenanceContentView;
    private LinearLayout startServiceLayout;
    private ShiftAdapter shiftAdapter;
    private FrequencyAdapter frequencyAdapter;
    /**
     * Mirrors whether loader 10 last delivered a non-null contract tag; it picks the button label,
     * the dialog mode and whether a click finishes or starts a service.
     */
    private boolean serviceRunning = false;
    /**
     * Read from PreferenceStore.isLicence92 in onCreateView. When true, finishing swaps the
     * current employee out through pendingEmployee and opens the dialog in end-service mode; when
     * false, finishing goes straight to the report screen.
     */
    private boolean scheduleEnabled;
    /**
     * Comes from cleaning mode and is passed to the dialog as setHideEmptyLayout.
     */
    private boolean tpiRequired = false;
    /**
     * Comes from maintenance mode; it shows the maintenance section and decides whether loader 12
     * is started.
     */
    private boolean maintenanceVisible = false;
    /**
     * Filled only by startServiceAction and cleared only by the DISCARDED branch of
     * handleDialogResult; other outcomes leave the snapshot in place.
     */
    private EmployeeInfo pendingEmployee; //after end event we restore old employee
    /**
     * Handler() binds to the Looper of the thread that constructs the fragment; it is only used to
     * post the delayed continueFlow call.
     */
    private Handler handler = new Handler();

    /**
     * Runs when no service is active; shiftEmptyView is assigned in setupLists only if the shift
     * list exists in the layout.
     */
    private void resetWorkplace() {
        shiftEmptyView.setVisibility(View.GONE);
        workplaceNameView.setText(R.string.no_contract_selected);
    }

    /**
     * Elapsed time is now minus the stored service start, e.g. a start at 09:00 read at 11:30
     * gives 9,000,000 ms for DateFormatter.formatDuration, prefixed with the working_time label.
     * It is computed only when loader 10 delivers, so the text does not tick on its own.
     */
    private String formatWorkingTime() {
        long startTime = PreferenceStore.getServiceContractDate(context);
        long workTime = System.currentTimeMillis() - startTime;
        String stringTime = DateFormatter.formatDuration(workTime);
        return String.format("%s: %s h.", getResources().getString(R.string.working_time), stringTime);
    }

    /**
     * Each list is optional: if the layout lacks a recycler, its adapter and empty view stay null,
     * and any later swapCursor call needs them.
     */
    private void setupLists() {
        RecyclerView shiftRecycler = rootView.findViewById(R.id.shift_list_recyclerview);
        if (shiftRecycler != null) {
            shiftRecycler.setHasFixedSize(true);
            shiftRecycler.setLayoutManager(new LinearLayoutManager(context));
            shiftRecycler.addItemDecoration(new DividerItemDecoration(shiftRecycler.getContext(), LinearLayoutManager.VERTICAL));
            shiftEmptyView = rootView.findViewById(R.id.shift_empty_view);
            // The adapter toggles shiftEmptyView itself on every cursor swap; item clicks are
            // routed back to openShiftDetail.
            shiftAdapter = new ShiftAdapter(context, shiftEmptyView,
                    (shiftId, isPresence) -> ShiftsFragment.this.openShiftDetail(shiftId, isPresence));
            shiftRecycler.setAdapter(shiftAdapter);
            ViewCompat.setNestedScrollingEnabled(shiftRecycler, false);
        }

        RecyclerView frequencyRecycler = rootView.findViewById(R.id.freq_list_recyclerview);
        if (frequencyRecycler != null) {
            frequencyRecycler.setHasFixedSize(true);
            frequencyRecycler.setLayoutManager(new LinearLayoutManager(context));
            frequencyRecycler.addItemDecoration(new DividerItemDecoration(frequencyRecycler.getContext(), LinearLayoutManager.VERTICAL));
            frequencyEmptyView = rootView.findViewById(R.id.freq_empty_view);
            // Item clicks from the maintenance list are routed to openMaintenanceDetail with the
            // row's id, name and deadline.
            frequencyAdapter = new FrequencyAdapter(context, frequencyEmptyView,
                    (maintenanceId, freqName, deadline) -> ShiftsFragment.this.openMaintenanceDetail(maintenanceId, freqName, deadline));
            frequencyRecycler.setAdapter(frequencyAdapter);
            ViewCompat.setNestedScrollingEnabled(frequencyRecycler, false);
        }
    }

    /**
     * The shift row is identified through the data URI, while the presence flag travels inside a
     * nested Bundle under "extra_data" with key "extra_is_timeshift", so the receiver must unwrap
     * that bundle first.
     */
    private void openShiftDetail(int shiftId, boolean isPresence) {
        Uri uri = ShiftDetailContract.buildUriWithId(shiftId);
        Intent i = new Intent(context, ShiftDetailActivity.class).setData(uri);
        Bundle bundle = new Bundle();
        bundle.putBoolean("extra_is_timeshift", isPresence);
        i.putExtra("extra_data", bundle);
        startActivity(i);
    }

    /**
     * Unlike shift details, the maintenance fields are sent as flat intent extras.
     */
    private void openMaintenanceDetail(int maintenanceId, String freqName, long deadline) {
        Intent intent = new Intent(context, MaintenanceDetailActivity.class);
        intent.putExtra("extra_maintenance_id", maintenanceId);
        intent.putExtra("extra_freq_name", freqName);
        intent.putExtra("extra_freq_deadline", deadline);
        startActivity(intent);
    }

    /**
     * Reached only through the delayed post after a TPI result, and it reopens the employee dialog
     * with the current flags.
     */
    private void continueFlow() {
        showServiceDialog();
    }

    /**
     * Maps the sheet's choice to the next step. FULFILLED finishes via the report when a scheduled
     * service runs, and otherwise picks a contract for the stored employee. TPI opens TPIActivity,
     * EMPTY picks a contract with no employee, and DISCARDED may restore the snapshot taken in
     * startServiceAction.
     */
    private void handleDialogResult(EmployeeBottomSheet.EmployeeSelection employeeSelection) {
        Intent intent;
        int requestCode;
        switch (employeeSelection) {
            case FULFILLED:
                String currentEmployeeTag = PreferenceStore.getEmployeeTag(context);
                // Without scheduleEnabled a running service never opens this dialog from the
                // button, so FULFILLED here leads to contract selection.
                if (scheduleEnabled && serviceRunning) {
                    intent = new Intent(context, ShiftReportActivity.class);
                    requestCode = 102;
                } else {
                    selectContract(currentEmployeeTag);
                    return;
                }
                break;
            case TPI:
                intent = new Intent(context, TPIActivity.class);
                requestCode = 101;
                break;
            case EMPTY:
                // A null tag later reaches recordStartAction, which then clears the stored
                // employee.
                selectContract(null);
                return;
            case DISCARDED:
                // Only a scheduled end-service flow took a snapshot, so the stored employee is
                // restored from it only in that case and the snapshot is dropped after use.
                if (scheduleEnabled && serviceRunning && pendingEmployee != null) {
                    //restore pending employee
                    PreferenceStore.setEmployee(context, pendingEmployee.getTag(), pendingEmployee.getName(), pendingEmployee.getAlias(), pendingEmployee.getDelegation());
                    pendingEmployee = null;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
        // The request code is how onActivityResult tells which screen returned.
        startActivityForResult(intent, requestCode);
    }

    /**
     * Builds a new sheet on every call. End-service mode is set only with scheduleEnabled, so
     * without it the sheet keeps its default mode even while running.
     */
    private void showServiceDialog() {
        EmployeeBottomSheet employeeDialogFragment = new EmployeeBottomSheet();
        if (scheduleEnabled)
            employeeDialogFragment.setEndServiceMode(serviceRunning);
        employeeDialogFragment.setHideEmptyLayout(tpiRequired);
        employeeDialogFragment.show(getFragmentManager(), employeeDialogFragment.getTag());
        employeeDialogFragment.setListener(this::handleDialogResult);
    }

    /**
     * The tag, which may be null, is forwarded, and onActivityResult reads the result back under
     * the same "extra_employee_tag" key.
     */
    private void selectContract(String employeeTag) {
        Intent intent = new Intent(context, SelectContractActivity.class);
        intent.putExtra("extra_employee_tag", employeeTag);
        startActivityForResult(intent, 100);
    }

    /**
     * Called only while a service is running. With schedules, the current employee is snapshotted
     * and cleared before the dialog opens, so the sheet starts with no active employee; otherwise
     * the report screen opens at once with request 102.
     */
    private void startServiceAction() {
        if (scheduleEnabled) {
            pendingEmployee = new EmployeeInfo(PreferenceStore.getEmployeeTag(context),
                    PreferenceStore.getEmployeeName(context),
                    PreferenceStore.getEmployeeAlias(context),
                    PreferenceStore.getEmployeeDelegation(context));
            PreferenceStore.clearEmployee(context);
            showServiceDialog();
        } else {
            Intent nextIntent = new Intent(context, ShiftReportActivity.class);
            startActivityForResult(nextIntent, 102);
        }
    }

    /**
     * Builds a START_SERVICE row with the device time and the stored drift offset kept in separate
     * columns, plus the contract, employee, coordinates and schedule id.
     */
    private void recordStartAction(String customerName, String contractName, String contractTag, String employeeTag, double latitude, double longitude, int scheduleId) {
        long driftTime = PreferenceStore.getDriftTime(context);
        ContentValues serviceAction = new ContentValues();
        serviceAction.put("shift_action_type", "START_SERVICE");
        serviceAction.put("shift_action_contract", contractTag);
        serviceAction.put("shift_action_time_offset", driftTime);
        serviceAction.put("shift_action_active_employee", employeeTag);
        serviceAction.put("shift_action_date", System.currentTimeMillis());
        serviceAction.put("shift_action_latitude", latitude);
        serviceAction.put("shift_action_longitude", longitude);
        serviceAction.put("shift_action_schedule_id", scheduleId);
        // The active-service preferences are written before the insert, and the catch block below
        // does not undo them.
        PreferenceStore.setActiveService(context, contractTag, customerName, contractName, scheduleId);
        // Covers both a null tag (the EMPTY choice) and "", so no previous employee stays attached
        // to the new service.
        if (TextUtils.isEmpty(employeeTag)) {
            PreferenceStore.clearEmployee(context);
        }
        try {
            // An exception from either the insert or the sync request is shown as a snackbar,
            // logged and reported to Crashlytics instead of propagating.
            context.getContentResolver().insert(ShiftActionContract.contentUri, serviceAction);
            ShiftSyncAdapter.syncImmediately(context);
        } catch (Exception ex) {
            Snackbar.make(rootView, R.string.error_occurred, Snackbar.LENGTH_LONG).show();
            Log.e(TAG, "onActivityResult: ", ex);
            Crashlytics.logException(ex);
        }
    }

    /**
     * A running service goes to the finish path; otherwise the dialog collects the employee before
     * a contract is chosen.
     */
    private void onServiceButtonClick() {
        if (serviceRunning) {
            startServiceAction();
        } else {
            showServiceDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_schedules) {
            Intent openSchedules = new Intent(context, SchedulesActivity.class);
            this.startActivity(openSchedules);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        int loaderId = loader.getId();
        if (loaderId == 10) {
            String contractTag = (String) data;
            if (contractTag != null) {
                serviceButton.setText(R.string.finish_service);
                infoView.setText(R.string.finish_service);
                serviceRunning = true;
                String contractName = PreferenceStore.getActiveServiceContractName(context);
                workplaceNameView.setText(contractName);
                String stringTime = formatWorkingTime();
                worktimeView.setText(stringTime);
                worktimeView.setVisibility(View.VISIBLE);
                emptyImageView.setVisibility(View.GONE);
                scheduleContentView.setVisibility(View.VISIBLE);
                // initLoader reuses an existing loader with the same id, so repeated non-null tags
                // do not restart the shift query.
                getLoaderManager().initLoader(11, null, this);
                if (maintenanceVisible)
                    getLoaderManager().initLoader(12, null, this);
            } else {
                worktimeView.setVisibility(View.GONE);
                emptyImageView.setVisibility(View.VISIBLE);
                scheduleContentView.setVisibility(View.GONE);
                serviceButton.setText(R.string.start_service);
                infoView.setText(R.string.start_service);
                serviceRunning = false;
                getLoaderManager().destroyLoader(11);
                resetWorkplace();
            }
        } else if (loaderId == 11) {
            Cursor cursor = (Cursor) data;
            // The loader owns the cursor and closes the old one, so the adapter only swaps its
            // reference and never closes it.
            shiftAdapter.swapCursor(cursor);
        } else if (loaderId == 12) {
            Cursor cursor = (Cursor) data;
            frequencyAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(10, null, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                if (data != null && data.getExtras() != null) {
                    Bundle extras = data.getExtras();
                    String customerName = extras.getString("extra_customer_name");
                    String contractName = extras.getString("extra_contract_name");
                    String contractTag = extras.getString("extra_contract_tag");
                    String employeeTag = extras.getString("extra_employee_tag");
                    // Bundle.getDouble and getInt return 0 when a key is missing, so an absent
                    // location or schedule is recorded as 0.
                    double latitude = extras.getDouble("extra_latitude");
                    double longitude = extras.getDouble("extra_longitude");
                    int scheduleId = extras.getInt("extra_selected_schedule_id");
                    recordStartAction(customerName, contractName, contractTag, employeeTag, latitude, longitude, scheduleId);
                    workplaceNameView.setText(contractName);
                }
            } else if (requestCode == 101) {
                if (data != null && data.getExtras() != null) {
                    Bundle extras = data.getExtras();
                    String employeeTag = extras.getString("employee_tag");
                    String employeeName = extras.getString("employee_name");
                    String employeeAlias = extras.getString("employee_alias");
                    int delegation = extras.getInt("employee_delegation");
                    PreferenceStore.setEmployee(context, employeeTag, employeeName, employeeAlias, delegation);
                    // The dialog is reopened from a 500 ms delayed post on the handler, not
                    // directly inside onActivityResult.
                    handler.postDelayed(() -> continueFlow(), 500);
                }
            } else if (requestCode == 102){
                Log.d(TAG, "onActivityResult: end");
                // In schedule mode the employee is cleared after finishing, so the next start
                // needs a new selection and pendingEmployee is not restored.
                if (scheduleEnabled)
                    PreferenceStore.clearEmployee(context);
            }
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == 10) {
            return new StringPreferenceLiveData(context, "active_service_contract_tag_key");
        } else if (id == 11) {
            return new CursorLoader(context,
                    ShiftDetailContract.contentUri, SHIFT_PROJECTION, null, null, null);
        } else if (id == 12) {
            return new CursorLoader(context,
                    MaintenanceContract.contentUri, MAINTENANCE_PROJECTION, null, null, "shift_maintenance_deadline");
        }
        return null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader.getId() == 11)
            shiftAdapter.swapCursor(null);
        if (loader.getId() == 12)
            frequencyAdapter.swapCursor(null);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.service_button || viewId == R.id.startService) {
            onServiceButtonClick();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_services, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shifts, container, false);
        workplaceNameView = rootView.findViewById(R.id.workplace_name_textview);
        worktimeView = rootView.findViewById(R.id.worktime_textview);
        infoView = rootView.findViewById(R.id.info);
        startServiceLayout = rootView.findViewById(R.id.startService);
        startServiceLayout.setOnClickListener(this);
        serviceButton = rootView.findViewById(R.id.service_button);
        serviceButton.setOnClickListener(this);

        scheduleEnabled = PreferenceStore.isLicence92(context);
        PreferenceStore.isLicence164(context);

        tpiRequired = PreferenceStore.isCleaningMode(context);

        maintenanceVisible = PreferenceStore.isMaintenanceMode(context);
        emptyImageView = rootView.findViewById(R.id.empty_imageview);

        scheduleContentView = rootView.findViewById(R.id.schedule_content_view);

        maintenanceContentView = rootView.findViewById(R.id.maintenance_content_lyt);
        // The maintenance section is only made visible here and never hidden, so its layout
        // default applies when maintenance mode is off.
        if (maintenanceVisible) {
            maintenanceContentView.setVisibility(View.VISIBLE);
        }

        setupLists();
        return rootView;
    }

    /**
     * Binds a loader-owned maintenance cursor to rows and toggles an empty-state view after each
     * swap; clicks are sent to FrequencyClickListener.
     */
    private static class FrequencyAdapter extends RecyclerView.Adapter<FrequencyAdapter.FrequencyViewHolder> {
        private Cursor cursor;
        private final Context context;
        private final Resources resources;
        private final View emptyView;
        final FrequencyClickListener clickListener;

        public FrequencyAdapter(Context context, View emptyView, FrequencyClickListener clickListener) {
            this.context = context;
            this.emptyView = emptyView;
            this.clickListener = clickListener;
            resources = context.getResources();
        }

        @Override
        public void onBindViewHolder(FrequencyViewHolder holder, int position) {
            // The cursor is moved to the adapter position before reading columns by their
            // MAINTENANCE_PROJECTION index.
            cursor.moveToPosition(position);
            String freqName = cursor.getString(1);
            long freqDeadline = cursor.getLong(2);
            String dateString = DateFormatter.formatDate(context, freqDeadline);
            holder.titleView.setText(freqName);
            // The subtitle is the deadline_is label followed by the date from
            // DateFormatter.formatDate.
            holder.subtitleView.setText(String.format("%s %s", resources.getString(R.string.deadline_is), dateString));
        }

        @Override
        public FrequencyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.list_item_frequency, parent, false);
            rootView.setFocusable(true);
            return new FrequencyViewHolder(rootView);
        }

        /**
         * A null cursor or one with no rows gives a count of 0 and shows the empty view; for
         * example, a cursor with 3 rows hides it.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();

            int itemCount = getItemCount();
            if (itemCount == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            if (cursor == null)
                return 0;
            return cursor.getCount();
        }

        public interface FrequencyClickListener {
            void onFrequencyClick(int maintenanceId, String freqName, long deadline);
        }

        /**
         * Non-static, so a click reads the outer adapter's current cursor.
         */
        public class FrequencyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView titleView;
            final TextView subtitleView;

            public FrequencyViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title);
                subtitleView = itemView.findViewById(R.id.subtitle);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    int position = getAdapterPosition();
                    cursor.moveToPosition(position);
                    int maintenanceId = cursor.getInt(0);
                    String freqName = cursor.getString(1);
                    long deadline = cursor.getLong(2);
                    clickListener.onFrequencyClick(maintenanceId, freqName, deadline);
                }
            }
        }
    }

    /**
     * Works like FrequencyAdapter for shift rows; the subtitle is the starts_at label plus the
     * time from DateFormatter.formatTime.
     */
    private static class ShiftAdapter extends RecyclerView.Adapter<ShiftAdapter.ShiftViewHolder> {
        private Cursor cursor;
        private final Context context;
        private final View emptyView;
        final ShiftClickListener clickListener;

        public ShiftAdapter(Context context, View emptyView, ShiftClickListener clickListener) {
            this.context = context;
            this.emptyView = emptyView;
            this.clickListener = clickListener;
        }

        @Override
        public void onBindViewHolder(ShiftViewHolder holder, int position) {
            // Reads by SHIFT_PROJECTION index: 1 is the title and 2 the start time.
            cursor.moveToPosition(position);
            String title = cursor.getString(1);
            long time = cursor.getLong(2);
            Resources resources = context.getResources();
            holder.titleView.setText(title);
            holder.subtitleView.setText(String.format("%s %s", resources.getString(R.string.starts_at), DateFormatter.formatTime(context, time)));
        }

        @Override
        public ShiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.list_item_shift, parent, false);
            rootView.setFocusable(true);
            return new ShiftViewHolder(rootView);
        }

        /**
         * A null or empty cursor shows emptyView; any row hides it.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();

            int itemCount = getItemCount();
            if (itemCount == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            if (cursor == null)
                return 0;
            return cursor.getCount();
        }

        public interface ShiftClickListener {
            void onShiftClick(int shiftId, boolean isPresence);
        }

        /**
         * Non-static, so a click reads the outer adapter's current cursor.
         */
        public class ShiftViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            final TextView titleView;
            final TextView subtitleView;

            public ShiftViewHolder(View itemView) {
                super(itemView);
                titleView = itemView.findViewById(R.id.title);
                subtitleView = itemView.findViewById(R.id.subtitle);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    int position = getAdapterPosition();
                    cursor.moveToPosition(position);
                    int shiftId = cursor.getInt(0);
                    int presenceFlag = cursor.getInt(5);
                    boolean isPresence = presenceFlag == 1;
                    clickListener.onShiftClick(shiftId, isPresence);
                }
            }
        }
    }

    /**
     * Holds a snapshot of the four stored employee values so the DISCARDED path can restore them;
     * the constructor takes tag, name, alias and delegation in that order, matching the
     * PreferenceStore getters used in startServiceAction.
     */
    class EmployeeInfo {
        private String tag;
        private int delegation;
        private String name;
        private String alias;

        public EmployeeInfo(String tag, String name, String alias, int delegation) {

            this.tag = tag;
            this.delegation = delegation;
            this.name = name;
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }

        public int getDelegation() {
            return delegation;
        }

        public String getName() {
            return name;
        }

        public String getTag() {
            return tag;
        }
    }
}
