/*
 * Checks NetUtil's byte helpers: big-endian packing of ints and shorts, setting and reading single
 * bits, compression round trips with rejection of damaged input, and reading a whole file into a
 * byte array.
 */
package org.melvatix.networking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class NetUtilTest {

	@Test
	public void packsNegativeIntsAndShortsBigEndian() {
		byte[] b = new byte[6];
		NetUtil.int2bytes(b, 0, -123456);
		NetUtil.short2bytes(b, 4, (short) -2);
		// -123456 is 0xFFFE1DC0, giving -1, -2, 29, -64 most significant byte first; the short -2
		// is 0xFFFE, giving -1, -2.
		assertArrayEquals(new byte[] { -1, -2, 29, -64, -1, -2 }, b);
		assertEquals(-123456, NetUtil.bytes2int(b, 0));
		assertEquals(-2, NetUtil.bytes2short(b, 4));
	}

	@Test
	public void setsAndClearsBits() {
		byte[] b = { 0x05 };
		// 0x05 is 00000101; setting bit 7 and clearing bit 0 gives 10000100, so bit 0 is the least
		// significant and toBinary prints bit 7 first.
		NetUtil.bit2byte(b, 0, true, 7);
		NetUtil.bit2byte(b, 0, false, 0);
		assertEquals("10000100", NetUtil.toBinary(b[0]));
		assertTrue(NetUtil.byte2bit(b[0], 2));
		assertFalse(NetUtil.byte2bit(b[0], 0));
	}

	@Test
	public void compressesAndReadsFiles(@TempDir Path dir) throws Exception {
		byte[] data = "abcabcabcabcabcabcabcabc".repeat(100).getBytes();
		byte[] compressed = NetUtil.compress(data);
		assertArrayEquals(data, NetUtil.decompress(compressed));
		byte[] truncated = Arrays.copyOf(compressed, compressed.length / 2);
		byte[] corrupt = compressed.clone();
		corrupt[compressed.length / 2] ^= 0xFF;
		// A cut or flipped stream must fail with IllegalArgumentException within two seconds, so
		// decompress may neither hang nor loop on bad input.
		assertTimeoutPreemptively(Duration.ofSeconds(2), () -> {
			assertThrows(IllegalArgumentException.class, () -> NetUtil.decompress(truncated));
			assertThrows(IllegalArgumentException.class, () -> NetUtil.decompress(corrupt));
		});

		File file = new File(dir.toFile(), "data.bin");
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		assertArrayEquals(data, NetUtil.getBytesFromFile(file));
	}
}
