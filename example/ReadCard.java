/*
 * Reads the SAM ID and then the ID card through the reader at the port given as the first
 * argument, or "stubs/reader" when none is given, and prints each field. Every driver call takes
 * the caller's message buffer, and check prints it with the nonzero code. The program stops at the
 * first failed call. The field getters are called only after readIDCard has returned 0, since they
 * read what that call left in the reader object.
 */
import java.nio.charset.StandardCharsets;

import com.zz.impl.idcard.IDCardDeviceImpl;

/**
 * Reads the SAM ID and the ID card on the reader at the given port, as an app would, and prints
 * the card's fields. It makes no Bitmap, which needs Android.
 */
public class ReadCard {
	public static void main(String[] args) {
		String port = args.length > 0 ? args[0] : "stubs/reader";
		IDCardDeviceImpl reader = new IDCardDeviceImpl();
		byte[] message = new byte[256];
		// getSAMIDToStr writes the ID as hex text followed by a zero byte; a 4-byte ID needs 9
		// bytes, so 64 bytes leaves room.
		byte[] samId = new byte[64];
		if (check(reader.getSAMIDToStr(port, 115200, samId, message), message)) {
			return;
		}
		System.out.println("SAM ID: " + text(samId));
		// false leaves the fingerprint unread; the test reads it only when this flag is true.
		if (check(reader.readIDCard(port, 115200, false, 3000, message), message)) {
			return;
		}
		System.out.println("card type: " + reader.getIDCardType());
		System.out.println("name: " + reader.getName());
		System.out.println("English name: " + reader.getEnglishName());
		System.out.println("sex: " + reader.getSex());
		System.out.println("nation: " + reader.getNation());
		System.out.println("born: " + reader.getBorn());
		System.out.println("address: " + reader.getAddress());
		System.out.println("ID number: " + reader.getIdNumber());
		System.out.println("issue office: " + reader.getIssueOffice());
		System.out.println("valid: " + reader.getBeginDate() + " - " + reader.getEndDate());
		System.out.println("reserve: " + reader.getReserve());
		System.out.println("card version: " + reader.getCardVersionNum());
		System.out.println("area code: " + reader.getAreaCode());
		System.out.println("passport number: " + reader.getPassportNum());
		System.out.println("issue count: " + reader.getIssueCount());
		System.out.println("photo length: " + reader.getPhotoLen());
	}

	// prints a failed call's code and message; true when the call failed
	private static boolean check(int code, byte[] message) {
		if (code != 0) {
			System.out.println("error " + code + ": " + text(message));
		}
		return code != 0;
	}

	/**
	 * Stops at the first zero byte, so a terminated buffer such as "050001AB" followed by zeros
	 * decodes to just those 8 characters, and a buffer with no zero decodes whole.
	 */
	private static String text(byte[] bytes) {
		int end = 0;
		while (end < bytes.length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}
}
