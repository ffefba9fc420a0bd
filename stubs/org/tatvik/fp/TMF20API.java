/*
 * Stand-in for the Tatvik SDK's reader API, built over the reader driver TMF20Driver: identity from
 * the driver's identity calls, capture through its L0 capture and an ISO 19794-2 template (FMR) of
 * the image, matching by the SourceAFIS score against its threshold.
 */
package org.tatvik.fp;

import android.content.Context;

import com.fingerprint.ISOANSI4INDIA256x330;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintMatcher;

import org.zz.jni.MXImageProcess;
import org.zz.mxfingerdriver.TMF20Driver;

import java.util.Arrays;

public class TMF20API {
    /** SourceAFIS's usual score threshold for the same finger. */
    private static final double MATCH_THRESHOLD = 40;

    private final TMF20Driver driver;

    public TMF20API(Context context) {
        driver = new TMF20Driver(context);
    }

    private static String message(int code) {
        switch (code) {
            case TMF20ErrorCodes.SUCCESS:
                return "Success";
            case 2:
                return "Device not found";
            case 3:
                return "USB permission not granted";
            case 30:
                return "Poor fingerprint, place the finger again";
            case 38:
                return "Capture cancelled";
            case 39:
                return "Device in L1 mode";
            case 41:
                return "Capture timed out";
            default:
                return "Device error";
        }
    }

    public DeviceInfo getDeviceInfo() {
        byte[] version = new byte[128];
        byte[] uuid = new byte[36];
        byte[] serial = new byte[14];
        int[] vendor = new int[1], product = new int[1], ispid = new int[1], spVersion = new int[1],
                binNum = new int[1], spsn = new int[1];
        int code = driver.tmfGetDeviceVersion(version);
        if (code == TMF20ErrorCodes.SUCCESS)
            code = driver.tmfGetDeviceUniqueCode(uuid, serial);
        if (code == TMF20ErrorCodes.SUCCESS)
            code = driver.tmfGetDeviceInfo(vendor, product, ispid, spVersion, binNum, spsn);
        if (code != TMF20ErrorCodes.SUCCESS)
            return new DeviceInfo(code, null, null, null, message(code));
        String model = new String(version).trim().split(" ")[0];
        return new DeviceInfo(code, new String(serial).trim(), "Tatvik", model, message(code));
    }

    /** Captures the finger placed within timeoutMs and makes its template. */
    public CaptureResult captureFingerprint(int timeoutMs) {
        byte[] image = new byte[120000];
        int[] width = new int[1], height = new int[1], dpiX = new int[1], dpiY = new int[1];
        int code = driver.tmfGetDeviceDpi(dpiX, dpiY);
        if (code == TMF20ErrorCodes.SUCCESS)
            code = driver.tmfCaptureFingerprint(image, width, height, timeoutMs, 0, null);
        if (code != TMF20ErrorCodes.SUCCESS)
            return new CaptureResult(code, null, 0, 0, message(code));
        new MXImageProcess().converImg200X280_256X330(image, dpiX[0], dpiY[0], 0, 0);
        byte[] feature = new byte[1024];
        if (ISOANSI4INDIA256x330.zzGetTz256x330_ISO(image, feature) != 1)
            return new CaptureResult(30, null, 0, 0, message(30));
        byte[] fmr = Arrays.copyOf(feature, (feature[10] & 0xFF) << 8 | feature[11] & 0xFF);
        int quality = fmr[26] & 0xFF;
        return new CaptureResult(code, fmr, fmr[27] & 0xFF, 5 - Math.min(4, quality / 20), message(code));
    }

    /** True when the SourceAFIS score of the two ISO templates reaches its threshold. */
    public boolean matchIsoTemplates(byte[] first, byte[] second) {
        return new FingerprintMatcher(FingerprintCompatibility.importTemplate(first))
                .match(FingerprintCompatibility.importTemplate(second)) >= MATCH_THRESHOLD;
    }

    public void cancelCapture() {
        driver.tmfCancelCapture();
    }

    public void unRegUsbMonitor() {
        driver.unRegUsbMonitor();
    }
}
