/*
 * On a wall-clock change, stores the new boot time and subtracts how far that boot time moved from
 * the stored drift time, then logs the resulting drift split into hours and minutes.
 */
package com.peltatix.android.proxycloud.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.peltatix.android.proxycloud.data.PreferenceStore;
import com.peltatix.android.proxycloud.util.DateFormatter;
import com.peltatix.android.proxycloud.util.DeviceInfo;

public class TimeChangedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
      long previousTime = PreferenceStore.getBootTime(context);
      long currentTime = DeviceInfo.getBootTimeMillis();
      // dif is how far getBootTimeMillis moved since it was last stored; for example a dif of
      // 600000 lowers the stored drift by 600000.
      long dif = currentTime - previousTime;
      PreferenceStore.setBootTime(context, currentTime);

      long drift = PreferenceStore.getDriftTime(context) - dif;
      PreferenceStore.setDriftTime(context, drift);

      Log.d("TimeChangedReceiver", Long.toString(dif));

      long difference = PreferenceStore.getDriftTime(context);
      // Used only for logging; the % keeps each as a part of the difference, e.g. 5400000 ms gives
      // 1 hour and 30 minutes.
      long hours = difference / DateUtils.HOUR_IN_MILLIS % 24;
      long min = difference / DateUtils.MINUTE_IN_MILLIS % 60;

      Log.d("TimeChangedReceiver", "RealUtcDate: " + DateFormatter.getServerTime(context).toString());
      Log.d("TimeChangedReceiver", "difference: " + difference);
      Log.d("TimeChangedReceiver", "diffHours: " + hours);
      Log.d("TimeChangedReceiver", "diffMinutes: " + min);
    }
  }
}
