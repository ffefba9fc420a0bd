/*
 * Drives TatvikHelper against SimulatedReader: stored serial, missing reader, capture and
 * matching, and a capture that waits or is cancelled. Unlike the Secugen helper, capture returns a
 * boolean and the template is read from finger1.
 */
package com.talrotor.attendance.secugen.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talrotor.attendance.secugen.Later;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class TatvikHelperTest {
    private Application context;
    private TatvikHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SimulatedReader.reset();
        SimulatedReader.attach(context, true);
        helper = TatvikHelper.NewInstance(context);
    }

    private byte[] capture(int finger) {
        SimulatedReader.placeFinger(finger);
        assertTrue(helper.captureFingerPrint());
        return helper.finger1.getFmrBytes();
    }

    @Test
    public void deviceInfoStoresTheSerial() {
        SimulatedReader.setSerial("TMF20-SIM 0042");
        assertEquals("success", helper.getDeviceInfo());
        // The serial "TMF20-SIM 0042" is stored as "TMF20SIM0042", with the hyphen and the space
        // gone.
        assertEquals("TMF20SIM0042", SessionManager.NewInstance(context).getCurrentSerial());
    }

    @Test
    public void deviceInfoWithoutAReaderIsAnError() {
        SimulatedReader.detach(context);
        assertEquals("Err Code : 2\nDevice not found", helper.getDeviceInfo());
        // The same text is left in errorCode, so it can be read after the call.
        assertEquals("Err Code : 2\nDevice not found", helper.errorCode);
    }

    @Test
    public void capturesAndMatchesTheSameFingerOnly() {
        byte[] first = capture(1);
        byte[] again = capture(1);
        byte[] other = capture(2);
        assertTrue(helper.matchFingerPrint(first, again));
        assertFalse(helper.matchFingerPrint(first, other));
        assertFalse(helper.matchFingerPrint(first, new byte[]{1, 2, 3}));
    }

    @Test
    public void captureWaitsForTheFingerAndCanBeCancelled() {
        // The finger arrives 500 ms after the capture begins, so a true result shows the capture
        // waits for it.
        Later.run(500, () -> SimulatedReader.placeFinger(3));
        assertTrue(helper.captureFingerPrint());

        SimulatedReader.liftFinger();
        Later.run(500, helper.tatvikDevice::cancelCapture);
        assertFalse(helper.captureFingerPrint());
        // A cancelled capture returns false and leaves status 38 on finger1.
        assertEquals(38, helper.finger1.getStatusCode());
    }
}
