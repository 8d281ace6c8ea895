package com.peltatix.android.proxycloud.api.tour;

/**
 * Has no fields, so Gson maps nothing into it.
 */
public class Frequency
{
    /**
     * Always throws NullPointerException when called.
     */
    public int getValue() { throw null; }
}
