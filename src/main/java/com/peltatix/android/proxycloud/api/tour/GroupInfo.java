/*
 * Gson-mapped group entry holding a group, a name and a tag, all strings read straight from the
 * server reply. It has no behavior beyond its getters.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

public class GroupInfo
{
    @SerializedName("Group")
    private String group;

    @SerializedName("Name")
    private String name;

    @SerializedName("Tag")
    private String tag;

    public String getGroup()
    {
        return group;
    }

    public String getName()
    {
        return name;
    }

    public String getTag()
    {
        return tag;
    }
}
