package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped item; its Frequency is an object here, while TimeSlot and Schedule carry frequency
 * as a string.
 */
public class Assignment
{
    @SerializedName("Frequency")
    private Frequency frequency;

    @SerializedName("Id")
    private long id;

    @SerializedName("Name")
    private String name;

    public Frequency getFrequency() { return frequency; }

    public long getId() { return id; }

    public String getName() { return name; }
}
