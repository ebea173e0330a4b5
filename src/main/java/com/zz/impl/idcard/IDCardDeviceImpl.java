/*
 * Reads an identity card through CardDriverAPI.ReadBaseFPMsg into buffers held by the instance. It
 * then splits the 256-byte text buffer into fixed-width fields for one of three layouts, picked by
 * a flag character in that text. readIDCard must succeed before the getters mean anything. Each
 * getter decodes its field arrays as little-endian UTF-16 through unicode2String and chooses which
 * layout to read by idCardTypeFlag. A read overwrites only the layout it parses, so the other
 * layouts' arrays keep values from earlier reads. getPhotoBmp turns the stored photo bytes into a
 * Bitmap through Wlt2BmpAPI.
 */
package com.zz.impl.idcard;

import android.graphics.Bitmap;

import com.zz.api.CardDriverAPI;
import com.zz.photo.Wlt2BmpAPI;

public class IDCardDeviceImpl implements IDCardInterface {
	/**
	 * Holds 128 two-byte characters, which is exactly the width of each of the three layouts
	 * below.
	 */
	private byte[] textData = new byte[1 * 256];
	private byte[] photoData = new byte[1024];
	private byte[] fingerData = new byte[1024];
	/**
	 * Each length array has a single element, which the native read overwrites. Each reads 0
	 * before the first read.
	 */
	private int[] textDataLen = new int[1];
	private int[] photoDataLen = new int[1];
	private int[] fingerDataLen = new int[1];
	
	/**
	 * Starts at 0, which equals CHINESE_ID_CARD, so before any read the getters use the Chinese
	 * layout arrays.
	 */
	private int idCardTypeFlag = 0;
	/**
	 * Each size is a character count times 2 bytes. The Chinese layout totals
	 * 15+1+2+8+35+18+15+8+8+18 = 128 characters.
	 */
	private byte[] id_Name 	   = new byte[15 * 2];
	private byte[] id_Sex 	   = new byte[1 * 2];
	private byte[] id_Nation   = new byte[2 * 2];
	private byte[] id_Born 	   = new byte[8 * 2];
	private byte[] id_Address  = new byte[35 * 2];
	private byte[] id_Number   = new byte[18 * 2];
	private byte[] id_IssueOffice = new byte[15 * 2];
	private byte[] id_BeginDate = new byte[8 * 2];
	private byte[] id_EndDate = new byte[8 * 2];
	private byte[] id_Reserve = new byte[18 * 2];
	/**
	 * The foreign layout also totals 128 characters, and the 60+1+15+3+15+8+8+8+2+4 characters
	 * before fgnCardTypeFlag put that flag at character 124.
	 */
	private byte[] fgnEnName    = new byte[60 * 2];
	private byte[] fgnSex    	= new byte[1 * 2];
	private byte[] fgnIdNumber  = new byte[15 * 2];
	private byte[] fgnAreaCode  = new byte[3 * 2];
	private byte[] fgnCnName  = new byte[15 * 2];
	private byte[] fgnBeginDate = new byte[8 * 2];
	private byte[] fgnEndDate = new byte[8 * 2];
	private byte[] fgnBornDate = new byte[8 * 2];
	private byte[] fgnCardVersionNum= new byte[2 * 2];
	private byte[] fgnAcceptDeptCode = new byte[4 * 2];
	private byte[] fgnCardTypeFlag = new byte[1 * 2];
	private byte[] fgnReserve = new byte[3 * 2];
	/**
	 * The stored fields are 126 characters, plus 2 skipped after hmtSex, for 128. The type flag
	 * again lands at character 124.
	 */
	private byte[] hmtName      = new byte[15 * 2];
	private byte[] hmtSex       = new byte[1 * 2];
	private byte[] hmtBorn      = new byte[8 * 2];
	private byte[] hmtAddress   = new byte[35 * 2];
	private byte[] hmtNumber    = new byte[18 * 2];
	private byte[] hmtIssueOffice = new byte[15 * 2];
	private byte[] hmtBeginDate = new byte[8 * 2];
	private byte[] hmtEndDate = new byte[8 * 2];
	private byte[] hmtPassportNum = new byte[9 * 2];
	private byte[] hmtIssueCount  = new byte[2 * 2]; 
	private byte[] hmtReserve2 	  = new byte[3 * 2]; 
	private byte[] hmtCardTypeFlag = new byte[1 * 2];
	private byte[] hmtReserve3     = new byte[3 * 2];	
	
    /**
     * getNation indexes this table with the card's numeric nation code minus one. It has 100
     * entries, so codes 1 to 100 are valid, and a code that hits an empty entry yields an empty
     * string.
     */
    String[] FOLK = { "汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依", "朝鲜", "满", "侗", "瑶",
            "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山", "拉祜", "水", "东乡", "纳西",
            "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉", "毛南", "仡佬", "锡伯", "阿昌", "普米",
            "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂", "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春",
            "赫哲", "门巴", "珞巴", "基诺", "", "", "穿青人", "家人",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "其他", "外国血统", "", "" };
    
    
    /**
     * Bytes are taken in pairs, with the low byte at the even index and the high byte at the odd
     * one. For example, {0x31, 0x00} becomes 0x0031, which is "1". An odd trailing byte is
     * ignored, and an empty array gives "". trim() then strips leading and trailing characters at
     * or below U+0020, which removes NUL and space padding.
     */
    public static String unicode2String(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        int high;
        for (int i = 0; i < bytes.length / 2; i++) {
            high = bytes[2 * i + 1];
            // Java bytes are signed, so 0xE5 reads as -27, and adding 256 restores 229 before the
            // bytes are combined.
            if (high < 0)
                high += 256;
            int low = bytes[2 * i];
            if (low < 0)
                low += 256;
            high = (high << 8) | low;
				sb.append((char) high);
        }
        return sb.toString().trim();
    }


	/**
	 * iLen is the running byte offset into textData. Each field is copied from iLen and then iLen
	 * advances by that field's length, so the order of these blocks defines the layout, and moving
	 * one shifts every field after it.
	 */
	public void ParseChineseCard() {
		int iLen = 0;

		for (int i = 0; i < id_Name.length; i++) {
			id_Name[i] = textData[iLen + i];
		}
		iLen += id_Name.length;

		for (int i = 0; i < id_Sex.length; i++) {
			id_Sex[i] = textData[iLen + i];
		}
		iLen += id_Sex.length;

		for (int i = 0; i < id_Nation.length; i++) {
			id_Nation[i] = textData[iLen + i];
		}
		iLen += id_Nation.length;

		for (int i = 0; i < id_Born.length; i++) {
			id_Born[i] = textData[iLen + i];
		}
		iLen += id_Born.length;

		for (int i = 0; i < id_Address.length; i++) {
			id_Address[i] = textData[iLen + i];
		}
		iLen += id_Address.length;

		for (int i = 0; i < id_Number.length; i++) {
			id_Number[i] = textData[iLen + i];
		}
		iLen += id_Number.length;

		for (int i = 0; i < id_IssueOffice.length; i++) {
			id_IssueOffice[i] = textData[iLen + i];
		}
		iLen += id_IssueOffice.length;

		for (int i = 0; i < id_BeginDate.length; i++) {
			id_BeginDate[i] = textData[iLen + i];
		}
		iLen += id_BeginDate.length;

		for (int i = 0; i < id_EndDate.length; i++) {
			id_EndDate[i] = textData[iLen + i];
		}
		iLen += id_EndDate.length;

		for (int i = 0; i < id_Reserve.length; i++) {
			id_Reserve[i] = textData[iLen + i];
		}
		iLen += id_Reserve.length;
	}

	/**
	 * Uses the same running-offset copy as ParseChineseCard. fgnCardTypeFlag is copied again from
	 * byte 248, the same bytes readIDCard already read.
	 */
	public void ParseForeignerCard() {
		int iLen = 0;
		
		for (int i = 0; i < fgnEnName.length; i++) {
			fgnEnName[i] = textData[iLen + i];
		}
		iLen += fgnEnName.length;
		
		for (int i = 0; i < fgnSex.length; i++) {
			fgnSex[i] = textData[iLen + i];
		}
		iLen += fgnSex.length;
		
		for (int i = 0; i < fgnIdNumber.length; i++) {
			fgnIdNumber[i] = textData[iLen + i];
		}
		iLen += fgnIdNumber.length;
		
		for (int i = 0; i < fgnAreaCode.length; i++) {
			fgnAreaCode[i] = textData[iLen + i];
		}
		iLen += fgnAreaCode.length;
		
		for (int i = 0; i < fgnCnName.length; i++) {
			fgnCnName[i] = textData[iLen + i];
		}
		iLen += fgnCnName.length;
		
		for (int i = 0; i < fgnBeginDate.length; i++) {
			fgnBeginDate[i] = textData[iLen + i];
		}
		iLen += fgnBeginDate.length;
		
		for (int i = 0; i < fgnEndDate.length; i++) {
			fgnEndDate[i] = textData[iLen + i];
		}
		iLen += fgnEndDate.length;
		
		for (int i = 0; i < fgnBornDate.length; i++) {
			fgnBornDate[i] = textData[iLen + i];
		}
		iLen += fgnBornDate.length;
		
		for (int i = 0; i < fgnCardVersionNum.length; i++) {
			fgnCardVersionNum[i] = textData[iLen + i];
		}
		iLen += fgnCardVersionNum.length;
		
		for (int i = 0; i < fgnAcceptDeptCode.length; i++) {
			fgnAcceptDeptCode[i] = textData[iLen + i];
		}
		iLen += fgnAcceptDeptCode.length;
		
		for (int i = 0; i < fgnCardTypeFlag.length; i++) {
			fgnCardTypeFlag[i] = textData[iLen + i];
		}
		iLen += fgnCardTypeFlag.length;
		
		for (int i = 0; i < fgnReserve.length; i++) {
			fgnReserve[i] = textData[iLen + i];
		}
		iLen += fgnReserve.length;
	}
	
	/**
	 * Uses the same running-offset copy, except for the two-character gap after hmtSex.
	 */
	public void ParseHKMTCard() {
		int iLen = 0;
	
		for (int i = 0; i < hmtName.length; i++) {
			hmtName[i] = textData[iLen + i];
		}
		iLen += hmtName.length;
	
		for (int i = 0; i < hmtSex.length; i++) {
			hmtSex[i] = textData[iLen + i];
		}
		iLen += hmtSex.length;
		
		// skip two characters that are not stored
		iLen += 2 * 2;
		
		// After the gap, hmtBorn starts at byte (15 + 1 + 2) × 2 = 36.
		for (int i = 0; i < hmtBorn.length; i++) {
			hmtBorn[i] = textData[iLen + i];
		}
		iLen += hmtBorn.length;
	
		for (int i = 0; i < hmtAddress.length; i++) {
			hmtAddress[i] = textData[iLen + i];
		}
		iLen += hmtAddress.length;
		
		for (int i = 0; i < hmtNumber.length; i++) {
			hmtNumber[i] = textData[iLen + i];
		}
		iLen += hmtNumber.length;
		
		for (int i = 0; i < hmtIssueOffice.length; i++) {
			hmtIssueOffice[i] = textData[iLen + i];
		}
		iLen += hmtIssueOffice.length;
		
		for (int i = 0; i < hmtBeginDate.length; i++) {
			hmtBeginDate[i] = textData[iLen + i];
		}
		iLen += hmtBeginDate.length;
		
		for (int i = 0; i < hmtEndDate.length; i++) {
			hmtEndDate[i] = textData[iLen + i];
		}
		iLen += hmtEndDate.length;
		
		for (int i = 0; i < hmtPassportNum.length; i++) {
			hmtPassportNum[i] = textData[iLen + i];
		}
		iLen += hmtPassportNum.length;
		
		for (int i = 0; i < hmtIssueCount.length; i++) {
			hmtIssueCount[i] = textData[iLen + i];
		}
		iLen += hmtIssueCount.length;
		
		for (int i = 0; i < hmtReserve2.length; i++) {
			hmtReserve2[i] = textData[iLen + i];
		}
		iLen += hmtReserve2.length;
		
		for (int i = 0; i < hmtCardTypeFlag.length; i++) {
			hmtCardTypeFlag[i] = textData[iLen + i];
		}
		iLen += hmtCardTypeFlag.length;
		
		for (int i = 0; i < hmtReserve3.length; i++) {
			hmtReserve3[i] = textData[iLen + i];
		}
		iLen += hmtReserve3.length;
	}
	
	private static final int CHINESE_ID_CARD   = 0;
	private static final int FOREIGNER_ID_CARD = 1;
	private static final int HKMTW_ID_CARD     = 2;

	/**
	 * The photo is 102 by 126 pixels. getPhotoBmp uses these to size its BGR buffer as 102 × 126 ×
	 * 3 = 38556 bytes.
	 */
	private static final int mPhotoWidth  = 102;
	private static final int mPhotoHeight = 126;
    
	/**
	 * These SAM methods forward straight to CardDriverAPI and use none of this object's buffers.
	 */
	@Override
	public int getSAMVersion(String portName, int baudrate, byte[] samVersion, byte[] message) {
		return CardDriverAPI.GetSAMVersion(portName, baudrate, samVersion, message);
	}
	@Override
	public int resetSAM(String portName, int baudrate, byte[] message) {
		return CardDriverAPI.ResetSAM(portName, baudrate, message);
	}
	@Override
	public int getSAMStatus(String portName, int baudrate, byte[] message) {
		return CardDriverAPI.GetSAMStatus(portName, baudrate, message);
	}
	@Override
	public int getSAMID(String portName, int baudrate, byte[] hexSAMID, byte[] message) {
		return CardDriverAPI.GetSAMID(portName, baudrate, hexSAMID, message);
	}
	@Override
	public int getSAMIDToStr(String portName, int baudrate, byte[] strSAMID, byte[] message) {
		return CardDriverAPI.GetSAMIDToStr(portName, baudrate, strSAMID, message);
	}
	@Override
	public int readBaseFPMsg(String portName, int baudrate, boolean bNeedFP, int timeOut, byte[] textData,
			int[] textDataLen, byte[] photoData, int[] photoDataLen, byte[] fingerData, int[] fingerDataLen, byte[] message) {

		// The textData and other arrays here are the caller's parameters, not the fields, so this
		// read leaves the getters' data unchanged.
		return CardDriverAPI.ReadBaseFPMsg(portName, baudrate, bNeedFP, timeOut, textData, textDataLen, photoData, photoDataLen, fingerData,
				fingerDataLen, message);
	}
	
	@Override
	public int readIDCard(String portName, int baudrate, boolean needFP, int timeOut, byte[] message) {
		int retVal = CardDriverAPI.ReadBaseFPMsg(portName, baudrate, needFP, timeOut, textData, textDataLen, photoData, photoDataLen, fingerData,
				fingerDataLen, message);
		
		// A non-zero native status is returned unchanged before any parsing, so the field arrays
		// keep the previous card's values.
		if (retVal != 0) {
			return retVal;
		}
		
		// the card type flag sits at character 124 of the text data
		for (int i = 0; i < fgnCardTypeFlag.length; i++) {
			// Character 124 is byte 248, the flag position in both the foreign and HMT layouts.
			fgnCardTypeFlag[i] = textData[124 * 2 + i];
		}
		String idCardType = unicode2String(fgnCardTypeFlag);
		// "I" selects the foreign layout and "J" selects the HMT layout, ignoring case. Anything
		// else, including a flag that trims to "", falls back to the Chinese layout.
		if (idCardType.equalsIgnoreCase("I")) {
			idCardTypeFlag = FOREIGNER_ID_CARD;		
			ParseForeignerCard();
		} else if (idCardType.equalsIgnoreCase("J")) {
			idCardTypeFlag = HKMTW_ID_CARD;
			ParseHKMTCard();
		} else {
			idCardTypeFlag = CHINESE_ID_CARD;
			ParseChineseCard();
		}
		
		return 0;
	}
	
	@Override 
	public int getIDCardType() {
		return idCardTypeFlag;
	}
	
	@Override
	public String getName() {
		if (idCardTypeFlag == FOREIGNER_ID_CARD) {
			return unicode2String(fgnEnName);
		}else if (idCardTypeFlag == HKMTW_ID_CARD) {		
			return unicode2String(hmtName);
		} else {
			return unicode2String(id_Name);
		}
		
	}

	@Override
	public String getEnglishName() {
		return unicode2String(fgnEnName);
	}	

	/**
	 * For foreign and HMT cards the sex bytes are copied into id_Sex. id_Sex keeps that value
	 * until the next Chinese parse overwrites it.
	 */
	@Override
	public String getSex() {
		if (idCardTypeFlag == FOREIGNER_ID_CARD) {
			id_Sex[0] = fgnSex[0]; 
			id_Sex[1] = fgnSex[1]; 
		} else if (idCardTypeFlag == HKMTW_ID_CARD) {
			id_Sex[0] = hmtSex[0]; 
			id_Sex[1] = hmtSex[1]; 
		}
		
		// Only the low byte of the UTF-16LE character is compared. 0x31 is '1' and 0x32 is '2'.
		if (id_Sex[0] == 0x31) {
			return "男";
		} else if (id_Sex[0] == 0x32) {
			return "女";
		} else {
			return "未识别的性别";
		}
	}

	/**
	 * Only ParseChineseCard fills id_Nation, so for other card types this reads whatever an
	 * earlier Chinese read left there, or zeros.
	 */
	@Override
	public String getNation() {
		if (id_Nation[0] == 0x00) {
			return "";
		}
		int iPos;
		try {
			// For example, characters "0" and "1" give "01", which parses to 1 and selects
			// FOLK[0]. A code that does not parse returns "".
			iPos = Integer.parseInt(unicode2String(id_Nation));
		} catch (NumberFormatException e) {
			return "";
		}
        if (iPos < 1 || iPos > FOLK.length) { 
            return ""; 
        } 
		return FOLK[iPos - 1];
	}

	@Override
	public String getBorn() {
		if (idCardTypeFlag == FOREIGNER_ID_CARD) {
			return unicode2String(fgnBornDate);
		} else if (idCardTypeFlag == HKMTW_ID_CARD) {
			return unicode2String(hmtBorn);
		} else {
			return unicode2String(id_Born);
		}
	}

	@Override
	public String getAddress() {
		if (idCardTypeFlag == HKMTW_ID_CARD) {
			return unicode2String(hmtAddress);
		} else {
			return unicode2String(id_Address);
		}		
	}

	@Override
	public String getIdNumber() {
		if (idCardTypeFlag == FOREIGNER_ID_CARD) {
			return unicode2String(fgnIdNumber);
		} else if (idCardTypeFlag == HKMTW_ID_CARD) {
			return unicode2String(hmtNumber);
		} else {
			return unicode2String(id_Number);
		}
	}

	@Override
	public String getIssueOffice() {
		// For foreign cards the issuing-office slot returns fgnAcceptDeptCode.
		if (idCardTypeFlag == FOREIGNER_ID_CARD) {
			return unicode2String(fgnAcceptDeptCode);
		} else if (idCardTypeFlag == HKMTW_ID_CARD) {
			return unicode2String(hmtIssueOffice);
		} else {
			return unicode2String(id_IssueOffice);	
		}			
	}

	@Override
	public String getBeginDate() {
		if (idCardTypeFlag == FOREIGNER_ID_CARD) {
			return unicode2String(fgnBeginDate);
		} else if (idCardTypeFlag == HKMTW_ID_CARD) {
			return unicode2String(hmtBeginDate);
		} else {
			return unicode2String(id_BeginDate);
		}
	}

	@Override
	public String getEndDate() {
		if (idCardTypeFlag == FOREIGNER_ID_CARD) {
			return unicode2String(fgnEndDate);
		} else if (idCardTypeFlag == HKMTW_ID_CARD) {
			return unicode2String(hmtEndDate);
		} else {
			return unicode2String(id_EndDate);
		}
	}

	@Override
	public String getReserve() {
		if (idCardTypeFlag == FOREIGNER_ID_CARD) {
			return unicode2String(fgnReserve);
		} else if (idCardTypeFlag == HKMTW_ID_CARD) {
			// For HMT cards the reserve returns hmtReserve2, not hmtReserve3.
			return unicode2String(hmtReserve2);
		} else {
			return unicode2String(id_Reserve);
		}		
	}

	@Override
	public int getPhotoData(byte[] photo) {
    	// The caller's buffer must be at least the 1024-byte size of photoData, otherwise -1. The
    	// copy then takes photoDataLen[0] bytes.
    	if (photo.length < 1024) {
    		return -1;
    	}
		System.arraycopy(photoData, 0, photo, 0, photoDataLen[0]);
		return 0;
	}	

	@Override
	public Bitmap getPhotoBmp() {
		byte[] bgrBuffer = new byte[mPhotoWidth * mPhotoHeight * 3];
		// The whole photoData buffer is decoded regardless of photoDataLen. A non-zero decoder
		// result gives null instead of a Bitmap.
		int result = Wlt2BmpAPI.Wlt2BgrData(photoData, bgrBuffer);
		if (result != 0) { 
			return null; 
		} 
		return Wlt2BmpAPI.Bgr2Bitmap(mPhotoWidth, mPhotoHeight, bgrBuffer);		
	}

	@Override
	public int getFingerData(byte[] finger) {
		// -1 means the reported length exceeds the 1024-byte internal buffer, and -2 means the
		// caller's buffer is smaller than 1024 bytes.
		if (fingerDataLen[0] > 1024) {
			return -1;
		}
    	if (finger.length < 1024) {
    		return -2;
    	}		
		System.arraycopy(fingerData, 0, finger, 0, fingerDataLen[0]);
		return 0;
	}

	
	@Override
	public String getCardVersionNum() {
		// getCardVersionNum and getAreaCode read the foreign layout arrays whatever idCardTypeFlag
		// holds.
		return unicode2String(fgnCardVersionNum);
	}
	@Override
	public String getAreaCode() {
		return unicode2String(fgnAreaCode);
	}
	@Override
	public int getIdCardUid(String portName, int baudrate, byte[] hexCardID, byte[] message) {
		return CardDriverAPI.GetIDCardUid(portName, baudrate, hexCardID, message);
	}
	@Override
	public String getPassportNum() {
		// getPassportNum and getIssueCount read the HMT layout arrays whatever idCardTypeFlag
		// holds.
		return unicode2String(hmtPassportNum);
	}
	@Override
	public String getIssueCount() {
		return unicode2String(hmtIssueCount);
	}

	@Override
	public int getTxtLen() {
		// Returns the lengths the native call reported during the last readIDCard.
		return textDataLen[0];
	}
	
	@Override
	public int getPhotoLen() {
		return photoDataLen[0];
	}

	@Override
	public int getFingerLen() {
		return fingerDataLen[0];
	}
	
}
