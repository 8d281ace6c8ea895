/*
 * Gson-mapped reply describing what a lookup resolved to. Flags tell whether it is a point, an
 * employee or a contract, and matching fields carry the details of each. For a point these are its
 * name, remark, activities and tour; for a contract, its name and guid; for an employee, the name
 * and alias. The reply also carries the same settings fields as EmployeeInfo and EmployeeSettings,
 * so one reply both identifies the item and delivers those settings.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PointInfo
{
    /**
     * Keyed "Activities" but holds Assignment items, not RoundActivity.
     */
    @SerializedName("Activities")
    private List<Assignment> activities;

    @SerializedName("ContractGuid")
    private String contractGuid;

    @SerializedName("ContractName")
    private String contractName;

    @SerializedName("Delegation")
    private int     delegation;

    @SerializedName("EmployeeAlias")
    private String  employeeAlias;

    @SerializedName("EmployeeName")
    private String  employeeName;

    @SerializedName("Exists")
    private boolean exists;

    @SerializedName("Fail")
    private boolean fail;                                       // fail if true, success if false

    @SerializedName("HasHiddenSettings")
    private boolean hasHiddenSettings;

    /**
     * The IsContract, IsEmployee and IsPoint flags are read as independent booleans. Nothing here
     * keeps them exclusive, and each is false when its key is absent.
     */
    @SerializedName("IsContract")
    private boolean isContract;

    @SerializedName("IsContractSelectionTagMode")
    private boolean isContractSelectionTagMode;

    @SerializedName("IsEmployee")
    private boolean isEmployee;

    @SerializedName("IsPoint")
    private boolean isPoint;

    @SerializedName("MandownOff")
    private int     mandownOff;

    @SerializedName("MandownWarnAlarm")
    private int     mandownWarnAlarm;

    @SerializedName("PointName")
    private String  pointName;

    @SerializedName("PointRemark")
    private String  pointRemark;

    @SerializedName("SettingsPassword")
    private String  settingsPassword;

    @SerializedName("TourName")
    private String  tourName;

    /**
     * Nested tour whose locations TourDetails.updateContent can write to the tour location table,
     * replacing what the table held. The field is null when the reply has no Tour key.
     */
    @SerializedName("Tour")
    private TourDetails tour;

    public List<Assignment> getActivities() { return activities; }

    public String getContractGuid() { return contractGuid; }

    public String getContractName() { return contractName; }

    public int getDelegation() { return delegation; }

    public String getEmployeeAlias() { return employeeAlias; }

    public String getEmployeeName() { return employeeName; }

    public int getMandownOff() { return mandownOff; }

    public int getMandownWarnAlarm() { return mandownWarnAlarm; }

    public String getSettingsPassword() { return settingsPassword; }

    public String getPointName() { return pointName; }

    public String getPointRemark() { return pointRemark; }

    public TourDetails getTour() { return tour; }

    public String getTourName() { return tourName; }

    public boolean hasHiddenSettings() { return hasHiddenSettings; }

    public boolean isContract() { return isContract; }

    public boolean isContractSelectionTagMode() { return isContractSelectionTagMode; }

    public boolean isEmployee() { return isEmployee; }

    public boolean isExists() { return exists; }

    public boolean isPoint() { return isPoint; }

    /**
     * Negates Fail, so a reply lacking that key reads as a success even if every other field is
     * empty.
     */
    public boolean isSuccess() { return !fail; }
}
