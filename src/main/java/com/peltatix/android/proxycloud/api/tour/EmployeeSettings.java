/*
 * Gson-mapped reply carrying an employee's name and settings: hidden settings, contract selection
 * tag mode, man-down timings and a settings password. It also holds an employee flag and a failure
 * flag.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

public class EmployeeSettings
{
    @SerializedName("EmployeeName")
    private String  employeeName;

    @SerializedName("HasHiddenSettings")
    private boolean hasHiddenSettings;

    @SerializedName("IsContractSelectionTagMode")
    private boolean isContractSelectionTagMode;

    /**
     * This flag is independent of the failure flag, so a successful reply can still report false
     * here.
     */
    @SerializedName("IsEmployee")
    private boolean isEmployee;

    @SerializedName("Fail")
    private boolean fail;                                       // fail if true, success if false

    @SerializedName("MandownOff")
    private int     mandownOff;

    @SerializedName("MandownWarnAlarm")
    private int     mandownWarnAlarm;

    @SerializedName("SettingsPassword")
    private String  settingsPassword;

    public String  getEmployeeName() { return employeeName; }

    public int     getMandownOff() { return mandownOff; }

    public int     getMandownWarnAlarm() { return mandownWarnAlarm; }

    public boolean isContractSelectionTagMode() { return isContractSelectionTagMode; }

    public boolean isEmployee() { return isEmployee; }

    /**
     * Inverts the Fail key. A reply without that key counts as a success, because Gson leaves the
     * boolean false.
     */
    public boolean isSuccess() { return !fail; }

    public boolean hasHiddenSettings() { return hasHiddenSettings; }

    public String  getSettingsPassword() { return settingsPassword; }
}
