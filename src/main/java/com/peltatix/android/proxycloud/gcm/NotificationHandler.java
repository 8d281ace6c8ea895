/*
 * Turns each incoming hub push into a local notification with the bundle's "message" string as its
 * text; tapping it opens MainActivity.
 */
package com.peltatix.android.proxycloud.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.MainActivity;
import com.peltatix.android.proxycloud.util.NotificationHelper;

public class NotificationHandler extends NotificationsHandler {

  private Context context;

  public NotificationHandler() {

  }

  private void showNotification(String message) {
    Log.d("NotificationsHandler", "showNotification: " + message);

    Intent intent = new Intent(context, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

    // FLAG_ONE_SHOT lets this pending intent be sent only once; FLAG_IMMUTABLE stops other apps
    // from altering it.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    NotificationHelper.showNotification(context, 2001, context.getString(R.string.proxycloud_alarm), message, false, true,
        pendingIntent, true, NotificationCompat.PRIORITY_DEFAULT);
  }

  @Override
  public void onReceive(Context context, Bundle bundle) {
    // Must be set before showNotification, which reads this field; it stays null from the
    // no-argument constructor until the first onReceive.
    this.context = context;
    String message = bundle.getString("message");
    showNotification(message);
  }
}
