/*
 * Gson-mapped service schedule: its name and id, the tour and frequency as names, and a daily
 * window given as start and end hour plus minutes. It also holds a presence flag and the assigned
 * workers. ScheduleList wraps a list of these.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Schedule
{
    /**
     * A plain name here, not the Frequency type that Assignment uses.
     */
    @SerializedName("Frequency")
    private String  frequency;

    @SerializedName("IsPresence")
    private boolean isPresence;

    /**
     * Hour and minutes come as separate ints, so 22:30 arrives as EndHour 22 and EndMinutes 30.
     * Values are stored as received, so a window over midnight, such as 22:00 to 06:00, keeps an
     * end below its start.
     */
    @SerializedName("EndHour")
    private int     endHour;

    @SerializedName("EndMinutes")
    private int     endMinutes;

    @SerializedName("StartHour")
    private int     startHour;

    @SerializedName("StartMinutes")
    private int     startMinutes;

    @SerializedName("Schedule")
    private String  schedule;

    @SerializedName("ScheduleID")
    private int     scheduleId;

    @SerializedName("Tour")
    private String  tour;

    @SerializedName("Workers")
    private List<Worker> workers;

    public String  getFrequency()
    {
        return frequency;
    }

    public int getEndHour()
    {
        return endHour;
    }

    public int getEndMinutes()
    {
        return endMinutes;
    }

    public boolean isPresence()
    {
        return isPresence;
    }

    public int getScheduleId()
    {
        return scheduleId;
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

    public String getTour()
    {
        return tour;
    }

    public List<Worker> getWorkers()
    {
        return workers;
    }
}
