/*
 * Declares the card operations: activation, key authentication, block read and write, and wallet
 * init, read, add and subtract. Each is addressed by a device path and baud rate, returns an int,
 * and reports its data and error text through arrays the caller allocates.
 */
package com.zz.impl.mifarecard;

public interface MifareCardInterface {
    public int CardActive(String strDevPath,int baud,byte[] CardNo,short[] CardNoLen,byte[] errMsg);
    public int AuthSecretKey(String strDevPath,int baud,byte nKeyType,byte nBlockNo, byte[] pKeyBuf,byte[] errMsg);
    public int ReadBlock(String strDevPath,int baud,byte nBlockNo, byte[] RetData,  byte[]  errMsg);
    public int WriteBlock(String strDevPath,int baud,byte nBlockNo, byte[] pBlockContext,byte[]  errMsg);
    public int InitWallet(String strDevPath,int baud,byte nBlockNo,byte[] pBlockContext, byte[]  errMsg);
    public int ReadWallet(String strDevPath,int baud,byte nBlockNo,byte[] RetData, byte[]  errMsg);
    public int AddWallet(String strDevPath,int baud,byte nBlockNo,byte[] pBlockContext,byte[]  errMsg);
    public int MinusWallet(String strDevPath,int baud,byte nBlockNo,byte[] pBlockContext,byte[]  errMsg);
}
