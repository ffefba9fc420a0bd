/*
 * Exercises the fingerprint driver against SimulatedReader. It covers identity queries, the codes
 * returned when the reader is unplugged or not permitted, captures in each form with their result
 * codes, and image-to-bitmap conversion. It also covers symmetric and RSA crypto checked against
 * the JDK, file and data storage, and the lamp, mode and USB encryption switches. setUp resets the
 * reader, attaches it with permission and builds a fresh driver, so each test starts from the same
 * reader state. Every driver call returns an int code, with 0 for success.
 */
package org.zz.mxfingerdriver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.talrotor.attendance.secugen.Later;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import standin.SimulatedReader;

@RunWith(RobolectricTestRunner.class)
public class TMF20DriverTest {
    private Application context;
    private TMF20Driver driver;
    /**
     * Large enough for a 200 by 280 capture, which is 56000 bytes; width and height are
     * one-element arrays that the driver fills as out values.
     */
    private final byte[] image = new byte[120000];
    private final int[] width = new int[1], height = new int[1];

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The reader is reset before it is attached, so fingers, serial, mode and stored data left
        // by an earlier test do not carry over.
        SimulatedReader.reset();
        SimulatedReader.attach(context, true);
        driver = new TMF20Driver(context);
    }

    @Test
    public void tellsTheReadersIdentity() {
        SimulatedReader.setSerial("TMF20SIM0042");
        byte[] version = new byte[128];
        int[] dpiX = new int[1], dpiY = new int[1];
        int[] vendor = new int[1], product = new int[1], ispid = new int[1], spVersion = new int[1],
                binNum = new int[1], spsn = new int[1];
        byte[] uuid = new byte[36], serial = new byte[14], spUuid = new byte[64];
        assertTrue(driver.tmfGetDriverVersion().length() > 0);
        assertEquals(0, driver.tmfIsDeviceConnected());
        assertEquals(0, driver.tmfGetDeviceVersion(version));
        assertTrue(new String(version).startsWith("TMF20"));
        assertEquals(0, driver.tmfGetDeviceDpi(dpiX, dpiY));
        assertEquals(500, dpiX[0]);
        assertEquals(0, driver.tmfGetDeviceInfo(vendor, product, ispid, spVersion, binNum, spsn));
        assertEquals(7322, vendor[0]);
        assertEquals(0, driver.tmfGetDeviceUniqueCode(uuid, serial));
        // The 12-character serial sits in a 14-byte buffer, and trim drops the unused zero bytes
        // at its end.
        assertEquals("TMF20SIM0042", new String(serial).trim());
        assertEquals(36, new String(uuid).trim().length());
        assertEquals(0, driver.tmfGetSecureProcessorUUID(spUuid));
        // The secure processor's id must differ from the device id in its first 36 bytes.
        assertTrue(!Arrays.equals(Arrays.copyOf(spUuid, 36), uuid));
        assertEquals(0, driver.tmfGetSecureProcessorVersion(version));
        int[] type = new int[1], count = new int[1];
        assertEquals(0, driver.tmfGetConnectedCOMports(type, count));
        assertEquals(1, count[0]);
        assertEquals(0, driver.tmfSetCOMport(0));
    }

    @Test
    public void answersNothingWhileUnpluggedOrNotPermitted() {
        SimulatedReader.detach(context);
        // Code 2 means no reader is attached, and code 3 means one is attached but USB permission
        // was not granted.
        assertEquals(2, driver.tmfIsDeviceConnected());
        SimulatedReader.attach(context, false);
        assertEquals(3, driver.tmfLampControl(1));
    }

    @Test
    public void dropsTheObserverWhenTheReaderDoesNotOpen() {
        SimulatedReader.detach(context);
        // The lambda is a java.util.Observer. A failed open returns 2, and the driver must not
        // keep the observer registered.
        assertEquals(2, driver.tmfCaptureFingerprintwithThreshold(image, width, height, 1000, 0, 1, (o, arg) -> { }));
        assertEquals(0, driver.countObservers());
    }

    @Test
    public void capturesTheFingerInEachForm() {
        SimulatedReader.placeFinger(1);
        assertEquals(0, driver.tmfCaptureFingerprint(image, width, height, 1000, 0, null));
        // Each capture fills width and height; 200 × 280 = 56000 pixels.
        assertEquals(200 * 280, width[0] * height[0]);
        assertEquals(0, driver.tmfCaptureFingerFast(image, width, height, 1000));
        byte[] fmr = new byte[1024];
        int[] length = new int[1];
        assertEquals(0, driver.tmfGetFMRL0(fmr, length, 2));
        // The byte at offset 24 of the record carries the value passed as the last argument.
        assertEquals(2, fmr[24]);

        // the loop forms need a blank sensor first, then the finger
        SimulatedReader.liftFinger();
        // Later.run places the finger half a second into the call, while the capture loop is
        // waiting; the 5000 ms timeout leaves room for this.
        Later.run(500, () -> SimulatedReader.placeFinger(2));
        assertEquals(0, driver.tmfCaptureFingerprintwithThreshold(image, width, height, 5000, 0, 30, null));
        SimulatedReader.liftFinger();
        Later.run(500, () -> SimulatedReader.placeFinger(2));
        assertEquals(0, driver.tmfCaptureFingerprint_bak(image, width, height, 5000, 0, null));
        SimulatedReader.liftFinger();
        Later.run(500, () -> SimulatedReader.placeFinger(2));
        assertEquals(0, driver.nprCaptureFingerprint(image, width, height, 5000, 30));
        // a threshold the reader refuses (200) is compared on the host
        SimulatedReader.liftFinger();
        Later.run(500, () -> SimulatedReader.placeFinger(3));
        assertEquals(0, driver.tmfGetImageWithThresholdEmbedded(image, width, height, 5000, 200, null));
        assertEquals(0, driver.tmfGetImageWithThresholdEmbedded(image, width, height, 5000, 20, null));
    }

    @Test
    public void captureCodes() {
        // 30: the finger was already there
        SimulatedReader.placeFinger(1);
        assertEquals(30, driver.tmfCaptureFingerprintwithThreshold(image, width, height, 1000, 0, 1, null));
        assertEquals(30, driver.tmfCaptureFingerprint_bak(image, width, height, 1000, 0, null));
        assertEquals(30, driver.nprCaptureFingerprint(image, width, height, 3000, 1));
        // 41: nothing placed in time
        SimulatedReader.liftFinger();
        // With no finger, a 300 ms timeout gives 41.
        assertEquals(41, driver.tmfCaptureFingerprint(image, width, height, 300, 0, null));
        assertEquals(41, driver.tmfCaptureFingerprintwithThreshold(image, width, height, 300, 0, 1, null));
        // 38: cancelled while waiting
        Later.run(500, driver::tmfCancelCapture);
        assertEquals(38, driver.tmfCaptureFingerprint(image, width, height, 5000, 0, null));
        Later.run(500, driver::tmfCancelCapture);
        assertEquals(38, driver.tmfCaptureFingerprintwithThreshold(image, width, height, 5000, 0, 1, null));
        // 39: the reader is in L1 mode
        assertEquals(0, driver.tmfSetDeviceMode(1));
        // Mode 1 makes these two capture forms refuse with 39; the mode persists only within this
        // test, since setUp resets the reader.
        assertEquals(39, driver.tmfCaptureFingerprint(image, width, height, 1000, 0, null));
        assertEquals(39, driver.tmfCaptureFingerprint_bak(image, width, height, 1000, 0, null));
    }

    @Test
    public void turnsImagesIntoBitmaps() {
        SimulatedReader.placeFinger(1);
        assertEquals(0, driver.tmfCaptureFingerFast(image, width, height, 1000));
        Bitmap raw = driver.Raw2Bimap(image, width[0], height[0]);
        assertEquals(200, raw.getWidth());
        // The raw buffer is row-major and 200 pixels wide, so pixel (50, 140) is byte 140 × 200 +
        // 50 = 28050, the same as 280 × 100 + 50. The & 0xFF compares the unsigned grey value with
        // the bitmap's low colour byte.
        assertEquals(image[280 * 100 + 50] & 0xFF, raw.getPixel(50, 140) & 0xFF);
        // an ISO 19794-4 record: 46 header bytes, 2x1 pixels
        byte[] iso = new byte[48];
        // Bytes 42 and 44 give a width of 2 and a height of 1. The pixels follow at bytes 46 and
        // 47, so pixel (1, 0) reads byte 47, which is 200.
        iso[42] = 2;
        iso[44] = 1;
        iso[47] = (byte) 200;
        Bitmap fromIso = driver.Iso2Bimap(iso);
        assertEquals(2, fromIso.getWidth());
        assertEquals(200, fromIso.getPixel(1, 0) & 0xFF);
    }

    @Test
    public void cryptoOnTheReaderAndOnTheHost() throws Exception {
        byte[] out = new byte[4096];
        int[] size = new int[1];
        // Session key type 2 yields 32 bytes, used as the AES key. The IV is 12 zero bytes and the
        // AAD is three bytes.
        assertEquals(0, driver.tmfGenerateSessionKey(2, out, size));
        byte[] key = Arrays.copyOf(out, size[0]), iv = new byte[12], aad = {1, 2, 3};
        assertEquals(32, key.length);
        // the reader up to 2048 bytes, the host above
        for (int n : new int[]{100, 3000}) {
            // GCM output is the data plus a 16-byte tag, so both sealed and opened are sized n +
            // 16.
            byte[] data = new byte[n], sealed = new byte[n + 16], opened = new byte[n + 16];
            Arrays.fill(data, (byte) n);
            // Digest type 0 must equal SHA-256 as computed by MessageDigest.
            assertEquals(0, driver.tmfGenerateDigest((byte) 0, data, n, out, size));
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), Arrays.copyOf(out, size[0]));
            assertEquals(0, driver.tmfAES_GCM_NOPADDING_Encryption(key, 32, data, n, iv, 12, aad, 3, sealed, size));
            assertEquals(n + 16, size[0]);
            assertEquals(0, driver.tmfAES_GCM_NOPADDING_Decryption(key, 32, sealed, n + 16, iv, 12, aad, 3, opened, size));
            assertArrayEquals(data, Arrays.copyOf(opened, size[0]));
            // Changing one ciphertext byte breaks the tag, so decryption fails with 1 for 100
            // bytes and with 37 for 3000 bytes.
            sealed[5]++;
            assertEquals(n > 2048 ? 37 : 1,
                    driver.tmfAES_GCM_NOPADDING_Decryption(key, 32, sealed, n + 16, iv, 12, aad, 3, opened, size));
        }

        byte[] text = "attendance".getBytes();
        // Only key slot 1 is generated; slot 2 never is, which is why reading its public key at
        // the end returns 1.
        assertEquals(0, driver.tmfGenerateRSAKeyPair((byte) 1));
        assertEquals(0, driver.tmfGetRSAPublicKey((byte) 1, out, size));
        // The public key comes out as DER SubjectPublicKeyInfo, which X509EncodedKeySpec parses.
        byte[] der = Arrays.copyOf(out, size[0]);
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        assertEquals(0, driver.tmfDigitalSignatureRSA2048withSHA256((byte) 1, text, text.length, out, size));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(publicKey);
        signature.update(text);
        assertTrue(signature.verify(Arrays.copyOf(out, size[0])));
        // Encrypting with the private key is checked by decrypting with the public key under
        // PKCS#1 padding.
        assertEquals(0, driver.mxRSAPriKeyEncrypt((byte) 1, text, text.length, out, size));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, publicKey);
        assertArrayEquals(text, rsa.doFinal(out, 0, size[0]));
        // The same public key is wrapped as PEM using MIME Base64 lines. The host-side call
        // encrypts with it, and slot 1's private key on the reader opens the result.
        byte[] pem = ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END PUBLIC KEY-----\n").getBytes();
        byte[] sealed = new byte[256];
        assertEquals(0, driver.tmfAsymmetricEncryptionX509((byte) 0, pem, pem.length, text, text.length, sealed, size));
        assertEquals(0, driver.mxRSAPriKeyDecrypt((byte) 1, sealed, size[0], out, size));
        assertArrayEquals(text, Arrays.copyOf(out, size[0]));
        assertEquals(1, driver.tmfGetRSAPublicKey((byte) 2, out, size));
    }

    @Test
    public void keepsFilesAndDataLocations() {
        byte[] data = "certificate".getBytes(), out = new byte[4096];
        int[] size = new int[1];
        // ids above 10 are shifted down by 7
        assertEquals(0, driver.tmfWriteFiletoDevice((byte) 11, data, data.length));
        assertEquals(0, driver.tmfReadFilefromDevice((byte) 4, out, size));
        assertArrayEquals(data, Arrays.copyOf(out, size[0]));
        assertEquals(0, driver.tmfDeleteFileFromDevice((byte) 11));
        // After deletion, reading id 11 returns 166.
        assertEquals(166, driver.tmfReadFilefromDevice((byte) 11, out, size));

        // Data location 128 is written, read back and deleted. A read after deletion gives 207,
        // while location 129, never written, gives 206, and a write to location 0 is refused with
        // 206.
        assertEquals(0, driver.tmfWriteData(128, data, data.length));
        assertEquals(0, driver.tmfReadData(128, out, size));
        assertArrayEquals(data, Arrays.copyOf(out, size[0]));
        assertEquals(0, driver.tmfDeleteData(128));
        assertEquals(207, driver.tmfReadData(128, out, size));
        assertEquals(206, driver.tmfReadData(129, out, size));
        assertEquals(206, driver.tmfWriteData(0, data, data.length));
    }

    @Test
    public void switchesLampAndMode() {
        int[] mode = new int[1];
        assertEquals(0, driver.tmfLampControl(1));
        // Lamp value 2 is refused with 1, and so is mode 5. The mode and USB encryption values
        // that are set both read back as 1.
        assertEquals(1, driver.tmfLampControl(2));
        assertEquals(0, driver.tmfSetDeviceMode(1));
        assertEquals(0, driver.tmfGetDeviceMode(mode));
        assertEquals(1, mode[0]);
        assertEquals(1, driver.tmfSetDeviceMode(5));
        assertEquals(0, driver.tmfSetUSBEncryption(1));
        assertEquals(0, driver.tmfGetUSBEncryption(mode));
        assertEquals(1, mode[0]);
    }
}
