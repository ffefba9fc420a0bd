/*
 * Drives a fingerprint device's L1 command set over a virtual COM protocol. Each device operation
 * opens the device, sends one command packet, reads the reply and closes the device. It returns
 * either a transport error code or the device's one-byte result. Capture first checks through
 * getL0L1Mode that L1 mode is on, then sends PID options plus RD service info and waits up to the
 * options' timeout for PID data. Cancelling is split: cancelCapture interrupts the pending
 * receive, while the capture call itself sends the cancel command and stores its result in a
 * shared field.
 */
package org.zz.mxfingerdriver;

import android.content.Context;
import android.os.Handler;

import org.zz.protocol.MXCommand;
import org.zz.protocol.MXVersion;
import org.zz.tool.LogUnit;

public class TMF20L1API {
    TMF20Driver fingerDriver;
    private Handler m_fHandler = null;
    MXVirtualComProtocol m_virtualCom;
    /**
     * Result of the most recent cancel command sent from captureExtractSignEncrypt. It starts at 0
     * and is never reset, so cancelCapture reports whatever the last such cancel stored.
     */
    int g_cancelResult = 0;

    public TMF20L1API (Context context) {
        m_fHandler = null;
        m_virtualCom = new MXVirtualComProtocol(context);
        fingerDriver = new TMF20Driver(context);
    }

    /**
     * The same handler goes to the protocol, the driver and LogUnit's static handler, so log
     * messages are delivered through it.
     */
    public TMF20L1API (Context context, Handler handler) {
        m_fHandler = handler;
        m_virtualCom = new MXVirtualComProtocol(context, m_fHandler);
        fingerDriver = new TMF20Driver(context, m_fHandler);
        LogUnit.SetHandler(handler);
    }


    /**
     * Sets LogUnit's static flag for all users; always returns 0.
     */
    public int setLog (boolean bLog) {
        LogUnit.LOG_MSG = bLog;
        return 0;
    }


    public void unRegUsbMonitor () {
        m_virtualCom.unRegUsbMonitor();
    }


    public String getDriverVersion () {
        return MXVersion.strVersion;
    }


    /**
     * Returns the mode query's error unchanged, 39 when the device is not in L1 mode, 31 when
     * fewer than one finger is requested, or else a send/receive error or the device's result
     * byte. fPIDData is passed to zzRecvL1Packet together with fPIDData_len.
     */
    public int captureExtractSignEncrypt (byte nImageFormat, PidOptions pidOptions, RdsInfo mRDSInfo, byte[] fPIDData, int[] fPIDData_len) {
        int nRet = 0;

        int[] nEnableMode = new int[1];
        nRet = getL0L1Mode(nEnableMode);
        if (nRet != 0) {
            return nRet;
        }
        // nEnableMode starts at 0, so an empty mode reply also ends here with 39.
        if (nEnableMode[0] != 1) {
            return 39;
        }

        if (pidOptions.getFCount() < 1) {
            return 31;
        }

        int iTimeOut = pidOptions.getTimeout();

        // Request payload: PID options followed by the RD service info
        int ldPOLen = pidOptions.getStructPoint().length;
        int liLen = mRDSInfo.getStructPoint().length;
        // Layout is the PID options bytes first, then the RD info bytes, e.g. 20 + 30 bytes gives
        // a 50-byte payload.
        byte[] buffer = new byte[ldPOLen + liLen];
        for (int i = 0; i < ldPOLen; i++)    {
            buffer[i] = pidOptions.getStructPoint()[i];
        }
        for (int i = 0; i < liLen; i++)    {
            buffer[ldPOLen + i] = mRDSInfo.getStructPoint()[i];
        }

        LogUnit.SendMsg("iTimeOut=" + iTimeOut);
        // Opened only after the mode check, because getL0L1Mode opens and closes the device on its
        // own.
        nRet = m_virtualCom.zzOpenDev(MXCommand.VENDORID, MXCommand.PRODUCTID, 1);
        if (nRet != 0) {
            return nRet;
        }
        LogUnit.SendMsg("zzSendPacket");
        nRet = m_virtualCom.zzSendPacketP2(MXCommand.L1_CMD_CAPTURE, buffer, ldPOLen + liLen, (byte)0, null);
        // A send counts as successful only when it returns a positive value; otherwise the device
        // is closed before returning.
        if (nRet <= 0) {
            LogUnit.SendMsg("zzSendPacket failed,nRet=" + nRet);
            m_virtualCom.zzCloseDev();
            return nRet;
        }
        LogUnit.SendMsg("zzSendPacket nRet=" + nRet);

        LogUnit.SendMsg("zzRecvL1Packet");
        byte[] result = new byte[1];
        nRet = m_virtualCom.zzRecvL1Packet(result, fPIDData, fPIDData_len, iTimeOut);
        LogUnit.SendMsg("zzRecvL1Packet,nRet=" + nRet);
        LogUnit.SendMsg("bResult=" + result[0]);
        // Tell the device to stop the running capture
        if (nRet == 38) {
            // The cancel is sent while the device is still open, before zzCloseDev below, because
            // cancelCapture_in does not open the device itself.
            g_cancelResult = cancelCapture_in();
        }
        if (nRet == 41) {
            g_cancelResult = cancelCapture_in();
        }
        m_virtualCom.zzCloseDev();
        if (nRet != 0) {
            return nRet;
        }

        // The device's result byte is returned sign-extended, so a byte above 127 comes back
        // negative.
        return result[0];
    }

    /**
     * Expects the device to be open already. It waits 100 for the reply and logs any reply bytes
     * as text.
     */
    public int cancelCapture_in () {
        int nRet = 0;

        LogUnit.SendMsg("L1_CMD_CANCEL_CAPTURE");
        LogUnit.SendMsg("zzSendPacket");
        nRet = m_virtualCom.zzSendPacketP2(MXCommand.L1_CMD_CANCEL_CAPTURE, null, 0, (byte)0, null);
        if (nRet <= 0)  {
            LogUnit.SendMsg("zzSendPacket failed,nRet=" + nRet);
            return nRet;
        }
        LogUnit.SendMsg("zzRecvPacket");
        byte[] bResult = new byte[1];
        byte[] recvBuffer = new byte[8192];
        int[] iLen = new int[1];
        nRet = m_virtualCom.zzRecvPacketP2(bResult, recvBuffer, iLen, 100, (byte)0, null);
        if (nRet != 0) {
            LogUnit.SendMsg("zzRecvPacket failed,nRet=" + nRet);
            LogUnit.SendMsg("bResult=" + bResult[0]);
            return nRet;
        }

        if (iLen[0] > 0) {
            byte[] sLogMsg = new byte[iLen[0]];
            for (int i = 0; i < iLen[0]; i++) {
                sLogMsg[i] = recvBuffer[i];
            }

            LogUnit.SendMsg(new String(sLogMsg));
        }
        return nRet;
    }

    /**
     * Only interrupts the receive. The returned value is the field stored by an earlier cancel,
     * not the outcome of this call.
     */
    public int cancelCapture () {
        m_virtualCom.cancelRecv();
        return g_cancelResult;
    }


    public int zz_enableMode_L1 () {
        return setL0L1Mode(1);
    }


    public int zz_enableMode_L0 () {
        return setL0L1Mode(0);
    }

    /**
     * An error of 1 is mapped to 100 so that it cannot be mistaken for mode value 1 (L1). Other
     * errors pass through unchanged.
     */
    public int getEnableMode () {
        int[] nMode = new int[1];
        int nRet = getL0L1Mode(nMode);
        if (nRet != 0) {
            if (nRet == 1) {
                return 100;
            }
            else {
                return nRet;
            }
        }
        return nMode[0];
    }


    /**
     *
     * @param enableMode 0 : for L0, 1 for L1
     */
    public int setL0L1Mode (int enableMode) {
        int ret = 0;

        ret = m_virtualCom.zzOpenDev(MXCommand.VENDORID, MXCommand.PRODUCTID, 1);
        if (ret != 0) {
            return ret;
        }

        LogUnit.SendMsg("zzSendPacket");
        byte[] param = new byte[2];
        param[0] = (byte)enableMode;
        // Length 1, so only param[0] is sent.
        ret = m_virtualCom.zzSendPacketP2(MXCommand.L1_CMD_SET_DEVICEMODE, param, 1, (byte)0, null);
        if (ret <= 0) {
            LogUnit.SendMsg("zzSendPacket failed,nRet=" + ret);
            m_virtualCom.zzCloseDev();
            return ret;
        }

        LogUnit.SendMsg("zzRecvPacket");
        byte[] bResult = new byte[1];
        byte[] recvBuffer = new byte[8192];
        int[] iLen = new int[1];
        ret = m_virtualCom.zzRecvPacketP2(bResult, recvBuffer, iLen, 100, (byte)0, null);
        if (ret != 0) {
            LogUnit.SendMsg("zzRecvPacket failed,nRet=" + ret);
            LogUnit.SendMsg("bResult=" + bResult[0]);
            m_virtualCom.zzCloseDev();
            return ret;
        }

        if (iLen[0] > 0) {
            byte[] sLogMsg = new byte[iLen[0]];
            for (int i = 0; i < iLen[0]; i++) {
                sLogMsg[i] = recvBuffer[i];
            }
            LogUnit.SendMsg(new String(sLogMsg));
        }
        m_virtualCom.zzCloseDev();
        // As in capture, the device's result byte is the return value; transport errors return
        // earlier.
        return bResult[0];
    }

    public int getL0L1Mode (int[] enableMode)
    {
        int ret = 0;

        ret = m_virtualCom.zzOpenDev(MXCommand.VENDORID, MXCommand.PRODUCTID, 1);
        if (ret != 0) {
            return ret;
        }

        LogUnit.SendMsg("zzSendPacket");
        ret = m_virtualCom.zzSendPacketP2(MXCommand.L1_CMD_GET_DEVICEMODE, null, 0, (byte)0, null);
        if (ret <= 0) {
            LogUnit.SendMsg("zzSendPacket failed,nRet=" + ret);
            m_virtualCom.zzCloseDev();
            return ret;
        }

        LogUnit.SendMsg("zzRecvPacket");
        byte[] bResult = new byte[1];
        byte[] recvBuffer = new byte[8192];
        int[] iLen = new int[1];
        ret = m_virtualCom.zzRecvPacketP2(bResult, recvBuffer, iLen, 100, (byte)0, null);
        if (ret != 0) {
            LogUnit.SendMsg("zzRecvPacket failed,nRet=" + ret);
            LogUnit.SendMsg("bResult=" + bResult[0]);
            m_virtualCom.zzCloseDev();
            return ret;
        }

        if (iLen[0] > 0) {
            // The mode is the first reply byte; an empty reply leaves the caller's array
            // unchanged.
            enableMode[0] = recvBuffer[0];
            byte[] sLogMsg = new byte[iLen[0]];
            for (int i = 0; i < iLen[0]; i++) {
                sLogMsg[i] = recvBuffer[i];
            }
            LogUnit.SendMsg(new String(sLogMsg));
        }
        m_virtualCom.zzCloseDev();
        return bResult[0];
    }
}
