/* Stand-in for the registered-device service information sent with an L1 capture. */
package org.zz.mxfingerdriver;

import java.nio.charset.StandardCharsets;

public class RdsInfo {
    private final String rdsId;
    private final String rdsVer;

    public RdsInfo(String rdsId, String rdsVer) {
        this.rdsId = rdsId;
        this.rdsVer = rdsVer;
    }

    /** "id,version" in UTF-8. */
    public byte[] getStructPoint() {
        return (rdsId + "," + rdsVer).getBytes(StandardCharsets.UTF_8);
    }
}
