/*
 * Runs a long-lived service that tracks the device position with the fused location provider and
 * stores it periodically. start, stop and changeFrequency send actions to onStartCommand; start
 * connects the GoogleApiClient, and onConnected makes the service foreground and calls
 * refreshTracking, which requests updates and starts the save loop and, in mandown mode, a signal
 * checker. onLocationChanged only caches the newest fix, and a runnable on a private HandlerThread
 * writes it to the location content provider at the configured interval. The checker warns when no
 * location has been saved for too long, and bound clients follow this through StatusListener.
 */
package com.peltatix.android.proxycloud.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.activities.MainActivity;
import com.peltatix.android.proxycloud.activities.SettingsActivity;
import com.peltatix.android.proxycloud.data.LocationContract;
import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.sync.LocationSyncAdapter;
import com.peltatix.android.proxycloud.util.CursorUtils;
import com.peltatix.android.proxycloud.util.DateFormatter;
import com.peltatix.android.proxycloud.util.DeviceInfo;
import com.peltatix.android.proxycloud.util.NotificationHelper;
import com.peltatix.android.proxycloud.util.PlayServicesDialogs;

public class LocationService extends Service
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    LocationListener {

  /**
   * Returned from onBind so a client in the same process can reach the running instance and call
   * setStatusListener.
   */
  public class LocalBinder extends Binder {
    public LocationService getService() {
      return LocationService.this;
    }
  }

  public static final String ACTION_STOP_SERVICE = "action_stop_service";
  public static final String ACTION_START_SERVICE = "action_start_service";
  public static final String ACTION_CHANGE_FREQUENCY = "action_change_frequency";
  private static final String TAG = LocationService.class.getSimpleName();
  /**
   * Created with the instance but started only in onCreate; both handlers share its looper, so
   * saving and signal checks run one at a time off the main thread.
   */
  private HandlerThread handlerThread = new HandlerThread("location_thread");
  private final IBinder binder = new LocalBinder();

  private Handler locationHandler;
  private Handler signalHandler;
  /**
   * Newest fix from onLocationChanged; null until the first one arrives, so saveLocation writes
   * nothing before then.
   */
  private Location lastLocation;
  private PowerManager powerManager;
  private GoogleApiClient googleApiClient;
  private LocationRequest locationRequest;
  private PowerManager.WakeLock wakeLock;
  /**
   * Set at creation; the signal checker counts from it when no location has been saved yet.
   */
  private long startTimeMillis;
  private Runnable locationRunnable;
  private Runnable signalCheckerRunnable;

  private StatusListener statusListener;

  /**
   * Any exception from startService is caught and printed here, unlike in stop and
   * changeFrequency.
   */
  public static void start(Context context) {
    try {
      Intent intent = new Intent(context, LocationService.class);
      intent.setAction(ACTION_START_SERVICE);
      context.startService(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Sent through startService, so a service that is not running is created first, then stops
   * itself in stopTracking.
   */
  public static void stop(Context context) {
    Intent intent = new Intent(context, LocationService.class);
    intent.setAction(ACTION_STOP_SERVICE);
    context.startService(intent);
  }

  public static void changeFrequency(Context context) {
    Intent intent = new Intent(context, LocationService.class);
    intent.setAction(ACTION_CHANGE_FREQUENCY);
    context.startService(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // The thread must be running before its looper is taken for the handlers; onDestroy quits it.
    handlerThread.start();
    locationHandler = new Handler(handlerThread.getLooper());
    signalHandler = new Handler(handlerThread.getLooper());

    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

    // Held from creation until onDestroy, and only when DeviceInfo reports wake locks as
    // supported.
    acquireWakeLock();

    GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
    builder.addConnectionCallbacks(this);
    builder.addOnConnectionFailedListener(this);
    builder.addApi(LocationServices.API);

    googleApiClient = builder.build();
    startTimeMillis = System.currentTimeMillis();
  }

  /**
   * Reached from onConnected and from ACTION_CHANGE_FREQUENCY, in both cases with the client
   * connected.
   */
  private void refreshTracking() {
    long intervalMillis = PreferenceStore.getLocationSyncFrequency(this);

    // Location updates are requested at the new interval and the save loop is restarted with it,
    // so the two stay at the same rate. Without the permission tracking has stopped, and stays so.
    requestLocationUpdates(intervalMillis);
    if (googleApiClient.isConnected()) {
      restartLocationUpdates(intervalMillis);
    }
  }

  private void requestLocationUpdates(long intervalMillis) {
    // The request object is reused, so a frequency change only updates its interval before it is
    // registered again with the same listener.
    if (locationRequest == null) {
      locationRequest = LocationRequest.create();
    }

    locationRequest.setInterval(intervalMillis);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    // Runtime permission checks exist only from Android M on; before that the manifest grant is
    // enough.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      stopTracking();
      showPermissionNotification();
    } else {
      LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }
  }

  /**
   * Undoes what tracking set up and ends the service. It is reached from the stop action, a lost
   * permission, connection problems and onDestroy, and each step is guarded, so it also runs when
   * tracking never started.
   */
  private void stopTracking() {
    if (googleApiClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
      googleApiClient.disconnect();
    }

    if (locationRunnable != null) {
      locationHandler.removeCallbacks(locationRunnable);
    }

    if (signalCheckerRunnable != null) {
      signalHandler.removeCallbacks(signalCheckerRunnable);
    }

    updateStatus("-");
    // A final sync sends any locations saved so far before the service goes away.
    LocationSyncAdapter.requestImmediateSync(this);
    // true also removes the foreground notification.
    stopForeground(true);
    stopSelf();
  }

  private void connectClient() {
    googleApiClient.connect();
  }

  /**
   * Cancels any earlier loop first so only one runs; the new one saves at once, then reposts
   * itself every intervalMillis, e.g. every 60000 ms for a one-minute setting.
   */
  private void scheduleLocationUpdates(final long intervalMillis) {
    if (locationRunnable != null) {
      locationHandler.removeCallbacks(locationRunnable);
    }

    locationRunnable = new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "locationRunnable: ");
        saveLocation();
        // Reposts through the field, which points at this same runnable, so removeCallbacks on the
        // field stops the loop.
        locationHandler.postDelayed(locationRunnable, intervalMillis);
      }
    };

    locationHandler.post(locationRunnable);
  }

  private void saveLocation() {
    if (lastLocation != null) {
      // The drift is stored as a separate column beside the device time, not added to it.
      long timeOffset = PreferenceStore.getDriftTime(this);
      String activeEmployee = PreferenceStore.getEmployeeTag(this);
      String activeContract = PreferenceStore.getCurrentServiceTag(this);

      ContentValues values = new ContentValues();
      values.put("location_active_employee", activeEmployee);
      values.put("location_active_contract", activeContract);
      values.put("location_time_offset", timeOffset);
      // The time saved is the moment of saving, not the time of the fix, so the same fix is stored
      // again on each run until a newer one arrives.
      values.put("location_date", System.currentTimeMillis());
      values.put("location_longitude", lastLocation.getLongitude());
      values.put("location_latitude", lastLocation.getLatitude());

      try {
        getContentResolver().insert(LocationContract.contentUri, values);

        // In mandown mode each saved point is synced at once instead of waiting for the regular
        // sync.
        if (PreferenceStore.isMandownMode(this)) {
          LocationSyncAdapter.requestImmediateSync(this);
        }
      } catch (Exception e) {
        Log.e(TAG, "saveLocation: ", e);
        Crashlytics.logException(e);
      }
    }
  }

  /**
   * Save loop first, then the checker, which only starts in mandown mode.
   */
  private void restartLocationUpdates(long intervalMillis) {
    scheduleLocationUpdates(intervalMillis);
    startSignalChecker();
  }

  @Override
  public void onDestroy() {
    releaseWakeLock();
    stopTracking();

    // quitSafely lets messages already due run before the looper ends; below JELLY_BEAN_MR2 only
    // quit exists, which drops pending ones.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
      handlerThread.quitSafely();
    } else {
      handlerThread.quit();
    }

    super.onDestroy();
  }

  private Notification buildForegroundNotification() {
    // Tapping the ongoing notification opens SettingsActivity with its parent activities built
    // into the back stack.
    Intent intent = new Intent(this, SettingsActivity.class);
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
    stackBuilder.addNextIntentWithParentStack(intent);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, flags);

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    return NotificationHelper.buildNotification(
        this,
        notificationManager,
        getString(R.string.location_sender_title),
        getString(R.string.location_sender_text),
        false,
        false,
        false,
        pendingIntent,
        NotificationCompat.PRIORITY_MIN
    ).build();
  }

  /**
   * Only in mandown mode: after 5 minutes, then every minute, compares the time since the newest
   * saved location with the mandown warning threshold, warns once it is reached and reports
   * progress to the listener.
   */
  private void startSignalChecker() {
    if (PreferenceStore.isMandownMode(this)) {

      if (signalCheckerRunnable != null) {
        signalHandler.removeCallbacks(signalCheckerRunnable);
      }

      signalCheckerRunnable = new Runnable() {
        @Override
        public void run() {
          Log.d(TAG, "signalCheckerRunnable: ");

          // A threshold of 0 or less skips the check, but the runnable keeps rescheduling itself.
          int minutesUntilWarning = PreferenceStore.getMandownWarn(LocationService.this);
          if (minutesUntilWarning > 0) {
            Long timeOfLastSignalSent = CursorUtils.queryLastLocationDate(LocationService.this);

            // With nothing saved yet, the start time of the service is used, so a warning can
            // still come one threshold after creation.
            long lastPossibleTime =
                timeOfLastSignalSent == null ? startTimeMillis : timeOfLastSignalSent;
            int minutesSinceLastLocation =
                DateFormatter.minutesBetween(lastPossibleTime, System.currentTimeMillis());

            // Because the check repeats each minute, once over the threshold the notification is
            // shown again on every run until a newer location is saved; e.g. with a threshold of
            // 10, every run that measures 10 or more minutes warns.
            if (minutesSinceLastLocation >= minutesUntilWarning) {
              showSignalLostNotification();
            }

            Log.d(TAG, "minutes elapsed: " + minutesSinceLastLocation + ", " +
                "time to warn: " + minutesUntilWarning);

            notifyProgress(minutesSinceLastLocation, minutesUntilWarning);
          }

          // Reposted through the field so stopTracking and a later restart can remove it.
          signalHandler.postDelayed(signalCheckerRunnable, 1 * 60 * 1000);
        }
      };

      signalHandler.postDelayed(signalCheckerRunnable, 5 * 60 * 1000);
      updateStatus(getString(R.string.checking_info));
    }
  }

  private void showSignalLostNotification() {
    Intent intent = new Intent(this, MainActivity.class);
    // SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity rather than stacking a new
    // copy.
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    PendingIntent resultIntent = PendingIntent.getActivity(
        this,
        0,
        intent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

    // This service passes id 101 for the foreground notification, 102 for the permission one and
    // 103 here.
    NotificationHelper.showNotification(this,
        103,
        getString(R.string.signal_lost_notification_title),
        getString(R.string.signal_lost_notification_text),
        false,
        false,
        resultIntent,
        true,
        NotificationCompat.PRIORITY_HIGH);
  }

  private void showPermissionNotification() {
    PendingIntent resultIntent = PendingIntent.getActivity(
        this,
        0,
        new Intent(this, SettingsActivity.class),
        PendingIntent.FLAG_IMMUTABLE);

    NotificationHelper.showNotification(this,
        102,
        getString(R.string.location_permission_required),
        getString(R.string.location_stopped_permission),
        false,
        true,
        resultIntent,
        true,
        NotificationCompat.PRIORITY_HIGH);
  }

  private void acquireWakeLock() {
    boolean isWakeLockAllowed = DeviceInfo.isWakeLockSupported(this);

    if (isWakeLockAllowed) {
      // Created once and reused; the isHeld check stops repeated calls from stacking acquisitions
      // on the reference-counted lock.
      if (wakeLock == null) {
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "location_wake_lock");
      }

      if (!wakeLock.isHeld()) {
        Log.d(TAG, "wakeLock.acquire()");
        wakeLock.acquire();
      }
    }
  }

  /**
   * Does nothing when the lock was never created, as when DeviceInfo disallows wake locks, or is
   * not held.
   */
  private void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) {
      Log.d(TAG, "wakeLock.release()");
      wakeLock.release();
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent comes from the system recreating the sticky service and reconnects like a
    // start; an intent without an action does nothing.
    if (intent != null && intent.getAction() != null) {
      if (intent.getAction().equals(ACTION_START_SERVICE)) {
        connectClient();
      }

      if (intent.getAction().equals(ACTION_STOP_SERVICE)) {
        stopTracking();
      }

      if (intent.getAction().equals(ACTION_CHANGE_FREQUENCY)) {
        // Ignored while disconnected; the next onConnected reads the stored frequency anyway.
        if (googleApiClient != null && googleApiClient.isConnected()) {
          refreshTracking();
        }
      }
    } else if (intent == null) {
      // if service is restarted by system, intent is null
      connectClient();
    }

    // restart service if it is terminated via system
    return START_STICKY;
  }

  @Override
  public void onConnectionSuspended(int cause) {
    Log.d(TAG, "onConnectionSuspended: " + cause);
    // A suspended connection is handled like a failed one: tracking ends, the service stops and
    // PlayServicesDialogs is left to resolve the error.
    stopTracking();
    PlayServicesDialogs.resolvePlayServicesError(this);
  }

  @Override
  public void onConnected(Bundle bundle) {
    Notification foregroundNotification = buildForegroundNotification();
    // The service becomes foreground before updates are requested, so it stays foreground for as
    // long as it tracks.
    startForeground(101, foregroundNotification);

    refreshTracking();
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    Log.e(TAG, "Connection failed: "
        + "ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());

    stopTracking();
    PlayServicesDialogs.resolvePlayServicesError(this);
  }

  @Override
  public void onLocationChanged(Location location) {
    // Only caches the fix; saving happens on the handler loop, so fixes that arrive faster than
    // the interval overwrite each other.
    if (location != null) {
      Log.d(TAG, "onLocationChanged: not null");
      lastLocation = location;
    }
  }

  private void notifyProgress(int minutesSinceLastLocation, int minutesUntilWarning) {
    if (statusListener != null) {
      statusListener.onSignalProgress(minutesSinceLastLocation, minutesUntilWarning);
    }
  }

  private void updateStatus(String message) {
    if (statusListener != null) {
      statusListener.onStatusChanged(message);
    }
  }

  public void setStatusListener(StatusListener statusListener) {
    this.statusListener = statusListener;
  }

  /**
   * onSignalProgress is called on the location thread, while onStatusChanged comes from whichever
   * thread runs stopTracking or startSignalChecker.
   */
  public interface StatusListener {
    void onStatusChanged(String message);

    void onSignalProgress(int minutesSinceLastLocation, int minutesUntilWarning);
  }
}
