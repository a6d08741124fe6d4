package org.melvatix.networking;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Collects the blocks of one file, indexed by 1-based block number.
 */
public class FileReceiveBuffer {
	private byte[][] buffer = null;
	private int totalBlocks = 1;
	private int recvBlocks = 0;
	private int totalSize = 0;
	private String filename = null;
	
	/**
	 * The first packet fixes the block count, the filename and the expected total (compressed)
	 * size for the whole file.
	 */
	public FileReceiveBuffer(FilePacket p) {
		totalBlocks = p.getBlocks();
		filename = p.getFilename();
		totalSize = p.getSize();
		
		if (totalBlocks < 1) throw new IllegalArgumentException("Invalid block count " + totalBlocks + " for file '" + filename + "'.");
		if (totalSize < 0) throw new IllegalArgumentException("Invalid size " + totalSize + " for file '" + filename + "'.");
		
		buffer = new byte[totalBlocks][];
		
		receiveBlock(p);
	}
	
	/**
	 * Empty blocks and block numbers outside 1..totalBlocks are logged and not counted; a block
	 * that arrives again replaces the first copy and is not counted twice.
	 */
	public void receiveBlock(FilePacket p) {
		int index = 0;
		byte[] blockData = p.getFileData();
		if (blockData != null && blockData.length > 0) {
			index = p.getBlockNumber() - 1;
			if (index < 0 || index >= buffer.length) {
				System.err.println("Block #" + p.getBlockNumber() + " is out of range (1-" + buffer.length + ").");
				return;
			}
			if (buffer[index] == null) recvBlocks++;
			buffer[index] = blockData;
		} else System.err.println("Block #" + p.getBlockNumber() + " is empty.");
	}
	
	/**
	 * Joins the stored blocks in order and skips missing ones. The long sum is capped at
	 * Integer.MAX_VALUE, and copying stops at the first block that no longer fits.
	 */
	public byte[] getCompressedData() {
		byte[] fileData;
		
		long receivedSize = 0;
		for (int i=0; i<this.buffer.length; i++) {
			if (this.buffer[i] != null) receivedSize += this.buffer[i].length;
		}
		
		fileData = new byte[(int) Math.min(receivedSize, Integer.MAX_VALUE)];
		
		byte[] data;
		int compressedSize = 0;
		for (int i=0; i<this.buffer.length; i++) {
			data = this.buffer[i];
			if (data != null) {
				if (data.length > fileData.length - compressedSize) break;
				System.arraycopy(data, 0, fileData, compressedSize, data.length);
				compressedSize += data.length;
			} else System.out.println("Warning: null block #" + (i+1));
		}
		
		return fileData;
	}
	
	public void write(File outputDir) throws IOException {
		byte[] raw = getCompressedData();
		// Nothing is written unless the joined bytes match the announced size exactly; the data is
		// decompressed only after that check.
		if (raw.length == totalSize) {
			byte[] file = NetUtil.decompress(raw);
			// The output goes to a temp file first and is then moved into outputDir, copied if it is
			// on another filesystem and replacing an older file. A failed write or move throws, and
			// the stream is closed and the temp file deleted either way.
			File tmpFile = File.createTempFile("FileClient", ".tmp");
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFile));
			// Only the last path element of the received name is used, so the file stays inside outputDir
			File outFile = new File(outputDir, new File(this.filename).getName());
			try {
				out.write(file);
				out.close();
				Files.move(tmpFile.toPath(), outFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				out.close();
				tmpFile.delete();
			}
			
			System.out.println("Wrote file out to: " + outFile.getAbsolutePath());
		} else System.err.println("File '" + this.filename + "' has compressed size of " + raw.length + " when it should have a size of " + this.totalSize + ".");
			
	}
	
	/**
	 * Completion is judged only by the count of accepted blocks.
	 */
	public boolean isComplete() {
		return (this.recvBlocks == this.totalBlocks);
	}
}
