/*
 * Wraps the card reader's native library as static methods. Each call names a serial port and baud
 * rate, writes its results into arrays that the caller allocates, and returns an int status.
 * Single-element int[] or short[] arguments carry lengths back out. The classes in the impl
 * packages reach the reader only through these methods.
 */
package com.zz.api;

public class CardDriverAPI {
	public static final int ERR_CARD_SW3_OK = 0x00;
	public static final int ERR_CARD_SW3_WRONG = 0x01;
	public static final int ERR_CARD_SW3_MULTICARD = 0x02;

	public static final int ERR_FIND_CARD_TIMEOUT = 0x03;
	
	/**
	 * The status constants fall into two ranges, 0x00 to 0x03 and -100 to -104, so a caller can
	 * tell the two groups apart by sign.
	 */
	public static final int ERR_PARAM_INVALID = -100;
	public static final int ERR_PORT_OPEN_FAIL =  -101;
	public static final int ERR_SEND_DATA_FAIL = -102;
	public static final int ERR_WAIT_TIME_OUT = -103;
	public static final int ERR_RECV_DATA_FAIL = -104;

	static {
		// The library loads once, when the class is initialized. An UnsatisfiedLinkError is only
		// printed, so the class still loads, and the failure shows up later as an
		// UnsatisfiedLinkError from whichever native method is called first.
		try {
			System.loadLibrary("NonCardReader_zz");
		} catch (UnsatisfiedLinkError e) {
			System.out.println(e.getMessage());
		}
	}


	public native static int GetSAMVersion(String portName, int baudrate, byte[] samVersion, byte[] pErrMsg);

	public native static int ResetSAM(String portName, int baudrate, byte[] pErrMsg);


	public native static int GetSAMStatus(String portName, int baudrate, byte[] pErrMsg);

	public native static int GetSAMID(String portName, int baudrate, byte[] hexSAMID, byte[] pErrMsg);

	public native static int GetSAMIDToStr(String portName, int baudrate, byte[] strSAMID, byte[] pErrMsg);

	/**
	 * Fills three buffers and writes each length into element 0 of its paired int[].
	 * IDCardDeviceImpl passes 256-, 1024- and 1024-byte buffers, and the Java side never checks
	 * these lengths against the buffers.
	 */
	public native static int ReadBaseFPMsg(String portName, int baudrate, boolean withPhoto, int timeOut,
			byte[] baseMsgDecode, int[] baseMsgLen, byte[] photoFPMsgDecode, int[] photoMsgLen, byte[] fpMsgDecode, int[] fpMsgLen,
			byte[] pErrMsg);


	public native static int GetIDCardUid(String portName, int baudrate, byte[] hexCardID, byte[] pErrMsg);

	
	
	
	
	public native static int PowerOn(String portName, int baudrate, byte[] repData, short[] repDataLen, byte[] pErrMsg);

	public native static int PowerOff(String portName, int baudrate, byte[] pErrMsg);


	/**
	 * The command length travels as a short beside the command bytes, and the reply length comes
	 * back in repDataLen[0].
	 */
	public native static int ExecApduCmd(String portName, int baudrate, byte[] hexCmd, short hexCmdLen, byte[] repData, short[] repDataLen, byte[] pErrMsg); 
	

	public native static int CardActive(String portName, int baudrate, byte[] powerOnMsg, short[] powerOnMsgLen, byte[] pErrMsg);


	public native static int AuthSecretKey(String portName, int baudrate, byte chSecret, byte byBlockNo, byte[] byKey, byte[] pErrMsg);

	public native static int ReadBlock(String portName, int baudrate, byte byBlockNo, byte[] szReadData, byte[] pErrMsg);


	public native static int WriteBlock(String portName, int baudrate, byte byBlockNo, byte[] cszBlockDataBuf, byte[] pErrMsg);

	public native static int InitWallet(String portName, int baudrate, byte byBlockNo, byte[] szWalletVal, byte[] pErrMsg);

	public native static int ReadWallet(String portName, int baudrate, byte byBlockNo, byte[] szWalletVal, byte[] pErrMsg);

	public native static int AddWallet(String portName, int baudrate, byte byBlockNo, byte[] szIncrementVal, byte[] pErrMsg);

	public native static int MinusWallet(String portName, int baudrate, byte byBlockNo, byte[] szDamperVal, byte[] pErrMsg);
}
