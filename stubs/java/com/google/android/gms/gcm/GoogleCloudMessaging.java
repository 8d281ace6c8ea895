package com.google.android.gms.gcm;

/**
 * Stand-in for Google Cloud Messaging (play-services-gcm, which no registry serves): only the
 * scope name that InstanceID tokens are asked for.
 */
public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
