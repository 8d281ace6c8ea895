package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;
import com.peltatix.android.proxycloud.data.model.CloudRecord;

import java.util.List;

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

    /**
     * The states a check of this activity can record, as the maintenance quiz lists them.
     */
    @SerializedName("States")
    private List<CloudRecord> states;

    public Frequency getFrequency() { return frequency; }

    public long getId() { return id; }

    public String getName() { return name; }

    public List<CloudRecord> getStates() { return states; }
}
