/*
 * Stand-in for the reader's USB driver and the reader's answers to it, on the simulated reader
 * (standin.ReaderDevice). Images are 200x280 at 500 dpi. Codes: 0 success, 1 the reader refused
 * the command (bad argument, no such key, cipher failure), 2 no reader in the UsbManager list, 3 no
 * USB permission, 30 no usable finger for a template, 38 cancelled, 41 timeout.
 */
package org.zz.mxfingerdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

import org.zz.cipher.RSAEncrypt;
import org.zz.protocol.MXCommand;
import org.zz.tool.LogUnit;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.ReaderDevice;

public class SM91Driver {
    static final int WIDTH = 200, HEIGHT = 280;
    private static final int FAIL = 1;

    private final Context m_context;
    private final AtomicBoolean m_cancel = new AtomicBoolean();
    private final BroadcastReceiver m_usbMonitor;
    private final SecureRandom m_random = new SecureRandom();
    private byte[] m_rc4Key;

    public SM91Driver(Context context) {
        m_context = context;
        m_usbMonitor = ReaderDevice.monitor(context, new Runnable() {
            @Override
            public void run() {
                LogUnit.SendMsg("reader detached");
                cancelUpImageL0();
            }
        });
    }

    public SM91Driver(Context context, Handler handler) {
        this(context);
    }

    public void unRegUsbMonitor() {
        ReaderDevice.unregister(m_context, m_usbMonitor);
    }

    /** Connection type 0 (USB) and the number of readers attached. */
    public int getConnectedDeviceId(int[] iType, int[] iActualNum) {
        iType[0] = 0;
        iActualNum[0] = ReaderDevice.find(m_context) == null ? 0 : 1;
        return 0;
    }

    public int setConnectDeviceId(int iDeviceId) {
        int[] type = new int[1], count = new int[1];
        getConnectedDeviceId(type, count);
        return iDeviceId >= 0 && iDeviceId < count[0] ? 0 : ReaderDevice.ERR_NOT_FOUND;
    }

    public int zzOpenDev() {
        return ReaderDevice.open(m_context);
    }

    public int zzCloseDev() {
        return 0;
    }

    private static int text(String text, byte[] out) {
        byte[] bytes = text.getBytes();
        System.arraycopy(bytes, 0, out, 0, bytes.length);
        return 0;
    }

    private static int data(byte[] data, byte[] out, int[] outSize) {
        System.arraycopy(data, 0, out, 0, data.length);
        outSize[0] = data.length;
        return 0;
    }

    public int zzGetDevVersion(byte[] pVersion) {
        return text(ReaderDevice.VERSION, pVersion);
    }

    public int zzGetDevDpi(int[] piDpix, int[] piDpiy) {
        piDpix[0] = piDpiy[0] = ReaderDevice.DPI;
        return 0;
    }

    /** The optics put the image centre where the sensor's centre is. */
    public int zzGetDevImageShift(int[] piShiftX, int[] piShiftY) {
        piShiftX[0] = piShiftY[0] = 0;
        return 0;
    }

    public int zzGetDevInfo(int[] pVandID, int[] pPid, int[] pIspid, int[] pSpverion, int[] pBinnum,
                            int[] pSpsn) {
        pVandID[0] = MXCommand.VENDORID;
        pPid[0] = MXCommand.PRODUCTID;
        pIspid[0] = 1;
        pSpverion[0] = 100;
        pBinnum[0] = 1;
        pSpsn[0] = ReaderDevice.serial().hashCode() & 0x7FFFFFFF;
        return 0;
    }

    public int zzGetDevUUID(byte[] pUUID) {
        return text(UUID.nameUUIDFromBytes(ReaderDevice.serial().getBytes()).toString(), pUUID);
    }

    public int zzGetDevZ32UUID(byte[] pUUID) {
        return text(UUID.nameUUIDFromBytes(("Z32" + ReaderDevice.serial()).getBytes()).toString(), pUUID);
    }

    public int zzGetDevZ32Version(byte[] pVersion) {
        return text("Z32 V1.0.0", pVersion);
    }

    public int zzGetDevSerial(byte[] pSerial) {
        return text(ReaderDevice.serial(), pSerial);
    }

    /** 0 for L0 (images to the host), 1 for L1 (the reader captures, extracts and seals). */
    public int zzGetL0L1Mode(int[] pMode) {
        pMode[0] = ReaderDevice.mode;
        return 0;
    }

    public int zzGetDevMode(int[] pMode) {
        return zzGetL0L1Mode(pMode);
    }

    public int zzSetDevMode(int iMode) {
        if (iMode != 0 && iMode != 1)
            return FAIL;
        ReaderDevice.mode = iMode;
        return 0;
    }

    public int zzSetEncryptMode(int iMode) {
        if (iMode != 0 && iMode != 1)
            return FAIL;
        ReaderDevice.encryptMode = iMode;
        return 0;
    }

    public int zzGetEncryptMode(int[] pMode) {
        pMode[0] = ReaderDevice.encryptMode;
        return 0;
    }

    /** In encrypted mode a new USB session key is agreed first. */
    public int zzGetEncryptModeAndSetKey() {
        return ReaderDevice.encryptMode == 0 ? 0 : zzSetRC4Key();
    }

    public int zzSetRC4Key() {
        m_rc4Key = new byte[16];
        m_random.nextBytes(m_rc4Key);
        return 0;
    }

    public int zzDevLampOnOff(int iOn) {
        if (iOn != 0 && iOn != 1)
            return FAIL;
        ReaderDevice.lamp = iOn;
        return 0;
    }

    public int zzAdjExpOnOff(int iOn) {
        if (iOn != 0 && iOn != 1)
            return FAIL;
        ReaderDevice.exposure = iOn;
        return 0;
    }

    public int zzDevSensorClose() {
        return 0;
    }

    /** The reader's own same-image threshold (1-99). */
    public int SetResValue(byte bValue) {
        if (bValue < 1 || bValue > 99)
            return FAIL;
        ReaderDevice.resValue = bValue;
        return 0;
    }

    /** The sensor's current image, whatever lies on it. */
    public int zzUpImage(byte[] pImage, int[] pWidth, int[] pHeight, int iTimeOut) {
        System.arraycopy(ReaderDevice.frame(WIDTH, HEIGHT), 0, pImage, 0, WIDTH * HEIGHT);
        pWidth[0] = WIDTH;
        pHeight[0] = HEIGHT;
        return 0;
    }

    /** Waits for a finger (iTimeOut ms, 0 without limit, or until cancelled), then its image. */
    public int zzUpImageL0(byte[] pImage, int[] pWidth, int[] pHeight, int iTimeOut) {
        m_cancel.set(false);
        int nRv = ReaderDevice.waitFinger(iTimeOut, m_cancel);
        return nRv != 0 ? nRv : zzUpImage(pImage, pWidth, pHeight, iTimeOut);
    }

    public void cancelUpImageL0() {
        m_cancel.set(true);
    }

    public int zzCancel() {
        m_cancel.set(true);
        return 0;
    }

    /** The ISO 19794-2 template of the finger on the sensor, iIndex its finger position (0-10). */
    public int GetTzFromEquip(byte[] pFMRData, int[] pFMRLen, int iIndex) {
        if (iIndex < 0 || iIndex > 10)
            return FAIL;
        byte[] fmr = ReaderDevice.fmr(ReaderDevice.frame(WIDTH, HEIGHT));
        if (fmr == null)
            return 30;
        fmr[24] = (byte) iIndex;
        return data(fmr, pFMRData, pFMRLen);
    }

    /** iMode 0, 1 or 2: a random 16, 24 or 32-byte key. */
    public int zzGetRandomData(int iMode, byte[] pOutData, int[] pOutSize) {
        if (iMode < 0 || iMode > 2)
            return FAIL;
        byte[] random = new byte[16 + 8 * iMode];
        m_random.nextBytes(random);
        return data(random, pOutData, pOutSize);
    }

    public int zzBase64Encode(byte[] pInData, int iInsize, byte[] pOutData, int[] iOutsize) {
        return data(Base64.getEncoder().encode(Arrays.copyOf(pInData, iInsize)), pOutData, iOutsize);
    }

    /** The reader digests with SHA-256 only; the type names the key slot a signature is for. */
    public int zzDigest(byte piType, byte[] pInData, int piInsize, byte[] pOutData, int[] piOutsize) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(pInData, 0, piInsize);
            return data(digest.digest(), pOutData, piOutsize);
        } catch (GeneralSecurityException e) {
            return FAIL;
        }
    }

    private static int gcm(int iMode, byte[] pKey, int iKeySize, byte[] pInData, int uInSize, byte[] pIv,
                           int uIvSize, byte[] pAAD, int uAADlen, byte[] pOutData, int[] pOutSize) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(iMode, new SecretKeySpec(pKey, 0, iKeySize, "AES"),
                    new GCMParameterSpec(128, pIv, 0, uIvSize));
            if (uAADlen > 0)
                cipher.updateAAD(pAAD, 0, uAADlen);
            return data(cipher.doFinal(pInData, 0, uInSize), pOutData, pOutSize);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return FAIL;
        }
    }

    public int zzAES_GCM_NOPADDING_Encryption(byte[] pKey, int iKeySize, byte[] pInData, int uInSize,
                                              byte[] pIv, int uIvSize, byte[] pAAD, int uAADlen,
                                              byte[] pOutData, int[] pOutSize) {
        return gcm(Cipher.ENCRYPT_MODE, pKey, iKeySize, pInData, uInSize, pIv, uIvSize, pAAD, uAADlen,
                pOutData, pOutSize);
    }

    public int zzAES_GCM_NOPADDING_Decryption(byte[] pKey, int iKeySize, byte[] pInData, int uInSize,
                                              byte[] pIv, int uIvSize, byte[] pAAD, int uAADlen,
                                              byte[] pOutData, int[] pOutSize) {
        return gcm(Cipher.DECRYPT_MODE, pKey, iKeySize, pInData, uInSize, pIv, uIvSize, pAAD, uAADlen,
                pOutData, pOutSize);
    }

    private static KeyPair keyPair(byte bIndex) {
        return bIndex >= 0 && bIndex < ReaderDevice.keys.length ? ReaderDevice.keys[bIndex] : null;
    }

    /** RSA-2048 with PKCS#1 v1.5 padding, under one of the key slot's keys. */
    private static int rsa(int iMode, Key key, byte[] pInData, int iInsize, byte[] pOut, int[] pOutSize) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(iMode, key);
            return data(cipher.doFinal(pInData, 0, iInsize), pOut, pOutSize);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return FAIL;
        }
    }

    /** Key slots 0-3 each hold an RSA-2048 key pair once it is generated. */
    public int zzGenRSAKeyPair(byte bIndex) {
        if (bIndex < 0 || bIndex >= ReaderDevice.keys.length)
            return FAIL;
        ReaderDevice.keys[bIndex] = ReaderDevice.newKeyPair();
        return 0;
    }

    /** The slot's public key as an X.509 SubjectPublicKeyInfo (DER). */
    public int zzExportRSAPubKey(byte bIndex, byte[] pOutData, int[] pOutSize) {
        KeyPair pair = keyPair(bIndex);
        return pair == null ? FAIL : data(pair.getPublic().getEncoded(), pOutData, pOutSize);
    }

    /** Signs prepared data (a DigestInfo) with the slot's private key: PKCS#1 v1.5 block type 1. */
    public int zzSignData(byte bIndex, byte[] pInData, int iInsize, byte[] pOutData, int[] pOutSize) {
        KeyPair pair = keyPair(bIndex);
        return pair == null ? FAIL : rsa(Cipher.ENCRYPT_MODE, pair.getPrivate(), pInData, iInsize, pOutData, pOutSize);
    }

    public int zzRSAPriKeyEncrypt(byte bIndex, byte[] pInData, int iInsize, byte[] pOut, int[] pOutSize) {
        return zzSignData(bIndex, pInData, iInsize, pOut, pOutSize);
    }

    public int zzRSAPriKeyDecrypt(byte bIndex, byte[] pInData, int iInsize, byte[] pOut, int[] pOutSize) {
        KeyPair pair = keyPair(bIndex);
        return pair == null ? FAIL : rsa(Cipher.DECRYPT_MODE, pair.getPrivate(), pInData, iInsize, pOut, pOutSize);
    }

    /** Encrypts under the host's public key (an X.509 certificate or public key). */
    public int zzExtPubKeyEn(byte[] pPublicKey, int iKeySize, byte[] pInData, int iInsize, byte[] pOut,
                             int[] pOutSize) {
        return RSAEncrypt.encryptX509(pPublicKey, iKeySize, pInData, iInsize, pOut, pOutSize) == 0 ? 0 : FAIL;
    }

    /** The public key of the pair the reader was made with (X.509 SubjectPublicKeyInfo, DER). */
    public int zzGetProductPublicKey(byte[] pPublicKey, int[] pLength) {
        return data(ReaderDevice.productKey().getPublic().getEncoded(), pPublicKey, pLength);
    }

    /** Files 0-10; no data (null or length 0) deletes the file. */
    public int zzImportCertificate(byte bId, byte[] pData, int iLength) {
        if (bId < 0 || bId >= ReaderDevice.files.length)
            return FAIL;
        ReaderDevice.files[bId] = iLength == 0 ? null : Arrays.copyOf(pData, iLength);
        return 0;
    }

    /** An absent file reads as 0 bytes. */
    public int zzExportCertificate(byte bId, byte[] pData, int[] pLength) {
        if (bId < 0 || bId >= ReaderDevice.files.length)
            return FAIL;
        byte[] file = ReaderDevice.files[bId];
        return data(file == null ? new byte[0] : file, pData, pLength);
    }

    /** Data locations 1-128 (the index byte read unsigned); no data clears the location. */
    public int zzWriteLocationData(byte bIndex, byte[] pData, int iLength) {
        ReaderDevice.locations[bIndex & 0xFF] = iLength == 0 ? null : Arrays.copyOf(pData, iLength);
        return 0;
    }

    public int zzReadLocationData(byte bIndex, byte[] pData, int[] pLength) {
        byte[] location = ReaderDevice.locations[bIndex & 0xFF];
        return data(location == null ? new byte[0] : location, pData, pLength);
    }
}
