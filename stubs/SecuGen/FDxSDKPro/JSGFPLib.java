package SecuGen.FDxSDKPro;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

/** Stand-in for the SecuGen SDK's library class (skeleton; the readers issue fills it). */
public class JSGFPLib {
    public long Init(long deviceName) { throw new UnsupportedOperationException(); }
    public UsbDevice GetUsbDevice() { throw new UnsupportedOperationException(); }
    public UsbManager GetUsbManager() { throw new UnsupportedOperationException(); }
}
