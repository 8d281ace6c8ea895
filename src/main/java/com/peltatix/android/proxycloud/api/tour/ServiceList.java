/*
 * Gson-mapped wrapper whose Services key holds TimeSlot entries, which sort by schedule name.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceList
{
    @SerializedName("Services")
    private List<TimeSlot> services;

    public List<TimeSlot> getServices()
    {
        return services;
    }
}
