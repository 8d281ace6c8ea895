/*
 * Gson-mapped tour within a Route: its name, a revision count, and a maximum duration and stop
 * alarm, both read as doubles. Each numeric field is 0 when its key is absent.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

public class Tour
{
    @SerializedName("MaxTourDuration")
    private double maxTourDuration;

    @SerializedName("Revisions")
    private int revisionsCount;

    @SerializedName("StopAlarm")
    private double stopAlarm;

    @SerializedName("TourName")
    private String tourName;

    public double getMaxTourDuration() { return maxTourDuration; }

    public int getRevisions() { return revisionsCount; }

    public double getStopAlarm() { return stopAlarm; }

    public String getTourName() { return tourName; }
}
