/*
 * Stand-in for the fingerprint reader hardware that both reader makes talk to: one simulated USB
 * device (by default at /dev/bus/usb/001/002) with a 500 dpi sensor. It answers only while its
 * UsbDevice, known by its vendor and product ids, is in the caller's UsbManager list. Its images
 * show the finger that lies on the sensor, drawn from the finger's number (ridges around a core,
 * bent by that finger's minutiae); each placement lies a few pixels elsewhere and each image has
 * its own sensor noise. It keeps its mode, lamp, files, data
 * locations and RSA keys in memory. SimulatedReader is its control panel.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.fingerprint.ISOANSI4INDIA256x330;

import org.zz.jni.MXImageProcess;
import org.zz.protocol.MXCommand;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReaderDevice {
    public static final String NAME = "/dev/bus/usb/001/002";
    public static final int DPI = 500;
    /** Codes of a failed open: no such device in the UsbManager list, or no permission for it. */
    public static final int ERR_NOT_FOUND = 2, ERR_NO_PERMISSION = 3;
    public static final String DEFAULT_SERIAL = "TMF20SIM0001";
    public static final String VERSION = "TMF20 V1.0.0";

    static volatile int finger;
    static volatile int placement;
    static volatile String serial = DEFAULT_SERIAL;

    public static int mode, lamp, exposure, encryptMode, resValue;
    public static byte[][] files = new byte[11][];
    public static byte[][] locations = new byte[129][];
    public static KeyPair[] keys = new KeyPair[4];
    private static KeyPair productKey;

    private static final Random noise = new Random();
    private static byte[] clean;
    private static String cleanKey = "";

    static void reset() {
        finger = 0;
        serial = DEFAULT_SERIAL;
        mode = lamp = exposure = encryptMode = resValue = 0;
        files = new byte[11][];
        locations = new byte[129][];
        keys = new KeyPair[4];
    }

    public static String serial() {
        return serial;
    }

    /** The reader's UsbDevice when it is in the context's UsbManager list, else null. */
    public static UsbDevice find(Context context) {
        return find((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    /** The reader's UsbDevice when it is in the manager's list, else null. */
    public static UsbDevice find(UsbManager manager) {
        if (manager != null)
            for (UsbDevice device : manager.getDeviceList().values())
                if (isReader(device))
                    return device;
        return null;
    }

    static boolean isReader(UsbDevice device) {
        return device != null && device.getVendorId() == MXCommand.VENDORID && device.getProductId() == MXCommand.PRODUCTID;
    }

    /** 0 when the reader can be opened from this context, else ERR_NOT_FOUND or ERR_NO_PERMISSION. */
    public static int open(Context context) {
        UsbDevice device = find(context);
        if (device == null)
            return ERR_NOT_FOUND;
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return manager.hasPermission(device) ? 0 : ERR_NO_PERMISSION;
    }

    /** Runs onDetach when the reader is unplugged; the caller unregisters the returned receiver. */
    public static BroadcastReceiver monitor(Context context, final Runnable onDetach) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (isReader(device))
                    onDetach.run();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
        return receiver;
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered (any more)
        }
    }

    /** Waits until a finger lies on the sensor: 0, 38 when cancelled, 41 after timeoutMs (0: no limit). */
    public static int waitFinger(long timeoutMs, AtomicBoolean cancel) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (finger == 0) {
            if (cancel.get())
                return 38;
            if (timeoutMs > 0 && System.currentTimeMillis() >= end)
                return 41;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 38;
            }
        }
        return 0;
    }

    /** One 8-bit image of a width x height sensor: the finger lying there, or the blank sensor. */
    public static byte[] frame(int width, int height) {
        byte[] image;
        synchronized (ReaderDevice.class) {
            String key = finger + "/" + placement + "/" + width + "x" + height;
            if (!key.equals(cleanKey)) {
                clean = render(finger, placement, width, height);
                cleanKey = key;
            }
            image = clean.clone();
            for (int i = 0; i < image.length; i++) {
                int grey = (image[i] & 0xFF) + noise.nextInt(7) - 3;
                image[i] = (byte) Math.max(0, Math.min(255, grey));
            }
        }
        return image;
    }

    /** Grey = 128 + 110 cos(ridge phase) inside the fingertip's ellipse, white outside. */
    private static byte[] render(int number, int place, int width, int height) {
        byte[] image = new byte[width * height];
        Arrays.fill(image, (byte) 255);
        if (number == 0)
            return image;
        Random finger = new Random(number * 7919L);
        Random where = new Random(number * 31L + place);
        double cx = finger.nextInt(21) - 10, cy = finger.nextInt(21) - 10;
        double dx = where.nextInt(9) - 4, dy = where.nextInt(9) - 4;
        double[] px = new double[24], py = new double[24], turn = new double[24];
        for (int i = 0; i < 24; i++) {
            px[i] = (finger.nextDouble() - 0.5) * 150;
            py[i] = (finger.nextDouble() - 0.5) * 220;
            turn[i] = finger.nextBoolean() ? 1 : -1;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double fx = x - width / 2.0 - dx, fy = y - height / 2.0 - dy;
                if (fx * fx / (84.0 * 84.0) + fy * fy / (126.0 * 126.0) > 1)
                    continue;
                double psi = 2 * Math.PI / 9 * Math.hypot(fx - cx, fy - cy);
                for (int i = 0; i < 24; i++)
                    psi += turn[i] * Math.atan2(fy - py[i], fx - px[i]);
                image[y * width + x] = (byte) Math.round(128 + 110 * Math.cos(psi));
            }
        }
        return image;
    }

    /** The ISO 19794-2 template of a 200x280 sensor image, or null when it shows no usable finger. */
    public static byte[] fmr(byte[] image) {
        byte[] converted = Arrays.copyOf(image, 120000);
        new MXImageProcess().converImg200X280_256X330(converted, DPI, DPI, 0, 0);
        byte[] feature = new byte[1024];
        if (ISOANSI4INDIA256x330.zzGetTz256x330_ISO(converted, feature) != 1)
            return null;
        int length = (feature[10] & 0xFF) << 8 | feature[11] & 0xFF;
        return Arrays.copyOf(feature, length);
    }

    public static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key pair the reader was made with: signs and seals its L1 captures. */
    public static synchronized KeyPair productKey() {
        if (productKey == null)
            productKey = newKeyPair();
        return productKey;
    }
}
