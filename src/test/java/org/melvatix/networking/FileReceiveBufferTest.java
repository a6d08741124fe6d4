/*
 * Feeds FilePacket blocks into a FileReceiveBuffer and checks when it reports completion and what
 * write leaves in the target directory. Joined blocks are decompressed into one file, a declared
 * size that disagrees with the data writes nothing, an occupied target path raises IOException,
 * and a block count of zero is refused at construction.
 */
package org.melvatix.networking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileReceiveBufferTest {

	private static FilePacket block(int size, int number, int blocks, byte[] data) {
		FilePacket p = new FilePacket(FilePacket.FILE);
		p.setFile((short) 7, size, number, blocks, "dir/out.txt", data);
		return p;
	}

	@Test
	public void joinsBlocksInOrderAndWrites(@TempDir Path dir) throws Exception {
		byte[] content = "one two three four five six".getBytes();
		byte[] compressed = NetUtil.compress(content);
		int half = compressed.length / 2;
		byte[] first = Arrays.copyOfRange(compressed, 0, half);
		byte[] second = Arrays.copyOfRange(compressed, half, compressed.length);

		FileReceiveBuffer rb = new FileReceiveBuffer(block(compressed.length, 2, 2, second));
		assertFalse(rb.isComplete());
		// Block 2 arrives twice; the repeat must not complete a two-block file, so only the later
		// block 1 does.
		rb.receiveBlock(block(compressed.length, 2, 2, second));
		assertFalse(rb.isComplete());
		rb.receiveBlock(block(compressed.length, 1, 2, first));
		assertTrue(rb.isComplete());
		rb.write(dir.toFile());
		assertArrayEquals(content, NetUtil.getBytesFromFile(new File(dir.toFile(), "out.txt")));
	}

	@Test
	public void writesNothingWhenSizeDiffers(@TempDir Path dir) throws Exception {
		// The declared size 99 differs from the length of the compressed x, so write is expected
		// to leave the directory empty.
		FileReceiveBuffer rb = new FileReceiveBuffer(block(99, 1, 1, NetUtil.compress("x".getBytes())));
		rb.write(dir.toFile());
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	public void failsWhenTheFileCannotBePlaced(@TempDir Path dir) throws Exception {
		byte[] compressed = NetUtil.compress("x".getBytes());
		File taken = new File(dir.toFile(), "out.txt");
		// A non-empty directory named out.txt stands where the file would go, so writing it cannot
		// succeed.
		taken.mkdir();
		new File(taken, "inside").createNewFile();
		FileReceiveBuffer rb = new FileReceiveBuffer(block(compressed.length, 1, 1, compressed));
		assertThrows(IOException.class, () -> rb.write(dir.toFile()));
	}

	@Test
	public void rejectsBlockCountBelowOne() {
		assertThrows(IllegalArgumentException.class, () -> new FileReceiveBuffer(block(1, 1, 0, new byte[] { 1 })));
	}
}
