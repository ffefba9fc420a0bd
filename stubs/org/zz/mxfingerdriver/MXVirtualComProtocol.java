/*
 * Stand-in for the reader's L1 packet transport and the reader's L1 answers, on the simulated
 * reader (standin.ReaderDevice). A sent packet is answered by the next receive. Receives return 0,
 * 38 when cancelled or 41 on timeout; the reader's status byte is 0 or 1 (refused), or 30 when the
 * L1 capture finds no usable finger. An L1 capture (PID options then RD service info) answers with
 * the PID block: the session key sealed with the reader's product key (256 bytes), the 12-byte IV,
 * the AES-GCM encrypted ISO templates (the request as AAD), and the product key's SHA256withRSA
 * signature of all that (256 bytes).
 */
package org.zz.mxfingerdriver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import org.zz.protocol.MXCommand;
import org.zz.tool.LogUnit;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.ReaderDevice;

public class MXVirtualComProtocol {
    private final Context m_context;
    private final AtomicBoolean m_cancel = new AtomicBoolean();
    private final BroadcastReceiver m_usbMonitor;
    private byte m_command;
    private byte[] m_request;

    public MXVirtualComProtocol(Context context) {
        m_context = context;
        m_usbMonitor = ReaderDevice.monitor(context, new Runnable() {
            @Override
            public void run() {
                LogUnit.SendMsg("reader detached");
                cancelRecv();
            }
        });
    }

    public MXVirtualComProtocol(Context context, Handler handler) {
        this(context);
    }

    public void unRegUsbMonitor() {
        ReaderDevice.unregister(m_context, m_usbMonitor);
    }

    /** Opens the iNumber-th (from 1) attached reader with these USB ids. */
    public int zzOpenDev(int iVendorId, int iProductId, int iNumber) {
        UsbDevice device = ReaderDevice.find(m_context);
        if (device == null || device.getVendorId() != iVendorId || device.getProductId() != iProductId
                || iNumber != 1)
            return ReaderDevice.ERR_NOT_FOUND;
        return ReaderDevice.open(m_context);
    }

    public int zzCloseDev() {
        m_request = null;
        return 0;
    }

    /** Sends a command packet (8-byte header and the data); returns the bytes sent. */
    public int zzSendPacketP2(byte bCmd, byte[] pData, int iLength, byte bReserved, Object reserved) {
        m_command = bCmd;
        m_request = pData == null ? new byte[0] : Arrays.copyOf(pData, iLength);
        return 8 + iLength;
    }

    public void cancelRecv() {
        m_cancel.set(true);
    }

    /** The reply to a mode or cancel command: the status byte and the reply data. */
    public int zzRecvPacketP2(byte[] bResult, byte[] pData, int[] pLength, int iTimeOut, byte bReserved,
                              Object reserved) {
        byte[] reply = new byte[0];
        bResult[0] = 0;
        if (m_command == MXCommand.L1_CMD_GET_DEVICEMODE) {
            reply = new byte[]{(byte) ReaderDevice.mode};
        } else if (m_command == MXCommand.L1_CMD_SET_DEVICEMODE && m_request.length == 1
                && (m_request[0] == 0 || m_request[0] == 1)) {
            ReaderDevice.mode = m_request[0];
        } else if (m_command != MXCommand.L1_CMD_CANCEL_CAPTURE) {
            bResult[0] = 1;
        }
        System.arraycopy(reply, 0, pData, 0, reply.length);
        pLength[0] = reply.length;
        return 0;
    }

    /** The reply to an L1 capture: waits for the finger (iTimeOut ms) for each finger asked for. */
    public int zzRecvL1Packet(byte[] bResult, byte[] pPidData, int[] pPidLength, int iTimeOut) {
        m_cancel.set(false);
        bResult[0] = 1;
        pPidLength[0] = 0;
        if (m_command != MXCommand.L1_CMD_CAPTURE || m_request.length < 5)
            return 0;
        ByteArrayOutputStream templates = new ByteArrayOutputStream();
        for (int i = 0; i < m_request[0]; i++) {
            int nRet = ReaderDevice.waitFinger(iTimeOut, m_cancel);
            if (nRet != 0)
                return nRet;
            byte[] fmr = ReaderDevice.fmr(ReaderDevice.frame(SM91Driver.WIDTH, SM91Driver.HEIGHT));
            if (fmr == null) {
                bResult[0] = 30;
                return 0;
            }
            templates.write(fmr, 0, fmr.length);
        }
        try {
            KeyPair product = ReaderDevice.productKey();
            SecureRandom random = new SecureRandom();
            byte[] sessionKey = new byte[32], iv = new byte[12];
            random.nextBytes(sessionKey);
            random.nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sessionKey, "AES"), new GCMParameterSpec(128, iv));
            aes.updateAAD(m_request);
            byte[] sealed = aes.doFinal(templates.toByteArray());
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, product.getPublic());
            byte[] body = ByteBuffer.allocate(256 + 12 + sealed.length).put(rsa.doFinal(sessionKey)).put(iv)
                    .put(sealed).array();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(product.getPrivate());
            signature.update(body);
            byte[] pid = ByteBuffer.allocate(body.length + 256).put(body).put(signature.sign()).array();
            System.arraycopy(pid, 0, pPidData, 0, pid.length);
            pPidLength[0] = pid.length;
            bResult[0] = 0;
        } catch (GeneralSecurityException e) {
            LogUnit.SendMsg(e.toString());
        }
        return 0;
    }
}
