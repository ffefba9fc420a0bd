package org.tatvik.fp;

/** Stand-in for the Tatvik SDK's capture result (skeleton). */
public class CaptureResult {
    public int getStatusCode() { throw new UnsupportedOperationException(); }
    public byte[] getFmrBytes() { throw new UnsupportedOperationException(); }
    public int getMinutiaeCount() { throw new UnsupportedOperationException(); }
    public int getNfiq() { throw new UnsupportedOperationException(); }
    public String getErrorString() { throw new UnsupportedOperationException(); }
}
