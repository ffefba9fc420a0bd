/*
 * Runs under Robolectric against a simulated reader that setUp resets and attaches before each
 * test, with a new TMF20L1API each time. The tests check that the API switches between mode 0 and
 * mode 1, and that a capture in mode 1 yields a PID whose last 256 bytes are an SHA256withRSA
 * signature over the rest, verified with the product public key from TMF20Driver. They also check
 * that MxVirtualComL1Api captures in mode 1 too, and which code a capture returns in each failing
 * case.
 */
package org.zz.mxfingerdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.mx.garvarel.api.vc.MxVirtualComL1Api;
import com.talrotor.attendance.secugen.Later;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import standin.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class TMF20L1APITest {
    private Application context;
    private TMF20L1API api;
    private final RdsInfo rdsInfo = new RdsInfo("RDS01", "1.0");
    /**
     * Output buffer shared by the capture calls; pidLength[0] receives how many of its bytes were
     * written.
     */
    private final byte[] pid = new byte[8192];
    private final int[] pidLength = new int[1];

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SimulatedReader.reset();
        SimulatedReader.attach(context, true);
        api = new TMF20L1API(context);
    }

    @Test
    public void switchesBetweenL0AndL1() {
        // A fresh api starts in mode 0; each switch returns 0 and getEnableMode then reports 1
        // after L1 and 0 after L0.
        assertEquals(0, api.getEnableMode());
        assertEquals(0, api.zz_enableMode_L1());
        assertEquals(1, api.getEnableMode());
        assertEquals(0, api.zz_enableMode_L0());
        assertEquals(0, api.getEnableMode());
    }

    @Test
    public void capturesASignedSealedPidInL1() throws Exception {
        SimulatedReader.placeFinger(1);
        assertEquals(0, api.zz_enableMode_L1());
        assertEquals(0, api.captureExtractSignEncrypt((byte) 0, new PidOptions(1, 5000), rdsInfo, pid, pidLength));
        // sealed session key, IV, templates with tag, signature
        assertTrue(pidLength[0] > 256 + 12 + 16 + 256);
        byte[] key = new byte[512];
        int[] keyLength = new int[1];
        // The key comes back as X.509 DER bytes, and only its first keyLength[0] bytes are used.
        assertEquals(0, new TMF20Driver(context).tmpGetProductPublicKey(key, keyLength));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Arrays.copyOf(key, keyLength[0]))));
        // The signature covers every byte but the last 256, which hold it; 256 bytes is the size
        // of a 2048-bit RSA signature.
        signature.update(pid, 0, pidLength[0] - 256);
        assertTrue(signature.verify(Arrays.copyOfRange(pid, pidLength[0] - 256, pidLength[0])));
    }

    @Test
    public void twinCapturesInL1Too() {
        SimulatedReader.placeFinger(2);
        // The same options and buffers are used here, and only a non-empty PID is checked.
        MxVirtualComL1Api twin = new MxVirtualComL1Api(context);
        assertEquals(0, twin.zz_enableMode_L1());
        assertEquals(0, twin.captureExtractSignEncrypt((byte) 0, new PidOptions(1, 5000), rdsInfo, pid, pidLength));
        assertTrue(pidLength[0] > 0);
    }

    @Test
    public void captureCodes() {
        SimulatedReader.placeFinger(1);
        // A capture before L1 is enabled is refused with 39.
        assertEquals(39, api.captureExtractSignEncrypt((byte) 0, new PidOptions(1, 5000), rdsInfo, pid, pidLength));
        assertEquals(0, api.zz_enableMode_L1());
        // In L1, PidOptions with 0 as its first argument gives 31.
        assertEquals(31, api.captureExtractSignEncrypt((byte) 0, new PidOptions(0, 5000), rdsInfo, pid, pidLength));
        SimulatedReader.liftFinger();
        // With the finger lifted and a 300 ms timeout, the capture ends with 41.
        assertEquals(41, api.captureExtractSignEncrypt((byte) 0, new PidOptions(1, 300), rdsInfo, pid, pidLength));
        // The cancel is scheduled 500 ms ahead, well inside the 5000 ms timeout, so the capture
        // returns 38 and not 41.
        Later.run(500, api::cancelCapture);
        assertEquals(38, api.captureExtractSignEncrypt((byte) 0, new PidOptions(1, 5000), rdsInfo, pid, pidLength));
        // the cancel sent to the reader after the 38 was answered
        assertEquals(0, api.cancelCapture());
        // Once the reader is detached, the mode reads 2.
        SimulatedReader.detach(context);
        assertEquals(2, api.getEnableMode());
    }
}
