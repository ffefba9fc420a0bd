/*
 * Wraps one TMF20API fingerprint device object. The static factory builds a new wrapper and device
 * on each call. getDeviceInfo reads the reader's details and saves its serial through
 * SessionManager, captureFingerPrint stores a capture in finger1, and matchFingerPrint compares
 * two ISO templates. unregisterObject cancels capture, stops USB monitoring and drops the device,
 * so it has to come after the other calls.
 */
package com.talrotor.attendance.secugen.Util;

import android.content.Context;
import android.widget.Toast;

import org.tatvik.fp.CaptureResult;
import org.tatvik.fp.DeviceInfo;
import org.tatvik.fp.TMF20API;
import org.tatvik.fp.TMF20ErrorCodes;

public class TatvikHelper {

    Context context;
    public CaptureResult finger1;
    public TMF20API tatvikDevice;
    public String errorCode = "ok";
    /**
     * Holds the most recent wrapper; NewInstance replaces it on every call rather than reusing it.
     */
    static TatvikHelper tatvikHelperObject;

    private TatvikHelper(Context context) {
        this.context = context;
        tatvikDevice = new TMF20API(context);
    }

    public void unregisterObject() {
        try {
            if (tatvikDevice != null) {
                tatvikDevice.cancelCapture();
                tatvikDevice.unRegUsbMonitor();
                // After this, getDeviceInfo throws on the null device, while captureFingerPrint
                // and matchFingerPrint catch the exception and return false.
                tatvikDevice = null;
            }
        } catch (Exception e) {

            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public static TatvikHelper NewInstance(Context context) {
        tatvikHelperObject = new TatvikHelper(context);

        return tatvikHelperObject;
    }

    public String getDeviceInfo() {

        String strResult = null;

        DeviceInfo devInfo = tatvikDevice.getDeviceInfo();
        if (TMF20ErrorCodes.SUCCESS == devInfo.getErrorCode()) {
            strResult = "Serial Number :" + devInfo.getSerialNumber() + "\n";
            // Every non-alphanumeric character is stripped before saving, so a serial such as
            // AB-12 3 is stored as AB123.
            SessionManager.NewInstance(this.context).setCurrentSerial(devInfo.getSerialNumber().replaceAll("[^a-zA-Z0-9]", "").trim());
            strResult += "Make : " + devInfo.getMake() + "\n";
            strResult += "Model : " + devInfo.getModel();
            errorCode = "ok";
            // On success the built text is discarded: callers get the fixed word success, and
            // errorCode is reset to ok.
            return "success";

        } else {
            strResult = "Err Code : " + devInfo.getErrorCode() + "\n";
            strResult += devInfo.getErrorString();
        }
        // On failure, errorCode and the return value both hold the code and the message, for
        // example Err Code : 5, then a newline and the library's error string.
        errorCode = strResult;
        return errorCode;

    }

    public boolean captureFingerPrint() {
        try {

            String strResult = null;

            finger1 = tatvikDevice.captureFingerprint(10000);
            if ((finger1 != null)
                    && TMF20ErrorCodes.SUCCESS == finger1.getStatusCode()) {
                strResult = "Minutiae Count : " + finger1.getMinutiaeCount()
                        + "\n";
                strResult += "NFIQ : " + finger1.getNfiq() + "\n";
                strResult += finger1.getErrorString();
                // Returns true only for a non-null capture with SUCCESS status. finger1 then holds
                // the result for the caller to read, and it also keeps a failed result.
                return true;
            } else {
                return false;
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    public boolean matchFingerPrint(byte[] srcTemplate, byte[] dstTemplate) {
        boolean result = false;
        try {
              // Any exception from the match leaves result false, so a failure reads as a
              // non-match.
              result = tatvikDevice.matchIsoTemplates(srcTemplate, dstTemplate);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (result) {
           return true;
        } else {
            return false;
        }
    }
}
