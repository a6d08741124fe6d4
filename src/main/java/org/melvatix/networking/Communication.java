package org.melvatix.networking;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Base connection thread. Subclasses set socket, in and out before start(); their run() sets
 * connected and then blocks in receive().
 */
public abstract class Communication extends Thread {
	protected String name = "";
	protected NetworkApplication netApp = null;

	protected Socket socket = null;
	protected BufferedInputStream in = null;
	protected DataOutputStream out = null;

	protected boolean connected = false;

	public Communication(String name, NetworkApplication netApp) {
		this.name = name;
		this.netApp = netApp;
	}

	/**
	 * This stays false until the thread's run() sets connected, so send() called right after
	 * construction can silently drop data.
	 */
	public boolean isConnected() {
		return (socket != null && socket.isConnected() && connected);
	}

	public boolean isClosed() {
		return (socket != null && socket.isClosed());
	}

	public String getAddress() {
		String addr = "";
		if (socket != null && socket.isConnected()) {
			addr = socket.getInetAddress().getHostAddress();
		}

		return addr;
	}

	public String getCommunicationName() {
		return name;
	}
	
	/**
	 * The socket is closed only while connected; either way connected ends false, which ends the
	 * receive loop. The receive thread, seeing the end of the stream, calls this too, so the two
	 * calls take turns.
	 */
	public synchronized void shutdown() {
		String shutdown_msg = "Connection closed";

		if (isConnected()) {
			try {
				shutdown_msg += ": " + getAddress();
				socket.shutdownOutput();
				socket.shutdownInput();
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (netApp != null) netApp.systemMessage(shutdown_msg);
		}
		connected = false;
	}

	public boolean checkConnection() {
		boolean ok = false;
		
		if (isConnected()) {
			byte[] data = new byte[1];
			// Five single 0xFF bytes reach the peer as ordinary received data.
			data[0] = -1;
			try {
				for (int index=1; index<=5; index++) {					
					out.write(data);
					out.flush();
				}
				ok = true;
			} catch (IOException ex) {
				ok = false;
			}
		}
		return ok;
	}		
	
	/**
	 * Empty arrays are logged and not sent. A write failure shuts the connection down.
	 */
	public void send(byte[] data) {
		if (isConnected()) {
			if (data.length > 0) {
				try {
					out.write(data);
					out.flush();
				} catch (IOException ex) {
					shutdown();
					System.err.println(name + ": IOException (send): " + ex.getMessage());
				}
			} else System.err.println("Request to send 0 bytes");
		}
	}

	/**
	 * This polls available() about every 5 ms and ends when the peer closes. Each receiveMessage
	 * call gets whatever bytes are buffered, which need not match one send() by the peer.
	 */
	public void receive() {
		byte[] data;

		try {
			socket.setSoTimeout(10);
			// Linger 0 makes close() reset the connection and discard unsent data.
			socket.setSoLinger(true, 0);
			while (isConnected()) {
				if (in.available() > 0) {
					data = new byte[in.available()];
					in.read(data, 0, data.length);
					receiveMessage(data);
				} else {
					// available() stays 0 after the peer closes, so a short read looks for the end of
					// the stream and puts back a byte that arrived meanwhile.
					in.mark(1);
					try {
						if (in.read() < 0) throw new EOFException();
					} catch (SocketTimeoutException ex) {
					}
					in.reset();
					Thread.sleep(5);
					Thread.yield();
				}
			}
		} catch (NullPointerException ex) {
			System.out.println("Client disconnected. (NULL)");
		} catch (EOFException ex) {
			System.out.println("Client disconnected. (EOF)");
		} catch (IOException ex) {
			System.err.println(name + ": IOException (recv): " + ex.getMessage());
		} catch (Exception ex) {
			System.err.println(name + ": Exception (recv): " + ex.getClass().getName() + ": " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// Always runs, so subclass shutdown overrides (such as Handler leaving the server)
			// happen however the loop ends.
			shutdown();
		}
	}
	
	public void receiveMessage(byte[] data) {
		if (netApp != null) netApp.receiveMessage(data);
		else System.err.println("Received: " + new String(data));
	}

	public abstract void run();
}
