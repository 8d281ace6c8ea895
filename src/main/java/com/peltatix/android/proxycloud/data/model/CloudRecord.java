/*
 * Holds one record mapped by Gson from the JSON keys Id, Name and Checked, with a settable checked
 * flag, and orders records by ascending id so a sorted list runs from lowest to highest id.
 */
package com.peltatix.android.proxycloud.data.model;

import com.google.gson.annotations.SerializedName;

public class CloudRecord implements Comparable<CloudRecord> {

    @SerializedName("Id")
    private long id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Checked")
    private boolean checked;

    public CloudRecord(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public int compareTo(CloudRecord another) {
        // Compares the long ids directly, so no subtraction can overflow an int result; equal ids
        // return 0 whatever the names.
        if (id > another.getId()) {
            return 1;
        } else if (id < another.getId()) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public String toString() {
        return String.format("%d, %s, %b", id, name, checked);
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
