/*
 * Holds app-wide constants and a few mutable static values: integer codes for service results,
 * fragment transactions, recording state and settings actions, string keys for intent extras and
 * SharedPreferences entries, and two shared date formatters. Other classes read these by static
 * reference. The non-final fields (preference handles, foreground screen name, running and debug
 * flags) are process-wide state that any caller can overwrite.
 */
package com.talrotor.attendance.secugen.Util;

import android.content.SharedPreferences;

import java.text.SimpleDateFormat;

public class Constant {


    /**sharedPref*/
    public static SharedPreferences m_sharedPreference;
    /**
     * Neither preference field has an initializer, so both are null until some other code assigns
     * them.
     */
    public static SharedPreferences.Editor m_sharedPrefEditor;


    /**
     * Values for service response...
     */
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;

    /**
     * Date and time formatter
     */
    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    /**
     * Uses the same fields as simpleDateFormat but separates them only with underscores, so the
     * output has no slash, colon or space. Both formatters use the default locale and time zone,
     * and each is one shared instance whose internal state changes on every format or parse call.
     */
    public static final SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");

    /**
     * Package name
     */
    public static final String PACKAGE_NAME =
            "com.example.lime";

    /**
     * string
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
    /**
     * Each key is PACKAGE_NAME plus a suffix, which keeps these extras keys distinct from keys
     * used by other packages.
     */
    public static final String RESULT_DATA_KEY = PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";
    public static final String LOCATION_STREET = PACKAGE_NAME + ".LOCATION_STREET";
    public static final String LOCATION_CITY = PACKAGE_NAME + ".LOCATION_CITY";
    public static final String LOCATION_STATE = PACKAGE_NAME + ".LOCATION_STATE";
    public static final String LOCATION_ZIP = PACKAGE_NAME + ".LOCATION_ZIP";
    public static final String LOCATION_DISTRICT = PACKAGE_NAME + ".LOCATION_DISTRICT";
    public static final String LOCATION_COUNTRY = PACKAGE_NAME + ".LOCATION_COUNTRY";


    /**
     * values for fragment action
     */
    public static final int FRAGMENT_JUST_REPLACE = 0;
    public static final int FRAGMENT_JUST_ADD = 1;
    public static final int FRAGMENT_ADD_TO_BACKSTACK_AND_REPLACE = 2;
    public static final int FRAGMENT_ADD_TO_BACKSTACK_AND_ADD = 3;
    /**
     * Has the value 3, the same as FRAGMENT_ADD_TO_BACKSTACK_AND_ADD.
     */
    public static final int CALL_LOG = 3;

    /**
     * variable fragment screen
     */
    public static String foregroundScreenName = "";


    /**
     * variable for check app is running in foreground or background
     */
    public static boolean IS_APP_RUNNING = false;

    /**
     * Call recording state
     */
    public static final int STATE_START_RECORDING = 1;
    public static final int STATE_STOP_RECORDING = 2;


    /**
     * String Params key name
     */

    public static final String USERS = "users";
    public static final String GROUPS = "groups";
    public static final String PLANS = "plans";
    public static final String USER_GROUPS = "user-groups";
    public static final String USER_FRIENDS = "user-friends";
    public static final String USER_PLANS = "user-plans";


    /**
     * SharedPreferences values
     */
    public static final String SF_USER_PROFILE_PIC = "sf_user_profile_pic";
    public static final String SF_LOGIN_ID = "sf_login_id";          //user id
    public static final String SF_LOGIN_TYPE = "sf_login_type";

    public static final String SF_EMAIL_ID = "sf_email_id";
    public static final String SF_USER_NAME = "sf_user_name";           //active user name
    public static final String SF_USER_TYPE = "sf_user_type";           //active user type
    public static final String SF_USER_MOBILE = "sf_user_mobile";       //user mobile

    public static final String SF_DEVICE_TOKEN = "sf_token";


    /**
     * PREF Key name
     */
    public static final String SF_IS_FIRST = "sf_is_first";

    /**
     * Unlike most keys here, this value has no sf_ prefix, so the stored key is exactly
     * is_service_on.
     */
    public static final String SF_IS_SERVICE_ON = "is_service_on";


    public static final String SF_ID = "sf_id";
    public static final String SF_NAME = "sf_name";
    public static final String SF_PROFILE = "sf_profile";
    public static final String SF_CALLER = "caller";

    //extras keys
    public static final String PROFILE_IMAGE = "Profile_Image";

    /**
     * setting const varable
     */
    public static final int REQUEST_CODE_GPS_SETTING = 100;
    /**
     * The two request codes differ (100 and 200), so a returned result can be matched to the
     * settings screen that was opened.
     */
    public static final int REQUEST_CODE_INTERNET_SETTING = 200;
    public static final int NO_ACTION = 1000;
    public static final int ACTION_OPEN_SETTING = 1001;
    /**
     * The action codes run from 1000 to 1002, above both request codes, so the two sets of values
     * never overlap.
     */
    public static final int ACTION_DELETE_MEMBER = 1002;


    //update version number request
    public static final String urlCheckUpdates = "http://school-portal.example/Webservice/StaffWebservice.asmx/MobileVersion";



    public static final String SF_IS_TOKEN_SENT = "sf_is_token_sent";

    public static final String SF_IS_LOGIN = "sf_is_login";

    /**
     * This field is not final and starts as true, so any code can turn debug behaviour off at run
     * time.
     */
    public static boolean IS_DEBUG = true;
    public static final String SF_IS_SIM_INFO_UPLOAD = "sf_is_sim_info_upload";

}
