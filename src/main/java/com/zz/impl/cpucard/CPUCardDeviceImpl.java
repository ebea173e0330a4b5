/*
 * Implements CPUCardInterface by forwarding each call to the matching static native method in
 * CardDriverAPI and returning its status unchanged. The class keeps no state, so any instance
 * behaves the same.
 */
package com.zz.impl.cpucard;

import com.zz.api.CardDriverAPI;

public class CPUCardDeviceImpl implements CPUCardInterface {


	@Override
	public int PowerOn(String portName, int baudrate, byte[] repData, short[] repDataLen, byte[] pErrMsg) {
		return CardDriverAPI.PowerOn(portName, baudrate, repData, repDataLen, pErrMsg);
	}

	@Override
	public int Poweroff(String portName, int baudrate, byte[] pErrMsg) {
		return CardDriverAPI.PowerOff(portName, baudrate, pErrMsg);
	}

	@Override
	public int ExecApduCmd(String portName, int baudrate, byte[] hexCmd, short hexCmdLen, byte[] repData,
			short[] repDataLen, byte[] pErrMsg) {
		return CardDriverAPI.ExecApduCmd(portName, baudrate, hexCmd, hexCmdLen, repData, repDataLen, pErrMsg);
	}
}
