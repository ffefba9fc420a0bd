/*
 * Reports a tap on a row of today's attendance, with its position and EmployeePojo.
 */
package com.talrotor.attendance.secugen.interfaces;

import android.view.View;

import com.talrotor.attendance.secugen.pojos.EmployeePojo;

public interface OnItemClickListenerForEmployees {
    void onItemClick(View view, int position, EmployeePojo employee);
}
