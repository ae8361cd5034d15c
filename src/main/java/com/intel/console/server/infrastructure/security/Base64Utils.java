/*
 * Encodes bytes to standard Base64 with '=' padding, optionally split into 76-character CRLF
 * lines, and decodes such text back. Encrypter and Decrypter use it to turn ciphertext plus IV
 * into a string and back. Null input gives an empty string or an empty array.
 */
package com.intel.console.server.infrastructure.security;

import java.util.Arrays;

public class Base64Utils {

	private final static char[] base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();
	private static byte[] base64Inverse = null;
	static {
		// Only ASCII is indexed: characters outside the alphabet decode as 0, and any char of 128
		// or above throws ArrayIndexOutOfBoundsException.
		base64Inverse = new byte[128];
		for (byte i = 0; i < base64Chars.length; i++) {
			base64Inverse[base64Chars[i]] = i;
		}
	}

	public static String base64Encode(byte[] buffer) {
		return base64Encode(buffer, true);
	}

	public static String base64EncodeWithoutNewLine(byte[] buffer) {
		return base64Encode(buffer, false);
	}

	private static String base64Encode(byte[] buffer, boolean withNewLine) {
		String newLine = "\r\n";

		StringBuilder encoded;

		int i, num, byte0, byte1, byte2;

		if (buffer == null)
			return "";

		encoded = new StringBuilder();
		for (i = 0; i < buffer.length; i += 3) {
			// Breaks after every 76 output characters: at i = 57, 57 / 3 * 4 = 76, so a CRLF
			// precedes the 77th character.
			if (withNewLine && i > 0 && (i / 3 * 4) % 76 == 0) {
				encoded.append(newLine);
			}
			byte0 = buffer[i];
			byte1 = (i + 1) < buffer.length ? buffer[i + 1] : 0;
			byte2 = (i + 2) < buffer.length ? buffer[i + 2] : 0;

			num = ((byte0 & 0xFF) << 16) + ((byte1 & 0xFF) << 8) + ((byte2 & 0xFF));

			encoded.append(base64Chars[(num >>> 18) & 0x3F]);
			encoded.append(base64Chars[(num >>> 12) & 0x3F]);
			encoded.append(base64Chars[(num >>> 6) & 0x3F]);
			encoded.append(base64Chars[(num) & 0x3F]);
		}
		// Missing trailing bytes were encoded as zero. One byte 0x4D gives TQAA, and its last two
		// characters become == to give TQ==.
		if (buffer.length % 3 == 1) {
			encoded.delete(encoded.length() - 2, encoded.length());
			encoded.append("==");
		} else if (buffer.length % 3 == 2) {
			encoded.delete(encoded.length() - 1, encoded.length());
			encoded.append("=");
		}
		return encoded.toString();

	}

	public static byte[] base64Decode(String str) {
		if (str == null)
			return new byte[0];
		int spareChars = 0;

		// Padding is counted anywhere in the text. Then '=' is read as 'A' (value 0) and the extra
		// zero bytes are trimmed, so TQ== decodes to 3 bytes that are copied down to 1.
		if (str.contains("==")) {
			spareChars = 2;
		} else if (str.contains("=")) {
			spareChars = 1;
		}

		str = str.replace("=", "A");
		str = str.replace("\r", "");
		str = str.replace("\n", "");
		// Text whose length without line breaks is not a multiple of 4 makes charAt throw
		// StringIndexOutOfBoundsException.
		int length = str.length() / 4 * 3;
		byte decoded[] = new byte[length];
		int i, decodedPtr, num;
		for (i = 0, decodedPtr = 0; i < str.length(); i += 4) {
			num = (base64Inverse[str.charAt(i)] << 18) + (base64Inverse[str.charAt(i + 1)] << 12)
					+ (base64Inverse[str.charAt(i + 2)] << 6) + (base64Inverse[str.charAt(i + 3)]);
			decoded[decodedPtr++] = (byte) ((num >>> 16) & 0xFF);
			decoded[decodedPtr++] = (byte) ((num >>> 8) & 0xFF);
			decoded[decodedPtr++] = (byte) ((num) & 0xFF);
		}
		if (spareChars == 0) {
			return decoded;
		} else {
			return Arrays.copyOf(decoded, length - spareChars);
		}
	}

}
