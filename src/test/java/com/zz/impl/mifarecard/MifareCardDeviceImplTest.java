/*
 * Tests MifareCardDeviceImpl against a temporary folder whose file "mifare" holds a 1024-byte
 * image: 16 sectors, each of four 16-byte blocks. Each test first activates the card to get its
 * UID, then authenticates one block with the six-byte key. Only then can it read, write or use a
 * wallet. Reading or writing outside the sector that was opened, or after a wrong key, fails with
 * ERR_CARD_SW3_WRONG.
 */
package com.zz.impl.mifarecard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zz.api.CardDriverAPI;

@RunWith(RobolectricTestRunner.class)
public class MifareCardDeviceImplTest {
    /**
     * Six 0xFF bytes, the same value putCard writes into every sector trailer.
     */
    private static final byte[] KEY = { -1, -1, -1, -1, -1, -1 };

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final MifareCardInterface card = new MifareCardDeviceImpl();
    private final byte[] message = new byte[64];
    private String port;

    // a card in its delivery state: UID 8E 3F A2 5A, every key FF FF FF FF FF FF
    @Before
    public void putCard() throws Exception {
        byte[] mifare = new byte[1024];
        System.arraycopy(new byte[] { (byte) 0x8E, 0x3F, (byte) 0xA2, 0x5A }, 0, mifare, 0, 4);
        // Starts at byte 48 and steps by 64, so the 0xFF fill covers the last 16-byte block of
        // each 64-byte sector: blocks 3, 7, 11 and so on.
        for (int trailer = 48; trailer < 1024; trailer += 64) {
            Arrays.fill(mifare, trailer, trailer + 16, (byte) 0xFF);
        }
        File reader = tmp.newFolder();
        Files.write(new File(reader, "mifare").toPath(), mifare);
        port = reader.getPath();
    }

    @Test
    public void activatesAuthenticatesWritesAndReadsABlock() {
        byte[] uid = new byte[16];
        short[] uidLen = new short[1];
        assertEquals(0, card.CardActive(port, 9600, uid, uidLen, message));
        assertArrayEquals(new byte[] { (byte) 0x8E, 0x3F, (byte) 0xA2, 0x5A }, Arrays.copyOf(uid, uidLen[0]));

        // Authenticating block 4 opens its sector, blocks 4 to 7, so the write and read of block 6
        // that follow are allowed.
        assertEquals(0, card.AuthSecretKey(port, 9600, (byte) 0, (byte) 4, KEY, message));
        byte[] data = "sixteen bytes!!!".getBytes();
        assertEquals(0, card.WriteBlock(port, 9600, (byte) 6, data, message));
        byte[] read = new byte[16];
        assertEquals(0, card.ReadBlock(port, 9600, (byte) 6, read, message));
        assertArrayEquals(data, read);
    }

    @Test
    public void keepsAWallet() {
        assertEquals(0, card.CardActive(port, 9600, new byte[16], new short[1], message));
        assertEquals(0, card.AuthSecretKey(port, 9600, (byte) 1, (byte) 5, KEY, message));
        // The wallet values are little-endian: 100 + 1 × 256 = 356, plus 20 gives 376, minus 30
        // gives 346 = 90 + 1 × 256, which matches the expected {90, 1, 0, 0}.
        assertEquals(0, card.InitWallet(port, 9600, (byte) 5, new byte[] { 100, 1, 0, 0 }, message));
        assertEquals(0, card.AddWallet(port, 9600, (byte) 5, new byte[] { 20, 0, 0, 0 }, message));
        assertEquals(0, card.MinusWallet(port, 9600, (byte) 5, new byte[] { 30, 0, 0, 0 }, message));
        byte[] value = new byte[4];
        assertEquals(0, card.ReadWallet(port, 9600, (byte) 5, value, message));
        assertArrayEquals(new byte[] { 90, 1, 0, 0 }, value);
    }

    @Test
    public void refusesAWrongKeyAndBlocksOutsideTheOpenSector() {
        byte[] wrong = { 1, 2, 3, 4, 5, 6 };
        assertEquals(CardDriverAPI.ERR_CARD_SW3_WRONG, card.AuthSecretKey(port, 9600, (byte) 0, (byte) 4, wrong, message));
        // A failed authentication opens no sector, so reading even block 4 is refused.
        assertEquals(CardDriverAPI.ERR_CARD_SW3_WRONG, card.ReadBlock(port, 9600, (byte) 4, new byte[16], message));

        assertEquals(0, card.AuthSecretKey(port, 9600, (byte) 0, (byte) 4, KEY, message));
        // Block 8 belongs to the next sector, so the key accepted for block 4 does not cover it.
        assertEquals(CardDriverAPI.ERR_CARD_SW3_WRONG, card.ReadBlock(port, 9600, (byte) 8, new byte[16], message));
    }
}
