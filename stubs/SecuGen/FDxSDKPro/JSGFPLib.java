/*
 * Stand-in for the SecuGen SDK's library class, on the simulated reader (standin.ReaderDevice):
 * 260x300 images at 500 dpi, ISO 19794-2 templates and matching through SourceAFIS. Codes: 0, 1
 * device not open, 3 no USB permission, 4 capture timed out, 5 capture cancelled, 6 no usable
 * finger, 55 no reader attached.
 */
package SecuGen.FDxSDKPro;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.machinezoo.fingerprintio.TemplateFormat;
import com.machinezoo.sourceafis.FingerprintCompatibility;
import com.machinezoo.sourceafis.FingerprintImage;
import com.machinezoo.sourceafis.FingerprintImageOptions;
import com.machinezoo.sourceafis.FingerprintMatcher;
import com.machinezoo.sourceafis.FingerprintTemplate;

import java.util.concurrent.atomic.AtomicBoolean;

import standin.ReaderDevice;

public class JSGFPLib {
    public static final int IMAGE_WIDTH = 260, IMAGE_HEIGHT = 300;
    public static final int MAX_TEMPLATE_SIZE = 2048;
    public static final long ERROR_NONE = 0, ERROR_NOT_OPEN = 1, ERROR_NO_PERMISSION = 3,
            ERROR_TIME_OUT = 4, ERROR_CANCELLED = 5, ERROR_EXTRACT_FAIL = 6, ERROR_DEVICE_NOT_FOUND = 55;
    /** SourceAFIS's usual score threshold for the same finger. */
    private static final double MATCH_THRESHOLD = 40;

    private final UsbManager usbManager;
    private final AtomicBoolean cancel = new AtomicBoolean();
    private UsbDevice device;
    private boolean open;

    public JSGFPLib(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    /** Looks for the reader among the attached USB devices: 0, or 55 when there is none. */
    public long Init(long deviceName) {
        device = ReaderDevice.find(usbManager);
        return device == null ? ERROR_DEVICE_NOT_FOUND : ERROR_NONE;
    }

    public UsbDevice GetUsbDevice() {
        return device;
    }

    public UsbManager GetUsbManager() {
        return usbManager;
    }

    public long OpenDevice(long deviceId) {
        if (Init(deviceId) != ERROR_NONE)
            return ERROR_DEVICE_NOT_FOUND;
        if (!usbManager.hasPermission(device))
            return ERROR_NO_PERMISSION;
        open = true;
        return ERROR_NONE;
    }

    public long CloseDevice() {
        open = false;
        return ERROR_NONE;
    }

    /** The reader's serial number, in ASCII. */
    public long GetDeviceSerial(byte[] serial) {
        if (!open)
            return ERROR_NOT_OPEN;
        byte[] bytes = ReaderDevice.serial().getBytes();
        System.arraycopy(bytes, 0, serial, 0, bytes.length);
        return ERROR_NONE;
    }

    /** Waits up to timeoutMs for a finger, then its IMAGE_WIDTH x IMAGE_HEIGHT image. */
    public long GetImage(byte[] image, long timeoutMs) {
        if (!open)
            return ERROR_NOT_OPEN;
        cancel.set(false);
        int code = ReaderDevice.waitFinger(timeoutMs, cancel);
        if (code != 0)
            return code == 38 ? ERROR_CANCELLED : ERROR_TIME_OUT;
        System.arraycopy(ReaderDevice.frame(IMAGE_WIDTH, IMAGE_HEIGHT), 0, image, 0, IMAGE_WIDTH * IMAGE_HEIGHT);
        return ERROR_NONE;
    }

    /** Ends a GetImage that is waiting for a finger. */
    public long CancelCapture() {
        cancel.set(true);
        return ERROR_NONE;
    }

    /** The ISO 19794-2 template of an image, its length in size[0]. */
    public long CreateTemplate(byte[] image, byte[] template, int[] size) {
        byte[] iso = FingerprintCompatibility.exportTemplates(TemplateFormat.ISO_19794_2_2005,
                new FingerprintTemplate(new FingerprintImage(IMAGE_WIDTH, IMAGE_HEIGHT, image,
                        new FingerprintImageOptions().dpi(ReaderDevice.DPI))));
        if (iso[27] == 0 || iso.length > template.length)
            return ERROR_EXTRACT_FAIL;
        System.arraycopy(iso, 0, template, 0, iso.length);
        size[0] = iso.length;
        return ERROR_NONE;
    }

    public long MatchTemplate(byte[] template1, byte[] template2, boolean[] matched) {
        matched[0] = new FingerprintMatcher(FingerprintCompatibility.importTemplate(template1))
                .match(FingerprintCompatibility.importTemplate(template2)) >= MATCH_THRESHOLD;
        return ERROR_NONE;
    }
}
