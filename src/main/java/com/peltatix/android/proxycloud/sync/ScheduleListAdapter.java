/*
 * Lists schedules in a RecyclerView using one of two layouts chosen at construction, a schedule
 * layout or a tour layout. Each row shows the schedule name and a from–to time line built from its
 * start and end hour and minute. It also shows a subheader: in schedule mode the assigned workers,
 * and in tour mode either the workers or the tour name, depending on the presence flag.
 * setSchedules replaces the whole list and also shows or hides the empty view.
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
import org.joda.time.base.AbstractInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.ScheduleViewHolder> {

    private Context context;
    private List<Schedule> items = new ArrayList<>();
    /**
     * True picks the schedule layout and the worker subheader; false picks the tour layout and the
     * shift-or-tour subheader.
     */
    private boolean isSchedule;
    /**
     * In schedule mode this keeps the subheader visible, showing the not-assigned text, even when
     * there are no workers.
     */
    private boolean alwaysShowNames;
    private View emptyView;

    public ScheduleListAdapter(Context context,
                            View emptyView,
                            boolean isSchedule,
                            boolean alwaysShowNames) {
        this.context = context;
        this.isSchedule = isSchedule;
        this.alwaysShowNames = alwaysShowNames;
        this.emptyView = emptyView;

        // The list starts empty, so at this point the empty view is always shown.
        emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);

    }

    /**
     * Joins workers as "(#shift) name" separated by ", " and then drops the trailing separator.
     * For example, workers A on shift 1 and B on shift 2 give "(#1) A, (#2) B". A null or empty
     * list yields the not_assigned string.
     */
    private static String formatEmployees(Context context, List<Worker> workers) {
        String result;
        if (workers == null || workers.size() == 0) {
            result = context.getString(R.string.not_assigned);
        } else {
            String names = "";
            for(Worker worker : workers) {
                // Names are trimmed, so leading or trailing spaces do not show.
                String name = worker.getName().trim();
                names += String.format("(#%d) %s, ", worker.getShiftNumber(), name);
            }
            result = names.substring(0, names.length() - 2);
        }
        return result;
    }

    @Override
    public ScheduleListAdapter.ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater;
        int layoutId;
        if(isSchedule) {
            inflater = LayoutInflater.from(parent.getContext());
            layoutId = R.layout.list_item_schedule;
        } else {
            inflater = LayoutInflater.from(parent.getContext());
            layoutId = R.layout.list_item_schedule_tour;
        }
        View view = inflater.inflate(layoutId, parent, false);
        view.setFocusable(true);
        return new ScheduleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ScheduleListAdapter.ScheduleViewHolder holder, int position) {
        Schedule schedule = items.get(position);
        String name = schedule.getSchedule();
        String frequency = schedule.getFrequency();

        // Only the time of day matters: today's date with the schedule's hour and minute, so hour
        // 8 and minute 5 print as "08:05". An hour outside 0–23 or a minute outside 0–59 makes
        // withTime throw.
        AbstractInstant startTime = new DateTime()
                .withTime(schedule.getStartHour(), schedule.getStartMinutes(), 0, 0);
        AbstractInstant endTime = new DateTime()
                .withTime(schedule.getEndHour(), schedule.getEndMinutes(), 0, 0);

        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");

        holder.getNameView().setText(name);
        // Produces text such as "frequency: fromHour 08:05 h. toHour 17:30 h.", with both labels
        // taken from string resources.
        holder.getTimeView().setText(String.format("%s: %s %s h. %s %s h.",
                frequency,
                context.getString(R.string.fromHour),
                startTime.toString(formatter),
                context.getString(R.string.toHour),
                endTime.toString(formatter)));

        List<Worker> workers = schedule.getWorkers();
        String employees = formatEmployees(context, workers);
        if(isSchedule) {
            // The subheader is hidden only when there are no workers and alwaysShowNames is false.
            // Otherwise it shows the joined names, or the not-assigned text, followed by a period.
            if ((workers != null && workers.size() > 0) || alwaysShowNames) {
                holder.getSubheaderView().setText(String.format("%s.", employees));
                holder.getSubheaderView().setVisibility(View.VISIBLE);
            } else {
                holder.getSubheaderView().setVisibility(View.GONE);
            }
        } else {
            // In the tour layout the subheader is always set and never hidden. Presence schedules
            // list their workers under the shift label, and other schedules show the tour under
            // the tour label.
            boolean isPresence = schedule.isPresence();
            holder.getSubheaderView().setText(isPresence
                    ? String.format("%s: %s.", context.getString(R.string.shift), employees)
                    : String.format("%s: %s.", context.getString(R.string.tour), schedule.getTour()));

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the whole list; the empty view is shown only when the new list is empty.
     */
    public void setSchedules(List<Schedule> schedules) {
        this.items = schedules;
        notifyDataSetChanged();
        emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    public class ScheduleViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView timeView;
        private TextView subheaderView;

        public ScheduleViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.schedule_name_text_view);
            timeView = itemView.findViewById(R.id.schedule_time_text_view);

            subheaderView = itemView.findViewById(R.id.subheader_text_view);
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

    }
}
