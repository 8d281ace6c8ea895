package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Azure notifications handler library's manager, which no registry serves. The
 * app registers its handler class; deliver hands a push's extras to a new instance of it, as the
 * push service would.
 */
public class NotificationsManager {
    private static final String PREFS = "com.microsoft.windowsazure.notifications.stub";
    private static final String KEY_HANDLER = "handler_class";
    private static final String KEY_SENDER = "sender_id";

    public static void handleNotifications(Context context, String senderId,
                                           Class<? extends NotificationsHandler> handlerClass) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_HANDLER, handlerClass.getName())
                .putString(KEY_SENDER, senderId)
                .apply();
    }

    /** Delivers a push; answers false when no handler is registered. */
    public static boolean deliver(Context context, Bundle extras) throws ReflectiveOperationException {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_HANDLER, null);
        if (name == null) {
            return false;
        }
        NotificationsHandler handler = (NotificationsHandler) Class.forName(name).getDeclaredConstructor().newInstance();
        handler.onReceive(context, extras);
        return true;
    }
}
