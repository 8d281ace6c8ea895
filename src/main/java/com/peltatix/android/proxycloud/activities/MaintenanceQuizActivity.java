/*
 * Shows a checklist of records parsed from the "extra_activity_states" intent string, lets the
 * user tick entries, optionally attach a note through NoteActivity, and returns the whole list as
 * JSON with the activity identifiers and last known location as the activity result. onCreate
 * copies the intent extras into activityData, then builds the toolbar, the floating buttons and
 * the list, in that order. The toggle button shows or hides the note and send buttons together
 * with a backdrop. The bundle returned by NoteActivity is held in resultExtras, kept across
 * recreation through the saved state, drives the attached-note indicator and is merged into the
 * final result.
 */
package com.peltatix.android.proxycloud.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.data.model.CloudRecord;
import com.peltatix.android.proxycloud.customviews.ViewFadeUtils;
import com.peltatix.android.proxycloud.loader.LocationActivity;
import com.peltatix.android.proxycloud.util.DeviceInfo;

import java.util.List;

public class MaintenanceQuizActivity extends LocationActivity
{
    /**
     * Created on the thread that builds the activity, so delayed tasks posted here run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Filled from the launching intent in onCreate; used for the toolbar title and copied into the
     * send result.
     */
    private ActivityData activityData = new ActivityData();
    /**
     * True while the note and send buttons are shown; only toggleExpanded flips it, and setupFabs
     * starts the views in the matching hidden state.
     */
    private boolean expanded = false;
    private View backDropView;
    private View noteLayout;
    private View sendLayout;
    private TextView attachedNoteView;
    /**
     * Extras returned by NoteActivity; null until a note comes back. Only its presence, not its
     * content, drives the note indicator.
     */
    private Bundle resultExtras;
    private StateAdapter stateAdapter;

    private void setupStatesList()
    {
        RecyclerView recyclerView = findViewById(R.id.states_recyclerview);
        if (recyclerView != null)
        {
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager llm = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(llm);

            DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(itemDecoration);

            // The listener does nothing because each view holder writes the tick straight into its
            // CloudRecord, and onSendClicked reads the ticks back from those records.
            stateAdapter = new StateAdapter(this, state -> {});

            // The states string is parsed with the flag set to true, and the resulting records
            // become the adapter's backing list.
            List<CloudRecord> checkedStates = DeviceInfo.parseEntries(this, activityData.activityStates, true);
            recyclerView.setAdapter(stateAdapter);

            stateAdapter.setStates(checkedStates);

            ViewCompat.setNestedScrollingEnabled(recyclerView, false);
        }
    }

    private void setupFabs()
    {
        backDropView = findViewById(R.id.back_drop_view);
        FloatingActionButton noteFab = findViewById(R.id.note_fab);
        FloatingActionButton sendFab = findViewById(R.id.send_fab);
        FloatingActionButton toggleFab = findViewById(R.id.toggle_fab);

        noteLayout = findViewById(R.id.note_lyt);
        sendLayout = findViewById(R.id.send_lyt);

        // Starts collapsed to match expanded = false; otherwise the first toggle would hide
        // buttons that already looked hidden.
        ViewFadeUtils.hide(noteLayout);
        ViewFadeUtils.hide(sendLayout);
        backDropView.setVisibility(View.GONE);

        // The backdrop and note handlers pass the toggle button on, but toggleExpanded ignores its
        // argument, so every path flips the same flag.
        toggleFab.setOnClickListener(v -> onToggleFabClicked(v));
        backDropView.setOnClickListener(v -> onBackDropClicked(toggleFab, v));
        noteFab.setOnClickListener(v ->  onNoteFabClicked(toggleFab, v));
        sendFab.setOnClickListener(v ->  onSendClicked(v));

    }

    private void setupToolbar()
    {
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView title = findViewById(R.id.toolbar_title);
        title.setText(activityData.activityName);
    }

    private void onToggleFabClicked(View v) {
        toggleExpanded(v);
    }

    private void onBackDropClicked(FloatingActionButton toggleFab, View v) {
        toggleExpanded(toggleFab);
    }

    /**
     * Collapses the menu first, then waits 250 ms so the collapse animation can run before the
     * note screen covers it.
     */
    private void onNoteFabClicked(final FloatingActionButton toggleFab, View v) {
        toggleExpanded(toggleFab);

        // Delay the opening of the next activity until some of the animations are completed
        handler.postDelayed(() -> openNoteActivity(), 250);
    }

    /**
     * The caller receives every state with its checked flag, not only the checked ones, because
     * getStates returns the full list.
     */
    private void onSendClicked(View v) {
        // Bundles and Intents are passed to the parent Activity
        List<CloudRecord> activityStates = stateAdapter.getStates();

        // serialize selected activity states
        Gson gson = new Gson();
        // Each record is written with its checked flag, so unchecked entries are part of the JSON
        // too.
        String activityStatesString = gson.toJson(activityStates);

        Bundle resultBundle = new Bundle();

        if (resultExtras != null)
        {
            // Note extras go in first, so the keys put below win on a clash. For example, the
            // note's "extra_lat" and "extra_lon" are replaced when a location is known here, and
            // kept when getLastLocation returns null.
            resultBundle.putAll(resultExtras);
        }

        resultBundle.putString("extra_quiz_result", activityStatesString);
        // activityId was read with getIntExtra, so a missing extra arrives here as 0.
        resultBundle.putLong("extra_activity_id", activityData.activityId);
        resultBundle.putString("extra_activity_name", activityData.activityName);
        resultBundle.putString("extra_element_tag", activityData.elementTag);

        Location location = getLastLocation();
        if (location != null)
        {
            resultBundle.putDouble("extra_lat", location.getLatitude());
            resultBundle.putDouble("extra_lon", location.getLongitude());
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtras(resultBundle);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Passes the earlier note text back as "extra_backup_message" so NoteActivity can prefill it.
     * Note type 2 makes NoteActivity return the note as its result instead of sending it to a
     * service, and request code 100 is what onActivityResult checks for.
     */
    private void openNoteActivity()
    {
        Intent noteIntent = new Intent(this, NoteActivity.class);

        if (resultExtras != null)
        {
            String attachedMessage = resultExtras.getString("extra_message");
            if (attachedMessage != null && !attachedMessage.isEmpty())
            {
                noteIntent.putExtra("extra_backup_message", attachedMessage);

            }
        }

        noteIntent.putExtra("extra_note_type", 2);
        startActivityForResult(noteIntent, 100);
    }

    private void updateNoteIndicator()
    {
        if (resultExtras != null)
        {
            attachedNoteView.setVisibility(View.VISIBLE);
        }
        else
        {
            attachedNoteView.setVisibility(View.GONE);
        }
    }

    /**
     * The view argument is unused; the flag alone decides whether the buttons fade in or out.
     */
    private void toggleExpanded(View v)
    {
        expanded = !expanded;
        if (expanded)
        {
            ViewFadeUtils.showAnimated(noteLayout);
            ViewFadeUtils.showAnimated(sendLayout);
            backDropView.setVisibility(View.VISIBLE);
        }
        else
        {
            ViewFadeUtils.hideAnimated(noteLayout);
            ViewFadeUtils.hideAnimated(sendLayout);
            backDropView.setVisibility(View.GONE);
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result with code 100 replaces resultExtras; a cancelled note screen
        // keeps the previous note.
        if (resultCode == RESULT_OK && requestCode == 100)
        {
            resultExtras = data.getExtras();
            updateNoteIndicator();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maintenance_quiz);

        activityData.elementTag = getIntent().getStringExtra("extra_element_tag");
        activityData.elementName = getIntent().getStringExtra("extra_element_name");
        activityData.activityId = getIntent().getIntExtra("extra_activity_id", 0);
        activityData.activityName = getIntent().getStringExtra("extra_activity_name");
        activityData.activityStates = getIntent().getStringExtra("extra_activity_states");

        // Looked up before any later call to updateNoteIndicator from onRestoreInstanceState or
        // onActivityResult, both of which dereference it.
        attachedNoteView = findViewById(R.id.attached_note_textview);

        setupToolbar();
        setupFabs();
        setupStatesList();

        buildApiClient();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow finishes without setting a result, so the caller receives
            // RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // getBundle returns null when no note was saved, which leaves the indicator hidden.
        resultExtras = savedInstanceState.getBundle("extra_note_bundle");
        updateNoteIndicator();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The key is written only when a note exists; on restore its absence reads back as null.
        if (resultExtras != null)
        {
            outState.putBundle("extra_note_bundle", resultExtras);
        }

        super.onSaveInstanceState(outState);
    }


    /**
     * Adapter over the CloudRecord list; a click on a row or its checkbox flips that record's
     * checked flag in place.
     */
    private static class StateAdapter extends RecyclerView.Adapter<StateAdapter.ViewHolder>
    {
        private final Context context;
        final StateCheckListener listener;
        private List<CloudRecord> states;

        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            final TextView titleView;
            final ColorStateList titleColors;
            final AppCompatCheckBox checkBox;

            ViewHolder(View v)
            {
                super(v);

                titleView = v.findViewById(R.id.title);
                titleColors = titleView.getTextColors();
                checkBox = v.findViewById(R.id.checkbox);

                // Register for click and state changes.
                checkBox.setOnClickListener(this);
                v.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                int adapterPosition = getAdapterPosition();
                // Rows are looked up by their adapter position; a click while it is unknown
                // (NO_POSITION, during a layout change) is ignored.
                if (adapterPosition == RecyclerView.NO_POSITION)
                {
                    return;
                }
                // This is the same list object that getStates hands out, so the change is seen at
                // send time.
                CloudRecord selectedState = states.get(adapterPosition);

                // Reverse the current state of this state analysis record.
                boolean checked = !selectedState.isChecked();

                // Update the source data directly.
                selectedState.setChecked(checked);


                // Update the view state if the onClick was not emitted by an AppCompatCheckbox itself.
                if (!(v instanceof AppCompatCheckBox))
                {
                    // A checkbox toggles its own display before its click listener runs, so only
                    // clicks elsewhere on the row need the box updated here.
                    checkBox.setChecked(checked);
                }

                if (listener != null)
                {
                    listener.onStateChecked(selectedState);
                }
            }
        }


        public StateAdapter(Context context, StateCheckListener listener)
        {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Returns the backing list itself, not a copy; it is null until setStates is called.
         */
        public List<CloudRecord> getStates()
        {
            return states;
        }

        /**
         * The checkbox is set from the record, so a recycled row shows its own record's tick.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position)
        {
            CloudRecord state = states.get(position);

            holder.titleView.setText(state.getName());
            holder.checkBox.setChecked(state.isChecked());

            // The first row is styled as a header; other positions get the row's own colour and
            // plain face back, so a recycled view that was first loses this style.
            if (position == 0)
            {
                int accentColor = ContextCompat.getColor(context, R.color.color_accent);
                holder.titleView.setTextColor(accentColor);

                Typeface tf = holder.titleView.getTypeface();
                holder.titleView.setTypeface(tf, Typeface.BOLD_ITALIC);
            }
            else
            {
                holder.titleView.setTextColor(holder.titleColors);
                holder.titleView.setTypeface(null, Typeface.NORMAL);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_activity_state, parent, false);
            // Makes the row focusable so the whole row, not only the checkbox, can take focus and
            // clicks.
            itemView.setFocusable(true);

            return new ViewHolder(itemView);
        }

        @Override
        public int getItemCount()
        {
            if (states == null)
            {
                // No rows are shown before setStates supplies a list.
                return 0;
            }

            return states.size();
        }

        /**
         * Replaces the list reference and rebinds every row, since no finer change notice is
         * given.
         */
        public void setStates(List<CloudRecord> states)
        {
            this.states = states;

            notifyDataSetChanged();
        }

        public interface StateCheckListener
        {
            void onStateChecked(CloudRecord cloudRecord);
        }
    }

    /**
     * Plain holder for the values read from the launching intent.
     */
    private class ActivityData
    {
        long activityId;
        String elementName;
        String elementTag;
        String activityName;
        String activityStates;
    }
}
