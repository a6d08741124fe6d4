/*
 * Round-trips FilePacket values through toByteArray and the byte-array constructor, checking that
 * the type, every header field and the payload survive; FILE packets are filled by setFile, ERROR
 * packets by setUpdateError.
 */
package org.melvatix.networking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class FilePacketTest {

	@Test
	public void filePacketRoundTrips() {
		byte[] block = { 1, -2, 3, 0, -128 };
		// The negative id checks that the short file id keeps its sign when packed and unpacked.
		short[] ids = { 1234, -2 };
		for (int i=0; i<ids.length; i++) {
			FilePacket p = new FilePacket(FilePacket.FILE);
			// A size of 70000 lies beyond the short range, so the size field has to carry more
			// than 16 bits.
			p.setFile(ids[i], 70000, 3, 9, "a.txt", block);
			FilePacket q = new FilePacket(p.toByteArray());
			assertEquals(FilePacket.FILE, q.getType());
			assertEquals(ids[i], q.getFileID());
			assertEquals(70000, q.getSize());
			assertEquals(3, q.getBlockNumber());
			assertEquals(9, q.getBlocks());
			assertEquals("a.txt", q.getFilename());
			assertArrayEquals(block, q.getFileData());
		}
	}

	@Test
	public void errorMessageRoundTripsWhole() {
		FilePacket e = new FilePacket(FilePacket.ERROR);
		e.setUpdateError("Disk is full");
		FilePacket q = new FilePacket(e.toByteArray());
		assertEquals("Disk is full", q.getUpdateError());
		assertEquals("[6]: 'Disk is full'", q.toString());
	}
}
