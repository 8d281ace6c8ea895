/*
 * Gson-mapped data for choosing a contract: the contracts to offer, the extra input fields to fill
 * and a selection mode string. The contracts can be sorted by customer through Contract.compareTo.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SelectionData
{
    @SerializedName("Contracts")
    private List<Contract> contracts;

    @SerializedName("Extra")
    private List<ExtraField> extras;

    @SerializedName("SelectionMode")
    private String selectionMode;

    public SelectionData() { }

    public List<Contract> getContracts() { return contracts; }

    public List<ExtraField> getExtras() { return extras; }

    public String getSelectionMode() { return selectionMode; }
}
