package org.tatvik.fp;

/** Stand-in for the Tatvik SDK's capture result: the ISO 19794-2 template (FMR) and its measures. */
public class CaptureResult {
    private final int statusCode;
    private final byte[] fmrBytes;
    private final int minutiaeCount;
    private final int nfiq;
    private final String errorString;

    CaptureResult(int statusCode, byte[] fmrBytes, int minutiaeCount, int nfiq, String errorString) {
        this.statusCode = statusCode;
        this.fmrBytes = fmrBytes;
        this.minutiaeCount = minutiaeCount;
        this.nfiq = nfiq;
        this.errorString = errorString;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getFmrBytes() {
        return fmrBytes;
    }

    public int getMinutiaeCount() {
        return minutiaeCount;
    }

    /** NFIQ 1 (best) to 5, from the template's finger quality. */
    public int getNfiq() {
        return nfiq;
    }

    public String getErrorString() {
        return errorString;
    }
}
