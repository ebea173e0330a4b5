/*
 * Declares an identity card reader. Its SAM, raw-read and UID calls take a port and baud rate and
 * fill caller arrays. readIDCard stores a card inside the implementation. The parameterless
 * getters return fields of that stored card, with int results used as status codes or lengths.
 */
package com.zz.impl.idcard;

import android.graphics.Bitmap;

public interface IDCardInterface {

	public int getSAMVersion(String portName, int baudrate, byte[] samVersion, byte[] message);
	public int resetSAM	(String portName, int baudrate, byte[] message);
	public int getSAMStatus(String portName, int baudrate, byte[] message);
	public int getSAMID(String portName, int baudrate, byte[] hexSAMID, byte[] message);
	public int getSAMIDToStr(String portName, int baudrate, byte[] strSAMID, byte[] message);
	public int readBaseFPMsg(String portName, int baudrate, boolean bNeedFP, 
									int timeOut, byte[] textData, int[] textDataLen, byte[] photoData, int[] photoDataLen, 
									byte[] fingerData, int[] fingerDataLen, byte[] message);
	/**
	 * In IDCardDeviceImpl the getters below depend on this call having returned 0. A failed call
	 * leaves the previous card's data in place.
	 */
	public int readIDCard(String portName, int baudrate, boolean needFP, int timeOut, byte[] message);
	
	public int getIDCardType();
	public int getTxtLen();
	public int getPhotoLen();
	public int getFingerLen();
	
	public String getName();
	public String getEnglishName();
	public String getSex();
	public String getNation();
	public String getBorn();
	public String getAddress();
	public String getIdNumber();
	public String getIssueOffice();
	public String getBeginDate();
	public String getEndDate();	
	public String getReserve();	
	
	/**
	 * Both copy methods require a caller buffer of at least 1024 bytes and return a negative code
	 * otherwise.
	 */
	public int getPhotoData(byte[] photo);
	public Bitmap getPhotoBmp();
	public int getFingerData(byte[] finger);
	
	public String getCardVersionNum();
	public String getAreaCode();
	public int getIdCardUid(String portName, int baudrate, byte[] hexCardID, byte[] message);
	
	public String getPassportNum();
	public String getIssueCount();
}
