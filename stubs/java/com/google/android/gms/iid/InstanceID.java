package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google's InstanceID (play-services-iid, which no registry serves). The instance id
 * is a random id kept in this app's preferences; a token is computed from it, the sender and the
 * scope, so the same request gets the same token.
 */
public class InstanceID {
    private static final String PREFS = "com.google.android.gms.iid.stub";
    private static final String KEY_ID = "instance_id";

    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    private String getId() {
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_ID, id).apply();
        }
        return id;
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // Unlike Google's InstanceID, which fetches the token from Google's servers, this never
        // goes online.
        String source = getId() + ":" + authorizedEntity + ":" + scope;
        return UUID.nameUUIDFromBytes(source.getBytes()).toString();
    }
}
