package com.peltatix.android.proxycloud.data.model;

import d.b.b.v.c_2;

public class CloudRecord implements Comparable<CloudRecord> {

    @c_2("Id")
    private long id;

    @c_2("Name")
    private String name;

    @c_2("Checked")
    private boolean checked;

    /**
     * The int id is widened to the long field, so ids built here never exceed the int range.
     */
    public CloudRecord(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Orders records by id ascending only. Two records with the same id compare equal even if name
     * or checked differ.
     */
    @Override
    public int compareTo(CloudRecord another) {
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
        // Format is "id, name, checked", e.g. "7, Depot, true".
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
