/*
 * Holds the four counts as strings, exactly as they are sent. The constructor allows building one
 * by hand, and only Present can be changed afterwards.
 */
package com.talrotor.attendance.secugen.pojos;

/**
 * Today's counts for the pie charts. Field names are the service's JSON names.
 */
public class GraphPojo {
    private String Present;
    private String NotMarked;
    private String OnLeavePresent;
    private String TotalStaff;

    /**
     * The arguments follow the field order: present, notMarked, onLeavePresent, totalStaff.
     */
    public GraphPojo(String present, String notMarked, String onLeavePresent, String totalStaff) {
        this.Present = present;
        this.NotMarked = notMarked;
        this.OnLeavePresent = onLeavePresent;
        this.TotalStaff = totalStaff;
    }

    public String getPresent() {
        return Present;
    }

    public void setPresent(String present) {
        this.Present = present;
    }

    public String getNotMarked() {
        return NotMarked;
    }

    public String getOnLeavePresent() {
        return OnLeavePresent;
    }

    public String getTotalStaff() {
        return TotalStaff;
    }
}
