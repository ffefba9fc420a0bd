/* Stand-in for the L1 capture options: how many fingers and the timeout in ms, and their bytes. */
package org.zz.mxfingerdriver;

import java.nio.ByteBuffer;

public class PidOptions {
    private final int fCount;
    private final int timeout;

    public PidOptions(int fCount, int timeout) {
        this.fCount = fCount;
        this.timeout = timeout;
    }

    public int getFCount() {
        return fCount;
    }

    public int getTimeout() {
        return timeout;
    }

    /** Finger count (1 byte) then timeout (4 bytes, big-endian). */
    public byte[] getStructPoint() {
        return ByteBuffer.allocate(5).put((byte) fCount).putInt(timeout).array();
    }
}
