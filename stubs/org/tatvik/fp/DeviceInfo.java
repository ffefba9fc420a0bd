package org.tatvik.fp;

/** Stand-in for the Tatvik SDK's device information (skeleton). */
public class DeviceInfo {
    public int getErrorCode() { throw new UnsupportedOperationException(); }
    public String getSerialNumber() { throw new UnsupportedOperationException(); }
    public String getMake() { throw new UnsupportedOperationException(); }
    public String getModel() { throw new UnsupportedOperationException(); }
    public String getErrorString() { throw new UnsupportedOperationException(); }
}
