/*
 * Converts between byte arrays and strings, big-endian ints and shorts, single bits and binary
 * text. It also reads whole files and deflates or inflates byte arrays. Every method is static and
 * stands alone, and each encoder has a matching decoder that uses the same byte order.
 */
package org.melvatix.networking;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public final class NetUtil {

	public static String bytes2String(byte[] b, int offset) {
		// Takes everything from offset to the end, so an offset equal to the length gives an empty
		// string.
		return bytes2String(b, offset, b.length - offset);
	}
	
	public static String bytes2String(byte[] b, int offset, int length) {
		byte[] copy = new byte[length];
		System.arraycopy(b, offset, copy, 0, length);
		// Decodes with the platform default charset, and trim strips chars at or below space, so
		// zero padding disappears.
		return new String(copy).trim();
	}
	
	public static int bytes2int(byte[] b, int offset) {
		int i = 0;
		int result = 0;
		for (int j = 0; j < 4; j++) {
			// Masking with 0xFF stops sign extension; big-endian, so {0x00, 0x00, 0x01, 0x02}
			// yields 258.
			i = (b[offset + j] & 0xFF);
			i <<= 8 * (4 - 1 - j);
			result |= i;
		}
		return result;
	}

	public static void int2bytes(byte[] b, int offset, int i) {
		byte[] tmp = new byte[4];
		// Fills from the last slot, taking the low byte each pass, so 258 becomes {0, 0, 1, 2}.
		for (int j = 4 - 1; j >= 0; j--) {
			tmp[j] = (byte) i;
			i >>= 8;
		}
		for (int j = 0; j < 4; j++) {
			b[offset + j] = tmp[j];
		}
	}
	
	public static short bytes2short(byte[] b, int offset) {
		short i = 0;
		short result = 0;
		for (int j = 0; j < 2; j++) {
			i = (short) (b[offset + j] & 0xFF);
			i <<= 8 * (2 - 1 - j);
			result |= i;
		}
		return result;
	}

	public static void short2bytes(byte[] b, int offset, short s) {
		byte[] tmp = new byte[2];
		for (int j = 2 - 1; j >= 0; j--) {
			tmp[j] = (byte) s;
			s >>= 8;
		}
		for (int j = 0; j < 2; j++) {
			b[offset + j] = tmp[j];
		}
	}

	public static boolean byte2bit(byte b, int bitIndex) {
		boolean bool = false;
		int value = 0;
		// An index outside 0 to 7 returns false instead of throwing.
		if (bitIndex >= 0 && bitIndex <= (8 - 1)) {
			value = (b >>> bitIndex) & 0x01;
			bool = value != 0;
		}
		return bool;
	}

	public static void bit2byte(byte[] b, int index, boolean bool, int bitIndex) {
		// A bad array index or bit index leaves the array unchanged.
		if (index >= 0 && index < b.length && (bitIndex >= 0 && bitIndex < 8)) {
			byte original = b[index];
			byte replacement = 0x00;
			// Copies every bit except bitIndex, so 0b00000101 with bit 1 set true becomes
			// 0b00000111.
			for (int i = 0; i < 8; i++) {
				if (i == bitIndex) {
					if (bool)
						replacement |= (0x1 << i);
				} else if (byte2bit(original, i)) {
					replacement |= (0x1 << i);
				}
			}
			b[index] = replacement;
		}
	}

	public static void printBinary(byte b) {
		System.out.println(NetUtil.toBinary(b));
	}
	
	public static String toBinary(byte b) {
		String bout = "";
		// Prints the most significant bit first and always eight characters: 5 gives "00000101".
		for (int i = 8 - 1; i >= 0; --i) {
			bout += (b >> i) & 0x1;
		}
		return bout;
	}
	
	public static byte[] getBytesFromFile(File file) throws Exception {
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
		long length = file.length();
		if (length > Integer.MAX_VALUE) {
			is.close();
			throw new Exception("File is too large.");
		}
		byte[] bytes = new byte[(int) length];

		int offset = 0;
		int numRead = 0;
		// read may return fewer bytes than asked, so the loop runs until the array is full or read
		// returns -1.
		while (offset < bytes.length
				&& (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		if (offset < bytes.length) {
			is.close();
			throw new IOException("Could not completely read file "
					+ file.getName());
		}

		is.close();
		return bytes;
	}
	
	public static byte[] compress(byte[] data) {
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
		deflater.setInput(data);
		// finish marks the input complete, so deflate drains output until finished turns true.
		deflater.finish();

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			outputStream.write(buffer, 0, count);
		}
		deflater.end();

		try {
			outputStream.close();
		} catch (IOException e) {
		}
		return outputStream.toByteArray();
	}

	/**
	 * Corrupt or truncated data throws IllegalArgumentException.
	 */
	public static byte[] decompress(byte[] data) {
		Inflater inflater = new Inflater();
		inflater.setInput(data);

		// Uses the input length only as the starting capacity, and the stream grows as needed.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
				data.length);
		byte[] buffer = new byte[1024];
		while (!inflater.finished()) {
			try {
				int count = inflater.inflate(buffer);
				// Truncated or corrupt data can leave the inflater waiting for input that never comes.
				if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw new DataFormatException("incomplete data");
				outputStream.write(buffer, 0, count);
			} catch (DataFormatException e) {
				// Releases native memory before rethrowing on bad input.
				inflater.end();
				throw new IllegalArgumentException("Cannot decompress: " + e.getMessage());
			}
		}
		inflater.end();

		try {
			outputStream.close();
		} catch (IOException e) {
		}
		return outputStream.toByteArray();
	}
	
}
