/*
 * Gets a push token and a hub registration id off the main thread and reports them through a
 * TokenListener. The constructor reads the hub name, connection string and sender id from string
 * resources. refreshToken hands these to an AsyncTask whose doInBackground fetches the token,
 * registers with the hub only when GcmPrefs holds no valid registration, and otherwise reuses the
 * stored registration id. Results and failures reach the listener on that background thread.
 */
package com.peltatix.android.proxycloud.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.util.VersionUtils;

import com.microsoft.windowsazure.messaging.NotificationHub;

import java.io.IOException;

public class NotificationHubHelper {

  private final Context context;
  private final NotificationHub hub;
  private String senderId;

  public NotificationHubHelper(Context context) {
    this.context = context;

    final String connectionString = context.getString(R.string.hub_connection_string);
    final String hubName = context.getString(R.string.hub_name);
    senderId = context.getString(R.string.hub_sender_id);

    hub = new NotificationHub(hubName, connectionString, context);
  }

  /**
   * Refreshes GCM and Azure tokens asynchronously.
   *
   * @param listener
   */
  public void refreshToken(final TokenListener listener) {
    // The three nulls only fill the varargs; doInBackground ignores its parameters.
    new RefreshTokenTask(this.context, hub, senderId, listener).execute(null, null, null);
  }

  static class RefreshTokenTask extends AsyncTask<Object, Void, Void> {

    private final Context context;
    private final NotificationHub hub;
    private final TokenListener listener;
    private final String senderId;

    RefreshTokenTask(Context context, final NotificationHub hub, final String senderId, TokenListener listener) {
      this.context = context;
      this.hub = hub;
      this.listener = listener;
      this.senderId = senderId;
    }

    @Override
    protected Void doInBackground(Object... params) {
      String gcmToken = null;
      String hubRegistrationId = null;
      String msg;

      try {
        final InstanceID instanceId = InstanceID.getInstance(context);
        // A token is requested on every run, even when the stored registration is reused below, so
        // the gcmToken passed on may differ from the one kept in GcmPrefs.
        gcmToken = instanceId.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        Log.i("NotificationHubHelper", "Got GCM Registration Token: " + gcmToken);

        // Register at the hub only if no valid registration is stored yet
        if (!GcmPrefs.isRegistered(context)) {
          String imei;
          // When isSdkAtLeast(29) is false the id comes from getDeviceId2; otherwise the listener
          // supplies it, so listeners must implement getUserImei.
          if (!VersionUtils.isSdkAtLeast(29)) {
            imei = VersionUtils.getDeviceId2(context);
          } else {
            imei = listener.getUserImei();
          }

          // Registers gcmToken with the hub together with imei; a failure throws and lands in one
          // of the catches below.
          hubRegistrationId = hub.register(gcmToken, imei).getRegistrationId();
          msg = "Success: " + hubRegistrationId;
        } else {
          hubRegistrationId = GcmPrefs.getHubRegistrationId(context);

          msg = "Previously Registered Successfully - RegId: " + hubRegistrationId;
        }

        Log.d("NotificationHubHelper", msg);

        listener.onTokenReceived(gcmToken, hubRegistrationId);
      } catch (IOException e) {
        listener.onTokenUnavailable();
        Crashlytics.log(e.getMessage());
      } catch (Exception e) {
        listener.onException(e);
        Crashlytics.log(e.getMessage());
        Log.e("NotificationHubHelper", "token refresh: ", e);
      }

      return null;
    }
  }

  /**
   * Every callback runs on the AsyncTask worker thread, not the main thread.
   */
  public interface TokenListener {
    void onTokenReceived(String gcmToken, String hubRegistrationId);

    void onTokenUnavailable();

    void onException(Exception e);

    String getUserImei();
  }
}
