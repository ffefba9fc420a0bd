package org.tatvik.fp;

import android.content.Context;

/** Stand-in for the Tatvik SDK's reader API (skeleton; the readers issue fills it). */
public class TMF20API {
    public TMF20API(Context context) {
    }

    public DeviceInfo getDeviceInfo() {
        throw new UnsupportedOperationException();
    }

    public CaptureResult captureFingerprint(int timeoutMs) {
        throw new UnsupportedOperationException();
    }

    public boolean matchIsoTemplates(byte[] first, byte[] second) {
        throw new UnsupportedOperationException();
    }

    public void cancelCapture() {
    }

    public void unRegUsbMonitor() {
    }
}
