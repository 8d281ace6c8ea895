/*
 * Gson-mapped route of a shift: the contract, customer, schedule and shift names, the start and
 * end times, the timing limits between rounds, the tours to walk and the assigned workers.
 * Revisions and trackers arrive as plain counts, while tours and workers arrive as lists.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Route
{
    @SerializedName("ContractName")
    private String contractName;

    @SerializedName("CustomerName")
    private String customerName;

    @SerializedName("End")
    private long endTimestamp;

    @SerializedName("Id")
    private String id;

    /**
     * Arrives as a String, unlike the numeric MinTimeBetweenRounds, so any arithmetic on it needs
     * parsing first.
     */
    @SerializedName("InitialWaitTime")
    private String initialWaitTime;

    @SerializedName("IsPresence")
    private boolean isPresence;

    @SerializedName("MinTimeBetweenRounds")
    private double minTimeBetweenRounds;

    /**
     * The Revisions and Trackers keys map to counts, read through getRevisions and getTrackers,
     * not to lists of items.
     */
    @SerializedName("Revisions")
    private int revisionsCount;

    @SerializedName("ScheduleName")
    private String scheduleName;

    @SerializedName("ShiftName")
    private String shiftName;

    @SerializedName("Start")
    private long startTimestamp;

    @SerializedName("Tours")
    private List<Tour> tours;

    @SerializedName("Trackers")
    private int trackersCount;

    /**
     * Null rather than empty when the reply has no Workers key, as with Tours, since Gson sets no
     * default list.
     */
    @SerializedName("Workers")
    private List<Worker> workers;

    public String getContractName() { return contractName; }

    public String getCustomerName() { return customerName; }

    public String getShiftName() { return shiftName; }

    public String getId() { return id; }

    public String getInitialWaitTime() { return initialWaitTime; }

    public double getMinTimeBetweenRounds() { return minTimeBetweenRounds; }

    public int getRevisions()
    {
        return revisionsCount;
    }

    public String getScheduleName()
    {
        return scheduleName;
    }

    public long getEnd()
    {
        return endTimestamp;
    }

    public long getStart()
    {
        return startTimestamp;
    }

    public List<Tour> getTours()
    {
        return tours;
    }

    public int getTrackers()
    {
        return trackersCount;
    }

    public List<Worker> getWorkers()
    {
        return workers;
    }

    public boolean isPresence()
    {
        return isPresence;
    }
}
