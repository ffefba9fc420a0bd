/*
 * An account that SessionManager stores as Gson JSON. Latitude and longitude have setters but no
 * getters, so their values are only reachable through that JSON.
 */
package com.talrotor.attendance.secugen.pojos;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in staff account, kept in the session. serial holds the reader serials the account
 * may use.
 */
public class LoginPojo {
    private String id;
    private String password;
    private String latitude;
    private String longitude;
    private String userCode;
    private String name;
    /**
     * Starts as an empty list, so getSerial on a new object gives a zero-length array.
     */
    private List<String> serial = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Builds a new array on each call, so writing to the array does not change the stored serials.
     */
    public String[] getSerial() {
        return serial.toArray(new String[0]);
    }

    /**
     * Keeps the given list itself rather than a copy; with null, getSerial throws.
     */
    public void setSerial(List<String> serial) {
        this.serial = serial;
    }
}
