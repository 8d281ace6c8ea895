/*
 * Gson-mapped tracker reply: the tracker's numeric and string ids, name, company and key, plus a
 * timestamp. It also carries the device settings: mode flags for cleaning, maintenance, man-down
 * and pro, GPS, hidden settings, contract selection tag mode, man-down timings and two passwords.
 * Success is read through isOk, rather than through isSuccess as in the other replies.
 */
package com.peltatix.android.proxycloud.api.tour;

import com.google.gson.annotations.SerializedName;

public class Tracker
{
    @SerializedName("Company")
    private String  company;

    @SerializedName("Fail")
    private boolean fail;                                       // fail if true, success if false

    @SerializedName("HasGps")
    private boolean hasGps;

    @SerializedName("HasHiddenSettings")
    private boolean hasHiddenSettings;

    /**
     * Two identifiers arrive: ID as an int and TrackerID as a String. They are separate keys, and
     * nothing here relates them.
     */
    @SerializedName("ID")
    private int     id;

    /**
     * Each mode flag is its own key and defaults to false when absent. Nothing here prevents
     * several flags from being true at once.
     */
    @SerializedName("IsCleaningMode")
    private boolean isCleaningMode;

    @SerializedName("IsContractSelectionTagMode")
    private boolean isContractSelectionTagMode;

    @SerializedName("IsMaintenanceMode")
    private boolean isMaintenanceMode;

    @SerializedName("IsMandownMode")
    private boolean isMandownMode;

    @SerializedName("IsPro")
    private boolean isPro;

    /**
     * Independent of Fail, so isOk can be true while this flag reports the tracker as not active.
     */
    @SerializedName("IsTrackerNotActive")
    private boolean isTrackerNotActive;

    @SerializedName("Key")
    private String  key;

    @SerializedName("MandownOff")
    private int     mandownOff;

    @SerializedName("MandownWarnAlarm")
    private int     mandownWarnAlarm;

    @SerializedName("SettingsPassword")
    private String  settingsPassword;

    @SerializedName("TimeStamp")
    private long    timeStamp;

    @SerializedName("TrackerID")
    private String  trackerId;

    @SerializedName("TrackerName")
    private String  trackerName;

    @SerializedName("ValidationPassword")
    private String  validationPassword;

    public Tracker() { }

    public String  getCompany() { return company; }

    public int     getId() { return id; }

    public String  getKey() { return key; }

    public int     getMandownOff() { return mandownOff; }

    public int     getMandownWarnAlarm() { return mandownWarnAlarm; }

    public String  getSettingsPassword() { return settingsPassword; }

    public long    getTimeStamp() { return timeStamp; }

    public String  getTrackerId() { return trackerId; }

    public String  getTrackerName() { return trackerName; }

    public String  getValidationPassword() { return validationPassword; }

    public boolean hasHiddenSettings() { return hasHiddenSettings; }

    public boolean hasGps() { return hasGps; }

    public boolean isCleaningMode() { return isCleaningMode; }

    public boolean isContractSelectionTagMode() { return isContractSelectionTagMode; }

    public boolean isMaintenanceMode() { return isMaintenanceMode; }

    public boolean isMandownMode() { return isMandownMode; }

    public boolean isPro() { return isPro; }

    /**
     * Negates Fail. A reply without that key leaves fail false and so counts as ok.
     */
    public boolean isOk() { return !fail; }

    public boolean isTrackerNotActive() { return isTrackerNotActive; }
}
