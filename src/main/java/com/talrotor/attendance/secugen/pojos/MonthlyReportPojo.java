/*
 * A read-only row filled by Gson from the service's JSON. It has no constructor or setters, so
 * fields the reply omits stay null.
 */
package com.talrotor.attendance.secugen.pojos;

/**
 * One day of an employee's monthly report. Field names are the service's JSON names.
 */
public class MonthlyReportPojo {
    private String Name;
    private String FromDate;
    private String InTime;
    private String OutTime;
    /**
     * A separate string beside OutTime; this class does not relate the two.
     */
    private String OutTimeDetails;
    private String AttendanceType;
    private String AttendanceTypeForLeave;
    /**
     * Kept as the service's string; nothing here turns it into a flag.
     */
    private String ApproveAttendance;

    public String getName() {
        return Name;
    }

    public String getFromDate() {
        return FromDate;
    }

    public String getInTime() {
        return InTime;
    }

    public String getOutTime() {
        return OutTime;
    }

    public String getOutTimeDetails() {
        return OutTimeDetails;
    }

    public String getAttendanceType() {
        return AttendanceType;
    }

    public String getAttendanceTypeForLeave() {
        return AttendanceTypeForLeave;
    }

    public String getApproveAttendance() {
        return ApproveAttendance;
    }
}
