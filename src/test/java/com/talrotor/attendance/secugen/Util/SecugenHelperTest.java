/*
 * Drives SecugenHelper against SimulatedReader, covering the stored serial, the missing reader,
 * capture and matching, and captures cut short. setUp resets and attaches the permitted reader and
 * builds a fresh helper before every test.
 */
package com.talrotor.attendance.secugen.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
public class SecugenHelperTest {
    private Application context;
    private SecugenHelper helper;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SimulatedReader.reset();
        SimulatedReader.attach(context, true);
        helper = SecugenHelper.NewInstance(context);
    }

    /**
     * Places the finger first so the capture has something to read; a null template fails the test
     * here.
     */
    private byte[] capture(int finger) {
        SimulatedReader.placeFinger(finger);
        byte[] template = helper.captureFingerPrint();
        assertNotNull(template);
        return template;
    }

    @Test
    public void deviceInfoStoresTheSerial() {
        SimulatedReader.setSerial("SG400SIM0002");
        assertEquals(0, helper.sgfplib.Init(255));
        assertNotNull(helper.sgfplib.GetUsbDevice());
        assertEquals("success", helper.getDeviceInfo());
        assertEquals("SG400SIM0002", SessionManager.NewInstance(context).getCurrentSerial());
    }

    @Test
    public void withoutAReaderInitGives55() {
        SimulatedReader.detach(context);
        // With the reader detached, Init returns 55 and getDeviceInfo reports that same code in
        // its text.
        assertEquals(55, helper.sgfplib.Init(255));
        assertNull(helper.sgfplib.GetUsbDevice());
        assertEquals("Err Code : 55", helper.getDeviceInfo());
    }

    @Test
    public void capturesAndMatchesTheSameFingerOnly() {
        assertEquals("success", helper.getDeviceInfo());
        byte[] first = capture(1);
        byte[] again = capture(1);
        byte[] other = capture(2);
        assertTrue(helper.isMatchFingerprints(first, again));
        assertFalse(helper.isMatchFingerprints(first, other));
        // A three-byte array that is no template at all also gives false rather than an exception.
        assertFalse(helper.isMatchFingerprints(first, new byte[]{1, 2, 3}));
    }

    @Test
    public void captureFailsWhenStoppedOrClosed() {
        assertEquals("success", helper.getDeviceInfo());
        // No finger is placed, so the capture on this thread waits until the other thread stops it
        // after 500 ms, and then it returns null.
        Later.run(500, helper::stopCaptureFingerPrint);
        assertNull(helper.captureFingerPrint());
        SimulatedReader.placeFinger(1);
        // Once unregistered, the helper returns null even with a finger on the reader.
        helper.unregisterObject();
        assertNull(helper.captureFingerPrint());
    }
}
