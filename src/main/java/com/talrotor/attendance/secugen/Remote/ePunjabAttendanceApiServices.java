/*
 * Declares the Retrofit calls of the attendance web service, which ApiUtils binds to a base URL.
 * The GET calls pass a user code or app name as a query parameter, except GetLeaveTypes, which
 * takes none. Every POST call sends a single form field named value.
 */
package com.talrotor.attendance.secugen.Remote;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The school's attendance web service. Each reply is one XML string element that
 * CommonUtils.parseStandardString unwraps.
 */
public interface ePunjabAttendanceApiServices {

    /** Base64 of "userCode~password". */
    @FormUrlEncoded
    @POST("Login")
    Call<ResponseBody> login(@Field("value") String value);

    /**
     * The path has no leading slash, so it resolves under the base URL's path, as in base +
     * GetEmployeesForScanning?userCode=...
     */
    @GET("GetEmployeesForScanning")
    Call<ResponseBody> getEmployeesForScanning(@Query("userCode") String userCode);

    @GET("GetGraphData")
    Call<ResponseBody> getGraphData(@Query("userCode") String userCode);

    @GET("GetTodayAttendance")
    Call<ResponseBody> getTodayAttendance(@Query("userCode") String userCode);

    /** Base64 of "code~1~1~01-jan-1900~01-jan-1900~0". */
    @FormUrlEncoded
    @POST("SaveAttendance")
    Call<ResponseBody> saveAttendanceOnServer(@Field("value") String value);

    /**
     * This is the only call without a parameter, so the request URL is just the base plus the
     * path.
     */
    @GET("GetLeaveTypes")
    Call<ResponseBody> getLeaveTypes();

    /** Base64 of "onLeaveCode~typeCode~typeCode~fromDate~toDate~confirmingCode". */
    @FormUrlEncoded
    @POST("SaveLeave")
    Call<ResponseBody> saveLeaveOnServer(@Field("value") String value);

    /** Base64 of "dd-MMM-yyyy~code". */
    @FormUrlEncoded
    @POST("GetMonthlyReport")
    Call<ResponseBody> getMonthlyReport(@Field("value") String value);

    /** "code~Base64 template". */
    @FormUrlEncoded
    @POST("SaveFingerPrint")
    Call<ResponseBody> saveFingerPrintOnServer(@Field("value") String value);

    /**
     * This call takes an app name rather than a user code as its query parameter.
     */
    @GET("MobileVersion")
    Call<ResponseBody> checkForUpdates(@Query("appName") String appName);
}
