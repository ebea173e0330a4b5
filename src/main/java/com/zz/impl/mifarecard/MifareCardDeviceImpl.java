/*
 * Adapts the static calls of CardDriverAPI to the MifareCardInterface contract: each method passes
 * its arguments through unchanged and returns the driver's int result as is. The class holds no
 * fields, so the device path and baud rate come with every call, and no order between calls is
 * enforced here. Results reach the caller only through the arrays it supplies.
 */
package com.zz.impl.mifarecard;

import com.zz.api.CardDriverAPI;

public class MifareCardDeviceImpl implements MifareCardInterface {

    /**
     * CardNoLen is a short array so the driver can return the card number's length alongside the
     * bytes it writes into CardNo.
     */
    @Override
    public int CardActive(String strDevPath, int baud, byte[] CardNo, short[] CardNoLen, byte[] errMsg) {
        return CardDriverAPI.CardActive(strDevPath,baud,CardNo,CardNoLen,errMsg);
    }

    /**
     * Neither pkeybuf's length nor nKeyType is checked before the driver receives them.
     */
    @Override
    public int AuthSecretKey(String strDevPath, int baud, byte nKeyType,  byte nBlockNo, byte[] pkeybuf, byte[] errMsg) {
        return CardDriverAPI.AuthSecretKey(strDevPath,baud,nKeyType,nBlockNo,pkeybuf,errMsg);
    }

    @Override
    public int ReadBlock(String strDevPath, int baud,  byte nBlockNo, byte[] RetData, byte[] errMsg) {
        return CardDriverAPI.ReadBlock(strDevPath,baud,nBlockNo,RetData,errMsg);
    }

    @Override
    public int WriteBlock(String strDevPath, int baud, byte nBlockNo, byte[] pBlockContext, byte[] errMsg) {
        return CardDriverAPI.WriteBlock(strDevPath,baud,nBlockNo,pBlockContext,errMsg);
    }

    @Override
    public int InitWallet(String strDevPath, int baud, byte nBlockNo,  byte[] pBlockContext, byte[] errMsg) {
        return CardDriverAPI.InitWallet(strDevPath,baud,nBlockNo,pBlockContext,errMsg);
    }

    @Override
    public int ReadWallet(String strDevPath, int baud, byte nBlockNo,  byte[] RetData, byte[] errMsg) {
        return CardDriverAPI.ReadWallet(strDevPath,baud,nBlockNo,RetData,errMsg);
    }

    @Override
    public int AddWallet(String strDevPath, int baud, byte nBlockNo, byte[] pBlockContext, byte[] errMsg) {
        return CardDriverAPI.AddWallet(strDevPath,baud,nBlockNo,pBlockContext,errMsg);
    }

    @Override
    public int MinusWallet(String strDevPath, int baud, byte nBlockNo,  byte[] pBlockContext, byte[] errMsg) {
        return CardDriverAPI.MinusWallet(strDevPath,baud,nBlockNo,pBlockContext,errMsg);
    }
}
