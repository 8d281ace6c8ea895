/*
 * Gson-mapped frequency group of a round: the checks-per-days frequency with its id and name, a
 * deadline, and the RoundActivity items due under it. Sorting the activity list with
 * Collections.sort orders it by outstanding count, highest first.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RoundFrequency
{
    @SerializedName("Activities")
    private List<RoundActivity> activities;

    @SerializedName("Checks")
    private int             checks;

    @SerializedName("Days")
    private int             days;

    /**
     * Kept as a long, like Route's start and end times. It is 0 when the key is absent.
     */
    @SerializedName("Deadline")
    private long            deadline;

    @SerializedName("FrequencyId")
    private long            frequencyId;

    @SerializedName("FrequencyName")
    private String          frequencyName;

    public RoundFrequency() { }

    public List<RoundActivity> getActivities()
    {
        return activities;
    }

    public int getChecks()
    {
        return checks;
    }

    public int getDays()
    {
        return days;
    }

    public long getDeadline()
    {
        return deadline;
    }

    public long getFrequencyId()
    {
        return frequencyId;
    }

    public String getFrequencyName()
    {
        return frequencyName;
    }
}
