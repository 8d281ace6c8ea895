/*
 * Gson-mapped outstanding activity in a round, naming the activity, element and zone, with a count
 * of outstanding checks. Instances sort by that count.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

public class RoundActivity implements Comparable<RoundActivity>
{
    @SerializedName("ActivityId")
    private long   activityId;

    @SerializedName("ActivityName")
    private String activityName;

    @SerializedName("ElementName")
    private String elementName;

    @SerializedName("Outstanding")
    private int    outstanding;

    @SerializedName("ZoneName")
    private String zoneName;

    public RoundActivity() { }

    // Orders by outstanding count, highest first
    @Override
    public int compareTo(RoundActivity another)
    {
        // The counts are compared explicitly rather than subtracted. For outstanding 5 against 2
        // the method returns -1, so 5 sorts first. Equal counts return 0, and a stable sort such
        // as Collections.sort leaves those in their received order.
        if (outstanding < another.getOutstanding())
            return 1;
        else if (outstanding > another.getOutstanding())
            return -1;
        return 0;
    }

    public long getActivityId()
    {
        return activityId;
    }

    public String getActivityName()
    {
        return activityName;
    }

    public String getElementName()
    {
        return elementName;
    }

    public int getOutstanding()
    {
        return outstanding;
    }

    public String getZoneName()
    {
        return zoneName;
    }
}
