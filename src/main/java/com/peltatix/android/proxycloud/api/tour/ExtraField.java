/*
 * Gson-mapped description of an extra input field, with its name, description, type and required
 * flag, as listed in SelectionData's extras.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

public class ExtraField
{
    /**
     * These keys are lowercase, unlike the capitalized keys of the other tour types, so any
     * renaming must keep that case.
     */
    @SerializedName("name")
    String name;

    @SerializedName("description")
    String description;

    @SerializedName("type")
    String type;

    @SerializedName("required")
    boolean required;

    public String getDescription()
    {
        return description;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public boolean isRequired()
    {
        return required;
    }
}
