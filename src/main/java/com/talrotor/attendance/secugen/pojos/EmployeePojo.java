/*
 * A read-only holder filled by Gson reflection. It has no constructor or setters, so its fields
 * come only from the service's JSON, and any name missing from the reply stays null.
 */
package com.talrotor.attendance.secugen.pojos;

/**
 * One row of today's attendance from the web service. Field names are the service's JSON names.
 */
public class EmployeePojo {
    private String DisplayName;
    private String FatherName;
    private String DOB;
    private String DesignationName;
    /**
     * The times stay as the service's strings; nothing here parses them.
     */
    private String InTime;
    private String OutTime;
    private String AttendanceType;
    /**
     * Kept apart from AttendanceType; each holds whatever the service sends.
     */
    private String AttendanceTypeForLeave;

    public String getDisplayName() {
        return DisplayName;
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

    public String getInTime() {
        return InTime;
    }

    public String getOutTime() {
        return OutTime;
    }

    public String getAttendanceType() {
        return AttendanceType;
    }

    public String getAttendanceTypeForLeave() {
        return AttendanceTypeForLeave;
    }
}
