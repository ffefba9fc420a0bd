/*
 * Receives one captured template; the SecuGen task may pass null.
 */
package com.talrotor.attendance.secugen.interfaces;

public interface MyInterface {
    void myMethod(byte[] fingerprint);
}
