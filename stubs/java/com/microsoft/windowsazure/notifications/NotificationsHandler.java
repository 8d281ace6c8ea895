package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Azure notifications handler library, which no registry serves: the app's
 * handler receives each push's extras here.
 */
public class NotificationsHandler {

    public void onReceive(Context context, Bundle bundle) {
    }
}
