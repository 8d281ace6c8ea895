/*
 * Reads and writes app settings and session state through static helpers over the default
 * SharedPreferences of the given context, so every method shares one key space. Setters open an
 * editor, put their values and call apply(), which updates the in-memory values at once and writes
 * to disk in the background, so a getter called right after already sees the new value. Grouped
 * values, such as the active service, the employee, or the drift and boot times, are put in one
 * edit and applied together. When a key is absent, getters return a fixed or resource default.
 */
package com.peltatix.android.proxycloud.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peltatix.android.proxycloud.R;
import com.peltatix.android.proxycloud.util.DeviceInfo;

public class PreferenceStore {

    /**
     * Stores the raw mode string; isTagChooseMode later treats only the exact value Tag as tag
     * mode.
     */
    public static void setContractChooseMode(Context context, String mode) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("contract_choose_mode_key", mode);
        editor.apply();
    }

    /**
     * Falls back to the appearance_theme_default string resource when no theme has been stored.
     */
    public static String getAppearanceTheme(Context context) {
        return getPreferences(context).getString("appearance_theme_key",
                                                 context.getResources()
                                                        .getString(R.string.appearance_theme_default));
    }

    public static void setAppearanceTheme(Context context, String mode) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("appearance_theme_key", mode);
        editor.apply();
    }

    /**
     * Defaults to false; setActiveMode can also turn this flag on.
     */
    public static boolean isMaintenanceMode(Context context) {
        return getPreferences(context).getBoolean("is_maintenance_mode_key", false);
    }

    public static void setMaintenanceMode(Context context, boolean toggle) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("is_maintenance_mode_key", toggle);
        editor.apply();
    }

    public static boolean isTagChooseMode(Context context) {
        // The comparison is case-sensitive and is called on the constant, so an unset mode (null)
        // gives false instead of throwing.
        return "Tag".equals(getContractChooseMode(context));
    }

    private static String getContractChooseMode( Context context) {
        return getPreferences(context).getString("contract_choose_mode_key", null);
    }

    /**
     * Falls back to the photo_resolutions_default resource when no resolution has been stored.
     */
    public static String getPhotoResolution(Context context) {
        return getPreferences(context).getString("photo_resolution_key",
                                                 context.getResources()
                                                        .getString(R.string.photo_resolutions_default));
    }

    public static boolean hasActiveServiceContractTag( Context context) {
        // Any stored string counts as present, even an empty one; hasActiveServiceContractTagV2
        // rejects empty strings as well.
        return getPreferences(context).getString("active_service_contract_tag_key", null) != null;
    }

    public static String getActiveServiceContractTag(Context context) {
        return getPreferences(context).getString("active_service_contract_tag_key", null);
    }

    public static String getActiveServiceContractName(Context context) {
        return getPreferences(context).getString("active_service_contract_name_key", null);
    }

    /**
     * Milliseconds since the epoch, written by setActiveService; 0 when no service is stored or
     * after clearActiveService.
     */
    public static long getServiceContractDate(Context context) {
        return getPreferences(context).getLong("service_contract_date_key", 0);
    }

    /**
     * Writes all five values of the active service in one edit and stamps them with the current
     * time. The argument order is tag, customer name, contract name, which differs from
     * setActiveServiceContractV2.
     */
    public static void setActiveService( Context context, String tag, String customerName, String contractName, int scheduleId) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("active_service_contract_tag_key", tag);
        editor.putString("active_service_contract_name_key", contractName);
        editor.putString("active_service_customer_name_key", customerName);
        editor.putInt("active_service_schedule_id", scheduleId);
        editor.putLong("service_contract_date_key", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Removes the tag, name, customer name, date and schedule id in one edit.
     */
    public static void clearActiveService(Context context) {
        // Only the first-generation service keys are removed; the V2 service keys are left in
        // place.
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("active_service_contract_tag_key");
        editor.remove("active_service_schedule_id");
        editor.remove("active_service_contract_name_key");
        editor.remove("service_contract_date_key");
        editor.remove("active_service_customer_name_key");
        editor.apply();
    }

    public static int getActiveServiceScheduleId(Context context) {
        // Gives -1 when no schedule id is stored, e.g. after clearActiveService.
        return getPreferences(context).getInt("active_service_schedule_id", -1);
    }

    private static SharedPreferences getPreferences(Context context) {
        // Every method goes through this, so all keys live in the context's default preferences
        // file.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getCurrentServiceTag(Context context) {
        // With service_mode_key true the V2 tag is returned, otherwise the first-generation tag;
        // either one may be null.
        return (isServiceMode(context)) ? getActiveServiceContractTagV2(context) : getActiveServiceContractTag(context) ;
    }

    /**
     * Service mode v2
     */

    public static boolean isServiceMode(Context context) {
        // Defaults to false, which makes getCurrentServiceTag return the first-generation tag.
        return getPreferences(context).getBoolean("service_mode_key", false);
    }

	public static boolean isNfcReadingsHidden(Context context) {
		// Defaults to true, so readings count as hidden until the key is stored as false.
		return getPreferences(context)
                       .getBoolean("hide_nfc_readings_key", true);
	}

    public static boolean isBlockReadingsNoService(Context context) {
        return getPreferences(context)
                .getBoolean("block_readings_no_service_key", false);
    }

	public static void setLockEnabledSettings(Context context, boolean isEnabled) {
		final SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putBoolean("lock_enabled_settings_key", isEnabled);
		editor.apply();
	}

	public static boolean isLockEnabledSettings(Context context) {
		return getPreferences(context).getBoolean("lock_enabled_settings_key", false);
	}

	public static void setLockPassword(Context context, String password) {
		final SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString("lock_password_settings_key", password);
		editor.apply();
	}

	public static String getLockPassword(Context context) {
		// Gives null when no password has been stored.
		return getPreferences(context).getString("lock_password_settings_key", null);
	}

	public static void setValidationPassword(Context context, String password) {
		final SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString("validation_password_key", password);
		editor.apply();
	}

    /**
     * The stored value is in seconds, e.g. "60" gives 60000. The result is never below 15000. A
     * non-numeric value throws NumberFormatException.
     */
    public static long getLocationSyncFrequency(Context context) {
        // An unset value falls back to the location_sync_frequency_default resource; a stored 5
        // gives 5000, raised to the 15000 floor, while 20 gives 20000.
        final String frequency = getPreferences(context).getString("location_sync_frequency_key",
                                                                   context.getString(R.string.location_sync_frequency_default));
        //Stored value is in seconds; converted to milliseconds.
        return Math.max(Long.parseLong(frequency) * 1000, 15000);
    }

    public static void setLocationSyncEnabled(Context context, boolean enabled) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("location_sync_enabled_key", enabled);
        editor.apply();
    }

    public static boolean isLocationSyncEnabled(Context context) {
        // Defaults to true when unset, unlike the read of the same key in isLocationTracking.
        return getPreferences(context).getBoolean("location_sync_enabled_key", true);
    }

    public static void setLocationSyncing(Context context, boolean enabled) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("location_syncing_key", enabled);
        editor.apply();
    }

    /**
     * True only when location_syncing_key and location_sync_enabled_key are both stored as true;
     * here an unset enabled flag counts as false, so with neither key written this returns false
     * even though isLocationSyncEnabled returns true.
     */
    public static boolean isLocationTracking(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        final boolean syncing = preferences.getBoolean("location_syncing_key", false);
        final boolean syncEnabled = preferences.getBoolean("location_sync_enabled_key", false);

        return syncEnabled && syncing;
    }

    /**
     * Stores the drift together with the value of DeviceInfo.getBootTimeMillis() at the time of
     * the call, in one edit, so the two are applied together; setBootTime can later overwrite the
     * boot time on its own.
     */
    public static void setDriftTime(Context context, long driftTime) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("drift_time_key", driftTime);
        editor.putLong("boot_time_key", DeviceInfo.getBootTimeMillis());
        editor.apply();
    }

    public static long getDriftTime(Context context) {
        // Gives 0 when no drift has been stored.
        return getPreferences(context).getLong("drift_time_key", 0);
    }

    public static void setBootTime(Context context, long bootTime) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putLong("boot_time_key", bootTime);
        editor.apply();
    }

    public static long getBootTime(Context context) {
        // Gives 0 when neither setDriftTime nor setBootTime has run.
        return getPreferences(context).getLong("boot_time_key", 0);
    }

    public static boolean isMandownMode(Context context) {
        return getPreferences(context).getBoolean("is_mandown_mode_key", false);
    }

    public static void setMandownMode(Context context, boolean toggle) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("is_mandown_mode_key", toggle);
        editor.apply();
    }

    public static int getMandownWarn(Context context) {
        // Gives 0 when no warning value has been stored.
        return getPreferences(context).getInt("mandown_warn_key", 0);
    }

    public static void setMandownWarn(Context context, int warn) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("mandown_warn_key", warn);
        editor.apply();
    }

    public static void setMandownOff(Context context, int off) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("mandown_off_key", off);
        editor.apply();
    }

    public static boolean isCleaningMode(Context context) {
        return getPreferences(context).getBoolean("is_cleaning_mode_key", false);
    }

    public static void setCleaningMode(Context context, boolean toggle) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("is_cleaning_mode_key", toggle);
        editor.apply();
    }

    public static boolean isPro(Context context) {
        return getPreferences(context).getBoolean("is_pro_key", false);
    }

    public static void setPro(Context context, boolean pro) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean("is_pro_key", pro);
        editor.apply();
    }

    /**
     * Writes the four employee values in one edit; clearEmployee removes the same four keys.
     */
    public static void setEmployee(Context context, String employeeTag, String employeeName, String employeeAlias, int delegation) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("employee_tag", employeeTag);
        editor.putString("employee_name", employeeName);
        editor.putString("employee_alias", employeeAlias);
        editor.putInt("employee_delegation", delegation);
        editor.apply();
    }

    public static String getEmployeeTag(Context context) {
        return getPreferences(context).getString("employee_tag", null);
    }

    public static String getEmployeeAlias(Context context) {
        return getPreferences(context).getString("employee_alias", null);
    }

    public static int getEmployeeDelegation(Context context) {
        // Gives 0 when no employee is stored.
        return getPreferences(context).getInt("employee_delegation", 0);
    }

    public static void clearEmployee(Context context) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.remove("employee_tag");
        editor.remove("employee_name");
        editor.remove("employee_alias");
        editor.remove("employee_delegation");
        editor.apply();
    }

    public static String getEmployeeName(Context context) {
        return getPreferences(context).getString("employee_name", null);
    }


    public static String getActiveServiceContractNameV2(Context context) {
        return getPreferences(context).getString("active_service_contract_name_v2_key", null);
    }

    public static String getActiveServiceContractTagV2(Context context) {
        return getPreferences(context).getString("active_service_contract_tag_v2_key", null);
    }

    /**
     * A missing key and an empty string both count as no active service.
     */
    public static boolean hasActiveServiceContractTagV2(Context context) {
        String activeServiceTag = getPreferences(context).getString("active_service_contract_tag_v2_key", null);
        return activeServiceTag != null && !activeServiceTag.isEmpty();
    }

    /**
     * The argument order is tag, contract name, customer name; no schedule id or date is written
     * here, the schedule id is set through setActiveServiceScheduleIdV2.
     */
    public static void setActiveServiceContractV2(Context context, String tag, String contractName, String customerName) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("active_service_contract_tag_v2_key", tag);
        editor.putString("active_service_contract_name_v2_key", contractName);
        editor.putString("active_service_customer_name_v2_key", customerName);
        editor.apply();
    }

    public static int getActiveServiceScheduleIdV2(Context context) {
        // Gives -1 when no V2 schedule id has been stored.
        return getPreferences(context).getInt("active_service_schedule_id_v2_key", -1);
    }

    public static void setActiveServiceScheduleIdV2(Context context, int serviceId) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("active_service_schedule_id_v2_key", serviceId);
        editor.apply();
    }

    // End of Service mode

    public static boolean isLicence92(Context context) {
        // True only when the stored licence id is exactly 92; the default 0 gives false.
        if (getPreferences(context).getInt("licence_id_key", 0) == 92)
            return true;
        else
            return false;
    }

    public static void setLicenceId(Context context, int id) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("licence_id_key", id);
        editor.apply();
    }

    public static boolean isLicence164(Context context) {
        // Same check as isLicence92, for the id 164.
        if (getPreferences(context).getInt("licence_id_key", 0) == 164)
            return true;
        else
            return false;
    }

    /**
     * Removes every key in the default preferences, including the employee, both generations of
     * service data and all settings, so every getter afterwards returns its default.
     */
    public static void clearAll(Context context) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Only turns modes on: cleaning, maintenance and mandown each set their own flag to true,
     * modes that are already on stay on, and any other string leaves every flag unchanged. A null
     * mode throws NullPointerException in the string switch.
     */
    public static void setActiveMode(Context context, String activeMode) {
        final SharedPreferences.Editor editor = getPreferences(context).edit();
        switch (activeMode){
            case "cleaning":
            editor.putBoolean("is_cleaning_mode_key", true);
            break;
            case "maintenance":
                editor.putBoolean("is_maintenance_mode_key", true);
                break;
            case "mandown":
                editor.putBoolean("is_mandown_mode_key", true);
                break;
        }
        editor.apply();
    }

}
