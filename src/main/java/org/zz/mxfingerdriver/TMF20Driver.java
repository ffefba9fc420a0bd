/*
 * Wraps a USB fingerprint reader behind integer status calls. Most public methods open the device
 * through SM91Driver, run one command, close it and return that command's code; non-zero means
 * failure, and a failed open is returned without a close. The capture methods also switch the lamp
 * on and upload frames in a loop until a finger is found, the capture is cancelled or it times
 * out. They use MXImageProcess to compare each frame with a reference frame and can enhance the
 * image. tmfCancelCapture stops a running loop from another thread through a shared volatile flag,
 * and the crypto helpers finish inputs over 2048 bytes on the host in Java.
 */
package org.zz.mxfingerdriver;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.SystemClock;

import com.fingerprint.ISOANSI4INDIA256x330;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.zz.cipher.Digest;
import org.zz.cipher.Encrypt;
import org.zz.cipher.RSAEncrypt;
import org.zz.jni.MXImageProcess;
import org.zz.protocol.MXCommand;
import org.zz.protocol.MXVersion;
import org.zz.tool.ImageUnit;
import org.zz.tool.LogUnit;

public class TMF20Driver extends Observable {

	/**
	 * Every device operation goes through this one instance, which only the constructors assign.
	 */
	SM91Driver m_sm91Driver;
	/**
	 * Image analysis used by the capture methods; its area, comparison and feature results decide
	 * whether a frame is accepted.
	 */
	private MXImageProcess m_imgProcess;
	// Notify the event of communication device
	private Handler m_fHandler = null;

	/**
	 * tmfCancelCapture sets this, possibly from another thread, and the capture loops poll it at
	 * the top of each pass; volatile makes that write visible to the looping thread. Each loop
	 * clears it when it starts, so only a cancel issued during a capture takes effect.
	 */
	private volatile boolean m_bCancelGetImage = false;

	/**
	 * Without a handler, SM91Driver gets only the context and LogUnit's handler is not set.
	 */
	public TMF20Driver(Context context) {
		m_fHandler = null;
		m_sm91Driver = new SM91Driver(context);
		m_imgProcess = new MXImageProcess();
	}

	/**
	 * The same handler goes to SM91Driver and to LogUnit, so device events and log messages reach
	 * one place.
	 */
	public TMF20Driver(Context context, Handler handler) {
		m_fHandler = handler;
		m_sm91Driver = new SM91Driver(context, m_fHandler);
		LogUnit.SetHandler(m_fHandler);
		m_imgProcess = new MXImageProcess();
	}

	/**
	 * The observer argument only gates the call. When it is non-null, setChanged marks this
	 * Observable as changed so that notifyObservers actually delivers, and the data then goes to
	 * every observer currently registered, not just the one passed in.
	 */
	public void notifyDataChange(Observer observer, CallbackMessage data) {
		if (observer == null)
			return;
		this.setChanged();
		this.notifyObservers(data);
	}

	/*
	 * Enable the log output
	 */
	public int tmfSetLog(boolean openLog) {
		// LOG_MSG is assigned through the class, so the switch applies to LogUnit as a whole
		// rather than to this driver instance; the method always returns 0.
		LogUnit.LOG_MSG = openLog;
		return 0;
	}

	public void unRegUsbMonitor(){
		m_sm91Driver.unRegUsbMonitor();
	}

	/*
	 * Get the connection types and the number of connected devices
	 */
	public int tmfGetConnectedCOMports(int[] iType, int[] iActualNum) {
		return m_sm91Driver.getConnectedDeviceId(iType, iActualNum);
	}

	/*
	 * Select the device to connect by its id
	 */
	public int tmfSetCOMport(int iDeviceId) {
		return m_sm91Driver.setConnectDeviceId(iDeviceId);
	}

	/*
	 * Get the driver version
	 */
	public String tmfGetDriverVersion() {
		return MXVersion.strVersion;
	}

	/*
	 * Check the connection by reading the device version
	 */
	public int tmfIsDeviceConnected() {
		// Connection is judged by whether tmfGetDeviceVersion succeeds; the version text is
		// discarded and the status code is returned unchanged.
		int nRv = 0;

		// open device and get device version
		byte[] pVersion = new byte[128];
		nRv = tmfGetDeviceVersion(pVersion);

		return nRv;
	}

	/*
	 * Get the current device version
	 */
	public int tmfGetDeviceVersion(byte[] pVersion) {
		// Opens and closes the device itself, so callers that need the device afterwards, such as
		// tmfGetDeviceInfo, open it again.
		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			return nRv;
		}

		nRv = m_sm91Driver.zzGetDevVersion(pVersion);

		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Get the device resolution
	 */
	public int tmfGetDeviceDpi(int[] piDpix, int[] piDpiy) {
		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			return nRv;
		}

		nRv = m_sm91Driver.zzGetDevDpi(piDpix, piDpiy);

		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Get Device basic information
	 */
	public int tmfGetDeviceInfo(int[] pVandID, int[] pPid, int[] pIspid,
			int[] pSpverion, int[] pBinnum, int[] pSpsn) {
		int nRv = 0;

		// open device and get device version
		byte[] pVersion = new byte[128];
		// The version read opens and closes the device, and its text decides whether the device is
		// asked for its info at all.
		nRv = tmfGetDeviceVersion(pVersion);
		if (nRv != 0) {
			return nRv;
		}
		// The whole 128-byte buffer becomes the string, so trailing zero bytes end up as '\0'
		// characters in the last dash-separated part; the cleaning below strips them.
		String strVersion = new String(pVersion);
		String[] strs = strVersion.split("-");
		// A version such as A-SIGNED-V1.1.0 takes this branch: the device is not queried again,
		// and fixed identifiers are returned with only the serial slot derived from the version.
		if (strs.length > 2 && "SIGNED".equals(strs[1])) {
			String ver = strs[strs.length - 1];
			// convert V1.1.0 to 110
			ver = ver.toLowerCase().replace("v", "").replace(".", "")
					.replace("\0", "");
			// Stays -1 when the cleaned text is not a plain number; the parse failure is swallowed
			// and the method still returns 0.
			int v = -1;
			try {
				v = Integer.parseInt(ver);
			} catch (Exception e) {

			}
			// Only index 0 of each output array is written, so each needs at least one element.
			pVandID[0] = MXCommand.VENDORID;
			pPid[0] = MXCommand.PRODUCTID;
			pIspid[0] = 400;
			pSpverion[0] = 500;
			pBinnum[0] = 2005;
			pSpsn[0] = v;
			return nRv;
		}

		// Versions without SIGNED as the second of at least three parts fall back to asking the
		// device in a second open/close cycle.
		nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			return nRv;
		}

		nRv = m_sm91Driver.zzGetDevInfo(pVandID, pPid, pIspid, pSpverion,
				pBinnum, pSpsn);

		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Get the secure processor UUID
	 */
	public int tmfGetSecureProcessorUUID(byte[] pUUID) {
		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			return nRv;
		}

		nRv = m_sm91Driver.zzGetDevZ32UUID(pUUID);

		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Get the secure processor version
	 */
	public int tmfGetSecureProcessorVersion(byte[] pVersion) {
		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			return nRv;
		}

		nRv = m_sm91Driver.zzGetDevZ32Version(pVersion);

		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Get the device UUID (36 bytes) and serial number (14 bytes)
	 */
	public int tmfGetDeviceUniqueCode(byte[] byUUID, byte[] byuniquecode) {
		// Device replies land in 128-byte scratch buffers and only fixed prefixes are copied out,
		// so byUUID needs at least 36 elements and byuniquecode at least 14.
		byte[] pUUID = new byte[128];
		byte[] puniquecode = new byte[128];
		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			return nRv;
		}

		nRv = m_sm91Driver.zzGetDevUUID(pUUID);
		// On a failed UUID read the device is closed before returning, and byuniquecode is left
		// untouched.
		if (nRv != 0) {
			m_sm91Driver.zzCloseDev();
			return nRv;
		}
		for (int i = 0; i < 36; ++i) {
			byUUID[i] = pUUID[i];
		}

		nRv = m_sm91Driver.zzGetDevSerial(puniquecode);
		if (nRv != 0) {
			m_sm91Driver.zzCloseDev();
			return nRv;
		}
		for (int i = 0; i < 14; ++i) {
			byuniquecode[i] = puniquecode[i];
		}

		m_sm91Driver.zzCloseDev();
		return nRv;

	}

	/*
	 * @piTimeOut: timeout in ms, 0 waits without limit
	 * @piAreaThreshold: unused
	 * @pObserver: Capture image processing progress callback handler
	 * Collecting fingerprint image
	 */
	public int tmfCaptureFingerprint_bak(byte[] pImageData, int[] RetWidth,
			int[] RetHeight, int piTimeOut, int piAreaThreshold, Observer pObserver) {
		int nRv = 0;
		int resultImgArea = 0;
		// This one message object is refilled for types 6, 2, 3, 4 and 5, while the image goes in
		// its own message; an observer that keeps the reference sees later values, not the one it
		// was notified with.
		CallbackMessage message = new CallbackMessage();

		// The observer is registered only for this call and deleted on the exit paths, so
		// notifyDataChange messages reach it only while the capture runs.
		if (pObserver != null)
			addObserver(pObserver);
		nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			deleteObserver(pObserver);
			return nRv;
		}
		int nDevMode = -1;
		int[] pMode = new int[1];
		// Host-side capture needs the device to report mode 0; any other mode ends the call with
		// 39 before the lamp is touched.
		if ((nRv = m_sm91Driver.zzGetL0L1Mode(pMode)) != 0) {
			m_sm91Driver.zzCloseDev();
			deleteObserver(pObserver);

			return nRv;
		}
		nDevMode = pMode[0];
		if (nDevMode != 0) {
			m_sm91Driver.zzCloseDev();
			deleteObserver(pObserver);
			return 39;
		}
		// Open the lamp
		Calendar lampStart = Calendar.getInstance();
		// The lamp switch-on is timed and reported as a type 6 message before any frame is taken.
		nRv = m_sm91Driver.zzDevLampOnOff(1);
		Calendar end = Calendar.getInstance();
		long lampTime = end.getTimeInMillis() - lampStart.getTimeInMillis();
		if (nRv != 0) {
			m_sm91Driver.zzCloseDev();
			deleteObserver(pObserver);
			return nRv;
		} else {
			// lamp switching time
			message.setMessageType(6);
			message.setMessage(lampTime);
			this.notifyDataChange(pObserver, message);
		}

		// Cleared here so that a cancel left over from an earlier capture does not stop this one.
		m_bCancelGetImage = false;
		// The device waits at least 3000 ms for each image
		int iUpTimeOut = 3000;
		// Each upload waits at least 3000 ms: piTimeOut 1000 still gives each zzUpImage 3000 ms,
		// while piTimeOut 8000 gives 8000.
		if (piTimeOut > 3000)
			iUpTimeOut = piTimeOut;

		byte[] samplingdata1 = new byte[120000];
		byte[] samplingdata2 = new byte[120000];
		boolean bIsFirst = true; // First collected image as reference image
		int nFirstMeanVar = 0;
		int nSecondMeanVar = 0;
		int nCompare = -1;
		// Starts at -1 and is only updated when piTimeOut is non-zero, so with piTimeOut 0 the
		// test -1 <= 0 stays true and only a finger, a cancel or an error ends the loop.
		long lCostTime = -1;

		Calendar loopStart = Calendar.getInstance();
		// With piTimeOut 5000 the loop ends once more than 5000 ms have passed since loopStart,
		// and the check after the loop turns that into 41.
		while (!m_bCancelGetImage && lCostTime <= piTimeOut) {
			LogUnit.SendMsg("=============================");

			Calendar uploadStart = Calendar.getInstance();
			nRv = m_sm91Driver.zzUpImage(pImageData, RetWidth, RetHeight,
					iUpTimeOut);
			end = Calendar.getInstance();
			long uploadTime = end.getTimeInMillis() - uploadStart.getTimeInMillis();
			LogUnit.SendMsg("zzUpImage85 time:" + uploadTime + " ms");

			// An upload error leaves the loop with its code, which is returned unless the cancel
			// or timeout checks below replace it.
			if (nRv != 0) {
				LogUnit.SendMsg("==========break nRet=" + nRv);
				break;
			}

			// The first frame becomes the reference; continue skips the sleep and the elapsed-time
			// update, so the next upload starts at once.
			if (bIsFirst) {
				nFirstMeanVar = m_imgProcess.CalcFingerMeanVar(pImageData,
						RetWidth[0], RetHeight[0], 1);
				m_imgProcess.CalSamplingData(pImageData, RetWidth[0],
						RetHeight[0], samplingdata1);
				bIsFirst = false;
				continue;
			}

			// capture time
			message.setMessageType(2);
			message.setMessage(uploadTime);
			this.notifyDataChange(pObserver, message);

			Calendar areaStart = Calendar.getInstance();
			resultImgArea = m_imgProcess.ImgArea(pImageData, RetWidth[0],
					RetHeight[0]);
			end = Calendar.getInstance();
			long areaTime = end.getTimeInMillis() - areaStart.getTimeInMillis();
			LogUnit.SendMsg("ImgArea time:" + areaTime + " ms");

			// Area above 40 counts as a finger. Sampling and mean variance are taken here, before
			// ImgEnchance is run on the same buffer, so they describe the raw frame.
			if (resultImgArea > 40) { // finger
				m_imgProcess.CalSamplingData(pImageData, RetWidth[0],
						RetHeight[0], samplingdata2);
				nSecondMeanVar = m_imgProcess.CalcFingerMeanVar(pImageData,
						RetWidth[0], RetHeight[0], 1);
			}

			// image area
			message.setMessageType(3);
			message.setMessage(resultImgArea);
			this.notifyDataChange(pObserver, message);

			// image area time
			message.setMessageType(4);
			message.setMessage(areaTime);
			this.notifyDataChange(pObserver, message);

			Calendar enhanceStart = Calendar.getInstance();
			m_imgProcess.ImgEnchance(pImageData, RetWidth[0], RetHeight[0]);
			end = Calendar.getInstance();
			long enhanceTime = end.getTimeInMillis() - enhanceStart.getTimeInMillis();
			LogUnit.SendMsg("ImgEnchance time:" + enhanceTime + " ms");

			// enhance time
			message.setMessageType(5);
			message.setMessage(enhanceTime);
			this.notifyDataChange(pObserver, message);

			// Convert to picture information messages
			MXImage mxImage = new MXImage();
			mxImage.setWidth(RetWidth[0]);
			mxImage.setHeight(RetHeight[0]);
			mxImage.setImage(pImageData);

			CallbackMessage messageImage = new CallbackMessage();
			messageImage.setMessageType(1);
			messageImage.setMessage(mxImage);
			this.notifyDataChange(pObserver, messageImage);

			if (resultImgArea > 40) {
				// Compare with the reference image
				nCompare = nFirstMeanVar == 0 && nSecondMeanVar >= 2 ? 1
						: m_imgProcess.compareWithPreviousImage_zz(
								samplingdata1, samplingdata2, 576);
				break;
			}

			// Delay 10 millisecond
			SystemClock.sleep(10);

			Calendar now = Calendar.getInstance();
			if (piTimeOut != 0) {
				lCostTime = now.getTimeInMillis() - loopStart.getTimeInMillis();
			}
		}

		if (pObserver != null)
			deleteObserver(pObserver);

		// This runs before the timeout check, so when both hold, the timeout's 41 replaces the 38.
		if (m_bCancelGetImage)
			nRv = 38;

		if (lCostTime > piTimeOut)
			nRv = 41; // time out

		// nCompare stays -1 unless a finger frame was compared, so only a clean exit with a
		// matching pair of frames becomes 30.
		if (nRv == 0 && nCompare == 0) {
			// same image
			nRv = 30;
		}
		// Take one more image and keep it if its area is larger
		if (nRv == 0) {
			// The extra frame goes into its own buffer and replaces pImageData only when its area
			// beats the area measured in the loop; a failed upload here becomes the return code.
			byte[] pImageDataNew = new byte[120000];
			nRv = m_sm91Driver.zzUpImage(pImageDataNew, RetWidth,
					RetHeight, iUpTimeOut);
			if (nRv == 0
					&& m_imgProcess.ImgArea(pImageDataNew, RetWidth[0],
							RetHeight[0]) > resultImgArea) {
				// Copies width*height bytes (200 by 280 gives 56000). The copy is enhanced again
				// because the loop's enhancement was applied to the older frame.
				System.arraycopy(pImageDataNew, 0, pImageData, 0,
						RetWidth[0] * RetHeight[0]);
				m_imgProcess.ImgEnchance(pImageData, RetWidth[0], RetHeight[0]);
			}
		}

		// Every path that got past the lamp switch-on ends here, shutting down the sensor, then
		// the lamp, then the device.
		m_sm91Driver.zzDevSensorClose();
		m_sm91Driver.zzDevLampOnOff(0);
		m_sm91Driver.zzCloseDev();

		return nRv;

	}

	/**
	 * Capture a fingerprint image in L0 mode, optionally enhancing it.
	 * 
	 * @param pImageData
	 * @param RetWidth
	 * @param RetHeight
	 * @param piTimeOut
	 * @param piAreaThreshold unused
	 * @param enhance
	 * @param pObserver unused
	 * @return
	 */
	public int tmfCaptureFingerprint(byte[] pImageData, int[] RetWidth,
			int[] RetHeight, int piTimeOut, int piAreaThreshold,
			boolean enhance, Observer pObserver) {
		int nRv = 0;

		nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0)
			return nRv;
		int nDevMode = -1;
		int[] pMode = new int[1];
		if ((nRv = m_sm91Driver.zzGetL0L1Mode(pMode)) != 0) {
			m_sm91Driver.zzCloseDev();

			return nRv;
		}
		nDevMode = pMode[0];
		// Unlike the host-side loop, only mode 1 is refused here with 39; other modes go on to the
		// L0 capture.
		if (nDevMode == 1) {
			m_sm91Driver.zzCloseDev();
			return 39;
		}

		// Need to get the encryption mode, set up the authentication key
		int nMode = m_sm91Driver.zzGetEncryptModeAndSetKey();
		// A non-zero result from the key setup is returned as it is, after closing the device.
		if (nMode != 0) {
			m_sm91Driver.zzCloseDev();
			return nMode;
		}

		// gather
		nRv = m_sm91Driver.zzUpImageL0(pImageData, RetWidth, RetHeight,
				piTimeOut);
		// 38 is also the code the host-side loops return on cancel; in that case zzCancel is sent
		// to the device before the usual shutdown.
		if (nRv == 38) {
			m_sm91Driver.zzCancel();
		}

		// The lamp is not switched on this path; on failure and on success alike the sensor is
		// closed first, then the device.
		if (nRv != 0) {
			m_sm91Driver.zzDevSensorClose();
			m_sm91Driver.zzCloseDev();
			return nRv;
		}

		// Enhance the new image
		if (enhance)
			m_imgProcess.ImgEnchance(pImageData, RetWidth[0], RetHeight[0]);

		m_sm91Driver.zzDevSensorClose();
		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Collecting fingerprint image with enhancement
	 */
	public int tmfCaptureFingerprint(byte[] pImageData, int[] RetWidth,
			int[] RetHeight, int piTimeOut, int piAreaThreshold,
			Observer pObserver) {
		// Keeps the shorter signature and always enhances.
		return tmfCaptureFingerprint(pImageData, RetWidth, RetHeight, piTimeOut,
				piAreaThreshold, true, pObserver);
	}

	/*
	 * Cancel a running capture
	 */
	public void tmfCancelCapture() {

		// Stops the L0 upload through SM91Driver and sets the flag polled by the host-side loops,
		// so one call covers both capture paths.
		m_sm91Driver.cancelUpImageL0();
		m_bCancelGetImage = true;
	}

	/**
	 * Capture one image without any checks
	 * 
	 * @param pImageData
	 * @param RetWidth
	 * @param RetHeight
	 * @param piTimeOut
	 * @return
	 */
	public int tmfCaptureFingerFast(byte[] pImageData, int[] RetWidth,
			int[] RetHeight, int piTimeOut) {
		int nRv = 0;
		nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			return nRv;
		}

		// There is no mode check, lamp switch, sensor close or comparison: the raw frame from one
		// upload is returned with the upload's code.
		nRv = m_sm91Driver.zzUpImage(pImageData, RetWidth, RetHeight, piTimeOut);

		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Get random data from the device as session key
	 */
	public int tmfGenerateSessionKey(int iMode, byte[] pOutData, int[] pOutSize) {
		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			return nRv;
		}

		// As with the L0 capture, random data is requested only after the encryption mode and key
		// are set up.
		int nMode = m_sm91Driver.zzGetEncryptModeAndSetKey();
		if (nMode != 0) {
			m_sm91Driver.zzCloseDev();
			return nMode;
		}

		nRv = m_sm91Driver.zzGetRandomData(iMode, pOutData, pOutSize);

		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Convert raw image data to a Bitmap
	 * @RawData:Picture data
	 */
	public Bitmap Raw2Bimap(byte[] RawData, int width, int height) {
		// Pure conversion through ImageUnit; the device is not opened.
		return ImageUnit.Raw2Bimap(RawData, width, height);
	}

	/*
	 * Convert ISO image data to a Bitmap
	 * @IsoData:ISO picture data
	 */
	public Bitmap Iso2Bimap(byte[] IsoData) {
		return ImageUnit.Iso2Bimap(IsoData);
	}

	/*
	 * the lamp control
	 * @iMode: 0 off, 1 on
	 */
	public int tmfLampControl(int iMode) {
		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0)
			return nRv;

		nRv = m_sm91Driver.zzDevLampOnOff(iMode);

		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Set the device mode
	 */
	public int tmfSetDeviceMode(int mode) {
		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0)
			return nRv;

		nRv = m_sm91Driver.zzSetDevMode(mode);

		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Get the device mode
	 */
	public int tmfGetDeviceMode(int[] mode) {
		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0)
			return nRv;

		nRv = m_sm91Driver.zzGetDevMode(mode);

		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/**
	 * Base64-encode up to 2048 bytes on the device
	 * 
	 * @param pInData
	 * @param iInsize
	 * @param pOutData
	 * @param iOutsize
	 * @return
	 */

	public int tmfEnCodeBase64(byte[] pInData, int iInsize, byte[] pOutData,
			int[] iOutsize) {
		// Inputs above 2048 bytes are refused with 15 before the device is opened.
		if (iInsize > 2048)
			return 15;
		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			return nRv;
		}

		nRv = m_sm91Driver.zzBase64Encode(pInData, iInsize, pOutData, iOutsize);

		m_sm91Driver.zzCloseDev();

		return nRv;
	}

	/*
	 * Generate the digest of the input data
	 * @piType: digest type
	 * @pInData:Input data for need to digest
	 * @piInsize:
	 * @pOutData:Generated digest data
	 * @piOutsize:
	 * 
	 * Input over 2048 bytes is digested in Java after a device call with
	 * the first 2048 bytes.
	 */
	public int tmfGenerateDigest(byte piType, byte[] pInData, int piInsize,
			byte[] pOutData, int[] piOutsize) {
		int ret = m_sm91Driver.zzOpenDev();
		if (ret != 0) {
			return ret;
		}

		// Above 2048 bytes, the device is still asked to digest the first 2048 bytes, and a
		// failure there is returned; on success its output is overwritten by the Java digest.
		if (piInsize > 2048) {
			ret = m_sm91Driver.zzDigest(piType, pInData, 2048, pOutData,
					piOutsize);
			if (ret != 0) {
				m_sm91Driver.zzCloseDev();
				return ret;
			}
			// This place uses JAVA native digest
			byte[] pOutData1 = Digest.JAVADigest(pInData);
			// Digest.JAVADigest is given the whole pInData array and not piType, and pOutData must
			// hold its full result.
			piOutsize[0] = pOutData1.length;
			for (int i = 0; i < pOutData1.length; i++) {

				pOutData[i] = pOutData1[i];
			}
		} else
			ret = m_sm91Driver.zzDigest(piType, pInData, piInsize, pOutData,
					piOutsize);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/*************************************************************************************************************************************
	 * @brief AES-GCM encryption without padding. Input over 2048 bytes is
	 *        encrypted in Java after a device call with the first 2048 bytes.
	 *************************************************************************************************************************************/

	public int tmfAES_GCM_NOPADDING_Encryption(byte[] pSymmKey,
			int iSymmKeySize, byte[] pInData, int uInSize, byte[] pIv,
			int uIvSize, byte[] pAAD, int uAADlen, byte[] pOutData,
			int[] pOutSize) {
		int ret = m_sm91Driver.zzOpenDev();
		if (ret != 0)
			return ret;

		// For inputs over 2048 bytes, the device first encrypts the first 2048 bytes. Only if that
		// succeeds is the whole pInData encrypted on the host with the same key, IV and AAD, and
		// the host result replaces pOutData.
		if (uInSize > 2048) {
			ret = m_sm91Driver.zzAES_GCM_NOPADDING_Encryption(pSymmKey,
					iSymmKeySize, pInData, 2048, pIv, uIvSize, pAAD, uAADlen,
					pOutData, pOutSize);
			if (ret != 0) {
				m_sm91Driver.zzCloseDev();
				return ret;
			}
			// This place uses JAVA native encryption
			byte[] pOutData1 = null;
			// Host cipher exceptions are printed and mapped to 37 after closing the device.
			try {
				pOutData1 = Encrypt.encryptAES_GCM_NOPADDINGSessionKey(true,
						pSymmKey, pIv, pAAD, pInData);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				m_sm91Driver.zzCloseDev();
				return 37;
			} catch (InvalidCipherTextException e) {
				e.printStackTrace();
				m_sm91Driver.zzCloseDev();
				return 37;
			}

			// pOutSize and pOutData reflect only the host result, so pOutData must hold
			// pOutData1.length bytes.
			pOutSize[0] = pOutData1.length;
			for (int i = 0; i < pOutData1.length; i++) {
				pOutData[i] = pOutData1[i];
			}
		} else
			ret = m_sm91Driver.zzAES_GCM_NOPADDING_Encryption(pSymmKey,
					iSymmKeySize, pInData, uInSize, pIv, uIvSize, pAAD, uAADlen,
					pOutData, pOutSize);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	public int tmfAES_GCM_NOPADDING_Decryption(byte[] pSymmKey,
			int iSymmKeySize, byte[] pInData, int uInSize, byte[] pIv,
			int uIvSize, byte[] pAAD, int uAADlen, byte[] pOutData,
			int[] pOutSize) {
		int ret = m_sm91Driver.zzOpenDev();
		if (ret != 0)
			return ret;

		// As with encryption, inputs over 2048 bytes first go through a device call on the first
		// 2048 bytes, and a failure there is returned before the host decrypts the full input.
		if (uInSize > 2048) {
			ret = m_sm91Driver.zzAES_GCM_NOPADDING_Encryption(pSymmKey,
					iSymmKeySize, pInData, 2048, pIv, uIvSize, pAAD, uAADlen,
					pOutData, pOutSize);
			if (ret != 0) {
				m_sm91Driver.zzCloseDev();
				return ret;
			}
			// This place uses JAVA native decryption
			byte[] pOutData1 = null;
			try {

				// Copies exactly uInSize bytes, so the host cipher sees only the requested length
				// even when pInData is a larger buffer.
				byte[] pInData1 = new byte[uInSize];
				for (int i = 0; i < pInData1.length; i++)
					pInData1[i] = pInData[i];

				pOutData1 = Encrypt.encryptAES_GCM_NOPADDINGSessionKey(false,
						pSymmKey, pIv, pAAD, pInData1);
			} catch (IllegalStateException e) {
				e.printStackTrace();
				m_sm91Driver.zzCloseDev();
				return 37;
			} catch (InvalidCipherTextException e) {
				e.printStackTrace();
				m_sm91Driver.zzCloseDev();
				return 37;
			}

			pOutSize[0] = pOutData1.length;
			for (int i = 0; i < pOutData1.length; i++) {
				pOutData[i] = pOutData1[i];
			}
		} else
			ret = m_sm91Driver.zzAES_GCM_NOPADDING_Decryption(pSymmKey,
					iSymmKeySize, pInData, uInSize, pIv, uIvSize, pAAD, uAADlen,
					pOutData, pOutSize);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/*
	 * @brief Generate RSA key pair
	 * @bRsa2048Idx: key index
	 */
	public int tmfGenerateRSAKeyPair(byte bRsa2048Idx) {
		int ret = m_sm91Driver.zzOpenDev();
		if (ret != 0) {
			return ret;
		}

		ret = m_sm91Driver.zzGenRSAKeyPair(bRsa2048Idx);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/*
	 * @brief Get RSA public key
	 * @bRsa2048Idx: key index
	 */
	public int tmfGetRSAPublicKey(byte bRsa2048Idx, byte[] pOutData,
			int[] pOutSize) {

		int ret = m_sm91Driver.zzOpenDev();
		if (ret != 0) {
			return ret;
		}

		ret = m_sm91Driver.zzExportRSAPubKey(bRsa2048Idx, pOutData, pOutSize);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/*
	 * Sign data with RSA2048 and SHA256: the digest is prefixed with the
	 * DigestInfo header and signed on the device
	 */
	public int tmfDigitalSignatureRSA2048withSHA256(byte piType,
			byte[] pInData, int piInsize, byte[] pOutData, int[] piOutsize) {
		byte[] javaDigest = null;
		// Both working buffers are 256 bytes, so with the 19-byte prefix a digest must fit in 256
		// - 19 = 237 bytes.
		byte[] digest = new byte[256];
		int[] digestSize = new int[1];

		int ret = m_sm91Driver.zzOpenDev();
		if (ret != 0)
			return ret;

		// DER DigestInfo prefix for SHA-256 (19 bytes)
		byte[] digestInfoPrefix = { 0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86,
				0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04,
				0x20 };
		// Same split as tmfGenerateDigest: the device digest of the first 2048 bytes must succeed,
		// then the Java digest of the whole array replaces it.
		if (piInsize > 2048) {
			ret = m_sm91Driver.zzDigest(piType, pInData, 2048, digest,
					digestSize);
			if (ret != 0) {
				m_sm91Driver.zzCloseDev();
				return ret;
			}
			// This place uses JAVA native digest
			javaDigest = Digest.JAVADigest(pInData);
			digestSize[0] = javaDigest.length;
			for (int i = 0; i < javaDigest.length; i++)
				digest[i] = javaDigest[i];
		} else
			ret = m_sm91Driver.zzDigest(piType, pInData, piInsize, digest,
					digestSize);

		if (ret != 0) {
			m_sm91Driver.zzCloseDev();
			return ret;
		}
		byte[] digestInfo = new byte[256];
		// A 32-byte digest, for example, gives 19 + 32 = 51 bytes passed to zzSignData.
		int length = digestSize[0] + 19;

		// Add digest information prefix
		for (int i = 0; i < 19; i++)
			digestInfo[i] = digestInfoPrefix[i];

		// Directly behind the digest
		for (int i = 0; i < digestSize[0]; i++) {
			digestInfo[i + 19] = digest[i];
		}

		// No 245-byte limit is checked here, unlike tmfSignData; the length follows from the
		// digest size.
		ret = m_sm91Driver.zzSignData(piType, digestInfo, length,
				pOutData, piOutsize);

		if (ret != 0) {
			m_sm91Driver.zzCloseDev();
			return ret;
		}
		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/*
	 * zzSignData
	 * @piInsize: at most 245
	 */
	public int tmfSignData(byte piType, byte[] pInData, int piInsize,
			byte[] pOutData, int[] piOutsize) {
		// Larger inputs are refused with 15 before the device is opened.
		if (piInsize > 245)
			return 15;

		int ret = m_sm91Driver.zzOpenDev();
		if (ret != 0) {
			return ret;
		}

		ret = m_sm91Driver.zzSignData(piType, pInData, piInsize, pOutData,
				piOutsize);

		if (ret != 0) {
			m_sm91Driver.zzCloseDev();
			return ret;
		}

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/***********************************************************
	 * Decrypt data with the device private key
	 ***********************************************************/
	public int mxRSAPriKeyDecrypt(byte bParm2Exe, byte[] bInData,
			int nInDataLen, byte[] pOut, int[] nOutdatalen) {

		int ret = m_sm91Driver.zzOpenDev();
		if (ret != 0)
			return ret;

		ret = m_sm91Driver.zzRSAPriKeyDecrypt(bParm2Exe, bInData, nInDataLen,
				pOut, nOutdatalen);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/**************************************************************
	 * Encrypt data with the device private key
	 **************************************************************/
	public int mxRSAPriKeyEncrypt(byte bParm2Exe, byte[] bInData, int nInDataLen,
			byte[] pOut, int[] nOutdatalen) {

		int ret = m_sm91Driver.zzOpenDev();
		if (ret != 0)
			return ret;

		ret = m_sm91Driver.zzRSAPriKeyEncrypt(bParm2Exe, bInData, nInDataLen,
				pOut, nOutdatalen);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/**************************************************************
	 * @brief 通过主机公钥加密.
	 * @pPublicKeyData:一个完整的公钥证书
	 * @pInData:需要加密的数据
	 * @nInDataLen:数据的大小
	 * @pOut:输出的加密后的数据
	 * @nOutdatalen:加密后数据的大小
	 **************************************************************/
	public int tmfAsymmetricEncryptionRSA(byte bExponent, byte[] pPublicKeyData,
			int nPublicKeyDataSize, byte[] pInData, int nInDataLen, byte[] pOut,
			int[] nOutdatalen) {

		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		// The certificate and data are handed to the device, which does the encryption.
		ret = m_sm91Driver.zzExtPubKeyEn(pPublicKeyData, nPublicKeyDataSize,
				pInData, nInDataLen, pOut, nOutdatalen);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/**************************************************************
	 * @brief 通过主机公钥加密.
	 * @pPublicKeyData:PEM编码的公钥证书
	 * @pInData:需要加密的数据(最大245个字节)
	 * @nInDataLen:数据的大小(最大245个字节)
	 * @pOut:输出的加密后的数据
	 * @nOutdatalen:加密后数据的大小
	 **************************************************************/
	public int tmfAsymmetricEncryptionX509(byte bExponent, byte[] pPublicKeyData,
			int nPublicKeyDataSize, byte[] pInData, int nInDataLen, byte[] pOut,
			int[] nOutdatalen) {

		// This is checked before any device access, so oversize input returns 15 even when no
		// device is connected.
		if (nInDataLen > 245)
			return 15;

		// The device is only checked for presence, by a version read that opens and closes it; the
		// encryption itself runs on the host through RSAEncrypt.
		int nRv = tmfIsDeviceConnected();
		if (nRv != 0)
			return nRv;

		nRv = RSAEncrypt.encryptX509(pPublicKeyData, nPublicKeyDataSize,
				pInData, nInDataLen, pOut, nOutdatalen);

		return nRv;
	}

	/*
	 * Write a file to the device
	 * @bId: file id; ids above 10 are shifted down by 7
	 * @nInDataLen: data length, at most 4096 bytes
	 * @bInData: data
	 */
	public int tmfWriteFiletoDevice(byte bId, byte[] bInData, int nInDataLen) {

		// The 4096 limit is checked before opening; a delete passes 0 with null data and so always
		// gets past it.
		if (nInDataLen > 4096) {
			return 15;
		}

		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		// Ids 11 to 127 are lowered by 7, so 12 becomes 5; bId is a signed byte, so negative ids
		// pass unchanged.
		if (bId > 10)
			bId = (byte) (bId - 7);
		ret = m_sm91Driver.zzImportCertificate(bId, bInData, nInDataLen);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/*
	 * Delete a file by writing empty data
	 * @bId file id
	 */
	public int tmfDeleteFileFromDevice(byte bId) {

		// Deleting is a zero-length write with null data, through the same id mapping.
		return tmfWriteFiletoDevice(bId, null, 0);
	}

	/*
	 * @bId file id
	 * @pRecv:File data
	 * @pLenth:File length
	 * Read a file from the device
	 */
	public int tmfReadFilefromDevice(byte bId, byte[] pRecv, int[] pLenth) {

		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		// Uses the same id mapping as tmfWriteFiletoDevice, so a file written under id 12 is read
		// back under id 12.
		if (bId > 10)
			bId = (byte) (bId - 7);
		ret = m_sm91Driver.zzExportCertificate(bId, pRecv, pLenth);

		m_sm91Driver.zzCloseDev();

		if (ret != 0)
			return ret;

		// An empty file is reported as 166 even though the device call succeeded; the device is
		// already closed by then.
		if (pLenth[0] == 0) {
			ret = 166;
		}
		return ret;
	}

	/**********************************************************************
	 * @brief to view the data location
	 * @bIndex 读取数据的LOC的索引，范围为1~128
	 * @pData 读取信息的存放地址
	 * @piLength 读取信息的大小
	 **********************************************************************/
	public int tmfReadData(int iLocationIndex, byte[] pData, int[] piLength) {

		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		// The index is checked after opening, so the device is closed before 206 is returned. The
		// range 1..128 feeds the later byte cast, where 128 becomes -128.
		if (iLocationIndex > 128 || iLocationIndex <= 0) {
			m_sm91Driver.zzCloseDev();
			return 206;
		}
		ret = m_sm91Driver.zzReadLocationData((byte) iLocationIndex, pData,
				piLength);

		m_sm91Driver.zzCloseDev();

		if (ret != 0)
			return ret;

		// Zero bytes read is reported as 207 rather than success.
		if (piLength[0] == 0) {
			ret = 207;
		}
		return ret;
	}

	/**********************************************************************
	 * @brief write the data into locations
	 * @bIndex:Writes the LOC to write the index of the data, the range of 1 ~
	 *                  128
	 * @pData: The data to be written an address
	 * @iLength: Data length to write
	 **********************************************************************/
	public int tmfWriteData(int iLocationIndex, byte[] pData, int iLength) {

		// The 2048 limit is checked before opening; a delete passes 0 and null, so it always gets
		// past this check.
		if (iLength > 2048) {
			return 15;
		}

		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		if (iLocationIndex > 128 || iLocationIndex <= 0) {
			m_sm91Driver.zzCloseDev();
			return 206;
		}

		ret = m_sm91Driver.zzWriteLocationData((byte) iLocationIndex, pData,
				iLength);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/**********************************************************************
	 * @brief to clear the data location
	 * @bIndex: index of the data to clear, range 1 ~ 128
	 */
	public int tmfDeleteData(int iLocationIndex) {
		// Clears a location by writing zero bytes with null data, through the same index check.
		return tmfWriteData(iLocationIndex, null, 0);
	}

	/*
	 * Set the USB data transmission encryption mode
	 */
	public int tmfSetUSBEncryption(int b2Exe) {

		// b2Exe is passed straight to zzSetEncryptMode; the L0 capture and the session key call
		// query the mode through zzGetEncryptModeAndSetKey.
		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		ret = m_sm91Driver.zzSetEncryptMode(b2Exe);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/*
	 * Return encryption methods
	 */
	public int tmfGetUSBEncryption(int[] b2Exe) {

		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		ret = m_sm91Driver.zzGetEncryptMode(b2Exe);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	/****************************************************************
	 * @brief Get the product public key
	 * @pPublicKeyData: public key data
	 * @pLenth: length of the public key data
	 ****************************************************************/

	public int tmpGetProductPublicKey(byte[] pPublicKeyData, int[] pLenth) {

		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		ret = m_sm91Driver.zzGetProductPublicKey(pPublicKeyData, pLenth);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	public int tmpSetRC4Key() {

		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		ret = m_sm91Driver.zzSetRC4Key();

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	public int tmfGetFMRL0(byte[] pFMRData, int[] pFMRLen, int iIndex) {

		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		ret = m_sm91Driver.GetTzFromEquip(pFMRData, pFMRLen, iIndex);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	public int tmfCaptureFingerprintwithThreshold(byte[] pImageData,
			int[] RetWidth, int[] RetHeight, int piTimeOut,
			int piAreaThreshold, int iThreshold, Observer pObserver) {
		// Always enhances.
		return tmfCaptureFingerprintwithThreshold(pImageData, RetWidth,
				RetHeight, piTimeOut, piAreaThreshold, iThreshold, true,
				pObserver);
	}

	/*
	 * Capture an image, check that a finger was placed on an empty sensor and
	 * check the feature quality of the converted 256x330 image
	 */
	public int nprCaptureFingerprint(byte[] pImageData, int[] RetWidth,
			int[] RetHeight, int piTimeOut, int iThreshold) {
		// Thresholds outside 1..99 become 1: 0 or 150 give 1, and 50 stays 50.
		int nThreshold = iThreshold < 100 && iThreshold > 0 ? iThreshold : 1;
		// Non-zero timeouts below 3000 ms are raised to 3000, and 0 keeps meaning no limit; the
		// same value is also each upload's wait.
		if (piTimeOut < 3000 && piTimeOut != 0)
			piTimeOut = 3000;
		int[] piDpix = new int[1];
		int[] piDpiy = new int[1];
		int[] piShiftX = new int[1];
		int[] piShiftY = new int[1];

		int nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0)
			return nRv;

		// Resolution and image shift are read once up front, because every 200x280 to 256x330
		// conversion below needs them.
		nRv = m_sm91Driver.zzGetDevDpi(piDpix, piDpiy);
		if (nRv != 0) {
			m_sm91Driver.zzCloseDev();
			return nRv;
		}

		nRv = m_sm91Driver.zzGetDevImageShift(piShiftX, piShiftY);
		if (nRv != 0) {
			m_sm91Driver.zzCloseDev();
			return nRv;
		}

		// Open the lamp
		nRv = m_sm91Driver.zzDevLampOnOff(1);
		if (nRv != 0) {
			m_sm91Driver.zzCloseDev();
			return nRv;
		}

		byte[] samplingdata1 = new byte[120000];
		byte[] samplingdata2 = new byte[120000];
		byte[] pConvertImage = new byte[120000];
		byte[] pFeature1 = new byte[1024];
		byte[] pFeature2 = new byte[2014];
		int[] piAreaOut1 = new int[1];
		int[] piAreaOut2 = new int[1];
		long lStart = System.currentTimeMillis();
		m_bCancelGetImage = false;
		// Starts at -1 and is only updated in the second stage, after a frame without a finger.
		long lCostTime = -1;
		// Wait for an empty sensor before accepting a finger
		boolean bIsFirst = true;
		// With piTimeOut 0 the loop has no time limit; otherwise it runs while lCostTime has not
		// passed piTimeOut.
		while (!m_bCancelGetImage && (lCostTime <= piTimeOut || piTimeOut == 0)) {
			nRv = m_sm91Driver.zzUpImage(pImageData, RetWidth, RetHeight,
					piTimeOut);
			if (nRv != 0)
				break;

			// First stage: every frame is resampled into samplingdata1, so the reference is the
			// last frame seen before the stage ends.
			if (bIsFirst) {
				m_imgProcess.CalSamplingData(pImageData, RetWidth[0],
						RetHeight[0], samplingdata1);
				// 56000 bytes is one 200x280 frame. It is copied out so that converting it into
				// 256 x 330 = 84480 bytes of pConvertImage leaves pImageData as uploaded.
				System.arraycopy(pImageData, 0, pConvertImage, 0, 56000);
				m_imgProcess.converImg200X280_256X330(pConvertImage, piDpix[0],
						piDpiy[0], piShiftX[0], piShiftY[0]);
				// When extraction succeeds but byte 26 of the features is 20 or less, or
				// extraction fails and the mean value is above 10, the first stage simply repeats.
				if (ISOANSI4INDIA256x330.zzGetTz256x330_ISO(pConvertImage,
						pFeature1) == 1) {
					// A finger is already on the sensor
					if (pFeature1[26] > 20) {
						nRv = 30;
						break;
					}
				} else if (m_imgProcess.CalcFingerMeanValue(pConvertImage, 256,
						330) <= 10) {
					// Extraction failed and the mean value is 10 or less, so the sensor counts as
					// empty. The first stage neither sleeps nor updates lCostTime, so its wait
					// ends only by this, a cancel, an upload error or code 30.
					bIsFirst = false;
				}
			} else {
				// Second stage: area above 40 is a finger. Any finger frame not accepted below
				// ends the capture with 30, including one the comparison does not mark as 1.
				if (m_imgProcess.ImgArea_new(pImageData, RetWidth[0],
						RetHeight[0], true, piAreaOut2, piAreaOut1) > 40) {
					m_imgProcess.CalSamplingData(pImageData, RetWidth[0],
							RetHeight[0], samplingdata2);
					// Only a result of 1 goes on; the reference is the empty frame kept from the
					// first stage.
					if (m_imgProcess.compareWithPreviousImage_zzWithThreshold(
							samplingdata1, samplingdata2, RetWidth[0],
							RetHeight[0], 576, nThreshold) == 1) {
						System.arraycopy(pImageData, 0, pConvertImage, 0, 56000);
						m_imgProcess.converImg200X280_256X330(pConvertImage,
								piDpix[0], piDpiy[0], piShiftX[0], piShiftY[0]);
						// The converted frame must reach area 85, or else have piAreaOut2[0] at
						// least 180 and piAreaOut1[0] at most 15.
						if (m_imgProcess.ImgArea_new(pConvertImage, 256, 330,
								true, piAreaOut2, piAreaOut1) >= 85
								|| piAreaOut2[0] >= 180 && piAreaOut1[0] <= 15) {
							// A converted frame whose features extract with byte 26 at most 30 is
							// retried through continue, which skips the sleep and time update;
							// otherwise the loop ends with nRv 0.
							if (ISOANSI4INDIA256x330.zzGetTz256x330_ISO(
									pConvertImage, pFeature1) == 1
									&& pFeature1[26] <= 30) {
								continue;
							}
							break;
						}
					}
					nRv = 30;
					break;
				}
				// Delay 10 millisecond
				SystemClock.sleep(10);
				// Measured from lStart, which precedes the first stage, so time spent waiting for
				// an empty sensor counts toward the timeout once the second stage begins.
				lCostTime = System.currentTimeMillis() - lStart;
			}
		}

		// Cancel wins over timeout here, and a timeout is only reported for a non-zero piTimeOut.
		if (m_bCancelGetImage) {
			nRv = 38;
		} else if (piTimeOut != 0 && lCostTime > piTimeOut) {
			nRv = 41; // time out
		} else if (nRv == 0) {
			// On a clean exit, exposure adjustment is switched on and one more frame is taken.
			// That frame alone decides the result, and exposure is switched back off only on the
			// paths that return the adjustment or upload code.
			int nAdjRv = m_sm91Driver.zzAdjExpOnOff(1);
			if (nAdjRv == 0) {
				nAdjRv = m_sm91Driver.zzUpImage(pImageData, RetWidth,
						RetHeight, piTimeOut);
				if (nAdjRv == 0) {
					System.arraycopy(pImageData, 0, pConvertImage, 0, 56000);
					// nArea is measured on the raw 200x280 frame before conversion, for the
					// fallback check further down.
					int nArea = m_imgProcess.ImgArea_new(pConvertImage,
							RetWidth[0], RetHeight[0], true, piAreaOut2,
							piAreaOut1);
					m_imgProcess.converImg200X280_256X330(pConvertImage,
							piDpix[0], piDpiy[0], piShiftX[0], piShiftY[0]);
					// Same area rule as in the loop; a converted frame that fails it gives 30.
					if (m_imgProcess.ImgArea_new(pConvertImage, 256, 330,
							true, piAreaOut2, piAreaOut1) < 85
							&& (piAreaOut2[0] < 180 || piAreaOut1[0] > 15)) {
						nRv = 30;
					} else if (ISOANSI4INDIA256x330.zzGetTz256x330_ISO(
							pConvertImage, pFeature2) == 1) {
						// The byte is taken from pFeature1, filled in the loop, while pFeature2
						// holds this frame's features.
						byte bQuality = pFeature1[26];
						nRv = 30;
						// Accepted when that byte exceeds 30 and either judgeFeature does not
						// return 1 or both bytes sum to 60 or more (35 and 25, for example);
						// otherwise the result stays 30.
						if (bQuality > 30
								&& (m_imgProcess.judgeFeature(pFeature1,
										pFeature2) != 1 || pFeature1[26]
										+ pFeature2[26] >= 60)) {
							m_sm91Driver.zzAdjExpOnOff(0);
							nRv = nAdjRv;
						}
					} else {
						nRv = 30;
						// Without extractable features, the frame is still accepted if its raw
						// area is 15 or less or the converted frame's mean variance is at least 8.
						if (nArea <= 15
								|| m_imgProcess.CalcFingerMeanVar(pConvertImage,
										256, 330, 1) >= 8) {
							m_sm91Driver.zzAdjExpOnOff(0);
							nRv = nAdjRv;
						}
					}
				} else {
					// A failed upload turns exposure off and returns the upload's code.
					m_sm91Driver.zzAdjExpOnOff(0);
					nRv = nAdjRv;
				}
			} else {
				// If exposure adjustment cannot be switched on, its code is returned.
				nRv = nAdjRv;
			}
		}

		// Every exit after the lamp came on ends here with the sensor, lamp and device shut down.
		m_sm91Driver.zzDevSensorClose();
		m_sm91Driver.zzDevLampOnOff(0);
		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/*
	 * Collecting fingerprint image and compare it with a reference image
	 * using the given threshold
	 * @iThreshold: 1 ~ 99, other values use 1
	 */
	public int tmfCaptureFingerprintwithThreshold(byte[] pImageData,
			int[] RetWidth, int[] RetHeight, int piTimeOut,
			int piAreaThreshold, int iThreshold, boolean enhance,
			Observer pObserver) {
		// Out-of-range thresholds fall back to 1, as in nprCaptureFingerprint.
		if (iThreshold >= 100 || iThreshold <= 0)
			iThreshold = 1;
		int nRv = 0;
		CallbackMessage message = new CallbackMessage();

		if (pObserver != null)
			addObserver(pObserver);
		// No L0/L1 mode check is made here, unlike tmfCaptureFingerprint_bak.
		nRv = m_sm91Driver.zzOpenDev();
		if (nRv != 0) {
			deleteObserver(pObserver);
			return nRv;
		}

		// Open the lamp
		Calendar lampStart = Calendar.getInstance();
		nRv = m_sm91Driver.zzDevLampOnOff(1);
		Calendar end = Calendar.getInstance();
		long lampTime = end.getTimeInMillis() - lampStart.getTimeInMillis();
		if (nRv != 0) {
			m_sm91Driver.zzCloseDev();
			deleteObserver(pObserver);
			return nRv;
		}
		// lamp switching time
		message.setMessageType(6);
		message.setMessage(lampTime);
		this.notifyDataChange(pObserver, message);

		m_bCancelGetImage = false;
		// The device waits at least 3000 ms for each image
		int iUpTimeOut;
		// Each upload waits the larger of piTimeOut and 3000 ms.
		if (piTimeOut > 3000)
			iUpTimeOut = piTimeOut;
		else
			iUpTimeOut = 3000;

		byte[] samplingdata1 = new byte[120000];
		byte[] samplingdata2 = new byte[120000];
		long lCostTime = -1;
		Calendar loopStart = Calendar.getInstance();
		boolean bIsFirst = true; // First collected image as reference image
		int resultImgArea = 0;
		int nCompare = -1;
		while (!m_bCancelGetImage && lCostTime <= piTimeOut) {
			LogUnit.SendMsg("=============================");

			Calendar uploadStart = Calendar.getInstance();
			nRv = m_sm91Driver.zzUpImage(pImageData, RetWidth, RetHeight,
					iUpTimeOut);
			end = Calendar.getInstance();
			long uploadTime = end.getTimeInMillis() - uploadStart.getTimeInMillis();
			LogUnit.SendMsg("zzUpImage85 time:" + uploadTime + " ms");

			if (nRv != 0) {
				LogUnit.SendMsg("==========break nRet=" + nRv);
				break;
			}

			if (bIsFirst) {
				m_imgProcess.CalcFingerMeanVar(pImageData, RetWidth[0],
						RetHeight[0], 1);
				m_imgProcess.CalSamplingData(pImageData, RetWidth[0],
						RetHeight[0], samplingdata1);
				bIsFirst = false;
				continue;
			}

			// capture time
			message.setMessageType(2);
			message.setMessage(uploadTime);
			this.notifyDataChange(pObserver, message);

			Calendar areaStart = Calendar.getInstance();
			resultImgArea = m_imgProcess.ImgArea(pImageData, RetWidth[0],
					RetHeight[0]);
			end = Calendar.getInstance();
			long areaTime = end.getTimeInMillis() - areaStart.getTimeInMillis();
			LogUnit.SendMsg("ImgArea time:" + areaTime + " ms");

			if (resultImgArea > 40) { // finger
				m_imgProcess.CalSamplingData(pImageData, RetWidth[0],
						RetHeight[0], samplingdata2);
				m_imgProcess.CalcFingerMeanVar(pImageData, RetWidth[0],
						RetHeight[0], 1);
			}

			// image area
			message.setMessageType(3);
			message.setMessage(resultImgArea);
			this.notifyDataChange(pObserver, message);

			// image area time
			message.setMessageType(4);
			message.setMessage(areaTime);
			this.notifyDataChange(pObserver, message);

			// With enhance false, no type 5 or type 1 message is sent, so observers see only the
			// timing and area messages for each frame.
			if (enhance) {
				Calendar enhanceStart = Calendar.getInstance();
				m_imgProcess.ImgEnchance(pImageData, RetWidth[0], RetHeight[0]);
				end = Calendar.getInstance();
				long enhanceTime = end.getTimeInMillis()
						- enhanceStart.getTimeInMillis();
				LogUnit.SendMsg("ImgEnchance time:" + enhanceTime + " ms");

				// enhance time
				message.setMessageType(5);
				message.setMessage(enhanceTime);
				this.notifyDataChange(pObserver, message);

				// Convert to picture information messages
				MXImage mxImage = new MXImage();
				mxImage.setWidth(RetWidth[0]);
				mxImage.setHeight(RetHeight[0]);
				mxImage.setImage(pImageData);

				CallbackMessage messageImage = new CallbackMessage();
				messageImage.setMessageType(1);
				messageImage.setMessage(mxImage);
				this.notifyDataChange(pObserver, messageImage);
			}

			if (resultImgArea > 40) {
				// Compare with the reference image
				nCompare = m_imgProcess.compareWithPreviousImage_zzWithThreshold(
						samplingdata1, samplingdata2, RetWidth[0],
						RetHeight[0], 576, iThreshold);
				break;
			}

			// Delay 10 millisecond
			SystemClock.sleep(10);

			Calendar now = Calendar.getInstance();
			if (piTimeOut != 0) {
				lCostTime = now.getTimeInMillis() - loopStart.getTimeInMillis();
			}
		}

		if (pObserver != null)
			deleteObserver(pObserver);

		// Unlike tmfCaptureFingerprint_bak, cancel is checked first and returns 38 directly, so it
		// wins over a timeout.
		if (m_bCancelGetImage) {
			m_sm91Driver.zzDevSensorClose();
			m_sm91Driver.zzDevLampOnOff(0);
			m_sm91Driver.zzCloseDev();
			return 38;
		}

		if (lCostTime > piTimeOut) {
			// time out
			m_sm91Driver.zzDevSensorClose();
			m_sm91Driver.zzDevLampOnOff(0);
			m_sm91Driver.zzCloseDev();
			return 41;
		}

		if (nRv == 0 && nCompare == 0) {
			// same image
			m_sm91Driver.zzDevSensorClose();
			m_sm91Driver.zzDevLampOnOff(0);
			m_sm91Driver.zzCloseDev();
			return 30;
		}

		// Take one more image and keep it if its area is larger
		if (nRv == 0) {
			// The extra frame is taken with exposure adjustment on. The return value is the
			// switch-off result, so a failed or smaller extra frame still returns 0 when switching
			// back succeeds.
			nRv = m_sm91Driver.zzAdjExpOnOff(1);
			if (nRv == 0) {
				byte[] pImageDataNew = new byte[120000];
				if (m_sm91Driver.zzUpImage(pImageDataNew, RetWidth, RetHeight,
						iUpTimeOut) == 0
						&& m_imgProcess.ImgArea(pImageDataNew, RetWidth[0],
								RetHeight[0]) > resultImgArea) {
					// Replaces only the first width*height bytes of pImageData.
					System.arraycopy(pImageDataNew, 0, pImageData, 0,
							RetWidth[0] * RetHeight[0]);
					if (enhance)
						m_imgProcess.ImgEnchance(pImageData, RetWidth[0],
								RetHeight[0]);
				}
				nRv = m_sm91Driver.zzAdjExpOnOff(0);
			}
		}

		m_sm91Driver.zzDevSensorClose();
		m_sm91Driver.zzDevLampOnOff(0);
		m_sm91Driver.zzCloseDev();
		return nRv;
	}

	/**
	 * Opens and closes the device around SetResValue, so tmfGetImageWithThresholdEmbedded can call
	 * it before a capture opens the device again.
	 */
	public int mxSetResValue(byte bValue) {

		int ret = m_sm91Driver.zzOpenDev();

		if (ret != 0)
			return ret;

		ret = m_sm91Driver.SetResValue(bValue);

		m_sm91Driver.zzCloseDev();
		return ret;
	}

	public int tmfGetImageWithThresholdEmbedded(byte[] pImageData,
			int[] RetWidth, int[] RetHeight, int piTimeOut, int iThreshold,
			Observer pObserver) {
		return tmfGetImageWithThresholdEmbedded(pImageData, RetWidth,
				RetHeight, piTimeOut, iThreshold, true, pObserver);
	}

	/*
	 * Use the threshold on the device if it accepts it, otherwise compare
	 * the images on the host
	 */
	public int tmfGetImageWithThresholdEmbedded(byte[] pImageData,
			int[] RetWidth, int[] RetHeight, int piTimeOut, int iThreshold,
			boolean enhance, Observer pObserver) {
		// When the device accepts the value (0), the L0 capture is used; otherwise the host
		// compares frames with iThreshold. The byte cast keeps only the low 8 bits, so 300 becomes
		// 44.
		if (mxSetResValue((byte) iThreshold) == 0)
			return tmfCaptureFingerprint(pImageData, RetWidth, RetHeight,
					piTimeOut, 0, enhance, pObserver);
		return tmfCaptureFingerprintwithThreshold(pImageData, RetWidth,
				RetHeight, piTimeOut, 0, iThreshold, enhance, pObserver);
	}

	private boolean isNprDevice(int w, int h) {
		// True only for a 200 by 280 frame, the size that the 56000-byte copies in
		// nprCaptureFingerprint take.
		return w == 200 && h == 280;
	}
}
