/*
 * Lists time slots in a RecyclerView, one row with the slot's schedule name and a line giving its
 * frequency, start time and end time. setSchedules swaps the list, and both it and the constructor
 * show the separate empty view only when there are no slots.
 */
package com.peltatix.android.proxycloud.sync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.api.tour.TimeSlot;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class TimeSlotAdapter extends RecyclerView.Adapter<TimeSlotAdapter.ScheduleViewHolder> {
  private List<TimeSlot> scheduleItems = new ArrayList<>();
  private View emptyView;
  private Context context;

  public TimeSlotAdapter(Context context, View emptyView) {
    this.emptyView = emptyView;
    emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
    this.context = context;
  }

  @Override
  public void onBindViewHolder(ScheduleViewHolder holder, int position) {
    TimeSlot timeSlot = scheduleItems.get(position);

    String schedule = timeSlot.getSchedule();
    String frequency = timeSlot.getFrequency();
    // Today's date only carries the hour and minute for formatting; Joda's withTime throws when
    // the hour is outside 0 to 23 or the minute outside 0 to 59.
    AbstractInstant startTime = new DateTime().withTime(timeSlot.getStartHour(), timeSlot.getStartMinutes(), 0, 0);
    AbstractInstant endTime = new DateTime().withTime(timeSlot.getEndHour(), timeSlot.getEndMinutes(), 0, 0);

    // HH:mm prints 24-hour, zero-padded times: hour 9 and minute 5 give 09:05, and hour 17 and
    // minute 30 give 17:30.
    DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm");

    holder.getNameView().setText(schedule);
    // Builds the frequency, a period, the from label, the start time, the to label, the end time
    // and a closing period, with both labels taken from string resources; the text for each row is
    // built again on every bind.
    holder.getTimeView().setText(String.format("%s. %s %s %s %s.", frequency, context.getString(R.string.fromHour),
        startTime.toString(fmt), context.getString(R.string.toHour), endTime.toString(fmt)));
  }

  @Override
  public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    View view = LayoutInflater.from(context).inflate(R.layout.list_item_schedule, parent, false);
    view.setFocusable(true);
    return new ScheduleViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return scheduleItems.size();
  }

  public void setSchedules(List<TimeSlot> scheduleItems) {
    this.scheduleItems = scheduleItems;
    notifyDataSetChanged();
    emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
  }

  public class ScheduleViewHolder extends RecyclerView.ViewHolder {
    private TextView nameView;
    private TextView timeView;

    public ScheduleViewHolder(View itemView) {
      super(itemView);

      nameView = itemView.findViewById(R.id.schedule_name_text_view);
      timeView = itemView.findViewById(R.id.schedule_time_text_view);
    }

    public TextView getNameView() {
      return nameView;
    }

    public TextView getTimeView() {
      return timeView;
    }
  }
}
