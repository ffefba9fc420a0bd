/*
 * Reports a tap on a row of the scan list; ScanFingerActivity opens the chosen reader's scan
 * screen.
 */
package com.talrotor.attendance.secugen.interfaces;

import android.view.View;

import com.talrotor.attendance.secugen.pojos.EmployeeScanPojo;

public interface OnItemClickListenerForScannedEmployees {
    void onItemClick(View view, int position, EmployeeScanPojo employee);
}
