/*
 * Gson-mapped contract entry holding the contract's name, tag, customer, delegation and state, all
 * as strings. Instances sort by customer name.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

public class Contract implements Comparable<Contract>
{
    @SerializedName("Name")
    private String name;

    @SerializedName("Tag")
    private String tag;

    @SerializedName("Customer")
    private String customer;

    @SerializedName("Delegation")
    private String delegation;

    @SerializedName("State")
    private String state;

    public Contract() { }

    @Override
    public int compareTo(Contract other)
    {
        // Orders by plain String comparison of customers, so "Acme" sorts before "acme", and both
        // sort before "bank". A null customer on either side throws NullPointerException.
        return customer.compareTo(other.getCustomer());
    }

    public String getCustomer()
    {
        return customer;
    }

    public String getDelegation()
    {
        return delegation;
    }

    public String getName()
    {
        return name;
    }

    public String getState()
    {
        return state;
    }

    public String getTag()
    {
        return tag;
    }
}
