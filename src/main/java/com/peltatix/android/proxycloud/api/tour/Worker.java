/*
 * Gson-mapped worker listed by Route and Schedule, holding a name and a shift number that is 0
 * when the key is absent.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

public class Worker
{
    @SerializedName("Name")
    private String name;

    @SerializedName("ShiftNumber")
    private int shiftNumber;

    public String getName() { return name; }

    public int getShiftNumber() { return shiftNumber; }
}
