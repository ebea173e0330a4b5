/*
 * Declares power-on, power-off and APDU exchange for a card on a serial port, each returning an
 * int status.
 */
package com.zz.impl.cpucard;

public interface CPUCardInterface {
	public int PowerOn(String portName, int baudrate, byte[] repData, short[] repDataLen, byte[] pErrMsg);
	public int Poweroff(String portName, int baudrate, byte[] pErrMsg);
	public int ExecApduCmd(String portName, int baudrate, byte[] hexCmd, short hexCmdLen, byte[] repData, short[] repDataLen, byte[] pErrMsg);
}
