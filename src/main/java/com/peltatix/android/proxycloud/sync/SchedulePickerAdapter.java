/*
 * Lists schedules in a RecyclerView for picking one, showing a name, a time range and a subheader
 * with the assigned workers or the tour. The chosen schedule id goes to a click listener. The list
 * is replaced as a whole through setSchedules, which also toggles a separate empty-state view.
 * Each row keeps its schedule id as the text of a view, and a click parses that text back, so
 * binding and clicking depend on each other. employeeMode picks both the row layout and how the
 * subheader is filled.
 */
package com.peltatix.android.proxycloud.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.tour.Schedule;
import com.peltatix.android.proxycloud.api.tour.Worker;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SchedulePickerAdapter extends RecyclerView.Adapter<SchedulePickerAdapter.ScheduleViewHolder> {
    private Context context;
    private List<Schedule> schedules = new ArrayList<>();
    private boolean employeeMode;
    private boolean alwaysShowNames;
    private View emptyView;
    final OnItemClickListener clickListener;

    public SchedulePickerAdapter(Context context, View emptyView, boolean employeeMode, boolean alwaysShowNames, OnItemClickListener clickListener) {
        this.context = context;
        this.employeeMode = employeeMode;
        this.alwaysShowNames = alwaysShowNames;
        this.emptyView = emptyView;
        // Always VISIBLE here, because the list is still the empty one created with the field.
        emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
        this.clickListener = clickListener;
    }

    /**
     * Joins workers as "(#shift) name" items separated by commas. For example, shift 3 " A " and
     * shift 5 "B" build "(#3) A, (#5) B, ", and the substring drops the trailing comma and space.
     * A null or empty list returns the not_assigned text instead, which also keeps the substring
     * from running on an empty string.
     */
    private static String describeEmployees(Context context, List<Worker> workers) {
        if (workers == null || workers.size() == 0) {
            return context.getString(R.string.not_assigned);
        }
        String names = "";
        for (Worker entry : workers) {
            String name = entry.getName().trim();
            names += String.format("(#%d) %s, ", entry.getShiftNumber(), name);
        }
        return names.substring(0, names.length() - 2);
    }

    @Override
    public void onBindViewHolder(SchedulePickerAdapter.ScheduleViewHolder holder, int position) {
        Schedule schedule = schedules.get(position);
        String name = schedule.getSchedule();
        String timeStr;
        String subheaderStr = "";
        String frequency = schedule.getFrequency();
        int id = schedule.getScheduleId();
        // Only hour and minute matter; today's date just carries them so Joda can format them. For
        // example, 8:05 to 14:30 shows as "08:05" and "14:30".
        DateTime start = new DateTime().withTime(schedule.getStartHour(), schedule.getStartMinutes(), 0, 0);
        DateTime end = new DateTime().withTime(schedule.getEndHour(), schedule.getEndMinutes(), 0, 0);
        DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");

        // Id -1 marks a default service row. It gets the default_service label, no time line and
        // an empty subheader, and it skips the worker subheader below.
        if (schedule.getScheduleId() == -1) {
            holder.getNameView().setText(context.getString(R.string.default_service));
            // Must stay a plain integer, because onClick parses this text back with
            // Integer.parseInt.
            holder.getIdView().setText(Integer.toString(id));
            holder.getTimeView().setText("");
            holder.getSubheaderView().setText(subheaderStr);

        } else {
            holder.getNameView().setText(name);
            holder.getIdView().setText(Integer.toString(id));
            timeStr = String.format("%s: %s %s h. %s %s h.", frequency, context.getString(R.string.fromHour), start.toString(fmt),
                    context.getString(R.string.toHour), end.toString(fmt));
            holder.getTimeView().setText(timeStr);
        }
        List<Worker> workers = schedule.getWorkers();
        String names = describeEmployees(context, workers);

        if (schedule.getScheduleId() != -1) {
            if (employeeMode) {
                // With alwaysShowNames set, an empty worker list still shows, using the
                // not_assigned text from describeEmployees; otherwise the subheader is hidden.
                if ((workers != null && workers.size() > 0) || alwaysShowNames) {
                    subheaderStr = String.format("%s.", names);
                    holder.getSubheaderView().setText(subheaderStr);
                    holder.getSubheaderView().setVisibility(View.VISIBLE);
                } else {
                    holder.getSubheaderView().setVisibility(View.GONE);
                }
            } else {
                // Outside employee mode the subheader names the workers for presence schedules and
                // the tour for the rest. Its visibility is never changed in this mode.
                boolean presence = schedule.isPresence();
                subheaderStr = presence ? String.format("%s: %s.", context.getString(R.string.shift), names) :
                        String.format("%s: %s.", context.getString(R.string.tour), schedule.getTour());

                holder.getSubheaderView().setText(subheaderStr);
            }
        }
    }

    /**
     * The view type is ignored; employeeMode alone picks the layout. Both layouts need the four
     * view ids that ScheduleViewHolder looks up.
     */
    @Override
    public SchedulePickerAdapter.ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (employeeMode) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule_tour, parent, false);
        }
        view.setFocusable(true);
        return new ScheduleViewHolder(view, clickListener);
    }

    /**
     * Keeps the given list itself rather than a copy and rebinds every row, then sets the empty
     * view from the new count.
     */
    public void setSchedules(List<Schedule> schedules) {
        this.schedules = schedules;
        notifyDataSetChanged();
        emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }

    /**
     * Receives the schedule id of the clicked row, not its adapter position; the default service
     * row reports -1.
     */
    public interface OnItemClickListener {
        void onItemClick(int id);
    }


    public class ScheduleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameView;
        private TextView timeView;
        private TextView subheaderView;
        private TextView idView;
        final OnItemClickListener listener;

        public ScheduleViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            nameView = itemView.findViewById(R.id.schedule_name_text_view);
            timeView = itemView.findViewById(R.id.schedule_time_text_view);
            subheaderView = itemView.findViewById(R.id.subheader_text_view);
            idView = itemView.findViewById(R.id.schedule_name_text_id);
            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        public TextView getIdView() {
            return idView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public TextView getTimeView() {
            return timeView;
        }

        public TextView getSubheaderView() {
            return subheaderView;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                // Takes the id from the row's text rather than from the bound Schedule, so it
                // reports whatever onBindViewHolder last wrote there.
                int id = Integer.parseInt((String) getIdView().getText());
                listener.onItemClick(id);
            }
        }
    }


}
