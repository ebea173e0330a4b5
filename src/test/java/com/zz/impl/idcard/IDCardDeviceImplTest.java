/*
 * Tests IDCardDeviceImpl with a temporary folder as the port. The folder's files "text", "photo",
 * "finger", "sam" and "uid" supply the bytes each call reads. putCard writes a resident card
 * before every test, and tests rewrite those files to change the card. readIDCard parses the text
 * into the state the getters return. readBaseFPMsg only fills the caller's buffers. A failed read
 * leaves the last card's fields in place.
 */
package com.zz.impl.idcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.zz.api.CardDriverAPI;

@RunWith(RobolectricTestRunner.class)
public class IDCardDeviceImplTest {
	/**
	 * The fields are laid out at fixed widths: name 15, sex 1, nation 2, birth date 8, address 35,
	 * ID number 18, office 15, then two 8-character dates, 110 characters in all. The space
	 * padding up to 128 leaves character 124 blank, which reads as type 0.
	 */
	private static final String RESIDENT = pad("张三", 15) + "1" + "01" + "19900307" + pad("北京市东城区示例路8号", 35)
			+ "110101199003070019" + pad("北京市公安局东城分局", 15) + "20200501" + "20400501";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final IDCardDeviceImpl reader = new IDCardDeviceImpl();
	private final byte[] message = new byte[64];
	private File folder;
	private String port;
	private byte[] photo = new byte[1024];

	@Before
	public void putCard() throws Exception {
		folder = tmp.newFolder();
		port = folder.getPath();
		for (int i = 0; i < photo.length; i++) {
			// Fills the photo with varied bytes, photo[0] = 1 and photo[1] = 8, so the pixel and
			// copy checks can tell positions apart.
			photo[i] = (byte) (i * 7 + 1);
		}
		put("photo", photo);
		putText(RESIDENT);
	}

	private static String pad(String s, int length) {
		return String.format("%-" + length + "s", s);
	}

	private void put(String name, byte[] data) throws Exception {
		Files.write(new File(folder, name).toPath(), data);
	}

	private void putText(String text) throws Exception {
		// Pads to 128 characters and encodes them as UTF-16LE, so the file is always 256 bytes,
		// the value getTxtLen reports.
		put("text", pad(text, 128).getBytes(StandardCharsets.UTF_16LE));
	}

	private int read() {
		return reader.readIDCard(port, 115200, false, 3000, message);
	}

	@Test
	public void talksToTheSamModule() throws Exception {
		put("sam", new byte[] { 0x05, 0x00, 0x01, (byte) 0xAB });
		byte[] version = new byte[64];
		byte[] id = new byte[4];
		byte[] idText = new byte[9];
		assertEquals(0, reader.getSAMVersion(port, 115200, version, message));
		assertEquals(0, reader.resetSAM(port, 115200, message));
		assertEquals(0, reader.getSAMStatus(port, 115200, message));
		assertEquals(0, reader.getSAMID(port, 115200, id, message));
		assertArrayEquals(new byte[] { 0x05, 0x00, 0x01, (byte) 0xAB }, id);
		assertEquals(0, reader.getSAMIDToStr(port, 115200, idText, message));
		assertEquals("050001AB\0", new String(idText, StandardCharsets.US_ASCII));
	}

	@Test
	public void readsAResidentCard() {
		assertEquals(0, read());
		assertEquals(0, reader.getIDCardType());
		assertEquals(256, reader.getTxtLen());
		assertEquals("张三", reader.getName());
		assertEquals("男", reader.getSex());
		assertEquals("汉", reader.getNation());
		assertEquals("19900307", reader.getBorn());
		assertEquals("北京市东城区示例路8号", reader.getAddress());
		assertEquals("110101199003070019", reader.getIdNumber());
		assertEquals("北京市公安局东城分局", reader.getIssueOffice());
		assertEquals("20200501", reader.getBeginDate());
		assertEquals("20400501", reader.getEndDate());
	}

	@Test
	public void choosesTheLayoutByTheFlagAtCharacter124() throws Exception {
		// The widths add up to 124 characters (60+1+15+3+15+8+8+8+2+4), so "I" lands at character
		// 124 and selects type 1. The same name then comes back from both getName and
		// getEnglishName.
		putText(pad("SMITH JOHN", 60) + "1" + "USA120000000001" + "USA" + pad("约翰", 15) + "20200101" + "20300101"
				+ "19800202" + "02" + "1100" + "I");
		assertEquals(0, read());
		assertEquals(1, reader.getIDCardType());
		assertEquals("SMITH JOHN", reader.getName());
		assertEquals("SMITH JOHN", reader.getEnglishName());
		assertEquals("USA120000000001", reader.getIdNumber());
		assertEquals("USA", reader.getAreaCode());
		assertEquals("19800202", reader.getBorn());
		assertEquals("02", reader.getCardVersionNum());
		assertEquals("1100", reader.getIssueOffice());

		// These widths also add up to 124 characters (15+1+2+8+35+18+15+8+8+9+2+3), so "j" sits at
		// character 124 and selects type 2.
		putText(pad("李四", 15) + "2" + "  " + "19850404" + pad("香港特别行政区", 35) + "810000198504040023"
				+ pad("公安部出入境管理局", 15) + "20210101" + "20260101" + "H12345678" + "03" + "   " + "j");
		assertEquals(0, read());
		assertEquals(2, reader.getIDCardType());
		assertEquals("李四", reader.getName());
		assertEquals("19850404", reader.getBorn());
		assertEquals("香港特别行政区", reader.getAddress());
		assertEquals("H12345678", reader.getPassportNum());
		assertEquals("03", reader.getIssueCount());
	}

	@Test
	public void namesSexAndNationByTheirCodes() throws Exception {
		// Replaces characters 15 to 17, the sex and nation codes: sex 2 and nation 97 give "女" and
		// "其他".
		putText(RESIDENT.substring(0, 15) + "2" + "97" + RESIDENT.substring(18));
		assertEquals(0, read());
		assertEquals("女", reader.getSex());
		assertEquals("其他", reader.getNation());

		// An unknown sex code 9 gives a fixed "unrecognised" text, while nation 00 gives an empty
		// string.
		putText(RESIDENT.substring(0, 15) + "9" + "00" + RESIDENT.substring(18));
		assertEquals(0, read());
		assertEquals("未识别的性别", reader.getSex());
		assertEquals("", reader.getNation());
	}

	@Test
	public void readsRawIntoTheCallersBuffers() {
		byte[] text = new byte[256];
		byte[] photoData = new byte[1024];
		int[] textLen = new int[1];
		int[] photoLen = new int[1];
		int[] fingerLen = new int[1];
		assertEquals(0, reader.readBaseFPMsg(port, 115200, false, 3000, text, textLen, photoData, photoLen,
				new byte[1024], fingerLen, message));
		assertEquals(256, textLen[0]);
		assertEquals(pad(RESIDENT, 128), new String(text, StandardCharsets.UTF_16LE));
		assertEquals(1024, photoLen[0]);
		assertArrayEquals(photo, photoData);
		assertEquals(0, fingerLen[0]);
		// readBaseFPMsg writes only into the caller's arrays and leaves the parsed state empty, so
		// getTxtLen stays 0.
		assertEquals(0, reader.getTxtLen());
	}

	@Test
	public void givesThePhotoAndItsBitmap() {
		assertEquals(0, read());
		assertEquals(1024, reader.getPhotoLen());
		byte[] copy = new byte[1024];
		assertEquals(0, reader.getPhotoData(copy));
		assertArrayEquals(photo, copy);

		Bitmap bmp = reader.getPhotoBmp();
		assertEquals(102, bmp.getWidth());
		assertEquals(126, bmp.getHeight());
		// the BGR buffer repeats the WLT bytes: its first pixel is photo[0..2], its last photo[665..667]
		int first = (photo[0] & 0xFF) << 16 | (photo[1] & 0xFF) << 8 | photo[2] & 0xFF;
		// The BGR buffer holds 102 × 126 × 3 = 38556 bytes, and the WLT bytes repeat every 1024.
		// The last pixel starts at 38553, and 38553 − 37 × 1024 = 665.
		int last = (photo[665] & 0xFF) << 16 | (photo[666] & 0xFF) << 8 | photo[667] & 0xFF;
		// The buffer's first pixel lands at the bottom-left (0, 125) and its last at the top-right
		// (101, 0).
		assertEquals(first, bmp.getPixel(0, 125) & 0xFFFFFF);
		assertEquals(last, bmp.getPixel(101, 0) & 0xFFFFFF);
	}

	@Test
	public void readsTheFingerprintWhenAsked() throws Exception {
		byte[] finger = new byte[512];
		Arrays.fill(finger, (byte) 0x43);
		put("finger", finger);
		assertEquals(0, reader.readIDCard(port, 115200, true, 3000, message));
		assertEquals(512, reader.getFingerLen());
		byte[] copy = new byte[1024];
		assertEquals(0, reader.getFingerData(copy));
		// Only the 512 fingerprint bytes are compared; the destination must still be 1024 bytes
		// long.
		assertArrayEquals(finger, Arrays.copyOf(copy, 512));
	}

	@Test
	public void readsTheCardUid() throws Exception {
		put("uid", new byte[] { 0x2A, 0x4F, (byte) 0x9C, 0x10 });
		byte[] uid = new byte[4];
		assertEquals(0, reader.getIdCardUid(port, 115200, uid, message));
		assertArrayEquals(new byte[] { 0x2A, 0x4F, (byte) 0x9C, 0x10 }, uid);
	}

	@Test
	public void aFailedReadKeepsTheLastCard() {
		assertEquals(0, read());
		new File(folder, "text").delete();
		// With the text file gone, the read times out, yet the fields parsed by the earlier read
		// are still returned.
		assertEquals(CardDriverAPI.ERR_FIND_CARD_TIMEOUT, read());
		assertEquals("张三", reader.getName());

		// A path that does not exist cannot be opened as a port, and the earlier card again stays
		// in place.
		assertEquals(CardDriverAPI.ERR_PORT_OPEN_FAIL, reader.readIDCard(port + "/none", 115200, false, 3000, message));
		assertEquals("张三", reader.getName());
	}

	@Test
	public void refusesShortDestinationsAndAFailedDecode() throws Exception {
		assertEquals(0, read());
		// A destination shorter than 1024 bytes is refused with -1 for the photo and -2 for the
		// fingerprint, even though no fingerprint was read.
		assertEquals(-1, reader.getPhotoData(new byte[1023]));
		assertEquals(-2, reader.getFingerData(new byte[1023]));

		put("photo", new byte[1024]);
		assertEquals(0, read());
		// A photo of 1024 zero bytes fails to decode, so getPhotoBmp returns null instead of
		// throwing.
		assertNull(reader.getPhotoBmp());
	}
}
