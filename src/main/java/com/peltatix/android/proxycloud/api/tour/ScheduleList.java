/*
 * Gson-mapped wrapper whose Services key holds Schedule entries. The list is null when the key is
 * absent.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScheduleList
{
    @SerializedName("Services")
    private List<Schedule> services;

    public List<Schedule> getServices()
    {
        return services;
    }
}
