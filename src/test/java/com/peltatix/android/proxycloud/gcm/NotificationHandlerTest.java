/*
 * Checks that a push bundle delivered through the Azure notifications library becomes a system
 * notification with the message as its text, and that tapping it opens MainActivity. The steps run
 * in a fixed order: an account of the app's type is added, MainActivity is set up so the handler
 * gets registered, and only then is the bundle delivered. The notification is then read back from
 * Robolectric's shadow NotificationManager by its id, 2001.
 */
package com.peltatix.android.proxycloud.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.peltatix.android.proxycloud.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationHandlerTest {

    @Test
    public void pushedMessageShowsNotification2001OpeningMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account must exist before MainActivity is built, because the activity's setup runs
        // with it present.
        AccountManager.get(app).addAccountExplicitly(new Account("worker", "com.peltatix.proxycloud"), "secret", null);
        // MainActivity registers the handler with the notifications library
        Robolectric.buildActivity(MainActivity.class).setup();

        Bundle push = new Bundle();
        push.putString("message", "Gate 3 left open");
        // The "message" key carries the text, and deliver must report the bundle as handled.
        assertTrue(NotificationsManager.deliver(app, push));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 2001 is the fixed id the handler posts under; if nothing was posted, this returns null
        // and the next line fails.
        Notification notification = shadowOf(manager).getNotification(2001);
        assertEquals("Gate 3 left open", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content intent is a PendingIntent, and its shadow exposes the Intent it wraps, whose
        // component must be MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
