/*
 * Holds the session in the default preferences of the application context: the login flag, the
 * user account and employee list, the reader serial and the reader make. Every instance reads the
 * same file, so separate instances see each other's writes. All writes go through apply().
 */
package com.talrotor.attendance.secugen.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talrotor.attendance.secugen.pojos.EmployeeScanPojo;
import com.talrotor.attendance.secugen.pojos.LoginPojo;

import java.util.ArrayList;

/**
 * The session, kept in the app's default SharedPreferences (objects as Gson JSON). The reader make
 * is the value that the settings screen stores under KEY_DEVICE_TYPE.
 */
public class SessionManager {
    /**
     * This class only reads this key; it has no setter for it.
     */
    public static final String KEY_DEVICE_TYPE = "device_type";
    private static final String KEY_USER = "sf_user";
    private static final String KEY_EMPLOYEES = "sf_employees";
    private static final String KEY_SERIAL = "sf_current_serial";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    private SessionManager(Context context) {
        // Uses the application context, so holding the preferences does not keep an activity
        // alive.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static SessionManager NewInstance(Context context) {
        return new SessionManager(context);
    }

    public boolean isLogin() {
        // Stays false until setLogin(true) has run.
        return preferences.getBoolean(Constant.SF_IS_LOGIN, false);
    }

    public void setLogin(boolean login) {
        preferences.edit().putBoolean(Constant.SF_IS_LOGIN, login).apply();
    }

    public LoginPojo getUserData() {
        // Before saveUserData has run, Gson turns the "" default into null, so callers get null.
        return gson.fromJson(preferences.getString(KEY_USER, ""), LoginPojo.class);
    }

    public void saveUserData(LoginPojo loginPojo) {
        preferences.edit().putString(KEY_USER, gson.toJson(loginPojo)).apply();
    }

    public String getCurrentSerial() {
        // Stays "" until a reader's serial is stored, for example by SecugenHelper.getDeviceInfo.
        return preferences.getString(KEY_SERIAL, "");
    }

    public void setCurrentSerial(String serial) {
        preferences.edit().putString(KEY_SERIAL, serial).apply();
    }

    /**
     * "tatvik", "secugen", or "" while no reader make is chosen.
     */
    public String getDeviceType() {
        return preferences.getString(KEY_DEVICE_TYPE, "");
    }

    public ArrayList<EmployeeScanPojo> getEmployeeData() {
        // The "" default makes Gson return null, which is turned into an empty list so callers can
        // iterate without a null check.
        ArrayList<EmployeeScanPojo> employees = gson.fromJson(preferences.getString(KEY_EMPLOYEES, ""),
                new TypeToken<ArrayList<EmployeeScanPojo>>() {
                }.getType());
        return employees == null ? new ArrayList<EmployeeScanPojo>() : employees;
    }

    public void saveEmployeeData(ArrayList<EmployeeScanPojo> employees) {
        // Replaces the whole list; a null list is stored as "null", which reads back as an empty
        // list.
        preferences.edit().putString(KEY_EMPLOYEES, gson.toJson(employees)).apply();
    }
}
