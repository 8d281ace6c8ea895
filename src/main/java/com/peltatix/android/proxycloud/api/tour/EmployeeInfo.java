/*
 * Gson-mapped description of an employee as the server returns it: identity strings, a delegation
 * number and an existence flag. It also carries the device settings that apply to that employee:
 * hidden settings, contract selection tag mode, man-down timings and a settings password. Only
 * Gson fills the fields, and each getter returns its field unchanged.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

public class EmployeeInfo
{
    /**
     * The delegation is numeric here, whereas Contract carries its delegation as a String.
     */
    @SerializedName("Delegation")
    private int     delegation;

    @SerializedName("EmployeeAlias")
    private String  employeeAlias;

    @SerializedName("EmployeeCode")
    private String  employeeCode;

    @SerializedName("EmployeeName")
    private String  employeeName;

    @SerializedName("EmployeeTag")
    private String  employeeTag;

    /**
     * Gson leaves this false when the key is absent, so a reply without the key reads the same as
     * an employee that does not exist.
     */
    @SerializedName("Exists")
    private boolean exists;

    @SerializedName("HasHiddenSettings")
    private boolean hasHiddenSettings;

    @SerializedName("IsContractSelectionTagMode")
    private boolean isContractSelectionTagMode;

    @SerializedName("MandownOff")
    private int     mandownOff;

    @SerializedName("MandownWarnAlarm")
    private int     mandownWarnAlarm;

    @SerializedName("SettingsPassword")
    private String  settingsPassword;

    public int     getDelegation() { return delegation; }

    public String  getEmployeeAlias() { return employeeAlias; }

    public String  getEmployeeCode() { return employeeCode; }

    public String  getEmployeeName() { return employeeName; }

    public String  getEmployeeTag() { return employeeTag; }

    public int     getMandownOff() { return mandownOff; }

    public int     getMandownWarnAlarm() { return mandownWarnAlarm; }

    public String  getSettingsPassword() { return settingsPassword; }

    public boolean isExists() { return exists; }

    public boolean isContractSelectionTagMode() { return isContractSelectionTagMode; }

    public boolean hasHiddenSettings() { return hasHiddenSettings; }
}
