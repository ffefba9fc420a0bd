/*
 * Receives the three templates of one finger after enrolment.
 */
package com.talrotor.attendance.secugen.interfaces;

import java.util.ArrayList;

public interface MyInterfaceForScanning {
    void myMethod(ArrayList<byte[]> fingerprints);
}
