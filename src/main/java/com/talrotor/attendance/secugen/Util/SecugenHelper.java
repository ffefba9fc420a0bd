package com.talrotor.attendance.secugen.Util;

import android.content.Context;

import SecuGen.FDxSDKPro.JSGFPLib;

/** The SecuGen reader helper (skeleton; the readers issue fills it). */
public class SecugenHelper {
    public JSGFPLib sgfplib;

    public static SecugenHelper NewInstance(Context context) {
        throw new UnsupportedOperationException();
    }

    /** "success", with the reader's serial stored in the session, or the error. */
    public String getDeviceInfo() {
        throw new UnsupportedOperationException();
    }

    /** The template of the finger on the reader, or null when the capture fails. */
    public byte[] captureFingerPrint() {
        throw new UnsupportedOperationException();
    }

    public void stopCaptureFingerPrint() {
    }

    public boolean isMatchFingerprints(byte[] first, byte[] second) {
        throw new UnsupportedOperationException();
    }

    public void unregisterObject() {
    }
}
