/*
 * Stand-in control panel of the simulated fingerprint reader (ReaderDevice) that both reader makes
 * use: the start and the tests plug it in and out of Android's UsbManager (through Robolectric's
 * shadow), lay a finger on it by number or lift it, and set its serial number.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.zz.protocol.MXCommand;

public class SimulatedReader {

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    private static UsbDevice device(String name) {
        return new UsbDevice.Builder(name, MXCommand.VENDORID, MXCommand.PRODUCTID, 0, 0, 0,
                "Tatvik", "TMF20", "1.0", new UsbConfiguration[0], ReaderDevice.serial(),
                false, false, false, false, false).build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return ReaderDevice.serial();
                    }
                });
    }

    /** Puts the reader's UsbDevice in Android's UsbManager list, with or without USB permission. */
    public static void attach(Context context, boolean permitted) {
        attach(context, permitted, ReaderDevice.NAME);
    }

    /** The same, on the USB port that deviceName (e.g. "/dev/bus/usb/002/005") names. */
    public static void attach(Context context, boolean permitted, String deviceName) {
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device(deviceName), permitted);
    }

    /** Unplugs the reader: it leaves the list and Android's detach broadcast goes out. */
    public static void detach(Context context) {
        UsbDevice device = ReaderDevice.find(context);
        if (device == null)
            return;
        shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    /** Lays finger number finger (1 or more) on the sensor, a few pixels elsewhere each time. */
    public static void placeFinger(int finger) {
        ReaderDevice.placement++;
        ReaderDevice.finger = finger;
    }

    /** Nothing on the sensor: blank images. */
    public static void liftFinger() {
        ReaderDevice.finger = 0;
    }

    public static void setSerial(String serial) {
        ReaderDevice.serial = serial;
    }

    /** Back to the defaults: no finger, the default serial, mode L0, lamp off, no files or keys. */
    public static void reset() {
        ReaderDevice.reset();
    }
}
