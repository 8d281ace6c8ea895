/*
 * Shows one element whose details come in the launching intent, lists the activities that can be
 * reported for it, and files a report for the one the user completes. onCreate reads the element
 * into elementInfo, fills the header views and starts a CursorLoader on TagActivityContract. That
 * loader's cursor feeds MaintenanceListAdapter. A tap on a row calls startQuiz, which opens
 * MaintenanceQuizActivity for a result. A successful result goes through onActivityResult to
 * handleResult, which gathers the states, note, photo and location and hands them to sendReport.
 * sendReport inserts one row into ActivityReportContract and asks for an immediate sync.
 * elementInfo is shared by all these steps and kept across recreation through the instance-state
 * bundle.
 */
package com.peltatix.android.proxycloud.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.sync.ActivitySyncAdapter;
import com.peltatix.android.proxycloud.util.DeviceInfo;
import com.peltatix.android.proxycloud.util.FileUtils;
import com.peltatix.android.proxycloud.data.ActivityReportContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.data.model.CloudRecord;
import com.peltatix.android.proxycloud.data.TagActivityContract;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MaintenanceActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    private static final String TAG = MaintenanceActivity.class.getSimpleName();

    /**
     * Projection for the activity loader. The adapter reads columns by index, so activity_id must
     * stay at 1, activity_name at 2, activity_frequency_name at 4 and activity_states at 7;
     * reordering this array changes what the list shows and what is passed to the quiz.
     */
    private static final String[] COLUMNS = {
            "_id",
            "activity_id",
            "activity_name",
            "activity_frequency_id",
            "activity_frequency_name",
            "activity_frequency_checks",
            "activity_frequency_days",
            "activity_states"
    };
    /**
     * Element being maintained; filled in onCreate or onRestoreInstanceState and read both when
     * starting the quiz and when building the report.
     */
    private ElementInfo elementInfo = new ElementInfo();
    private View rootView;
    private MaintenanceListAdapter adapter;

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.maintenance);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Launches the quiz for one activity, passing the activity and the current element. Request
     * code 401 is the only one onActivityResult accepts. handleResult later reads the element tag
     * and the activity id and name from the returned intent, not from these extras.
     */
    private void startQuiz(int activityId, String activityName, String activityStates) {
        final Intent intent = new Intent(this, MaintenanceQuizActivity.class);
        intent.putExtra("extra_activity_id", activityId);
        intent.putExtra("extra_activity_name", activityName);

        intent.putExtra("extra_activity_states", activityStates);
        intent.putExtra("extra_element_name", elementInfo.elementName);
        intent.putExtra("extra_element_tag", elementInfo.elementTag);

        startActivityForResult(intent, 401);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and results for any other request code are dropped, so nothing is
        // reported.
        if (resultCode != RESULT_OK || requestCode != 401) {
            return;
        }

        if (data.getExtras() != null) {
            handleResult(data);
        }
    }

    /**
     * Collects everything the quiz returned and files it as one report; the element tag, activity
     * id and activity name come from the result intent rather than from elementInfo.
     */
    private void handleResult(Intent data) {
        long id = data.getLongExtra("extra_activity_id", 0);
        String name = data.getStringExtra("extra_activity_name");
        String elementTag = data.getStringExtra("extra_element_tag");
        String resultJson = data.getStringExtra("extra_quiz_result");

        String message = data.getStringExtra("extra_message");
        // A note photo that came back as a bitmap is written to a file and kept by URI, like a
        // camera photo.
        final Uri imageUri = data.hasExtra("extra_image_bitmap") ? saveBitmap(data.getParcelableExtra("extra_image_bitmap"))
                : data.getParcelableExtra("extra_image_uri");

        // The states arrive as JSON in extra_quiz_result; buildStateJson later keeps only each
        // entry's id and checked flag.
        List<CloudRecord> stateList = DeviceInfo.parseEntries(this, resultJson, false);

        Double latitude = null;

        // Double.MAX_VALUE marks a missing coordinate, and a location is kept only when both
        // coordinates are present. For example, extra_lat 48.1 with no extra_lon leaves lon at
        // MAX_VALUE, so latitude and longitude both stay null and the report gets no location
        // columns.
        double lat = data.getDoubleExtra("extra_lat", Double.MAX_VALUE);
        double lon = data.getDoubleExtra("extra_lon", Double.MAX_VALUE);

        Double longitude = null;

        if (lat != Double.MAX_VALUE && lon != Double.MAX_VALUE) {
            latitude = lat;
            longitude = lon;
        }

        sendReport(elementTag, id, name, stateList, message, imageUri, latitude, longitude);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        setupToolbar();

        // Intent extras take priority; the saved bundle is used only when the intent carries no
        // extras.
        Bundle extras = null;

        if (getIntent() != null && getIntent().getExtras() != null) {
            extras = getIntent().getExtras();
        } else if (savedInstanceState != null) {
            extras = savedInstanceState;
        }

        if (extras != null) {
            elementInfo.elementTag = extras.getString("extra_element_tag");
            elementInfo.elementName = extras.getString("extra_element_name");
            elementInfo.elementWorkplace = extras.getString("extra_element_workplace");
            elementInfo.elementZone = extras.getString("extra_element_zone");
            elementInfo.elementRemark = extras.getString("extra_element_remark");
            elementInfo.elementContractGuid = extras.getString("extra_element_contract_guid");

            showElementDetails();
        } else {
            // Without element data there is nothing to report against, so the screen is closed.
            finish();
        }

        View emptyView = findViewById(R.id.empty_view);
        rootView = findViewById(R.id.root_view);

        RecyclerView recyclerView = findViewById(R.id.activity_list_recyclerview);
        recyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Pridanie deliacej čiary medzi položky zoznamu.
        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        // Row taps go straight to startQuiz with the values the view holder reads from the cursor.
        adapter = new MaintenanceListAdapter(this, emptyView, (activityId, activityName, activityStates) -> startQuiz(activityId, activityName, activityStates));

        recyclerView.setAdapter(adapter);

        // Loader id 1 is the only id that onCreateLoader and onLoadFinished handle; each delivered
        // cursor is swapped into the adapter in onLoadFinished.
        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        if (id == 1) {
            // No selection, arguments or sort order are passed, so every row the provider returns
            // for this URI is listed.
            return new CursorLoader(this, TagActivityContract.contentUri, COLUMNS, null, null, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        if (loader.getId() == 1) {
            Cursor cursor = (Cursor) data;
            // Each new cursor replaces the previous one in the adapter, which also toggles the
            // empty view.
            adapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the header. A null or empty name, remark, zone or workplace falls back to a
     * placeholder string, and the tag is shown in upper case.
     */
    private void showElementDetails() {
        TextView elementNameTextView = findViewById(R.id.element_name_textview);
        elementNameTextView.setText(elementInfo.elementName != null && !elementInfo.elementName.isEmpty() ? elementInfo.elementName : getString(R.string.not_exists));

        TextView elementTagTextView = findViewById(R.id.element_tag_textview);
        elementTagTextView.setText(elementInfo.elementTag.toUpperCase());

        TextView elementRemarkTextView = findViewById(R.id.element_remark_textview);
        elementRemarkTextView.setText(elementInfo.elementRemark != null && !elementInfo.elementRemark.isEmpty() ? elementInfo.elementRemark : getString(R.string.no_description));

        TextView elementZoneTextView = findViewById(R.id.element_zone_textview);
        elementZoneTextView.setText(elementInfo.elementZone != null && !elementInfo.elementZone.isEmpty() ? elementInfo.elementZone : getString(R.string.zone_not_defined));

        TextView elementWorkplaceTextView = findViewById(R.id.element_workplace_textview);
        elementWorkplaceTextView.setText(elementInfo.elementWorkplace != null && !elementInfo.elementWorkplace.isEmpty() ? elementInfo.elementWorkplace : getString(R.string.workplace_not_defined));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Keys match those written in onSaveInstanceState; a key that was not saved reads as null.
        elementInfo.elementTag = savedInstanceState.getString("extra_element_tag");
        elementInfo.elementName = savedInstanceState.getString("extra_element_name");
        elementInfo.elementWorkplace = savedInstanceState.getString("extra_element_workplace");
        elementInfo.elementZone = savedInstanceState.getString("extra_element_zone");
        elementInfo.elementRemark = savedInstanceState.getString("extra_element_remark");
        elementInfo.elementContractGuid = savedInstanceState.getString("extra_element_contract_guid");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // The element is saved only when a tag is known, so otherwise onRestoreInstanceState reads
        // nulls.
        if (elementInfo != null && elementInfo.elementTag != null) {
            outState.putString("extra_element_tag", elementInfo.elementTag);
            outState.putString("extra_element_name", elementInfo.elementName);
            outState.putString("extra_element_remark", elementInfo.elementRemark);
            outState.putString("extra_element_workplace", elementInfo.elementWorkplace);
            outState.putString("extra_element_zone", elementInfo.elementZone);
            outState.putString("extra_element_contract_guid", elementInfo.elementContractGuid);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Builds the report row from the quiz result, the element's contract guid, and the stored
     * contract tag, employee tag and drift time, then inserts it. The date is the device clock in
     * milliseconds, and the drift is stored beside it in activity_report_time_offset. The location
     * and image columns are put only when present.
     */
    private void sendReport(String elementTag, long activityId, String activityName, List<CloudRecord> stateList, String message, Uri imageUri, Double latitude, Double longitude) {
        long driftTime = PreferenceStore.getDriftTime(this);

        String serviceContractTag = PreferenceStore.getActiveServiceContractTag(this);
        String employeeTag = PreferenceStore.getEmployeeTag(this);

        ContentValues contentValues = new ContentValues();

        contentValues.put("activity_report_activity_id", activityId);
        contentValues.put("activity_report_activity_name", activityName);
        contentValues.put("activity_report_contract_tag", serviceContractTag);
        contentValues.put("activity_report_contract_guid", elementInfo.elementContractGuid);
        contentValues.put("activity_report_employee", employeeTag);
        contentValues.put("activity_report_time_offset", driftTime);
        contentValues.put("activity_report_date", System.currentTimeMillis());
        contentValues.put("activity_report_element", elementTag);
        contentValues.put("activity_report_note", message);
        contentValues.put("activity_report_state_data", buildStateJson(stateList));

        if (latitude != null && longitude != null) {
            contentValues.put("activity_report_latitude", latitude);
            contentValues.put("activity_report_longitude", longitude);
        }

        if (imageUri != null) {
            contentValues.put("activity_report_image", imageUri.toString());
        }

        // The sync is requested only after the insert returns, so it starts once the row is
        // written. If the insert throws, no sync is requested and an error snackbar is shown
        // instead.
        try {
            getContentResolver().insert(ActivityReportContract.contentUri, contentValues);

            ActivitySyncAdapter.syncImmediately(this);

            Snackbar.make(rootView, R.string.request_activity_success, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            Snackbar.make(rootView, R.string.error_occurred, Snackbar.LENGTH_LONG).show();
            Log.e(TAG, "sendReport: ", e);

            Crashlytics.logException(e);
        }
    }

    /**
     * Reduces each state to its id and checked flag and serialises the list with Gson. For
     * example, one checked state with id 5 gives [{"Id":5,"Checked":true}], and an empty list
     * gives [].
     */
    private String buildStateJson(List<CloudRecord> stateList) {
        List<ReportStateEntry> entries = new ArrayList<>();

        for (CloudRecord cloudRecord : stateList) {
            entries.add(new ReportStateEntry(cloudRecord.getId(), cloudRecord.isChecked()));
        }

        Gson gson = new Gson();
        return gson.toJson(entries);
    }

    /**
     * Returns the URI of a new picture file holding the bitmap, or null when it cannot be written.
     */
    private Uri saveBitmap(Bitmap bitmap) {
        File file = FileUtils.createImageFile(this);
        // Try-with-resources closes the stream before the URI is returned; 90 is the JPEG quality
        // on Bitmap.compress's 0–100 scale.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return Uri.fromFile(file);
        } catch (Exception e) {
            Crashlytics.logException(e);
            return null;
        }
    }

    /**
     * Plain holder for the element's fields; values come from intent extras or saved state and any
     * of them may be null.
     */
    private class ElementInfo {
        public String elementName;
        public String elementTag;
        public String elementRemark;
        public String elementZone;
        public String elementWorkplace;
        public String elementContractGuid;
    }

    /**
     * One state of the report, named as the server names states (CloudRecord).
     */
    private class ReportStateEntry {
        @SerializedName("Id")
        private long id;
        @SerializedName("Checked")
        private boolean checked;

        public ReportStateEntry(long id, boolean checked) {
            this.id = id;
            this.checked = checked;
        }
    }

    /**
     * Shows one row per cursor row, with activity_name as the title and activity_frequency_name as
     * the subtitle, and reports taps through OnActivityClickListener.
     */
    private static class MaintenanceListAdapter extends RecyclerView.Adapter<MaintenanceListAdapter.ActivityViewHolder> {

        final OnActivityClickListener listener;
        private final Context context;
        private final View emptyView;
        private Cursor cursor;

        public MaintenanceListAdapter(Context context, View emptyView, OnActivityClickListener listener) {
            this.context = context;
            this.emptyView = emptyView;
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(ActivityViewHolder holder, int position) {
            // Column indexes follow COLUMNS: 2 is activity_name and 4 is activity_frequency_name.
            cursor.moveToPosition(position);

            String title = cursor.getString(2);
            String subtitle = cursor.getString(4);

            holder.titleView.setText(title);
            holder.subtitleView.setText(subtitle);
        }

        @Override
        public ActivityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(context).inflate(R.layout.list_item_activity, parent, false);
            view.setFocusable(true);

            return new ActivityViewHolder(view);
        }

        /**
         * Replaces the cursor without closing the previous one and rebinds every row. The empty
         * view is shown when the new cursor is null or has no rows.
         */
        public void swapCursor(Cursor newCursor) {
            cursor = newCursor;
            notifyDataSetChanged();

            emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            // A null cursor, as before the first load, counts as an empty list.
            return (cursor == null) ? 0 : cursor.getCount();
        }

        public interface OnActivityClickListener {
            void onItemClick(int activityId, String activityName, String activityStates);
        }

        public class ActivityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final TextView titleView;
            final TextView subtitleView;

            public ActivityViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.title);
                subtitleView = itemView.findViewById(R.id.subtitle);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // The adapter position can be NO_POSITION during layout changes; such a click is
                // ignored.
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    // Reads from the shared cursor at the clicked position: column 1 is
                    // activity_id, 2 is activity_name and 7 is activity_states.
                    cursor.moveToPosition(position);

                    int activityId = cursor.getInt(1);
                    String activityName = cursor.getString(2);
                    String activityStates = cursor.getString(7);

                    listener.onItemClick(activityId, activityName, activityStates);
                }
            }
        }

    }
}
