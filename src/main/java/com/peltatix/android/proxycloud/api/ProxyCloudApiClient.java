/*
 * Declares the server's HTTP endpoints as a Retrofit interface, which ApiFactory turns into an
 * implementation; each method returns a Call that the caller then executes or enqueues. GET
 * methods send their arguments as URL query parameters, and POST methods send them as
 * form-url-encoded fields, named by the annotation and not by the Java parameter. Most calls
 * identify the device by licence and IMEI, but some use the query name "licenceKey" for it. Event
 * submissions carry their local time split into year to second fields, plus timeOffset, position,
 * employee and contract tags, and the app version.
 */
package com.peltatix.android.proxycloud.api;

import com.peltatix.android.proxycloud.api.tour.EmployeeSettings;
import com.peltatix.android.proxycloud.api.tour.SelectionData;
import com.peltatix.android.proxycloud.api.tour.EmployeeInfo;
import com.peltatix.android.proxycloud.api.tour.ServiceList;
import com.peltatix.android.proxycloud.api.tour.GroupInfo;
import com.peltatix.android.proxycloud.api.tour.Tracker;
import com.peltatix.android.proxycloud.api.tour.RoundFrequency;
import com.peltatix.android.proxycloud.api.tour.ScheduleList;
import com.peltatix.android.proxycloud.api.tour.Route;
import com.peltatix.android.proxycloud.api.tour.PointInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ProxyCloudApiClient {
    /**
     * Retrofit leaves out any query or field whose argument is null, so a null version sends no
     * version parameter at all.
     */
    @GET("api/Contracts")
    Call<SelectionData> getContracts(@Query("licence") String licence, @Query("imei") String imei, @Query("version") String version);

    /**
     * Same response type as getContracts, filtered by an employee tag and without a version.
     */
    @GET("api/Contracts/ContractsByEmployee")
    Call<SelectionData> getContractsByEmployee(@Query("licence") String licence, @Query("imei") String imei, @Query("employeeTag") String employeeTag);

    /**
     * Shares its path with getEmployeeByTag; this one sends a code query instead of a tag, and
     * sends the licence as "licenceKey".
     */
    @GET("api/Employee")
    Call<EmployeeInfo> getEmployeeByCode(@Query("licenceKey") String licence, @Query("imei") String imei, @Query("code") String code);

    @GET("api/Employee")
    Call<EmployeeInfo> getEmployeeByTag(@Query("licenceKey") String licence, @Query("imei") String imei, @Query("tag") String tag);

    @GET("api/GpsServices")
    Call<ServiceList> getGpsServices(@Query("licence") String licence, @Query("imei") String imei);

    @GET("api/Incidents")
    Call<List<GroupInfo>> getIncidents(@Query("licence") String licence, @Query("imei") String imei);

    /**
     * Sends the licence as "licenceKey" and the tag argument under the query name "contractTag".
     */
    @GET("api/Maintenances")
    Call<List<RoundFrequency>> getMaintenances(@Query("licenceKey") String licence, @Query("imei") String imei, @Query("contractTag") String tag);

    @GET("api/Services")
    Call<ScheduleList> getSchedules(@Query("licence") String licence, @Query("imei") String imei, @Query("contractTag") String tag);

    /**
     * The contract argument is sent under the query name "contract", unlike the contractTag used
     * by the schedule and maintenance calls.
     */
    @GET("api/Shifts")
    Call<List<Route>> getShifts(@Query("licence") String licence, @Query("imei") String imei, @Query("contract") String contract);

    /**
     * The time of the event goes as six int fields, e.g. 14:05:09 on the 3rd of March becomes
     * month=3, day=3, hour=14, minute=5, second=9; the reply is the employee's settings.
     */
    @FormUrlEncoded
    @POST("api/StartShift")
    Call<EmployeeSettings> startShift(@Field("licence") String licence, @Field("imei") String imei, @Field("year") int year,
                                        @Field("month") int month, @Field("day") int day, @Field("hour") int hour, @Field("minute") int minute,
                                        @Field("second") int second, @Field("employeeTag") String employeeTag, @Field("contractTag") String contractTag,
                                        @Field("lat") double lat, @Field("lon") double lon, @Field("timeOffset") long timeOffset,
                                        @Field("version") String version, @Field("scheduleID") String schedule);

    /**
     * Takes the same fields as startShift, plus message and signature, and answers with
     * EmployeeSettings.
     */
    @FormUrlEncoded
    @POST("api/FinishShift")
    Call<EmployeeSettings> stopShift(@Field("licence") String licence, @Field("imei") String imei, @Field("year") int year,
                                       @Field("month") int month, @Field("day") int day, @Field("hour") int hour, @Field("minute") int minute,
                                       @Field("second") int second, @Field("employeeTag") String employeeTag, @Field("contractTag") String contractTag,
                                       @Field("lat") double lat, @Field("lon") double lon, @Field("timeOffset") long timeOffset, @Field("version") String version,
                                       @Field("message") String message, @Field("signature") String signature, @Field("scheduleID") String schedule);

    /**
     * The wire names differ from the Java names: timeDiff goes as extra1, percentages as extra2
     * and caps as extra3, while activities keeps its own name.
     */
    @FormUrlEncoded
    @POST("api/FinishExtraShift")
    Call<EmployeeSettings> stopShiftExtra(@Field("licence") String licence, @Field("imei") String imei, @Field("year") int year,
                                            @Field("month") int month, @Field("day") int day, @Field("hour") int hour, @Field("minute") int minute,
                                            @Field("second") int second, @Field("employeeTag") String employeeTag, @Field("contractTag") String contractTag,
                                            @Field("lat") double lat, @Field("lon") double lon, @Field("timeOffset") long timeOffset, @Field("version") String version,
                                            @Field("message") String message, @Field("signature") String signature, @Field("extra1") String timeDiff,
                                            @Field("extra2") String percentages, @Field("extra3") String caps, @Field("activities") String activities,
                                            @Field("scheduleID") String schedule);

    /**
     * A Void response means only the HTTP status matters to the caller. This is the only call that
     * also sends contractGuid beside contractTag, and activityId is an int field.
     */
    @FormUrlEncoded
    @POST("api/Maintenances/Submit")
    Call<Void> submitActivity(@Field("activityId") int activityId, @Field("elementTag") String elementTag, @Field("stateData") String stateData,
                                @Field("note") String note, @Field("photo") String photo, @Field("licence") String licence,
                                @Field("imei") String imei, @Field("year") int year, @Field("month") int month,
                                @Field("day") int day, @Field("hour") int hour, @Field("minute") int minute,
                                @Field("second") int second, @Field("employeeTag") String employeeTag, @Field("contractTag") String contractTag,
                                @Field("contractGuid") String contractGuid, @Field("lat") double lat, @Field("lon") double lon,
                                @Field("timeOffset") long timeOffset, @Field("version") String version);

    /**
     * The photo argument is sent as the field "extra1", not as "photo" as in submitNote and
     * submitActivity.
     */
    @FormUrlEncoded
    @POST("api/FreeIncident/Submit")
    Call<Void> submitFreeIncident(@Field("licence") String licence, @Field("imei") String imei, @Field("incidentText") String incidentText,
                                    @Field("extra1") String photo, @Field("year") int year, @Field("month") int month, @Field("day") int day,
                                    @Field("hour") int hour, @Field("minute") int minute, @Field("second") int second, @Field("employeeTag") String employeeTag,
                                    @Field("contractTag") String contractTag, @Field("lat") double lat, @Field("lon") double lon,
                                    @Field("timeOffset") long timeOffset, @Field("version") String version);

    /**
     * Same fields as submitTag, but the server sends back no body.
     */
    @FormUrlEncoded
    @POST("api/Incidents/Submit")
    Call<Void> submitIncident(@Field("licence") String licence, @Field("imei") String imei, @Field("pointTag") String pointTag,
                                    @Field("year") int year, @Field("month") int month, @Field("day") int day, @Field("hour") int hour,
                                    @Field("minute") int minute, @Field("second") int second, @Field("employeeTag") String employeeTag,
                                    @Field("contractTag") String contractTag, @Field("lat") double lat, @Field("lon") double lon,
                                    @Field("timeOffset") long timeOffset, @Field("version") String version);

    /**
     * Activation sends only licence, IMEI and gcmKey, with no time or position, and answers with a
     * Tracker.
     */
    @FormUrlEncoded
    @POST("api/Licence/Activate")
    Call<Tracker> submitLicence(@Field("licence") String licence, @Field("imei") String imei, @Field("gcmKey") String gcmKey);

    /**
     * Here photo is the last field, sent after version.
     */
    @FormUrlEncoded
    @POST("api/Note/Submit")
    Call<Void> submitNote(@Field("licence") String licence, @Field("imei") String imei, @Field("note") String note, @Field("year") int year,
                            @Field("month") int month, @Field("day") int day, @Field("hour") int hour, @Field("minute") int minute,
                            @Field("second") int second, @Field("employeeTag") String employeeTag, @Field("contractTag") String contractTag,
                            @Field("lat") double lat, @Field("lon") double lon, @Field("timeOffset") long timeOffset, @Field("version") String version,
                            @Field("photo") String photo);

    /**
     * sosDevice and customSOS are extra to the usual event fields.
     */
    @FormUrlEncoded
    @POST("api/SOS")
    Call<Void> submitSOS(@Field("licence") String licence, @Field("imei") String imei, @Field("sosDevice") String sosDevice,
                           @Field("year") int year, @Field("month") int month, @Field("day") int day, @Field("hour") int hour,
                           @Field("minute") int minute, @Field("second") int second, @Field("employeeTag") String employeeTag,
                           @Field("contractTag") String contractTag, @Field("lat") double lat, @Field("lon") double lon,
                           @Field("timeOffset") long timeOffset, @Field("customSOS") String customSOS, @Field("version") String version);

    /**
     * Same fields as submitIncident, but the reply is parsed as a PointInfo.
     */
    @FormUrlEncoded
    @POST("api/Tag/Submit")
    Call<PointInfo> submitTag(@Field("licence") String licence, @Field("imei") String imei, @Field("pointTag") String pointTag,
                                @Field("year") int year, @Field("month") int month, @Field("day") int day, @Field("hour") int hour,
                                @Field("minute") int minute, @Field("second") int second, @Field("employeeTag") String employeeTag,
                                @Field("contractTag") String contractTag, @Field("lat") double lat, @Field("lon") double lon,
                                @Field("timeOffset") long timeOffset, @Field("version") String version);
}
