package com.talrotor.attendance.secugen.pojos;

import java.io.Serializable;

/**
 * A leave type from the web service. Field names are the service's JSON names.
 */
public class LeavePojo implements Serializable {
    private String LeaveTypeCode;
    private String LeaveTypeName;

    public String getLeaveTypeCode() {
        return LeaveTypeCode;
    }

    public String getLeaveTypeName() {
        return LeaveTypeName;
    }
}
