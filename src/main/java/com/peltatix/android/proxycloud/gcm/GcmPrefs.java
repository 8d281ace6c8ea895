/*
 * Keeps the push token, the hub registration id and a hub version in a private SharedPreferences
 * file, and reports whether a usable registration exists. save writes all three together and
 * stamps the current NOTIFICATION_HUB_VERSION. isRegistered therefore turns false after clear,
 * when either id is stored as null, or when that constant is raised above the stored value.
 */
package com.peltatix.android.proxycloud.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public class GcmPrefs {

  private static final String PREF_GCM_FILE_KEY = "com.peltatix.android.proxycloud.gcm_preference_file_key";

  private static final String PREF_AZURE_REG_ID = "azure_hub_reg_key";
  private static final String PREF_GCM_TOKEN = "gcm_token_key";
  /**
   * Stored next to the ids; a missing entry reads as 0, which never equals the current version of
   * 1.
   */
  private static final String PREF_NOTIFICATION_HUB_VERSION = "notification_hub_version_key";

  /**
   * Latest version for notification hub
   */
  public static final int NOTIFICATION_HUB_VERSION = 1;

  /**
   * Returns the Azure Notification Hub Registration ID.
   */
  public static String getHubRegistrationId(Context context) {
    return getGcmPrefs(context).getString(PREF_AZURE_REG_ID, null);
  }

  /**
   * Returns GCM Token.
   */
  public static String getGcmToken(Context context) {
    return getGcmPrefs(context).getString(PREF_GCM_TOKEN, null);
  }

  /**
   * Returns true if device is registered.
   */
  public static boolean isRegistered(Context context) {
    SharedPreferences prefs = getGcmPrefs(context);
    String regId = prefs.getString(PREF_AZURE_REG_ID, null);
    String gcmToken = prefs.getString(PREF_GCM_TOKEN, null);
    // Defaults to 0 when absent, so a file without this entry counts as unregistered even if both
    // ids are present.
    int hubVersion = prefs.getInt(PREF_NOTIFICATION_HUB_VERSION, 0);

    return regId != null && gcmToken != null && hubVersion == NOTIFICATION_HUB_VERSION;
  }

  /**
   * Deletes gcm preferences.
   *
   * @param context
   */
  public static void clear(Context context) {
    SharedPreferences.Editor editor = getGcmPrefs(context).edit();
    editor.clear();
    // apply updates the in-memory values at once and writes to disk later, so an isRegistered
    // right after clear already sees false.
    editor.apply();
  }

  /**
   * Saves gcm token and Azure hub registration id.
   *
   * @param context
   * @param gcmToken
   * @param regId
   */
  public static void save(Context context, String gcmToken, String regId) {
    SharedPreferences.Editor editor = getGcmPrefs(context).edit();
    editor.putString(PREF_GCM_TOKEN, gcmToken);
    editor.putString(PREF_AZURE_REG_ID, regId);
    editor.putInt(PREF_NOTIFICATION_HUB_VERSION, NOTIFICATION_HUB_VERSION);
    editor.apply();
  }

  private static SharedPreferences getGcmPrefs(Context context) {
    return context.getSharedPreferences(PREF_GCM_FILE_KEY, Context.MODE_PRIVATE);
  }
}
