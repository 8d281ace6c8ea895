/*
 * Gson-mapped service slot with a schedule name, a frequency name, and start and end times as hour
 * and minutes. It matches Schedule without the tour, presence and worker fields, and it sorts by
 * schedule name.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

public class TimeSlot implements Comparable<TimeSlot>
{
    @SerializedName("Frequency")
    private String frequency;

    @SerializedName("Schedule")
    private String schedule;

    @SerializedName("StartHour")
    private int startHour;

    @SerializedName("StartMinutes")
    private int startMinutes;

    @SerializedName("EndHour")
    private int endHour;

    @SerializedName("EndMinutes")
    private int endMinutes;

    public TimeSlot() { }

    @Override
    public int compareTo(TimeSlot another)
    {
        // Uses plain String comparison, so "Night" sorts before "morning" because uppercase
        // letters precede lowercase ones. A null schedule on either side throws
        // NullPointerException.
        return schedule.compareTo(another.getSchedule());
    }

    public int getEndHour()
    {
        return endHour;
    }

    public int getEndMinutes()
    {
        return endMinutes;
    }

    public String getFrequency()
    {
        return frequency;
    }

    public String getSchedule()
    {
        return schedule;
    }

    public int getStartHour()
    {
        return startHour;
    }

    public int getStartMinutes()
    {
        return startMinutes;
    }
}
