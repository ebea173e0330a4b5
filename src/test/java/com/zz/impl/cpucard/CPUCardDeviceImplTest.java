/*
 * Runs CPUCardDeviceImpl against a temporary folder used as the port, whose file "cpu" holds the
 * bytes PowerOn returns as the ATR. The test checks the order of calls: power on, exchange an
 * APDU, power off. An APDU sent after power-off is refused.
 */
package com.zz.impl.cpucard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zz.api.CardDriverAPI;

@RunWith(RobolectricTestRunner.class)
public class CPUCardDeviceImplTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void powersOnExchangesApdusAndPowersOff() throws Exception {
		File reader = tmp.newFolder();
		byte[] atr = { 0x3B, 0x68, 0x00, 0x00, 0x73, (byte) 0xC8 };
		Files.write(new File(reader, "cpu").toPath(), atr);
		String port = reader.getPath();
		CPUCardInterface card = new CPUCardDeviceImpl();
		byte[] rep = new byte[300];
		short[] repLen = new short[1];
		byte[] message = new byte[64];

		assertEquals(0, card.PowerOn(port, 115200, rep, repLen, message));
		assertArrayEquals(atr, Arrays.copyOf(rep, repLen[0]));

		byte[] challenge = { 0x00, (byte) 0x84, 0x00, 0x00, 0x04 };
		assertEquals(0, card.ExecApduCmd(port, 115200, challenge, (short) 5, rep, repLen, message));
		// The APDU asks for 4 bytes, so the reply is 4 data bytes plus the 2-byte status word 90
		// 00 at offsets 4 and 5.
		assertEquals(6, repLen[0]);
		assertArrayEquals(new byte[] { (byte) 0x90, 0x00 }, Arrays.copyOfRange(rep, 4, 6));

		assertEquals(0, card.Poweroff(port, 115200, message));
		// Once the card is powered off, ExecApduCmd fails with ERR_CARD_SW3_WRONG, so PowerOn must
		// come before any APDU.
		assertEquals(CardDriverAPI.ERR_CARD_SW3_WRONG, card.ExecApduCmd(port, 115200, challenge, (short) 5, rep, repLen, message));
	}
}
