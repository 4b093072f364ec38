package com.torletro.spark.utilities;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class InputStream Utilities
 */
public class ByteUtils {

	/**
	 * Indexed by a 4-bit nibble (0..15) in byteArrayToHexString, so it must keep exactly 16
	 * entries.
	 */
	private static final byte[] HEX_CHAR = { 0x30, 0x31, 0x32, 0x33, 0x34,
			0x35, 0x36, 0x37, 0x38, 0x39, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46 };

	/**
	 * Parse byte array to a hex string
	 */
	public static String byteArrayToHexString(final byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		int value;
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns negative bytes into 0..255; e.g. (byte) 0xAB becomes 171,
			// giving table indices 10 and 11. Two characters are always written per byte.
			value = bytes[i] & 0xFF;
			sb.append((char) HEX_CHAR[value >> 4]).append(
					(char) HEX_CHAR[value & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * Parse a little endian byte array as a number
	 */
	public static long byteArrayToLittleEndianInt(final byte[] bytes,
			boolean signed) {
		long value = 0;
		int shift;
		for (int i = 0; i < bytes.length; i++) {
			shift = i * 8;
			// The shift is done in int arithmetic, so inputs are meant to be at most four bytes;
			// e.g. {0x01, 0x02} gives 0x0201 = 513.
			value += (bytes[i] & 0xFF) << shift;
		}
		if (!signed) {
			// return as an unsigned value
			value &= 0xFFFFFFFFl;
		}
		return value;
	}

	/**
	 * Parse a big endian byte array as a number
	 */
	public static long byteArrayToBigEndianInt(final byte[] bytes,
			boolean signed) {
		long value = 0;
		int shift;
		for (int i = 0; i < bytes.length; i++) {
			shift = (bytes.length - i - 1) * 8;
			// The first byte is the most significant; e.g. {0x01, 0x02} gives 0x0102 = 258.
			value += (bytes[i] & 0xFF) << shift;
		}
		if (!signed) {
			// return as an unsigned value
			value &= 0xFFFFFFFFl;
		}
		return value;
	}

	/**
	 * Read a buffer to data
	 */
	public static byte[] readBuffer(InputStream inputStream, int expectLength,
			byte[] buffer, byte[] data) throws IOException {
		int offset = 0, length = 0;

		if (expectLength <= 0) {
			throw new IllegalArgumentException(
					"expectLength should greater than zero.");
		}

		// Both buffer and data must hold at least expectLength bytes. Reads repeat until that many
		// bytes have arrived.
		while (expectLength - offset > 0) {
			length = inputStream.read(buffer, 0, expectLength - offset);
			if (length == -1)
				break;
			System.arraycopy(buffer, 0, data, offset, length);
			// update offset
			offset += length;
		}

		// If the stream ends early, the partly filled data is dropped and null is returned.
		return (length == -1) ? null : data;
	}

	public static String readLine(byte[] buffer) throws IOException {

		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < buffer.length; i++) {
			char c = (char) buffer[i];
			// stop at '\r', '\n' or a NUL byte
			if (c == '\r' || c == '\n' || c == 0)
				break;
			sb.append(c);
		}

		return sb.toString();
	}
}
