/*
 * Gson-mapped check frequency: a number of checks over a number of days, with an id and a name.
 * Unlike RoundFrequency, it carries no deadline and no activity list.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped frequency of an Assignment, named as in RoundFrequency.
 */
public class Frequency
{
    @SerializedName("Checks")
    private int    checks;

    /**
     * Like Checks, this is 0 when the key is absent.
     */
    @SerializedName("Days")
    private int    days;

    @SerializedName("FrequencyId")
    private long   frequencyId;

    @SerializedName("FrequencyName")
    private String frequencyName;

    public int getChecks() { return checks; }

    public int getDays() { return days; }

    public long getFrequencyId() { return frequencyId; }

    public String getFrequencyName() { return frequencyName; }
}
