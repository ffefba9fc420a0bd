package org.tatvik.fp;

/** Stand-in for the Tatvik SDK's device information: the reader's identity, or why there is none. */
public class DeviceInfo {
    private final int errorCode;
    private final String serialNumber;
    private final String make;
    private final String model;
    private final String errorString;

    DeviceInfo(int errorCode, String serialNumber, String make, String model, String errorString) {
        this.errorCode = errorCode;
        this.serialNumber = serialNumber;
        this.make = make;
        this.model = model;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getErrorString() {
        return errorString;
    }
}
