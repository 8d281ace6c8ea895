package com.peltatix.android.proxycloud.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class VersionUtils {

    public static boolean isSdkAtLeast(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /**
     * Requires READ_PHONE_STATE permission.
     * @param context App context
     * @return DeviceId from the TelephonyManager
     */
    public static String getDeviceId2(Context context) {
        // Throws SecurityException without READ_PHONE_STATE. It can return null on devices without
        // telephony.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }
}
