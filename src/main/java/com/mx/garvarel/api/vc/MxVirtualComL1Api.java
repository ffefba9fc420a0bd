/*
 * Drives a fingerprint device over a virtual COM protocol. Each public operation opens the device
 * by vendor and product id, sends one command packet, reads one reply and closes the device.
 * Capture first asks for the device mode and refuses to run unless the device is in mode 1. The
 * field g_cancelResult carries the outcome of an internal cancel, sent during capture, to
 * cancelCapture.
 */
package com.mx.garvarel.api.vc;

import android.content.Context;
import android.os.Handler;

import org.zz.mxfingerdriver.MXVirtualComProtocol;
import org.zz.mxfingerdriver.PidOptions;
import org.zz.mxfingerdriver.RdsInfo;
import org.zz.mxfingerdriver.TMF20Driver;
import org.zz.protocol.MXCommand;
import org.zz.protocol.MXVersion;
import org.zz.tool.LogUnit;

public class MxVirtualComL1Api
{
	

	MXVirtualComProtocol m_virtualCom ;
	TMF20Driver fingerDriver;	
	/**
	 * Given to both protocol objects and to LogUnit; stays null when the Context-only constructor
	 * is used.
	 */
	private Handler m_fHandler= null;

	public MxVirtualComL1Api(Context context, Handler f)
	{
		m_fHandler=f;
		m_virtualCom = new MXVirtualComProtocol(context,m_fHandler);
		fingerDriver = new TMF20Driver(context,m_fHandler);

		// LogUnit's handler is static, so log messages from every instance go to the last handler
		// set.
		LogUnit.SetHandler(f);
	}		

	public MxVirtualComL1Api(Context context)
	{
		m_fHandler=null;
		m_virtualCom = new MXVirtualComProtocol(context);
		fingerDriver = new TMF20Driver(context);

	}		

	public int setLog(boolean flag)
	{
		// Static flag, so it changes logging for every instance.
		LogUnit.LOG_MSG = flag;
		return 0;
	}


	public void unRegUsbMonitor()
	{
		
		m_virtualCom.unRegUsbMonitor();
	}
	public String getDriverVersion()
	{
		return MXVersion.strVersion;
	}

	/**
	 * Returns a device error code, 39 if the mode is not 1, 31 if fewer than one finger is
	 * requested, otherwise the device's result byte. The parameter block is the option struct
	 * followed by the ri struct: for 20 and 10 bytes, param holds 30 bytes and ri starts at index
	 * 20.
	 */
	public int captureExtractSignEncrypt(byte ucDataType,PidOptions Option,RdsInfo ri,byte[] FingerChar,int[] FingerCharLen)
	{		
		int []mode=new int[1];
		// getL0L1Mode opens and closes the device itself, so it must finish before this method
		// opens the device below.
		int nret = getL0L1Mode(mode);
		if (nret != 0 ) return nret;

		// device must be in L1 mode
		if(mode[0]!=1) return 39;


		if (Option.getFCount() < 1 ) return 31;
		int timeout = Option.getTimeout();
		
		int sop = Option.getStructPoint().length;
		int sri = ri.getStructPoint().length;
		
		byte [] param= new byte[sop+sri];
		for (int i = 0; i < sop; i++)
		param[i] = Option.getStructPoint()[i];
		for (int i = 0; i < sri; i++)
		param[i+sop] = ri.getStructPoint()[i];
		

		
		LogUnit.SendMsg("iTimeOut=" + timeout);

		nret = m_virtualCom.zzOpenDev(MXCommand.VENDORID, MXCommand.PRODUCTID, 1);
		if (nret != 0) return nret;
		
		LogUnit.SendMsg("zzSendPacket");
		
		
		// The send returns a count, so zero or less means failure, while the other calls return 0
		// on success.
		nret =  m_virtualCom.zzSendPacketP2(MXCommand.L1_CMD_CAPTURE,  param, sop + sri,(byte)0,null);
		
		if (nret <= 0) {
			LogUnit.SendMsg("zzSendPacket failed,nRet=" + nret);

			m_virtualCom.zzCloseDev();
			return nret;
		}
		
		LogUnit.SendMsg("zzSendPacket nRet=" + nret);


		LogUnit.SendMsg("zzRecvL1Packet");

		byte[] bResult=new byte[1];

		// Waits up to the timeout taken from the options.
		nret = m_virtualCom.zzRecvL1Packet(bResult, FingerChar, FingerCharLen,timeout);
			
		LogUnit.SendMsg("zzRecvL1Packet,nRet=" + nret);
		LogUnit.SendMsg("bResult=" + bResult[0]);
		
		// On codes 38 and 41 a cancel is sent while the device is still open, and its outcome is
		// kept for cancelCapture.
		if (nret == 38) {
			g_cancelResult=cancelCapture_in();
		}
		if (nret == 41) {
			g_cancelResult=cancelCapture_in();
		}
		
		
		
		// Reached on every path after a successful send, so the device is closed whether or not
		// the receive failed.
		m_virtualCom.zzCloseDev();
		
		if (nret != 0) {
			return nret;
		}
		
		
		// The byte is signed, so a result above 127 comes back negative.
		return bResult[0];
		
	}
	
	/**
	 * Written only by captureExtractSignEncrypt and read by cancelCapture.
	 */
	int g_cancelResult=0;
	
	/**
	 * Neither opens nor closes the device, so it only works while a caller holds the device open.
	 * It waits 100 for the reply and logs any payload as text.
	 */
	public     int   cancelCapture_in()
	{
		

		LogUnit.SendMsg("L1_CMD_CANCEL_CAPTURE");

		LogUnit.SendMsg("zzSendPacket");

		
		int nret =  m_virtualCom.zzSendPacketP2(MXCommand.L1_CMD_CANCEL_CAPTURE,
				null ,0,(byte)0,null);

		if (nret <= 0) {
			LogUnit.SendMsg("zzSendPacket failed,nRet=" + nret);
			return nret;
		}

		LogUnit.SendMsg("zzRecvPacket");

		byte []bResult=new byte[1];
		byte []OutBuf=new byte[8192];
		int[] OutLen=new int[1];
		
		nret = m_virtualCom.zzRecvPacketP2(bResult, OutBuf, OutLen,100,(byte)0,null);
		
		if (nret != 0) {
			LogUnit.SendMsg("zzRecvPacket failed,nRet=" + nret);
			LogUnit.SendMsg("bResult=" + bResult[0]);
			return nret;
		}
	
		if(OutLen[0]>0)
		{
			byte[] temp=new byte[OutLen[0]];
			for(int i=0;i<OutLen[0];i++)
				temp[i]=OutBuf[i];
			String strMsg= new String(temp);
			LogUnit.SendMsg(strMsg);
		}		
		
		return nret;
		
	}
	
	
	
	public int cancelCapture()
	{
		// Interrupts the pending receive in captureExtractSignEncrypt. The value returned is
		// whatever was stored before this call, because the capture method writes it only after
		// its receive returns.
		m_virtualCom.cancelRecv();
		return g_cancelResult;
	}


	
	public int zz_enableMode_L1()
	{
		return setL0L1Mode(1);
	}
	
	
	public int zz_enableMode_L0()
	{
		return setL0L1Mode(0);		
	}

	public int getEnableMode()
	{
		int []mode=new int[1];		
		int nret = getL0L1Mode(mode);
		if (nret != 0)
		{
			// Maps error 1 to 100 so that it cannot be mistaken for mode 1.
			if(nret==1)
				return 100;
			else
			    return nret;
		}
				
		return mode[0];
	}	

	public int setL0L1Mode(int mode)
	{
		
		int nret = m_virtualCom.zzOpenDev(MXCommand.VENDORID, MXCommand.PRODUCTID, 1);
		if (nret != 0) return nret;
		
		LogUnit.SendMsg("zzSendPacket");
			
		byte [] param= new byte[2];

		param[0]=(byte)mode;
		// The buffer is two bytes long, but only the mode byte is sent.
		nret = m_virtualCom.zzSendPacketP2(MXCommand.L1_CMD_SET_DEVICEMODE, param, 1,(byte)0,null);
		if (nret <= 0) {
			LogUnit.SendMsg("zzSendPacket failed,nRet=" + nret);
			m_virtualCom.zzCloseDev();
			return nret;
		}
			
		LogUnit.SendMsg("zzRecvPacket");

		byte []bResult=new byte[1];
		byte []OutBuf=new byte[8192];
		int[] OutLen=new int[1];
		
		nret = m_virtualCom.zzRecvPacketP2(bResult, OutBuf, OutLen,100,(byte)0,null);

		if (nret != 0) {
			LogUnit.SendMsg("zzRecvPacket failed,nRet=" + nret);
			LogUnit.SendMsg("bResult=" + bResult[0]);
			m_virtualCom.zzCloseDev();
			return nret;
		}
	
		if(OutLen[0]>0)
		{
			byte[] temp=new byte[OutLen[0]];
			for(int i=0;i<OutLen[0];i++)
				temp[i]=OutBuf[i];
			String strMsg= new String(temp);
			LogUnit.SendMsg(strMsg);

		}		
			
		m_virtualCom.zzCloseDev();
			
		return bResult[0];
			
	}

	/**
	 * The mode comes from the first payload byte; mode[0] is left unchanged when the reply carries
	 * no payload.
	 */
	public int getL0L1Mode(int [] mode)    
	{

		int nret = m_virtualCom.zzOpenDev(MXCommand.VENDORID, MXCommand.PRODUCTID, 1);
		if (nret != 0) return nret;
		
		LogUnit.SendMsg("zzSendPacket");
			
		nret =  m_virtualCom.zzSendPacketP2(MXCommand.L1_CMD_GET_DEVICEMODE,null, 0,(byte)0,null);

		if (nret <= 0) {
			LogUnit.SendMsg("zzSendPacket failed,nRet=" + nret);

			m_virtualCom.zzCloseDev();
			return nret;
		}

		LogUnit.SendMsg("zzRecvPacket");

		byte []bResult=new byte[1];
		byte []OutBuf=new byte[8192];
		int[] OutLen=new int[1];
		
		nret = m_virtualCom.zzRecvPacketP2(bResult, OutBuf, OutLen,100,(byte)0,null);
		
		if (nret != 0) {
			LogUnit.SendMsg("zzRecvPacket failed,nRet=" + nret);
			LogUnit.SendMsg("bResult=" + bResult[0]);
			
			m_virtualCom.zzCloseDev();

			return nret;
		}
	
		if(OutLen[0]>0)
		{
			mode[0] = OutBuf[0];
			
			byte[] temp=new byte[OutLen[0]];
			for(int i=0;i<OutLen[0];i++)
				temp[i]=OutBuf[i];
			String strMsg= new String(temp);
			LogUnit.SendMsg(strMsg);

		
		}		
		
		m_virtualCom.zzCloseDev();

		return bResult[0];
	}


}
