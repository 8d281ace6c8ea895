package com.microsoft.windowsazure.messaging;

import android.content.Context;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the Azure notification hub client, which no registry serves. No hub is contacted:
 * a registration's id is computed from the hub, the push handle and the tags it is given.
 */
public class NotificationHub {
    private final String hubName;
    private final String connectionString;

    public NotificationHub(String hubName, String connectionString, Context context) {
        this.hubName = hubName;
        this.connectionString = connectionString;
    }

    public Registration register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.isEmpty()) {
            throw new IllegalArgumentException("pnsHandle");
        }
        String source = connectionString + "|" + hubName + "|" + pnsHandle + "|" + Arrays.toString(tags);
        return new Registration(UUID.nameUUIDFromBytes(source.getBytes()).toString());
    }
}
