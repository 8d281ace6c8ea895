/*
 * Shows one maintenance frequency: its name, its length in days, its number of checks, a deadline
 * and the activities that belong to it. onCreate reads the maintenance id and deadline from the
 * intent or saved state, builds frequencyUri from the id and starts a CursorLoader on that URI.
 * onLoadFinished reads the last returned row and fills the header views. It also parses the
 * activities from a JSON column into RoundActivity objects and passes them to DetailAdapter, which
 * sorts them and colours each outstanding count. The id, name and deadline are kept across
 * recreation through the instance-state bundle.
 */
package com.peltatix.android.proxycloud.activities;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.tour.RoundActivity;
import com.peltatix.android.proxycloud.data.MaintenanceContract;
import com.peltatix.android.proxycloud.util.DateFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MaintenanceDetailActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Projection for the frequency loader. onLoadFinished reads by index, so the name must stay at
     * 1, days at 2, checks at 3 and the activities JSON at 4.
     */
    private static final String[] COLUMNS = {
            "_id",
            "shift_maintenance_freq_name",
            "shift_maintenance_freq_days",
            "shift_maintenance_freq_checks",
            "shift_maintenance_activities"
    };
    private TextView titleView;
    private TextView daysView;
    private TextView checksView;
    private TextView deadlineView;
    private String freqName;
    /**
     * Passed to DateFormatter.formatDate for display; it comes only from the intent or saved
     * state, never from the loaded row.
     */
    private long deadline;
    private Uri frequencyUri;
    private int maintenanceId;
    private DetailAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_detail);

        // Intent values win whenever an intent exists, and a missing extra falls back to 0 for
        // both the id and the deadline.
        if (getIntent() != null) {
            freqName = getIntent().getStringExtra("extra_freq_name");
            maintenanceId = getIntent().getIntExtra("extra_maintenance_id", 0);
            deadline = getIntent().getLongExtra("extra_freq_deadline", 0);
        } else if (savedInstanceState != null) {
            freqName = savedInstanceState.getString("extra_freq_name");
            maintenanceId = savedInstanceState.getInt("extra_maintenance_id", 0);
            deadline = savedInstanceState.getLong("extra_freq_deadline", 0);
        } else {
            finish();
        }

        // The loader queries this URI, which is built from the id whether or not it came from an
        // extra.
        frequencyUri = MaintenanceContract.buildUriWithId(maintenanceId);

        setupToolbar();

        titleView = findViewById(R.id.title_textview);
        daysView = findViewById(R.id.days_textview);
        checksView = findViewById(R.id.checks_textview);
        deadlineView = findViewById(R.id.deadline_textview);

        RecyclerView recyclerView = findViewById(R.id.activity_recyclerview);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(divider);

        adapter = new DetailAdapter(this, (activityId, activityName) -> {
        });
        recyclerView.setAdapter(adapter);
        // Turns off the list's own nested scrolling, so it does not scroll separately inside a
        // scrolling parent.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        // Loader id 10 is the only id that onCreateLoader and onLoadFinished act on.
        getSupportLoaderManager().initLoader(10, null, this);
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(R.string.frequency_detail);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 10 && frequencyUri != null) {
            return new CursorLoader(this, frequencyUri, COLUMNS, null, null, null);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Only the last row of the cursor is shown; an empty or null cursor leaves the views
        // unchanged.
        if (loader.getId() == 10 && data != null && data.moveToLast()) {
            // This local shadows the field, so the field keeps the intent value that
            // onSaveInstanceState writes.
            String freqName = data.getString(1);
            int freqChecks = data.getInt(3);
            int freqDays = data.getInt(2);
            List<RoundActivity> activities = parseActivities(data.getString(4));

            titleView.setText(freqName);

            // For example, freqDays 7 gives "7 " followed by the lower-cased text of
            // R.string.days; the checks line is built the same way from R.string.times.
            String dayString = getString(R.string.days).toLowerCase();
            daysView.setText(String.format("%d %s", freqDays, dayString));

            String checkString = getString(R.string.times).toLowerCase();
            checksView.setText(String.format("%d %s", freqChecks, checkString));

            String deadlineString = DateFormatter.formatDate(this, deadline);
            deadlineView.setText(deadlineString);

            adapter.setItems(activities);
        }
    }

    /**
     * Returns an empty ArrayList for null, empty or malformed input, and otherwise a fixed-size
     * list backed by the parsed array. It never returns null, which setItems relies on when
     * sorting.
     */
    private List<RoundActivity> parseActivities(String jsonString) {
        Gson gson = new Gson();

        List<RoundActivity> activities = new ArrayList<>();

        try {
            // A null or empty string makes Gson return null, which leaves the list empty.
            RoundActivity[] activityArray = gson.fromJson(jsonString, RoundActivity[].class);
            if (activityArray != null) {
                activities = Arrays.asList(activityArray);
            }
        } catch (JsonSyntaxException e) {
            // Malformed JSON leaves the list empty.
        }

        return activities;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        freqName = savedInstanceState.getString("extra_freq_name");
        maintenanceId = savedInstanceState.getInt("extra_maintenance_id", 0);
        deadline = savedInstanceState.getLong("extra_freq_deadline", 0);

        // Rebuilt here because the URI is derived from the restored id.
        frequencyUri = MaintenanceContract.buildUriWithId(maintenanceId);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // These keys match the intent extras, so onCreate and onRestoreInstanceState read both
        // sources with the same names.
        outState.putString("extra_freq_name", freqName);
        outState.putInt("extra_maintenance_id", maintenanceId);
        outState.putLong("extra_freq_deadline", deadline);

        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the parsed activities in a list rather than a cursor. Each row shows the activity
     * name, a "zone – element" subtitle and the outstanding count.
     */
    private static class DetailAdapter extends RecyclerView.Adapter<DetailAdapter.DetailViewHolder> {

        final OnDetailClickListener listener;
        private final Context context;
        private List<RoundActivity> items;

        public DetailAdapter(Context context, OnDetailClickListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(DetailViewHolder holder, int position) {
            RoundActivity activity = items.get(position);
            holder.titleView.setText(activity.getActivityName());

            // For zone "North" and element "Pump", the subtitle is "North – Pump".
            String subtitle = String.format("%s – %s", activity.getZoneName(), activity.getElementName());
            holder.subtitleView.setText(subtitle);

            // Zero outstanding uses R.color.nephritis and any other count uses R.color.alizarin;
            // the count itself is shown as plain digits.
            int color = (activity.getOutstanding() == 0) ? ContextCompat.getColor(context, R.color.nephritis) : ContextCompat.getColor(context, R.color.alizarin);
            holder.counterView.setTextColor(color);
            holder.counterView.setText(String.valueOf(activity.getOutstanding()));
        }

        @Override
        public DetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(context).inflate(R.layout.list_item_activity_detail, parent, false);
            view.setFocusable(true);

            return new DetailViewHolder(view);
        }

        public void setItems(List<RoundActivity> newItems) {
            // Sorting mutates the given list in place using RoundActivity's natural order; a
            // fixed-size list from Arrays.asList still allows this.
            Collections.sort(newItems);

            this.items = newItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Before the first load, items is null and the list is empty.
            return (items == null) ? 0 : items.size();
        }

        public interface OnDetailClickListener {
            void onItemClick(long activityId, String activityName);
        }

        public class DetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            final TextView titleView;
            final TextView subtitleView;
            final TextView counterView;

            public DetailViewHolder(View itemView) {
                super(itemView);

                titleView = itemView.findViewById(R.id.title);
                subtitleView = itemView.findViewById(R.id.subtitle);
                counterView = itemView.findViewById(R.id.counter);

                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                int position = getAdapterPosition();
                // A click while the position is NO_POSITION (the adapter is rebinding) is ignored.
                if (listener != null && position != RecyclerView.NO_POSITION) {
                    // Reads from the same list that onBindViewHolder uses, so the position maps to
                    // the item shown in that row.
                    RoundActivity activity = items.get(position);
                    long activityId = activity.getActivityId();
                    String activityName = activity.getActivityName();

                    listener.onItemClick(activityId, activityName);
                }
            }
        }

    }
}
