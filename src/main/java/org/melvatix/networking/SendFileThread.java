/*
 * Splits a byte array into blocks of at most 1024 bytes and sends each as a FilePacket through
 * Server.send, on a thread the constructor starts. Blocks go out in order under one file id. A
 * shared Hashtable caps outstanding blocks: each block is stored under an "id_index" key, and
 * sending waits while the table is full until another thread removes an entry and notifies on it.
 */
package org.melvatix.networking;

import java.util.Hashtable;

public class SendFileThread implements Runnable {

	private static final int MAX_BLOCK_SIZE = 1024;
	/**
	 * With a limit of one, each block waits until the previous one leaves the table.
	 */
	private final int MAX_BUFFER = 1;
	private Thread thread = null;
	private Hashtable buffer = null;
	private short lastID = -1;
	private byte[] data = null;
	private String filename = null;
	private Server server = null;

	public SendFileThread(byte[] data, String filename, Server server, Hashtable buffer) {
		this.data = data;
		this.filename = filename;
		this.server = server;
		this.buffer = buffer;
		thread = new Thread(this);
		thread.start();
	}

	public void run() {
		int blocks = countBlocks(data);
		System.out.println("Sending file: " + filename + " using " + blocks + " blocks.");
		byte[] block = null;
		FilePacket packet = null;
		byte[] bytes = null;
		short id = nextID();
		for(int i=1; i<=blocks; i++) {
			packet = new FilePacket(FilePacket.FILE);
			block = getNextBlock(i, blocks, data);
			packet.setFile(id, data.length, i, blocks, filename, block);
			bytes = packet.toByteArray();
			System.out.println("Sending block #" + i + " " + packet.toString());
			try {
				sendBlock(packet, bytes, id + "_" + i);
			}catch(InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}

	private byte[] getNextBlock(int block, int totalBlocks, byte[] data) {
		byte[] blockBytes = new byte[0];
		int size = MAX_BLOCK_SIZE;
		// Blocks are numbered from 1, and only the last may be short: 2500 bytes leave 2500 - 2048
		// = 452.
		int filePos = ( block-1 ) * MAX_BLOCK_SIZE;
		if( filePos < data.length ) {
			if( block == totalBlocks ) {
				size = data.length - filePos;
			}
			blockBytes = new byte[size];
			System.arraycopy(data, filePos, blockBytes, 0, size);
			System.out.println("Block #" + block + " [size=" + size + "]");
		}
		return blockBytes;
	}
	
	private int countBlocks(byte[] data) {
		int blocks = 1;
		int length = data.length;
		if( length > MAX_BLOCK_SIZE ) {
			// For example, 2500 bytes give 2 + 1 = 3 blocks and 2048 bytes give 2. Empty data
			// still counts one block, which comes back empty.
			blocks = length / MAX_BLOCK_SIZE + 1;
			if( (length % MAX_BLOCK_SIZE) == 0 )
				blocks--;
		}
		return blocks;
	}
	
	private short generateFileID() {
		// Results fall in 0 to 32767, so they are never -1, the unset marker.
		return (short) (System.currentTimeMillis() % 32768L);
	}
	
	private short nextID() {
		short id;
		if( lastID == -1 ) {
			id = generateFileID();
		}else {
			id = (short) ((lastID + 1) % 65536);
		}
		lastID = id;
		return id;
	}
	
	private void sendBlock(FilePacket packet, byte[] bytes, String key) throws InterruptedException {
		synchronized( buffer ) {
			while( buffer.size() >= MAX_BUFFER ) {
				System.out.println("waiting...");
				// wait releases the lock, and the loop rechecks the size after each wakeup.
				buffer.wait();
				System.out.println("now sending");
			}
			buffer.put(key, packet);
			server.send(bytes);
		}
	}

}
