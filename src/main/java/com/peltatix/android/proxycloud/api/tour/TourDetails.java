package com.peltatix.android.proxycloud.api.tour;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.google.gson.annotations.SerializedName;
import com.peltatix.android.proxycloud.data.ShiftTourLocationContract;

import java.util.List;

/**
 * Gson-mapped tour of a scanned point: its contract, its name and its locations in tour order.
 */
public class TourDetails
{
    @SerializedName("ContractName")
    private String contractName;

    @SerializedName("Items")
    private List<Location> items;

    @SerializedName("TourName")
    private String tourName;

    /**
     * Replaces the stored tour locations with this tour's; the first item is the tour's first
     * location. A null list leaves the table untouched.
     */
    public void updateContent(ContentResolver resolver)
    {
        if (items == null) {
            return;
        }
        ContentValues[] cvArray = new ContentValues[items.size()];
        for (int i = 0; i < cvArray.length; i++) {
            ContentValues values = new ContentValues();
            values.put("tour_location_tag", items.get(i).tag);
            values.put("tour_location_name", items.get(i).name);
            values.put("tour_location_remark", items.get(i).remark);
            values.put("tour_location_contract", contractName);
            values.put("tour_location_tour", tourName);
            values.put("tour_location_is_first", i == 0);
            cvArray[i] = values;
        }
        resolver.delete(ShiftTourLocationContract.contentUri, null, null);
        resolver.bulkInsert(ShiftTourLocationContract.contentUri, cvArray);
    }

    /**
     * One location (point) of the tour.
     */
    public static class Location
    {
        @SerializedName("Name")
        private String name;

        @SerializedName("Remark")
        private String remark;

        @SerializedName("Tag")
        private String tag;
    }
}
