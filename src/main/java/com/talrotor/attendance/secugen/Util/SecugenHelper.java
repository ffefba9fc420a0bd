package com.talrotor.attendance.secugen.Util;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import SecuGen.FDxSDKPro.JSGFPLib;

/**
 * The SecuGen reader helper, the counterpart of TatvikHelper: opens the reader and stores its
 * serial, captures one finger as an ISO 19794-2 template and matches two templates.
 */
public class SecugenHelper {
    /** How long one capture waits for a finger. */
    private static final long CAPTURE_TIMEOUT_MS = 5000;

    Context context;
    public JSGFPLib sgfplib;

    private SecugenHelper(Context context) {
        this.context = context;
        sgfplib = new JSGFPLib((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    public static SecugenHelper NewInstance(Context context) {
        return new SecugenHelper(context);
    }

    /**
     * Returns "success" with the reader open and its serial stored in the session, otherwise
     * "Err Code : <code>".
     */
    public String getDeviceInfo() {
        byte[] serial = new byte[32];
        long error = sgfplib.OpenDevice(0);
        if (error == JSGFPLib.ERROR_NONE)
            error = sgfplib.GetDeviceSerial(serial);
        if (error != JSGFPLib.ERROR_NONE)
            return "Err Code : " + error;
        // Only letters and digits of the serial are stored, as TatvikHelper does.
        SessionManager.NewInstance(context).setCurrentSerial(new String(serial).replaceAll("[^a-zA-Z0-9]", "").trim());
        return "success";
    }

    /** The template of the finger on the reader, or null when the capture fails. */
    public byte[] captureFingerPrint() {
        try {
            byte[] image = new byte[JSGFPLib.IMAGE_WIDTH * JSGFPLib.IMAGE_HEIGHT];
            byte[] template = new byte[JSGFPLib.MAX_TEMPLATE_SIZE];
            int[] size = new int[1];
            if (sgfplib.GetImage(image, CAPTURE_TIMEOUT_MS) == JSGFPLib.ERROR_NONE
                    && sgfplib.CreateTemplate(image, template, size) == JSGFPLib.ERROR_NONE) {
                return Arrays.copyOf(template, size[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Ends a capture that is waiting for a finger; the reader stays open. */
    public void stopCaptureFingerPrint() {
        if (sgfplib != null)
            sgfplib.CancelCapture();
    }

    /** Returns false when matching throws as well, as TatvikHelper does. */
    public boolean isMatchFingerprints(byte[] first, byte[] second) {
        try {
            boolean[] matched = new boolean[1];
            sgfplib.MatchTemplate(first, second, matched);
            return matched[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Ends a running capture and closes the reader; the helper is unusable afterwards. */
    public void unregisterObject() {
        if (sgfplib != null) {
            sgfplib.CancelCapture();
            sgfplib.CloseDevice();
            sgfplib = null;
        }
    }
}
