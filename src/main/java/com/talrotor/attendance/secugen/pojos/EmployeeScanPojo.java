package com.talrotor.attendance.secugen.pojos;

import java.io.Serializable;

/**
 * An employee as the web service lists them for scanning. Field names are the service's JSON
 * names. FingerPrint is the stored Base64 template, IsExists "1" once a finger is stored.
 */
public class EmployeeScanPojo implements Serializable {
    private String FacultyInfoCode;
    private String FacultyName;
    private String FatherName;
    private String DOB;
    private String DesignationName;
    private String FingerPrint;
    private String IsExists;

    public String getFacultyInfoCode() {
        return FacultyInfoCode;
    }

    public String getFacultyName() {
        return FacultyName;
    }

    public String getFatherName() {
        return FatherName;
    }

    public String getDOB() {
        return DOB;
    }

    public String getDesignationName() {
        return DesignationName;
    }

    public String getFingerPrint() {
        return FingerPrint;
    }

    public String getIsExists() {
        return IsExists;
    }
}
