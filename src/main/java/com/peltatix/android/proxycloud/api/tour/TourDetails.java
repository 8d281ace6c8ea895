package com.peltatix.android.proxycloud.api.tour;

import java.util.List;

/**
 * No fields, so Gson maps nothing into it.
 */
public class TourDetails
{
    /**
     * Always throws NullPointerException when called.
     */
    public List<Object> getItems() { throw null; }
}
