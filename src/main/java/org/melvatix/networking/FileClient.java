/*
 * Connects to a file server, asks for files with a SEND_FILES packet and receives each file as
 * numbered FILE blocks. receiveMessage, called on the Client's receive thread, first stitches raw
 * reads into whole FILE packets. Each block goes into a FileReceiveBuffer kept per file ID in
 * buffer and is acknowledged with a RECV_BLOCK packet. When a buffer holds all its blocks, it
 * writes the file into outputDir and is dropped.
 */
package org.melvatix.networking;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;

public class FileClient implements NetworkApplication {
	private Client client = null;
	private String server = null;
	private int port = 7331;
	private File outputDir = null;
	
	/**
	 * Maps the file ID, as a decimal string, to its FileReceiveBuffer; it is accessed under its
	 * own lock.
	 */
	private Hashtable buffer = null;
	/**
	 * Bytes of a FILE packet whose end has not been read yet. A FILE packet is the type byte, the
	 * 16-byte header, the filename and the data.
	 */
	private byte[] pending = new byte[0];
	/**
	 * One type byte plus the 16 bytes FilePacket places before the filename: ID 2, size 4, block
	 * number 2, block count 2, data length 4 and name length 2.
	 */
	private static final int FILE_HEADER = 1 + 16;
	
	public FileClient(String server, int port, File outputDir) {
		this.server = server;
		this.port = port;
		this.outputDir = outputDir;
		
		// mkdir creates only the last directory, not missing parents.
		if (!outputDir.exists()) outputDir.mkdir();
		
		buffer = new Hashtable();
	}
	
	public static void main(String[] args) {
		try {
			FileClient client = new FileClient("localhost", 7331, new File("C:\\temp\\fileclient"));
			client.connect();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void connect() throws Exception {
		client = new Client(server, port, this);
		if (!client.failedToConnect()) {
			Thread.sleep(100);

			FilePacket p = new FilePacket(FilePacket.SEND_FILES);
			p.setFiles(0);
			p.setSize(0);

			System.out.println("Sending: " + p.toString());
			
			client.send(p.toByteArray());
		}
	}

	public void errorMessage(String msg) {
		System.out.println("Error: " + msg);
	}

	public void receiveMessage(byte[] raw) {
		byte[] rest = null;
		// Stitching applies only when bytes are already pending or the read starts with a FILE
		// type byte; other packets are handled as received.
		if (raw != null && raw.length > 0 && (pending.length > 0 || raw[0] == FilePacket.FILE)) {
			// A read can end inside a FILE packet or run on into the next packet, so the bytes wait
			// until the packet is whole and what follows it is handled afterwards.
			byte[] joined = new byte[pending.length + raw.length];
			System.arraycopy(pending, 0, joined, 0, pending.length);
			System.arraycopy(raw, 0, joined, pending.length, raw.length);
			FilePacket header = new FilePacket(joined);
			// Below 17 bytes the header cannot be read, so MAX_VALUE forces a wait. Example: a
			// name of 8 bytes and 1000 data bytes give 17+8+1000 = 1025. A 600-byte read stays
			// pending; a further 500 bytes make 1100, so raw is the first 1025 and rest the last
			// 75.
			int length = (joined.length < FILE_HEADER) ? Integer.MAX_VALUE : FILE_HEADER + header.getFilenameChars() + header.getDataLength();
			if (joined.length < length) {
				pending = joined;
				return;
			}
			pending = new byte[0];
			raw = Arrays.copyOf(joined, length);
			rest = Arrays.copyOfRange(joined, length, joined.length);
		}
		if (raw != null && raw.length > 0) {
			byte type = raw[0];
			FilePacket p = new FilePacket(raw);
			System.out.println("Client Received Packet: " + p.toString());
			
			switch (type) {
			case FilePacket.FILE:
				handleIncomingFile(p);
				break;
			
			default:
			}
		} else {
			String type = (raw == null) ? "null" : "empty";
			System.err.println(type + " packet");
		}
		// Each call consumes at least one whole packet, so the recursion on the leftover bytes
		// ends.
		if (rest != null && rest.length > 0) receiveMessage(rest);
	}

	public void systemMessage(String msg) {
		System.out.println("System: " + msg);
	}

	private void handleIncomingFile(FilePacket p) {
		try {
			String fileID = "" + p.getFileID();
			FileReceiveBuffer rb = null;
			
			System.out.println("Received block #" + p.getBlockNumber() + " of " + p.getBlocks());
			
			synchronized (buffer) {
				if (buffer.containsKey(fileID)) {
					rb = (FileReceiveBuffer) buffer.get(fileID);
					rb.receiveBlock(p);
				} else {
					// The FileReceiveBuffer constructor stores this first block itself. If it
					// throws because the block count is below 1 or the size is negative, the catch
					// below prints the exception and no ack is sent.
					rb = new FileReceiveBuffer(p);
					buffer.put(fileID, rb);
				}
				
				// Send an ack
				sendRecvBlock(p);
				
				// isComplete counts distinct in-range blocks, so duplicates or out-of-range
				// numbers do not finish a file early.
				if (rb.isComplete()) {
					System.out.println("File complete, writing out to disk.");
					rb.write(outputDir);
					buffer.remove(fileID);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void sendRecvBlock(FilePacket p) {
		// A RECV_BLOCK packet holds 10 bytes of fields, up to the block count, so the ack echoes
		// ID, size, block number and count but carries no data.
		FilePacket ack = new FilePacket(FilePacket.RECV_BLOCK);
		ack.setFileID(p.getFileID());
		ack.setSize(p.getSize());
		ack.setBlockNumber(p.getBlockNumber());
		ack.setBlocks(p.getBlocks());
		System.out.println("Sending ack: (#" + p.getBlockNumber() + "," + p.getBlocks() + "): " + ack.toString());
		client.send(ack.toByteArray());
	}
}
