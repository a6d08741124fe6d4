/*
 * Runs a Server on a port and answers the file protocol. A SEND_FILES request makes it read and
 * compress a fixed local file and hand it to a new SendFileThread with the server and the shared
 * buffer table. RECV_BLOCK acknowledgments remove the matching "fileID_block" entry from that
 * table and call notifyAll on it, so code waiting on the table's monitor can proceed. Other packet
 * types are only logged.
 */
package org.melvatix.networking;

import java.io.File;
import java.util.Hashtable;

public class FileServer implements NetworkApplication {
	private int port = 7331;
	private Server server = null;
	
	private SendFileThread sendThread = null;
	private Hashtable buffer = null;
	
	public FileServer(int port) {
		this.port = port;
		buffer = new Hashtable();
		// The constructor starts listening itself, so main needs only to create the object.
		startServer();
	}
	
	public static void main(String[] args) {
		try {
			new FileServer(7331);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void errorMessage(String msg) {
		System.out.println("Error: " + msg);
	}

	public void receiveMessage(byte[] raw) {
		if (raw != null && raw.length > 0) {
			byte type = raw[0];
			FilePacket p = new FilePacket(raw);
			System.out.println("Server Received Packet: " + p.toString());
			
			switch (type) {
			case FilePacket.SEND_FILES:
				// Send the test file back
				try {
					File file = new File("C:\\temp\\fileserver\\test.txt");
					sendFile(file, file.getName());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
				
			case FilePacket.RECV_FILE:
				System.out.println("Received file (ID=" + p.getFileID() + ")");
				
				break;
				
			case FilePacket.RECV_BLOCK:
				// Acknowledgement of a sent block
				receivedBlock(p);
				break;
				
			default:
			}
		} else {
			String type = (raw == null) ? "null" : "empty";
			System.err.println(type + " packet");
		}
	}

	public void systemMessage(String msg) {
		System.out.println("System: " + msg);
	}

	public void sendFile(File file, String filename) throws Exception {
		// A missing file returns without sending anything or replying to the client.
		if (file == null || !file.exists()) return;
		
		byte[] rawData = NetUtil.getBytesFromFile(file);
		byte[] compressed = NetUtil.compress(rawData);
		
		// The compressed bytes, not the raw file, are handed over. sendThread holds only the most
		// recent sender.
		sendThread = new SendFileThread(compressed, filename, server, buffer);
	}
	
	private void startServer() {
		try {
			server = new Server(this.port, this);
			server.start();
			Thread.sleep(100);
		} catch (Exception ex) {
			ex.printStackTrace();
			// stopServer acts only when server is set and running; otherwise the failed start just
			// leaves server as it was.
			stopServer();
		}
	}
	
	private void stopServer() {
		if (server != null && server.isRunning()) {
			server.shutdown();
			server = null;
		}
	}
	
	private void receivedBlock(FilePacket p) {
		short fileID = p.getFileID();
		int block = p.getBlockNumber();
		// Example: file ID 3, block 2 gives "3_2"; an ack whose key is not in the table is only
		// logged.
		String key = "" + fileID + "_" + block;
		
		System.out.println("Received ack for block #" + block + " [fileID=" + fileID + "]");
		
		synchronized (buffer) {
			if (buffer.containsKey(key)) {
				buffer.remove(key);
				buffer.notifyAll();
			} else {
				System.out.println("Unknown block #" + block + " [fileID=" + fileID + "]");
			}
		}
	}
}
