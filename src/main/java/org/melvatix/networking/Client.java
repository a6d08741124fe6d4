/*
 * A line-oriented socket client that opens its connection in the constructor, then runs as its own
 * thread, looping in the inherited receive() and reporting to an optional NetworkApplication. If
 * the socket cannot be opened, the constructor returns early with failedToConnect set, no streams
 * and no started thread. Callers such as FileClient check failedToConnect() before sending. main
 * sends each console line until "quit" or end of input, then shuts down.
 */
package org.melvatix.networking;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class Client extends Communication {
	private static final String remoteServer = "localhost";
	private static final int portNumber = 1357;
	
	/**
	 * Set only by the constructor when new Socket fails; it is never cleared.
	 */
	private boolean failedToConnect = false;
	private boolean shuttingDown = false;
	
	public Client(String remoteHost, int port, NetworkApplication netApp) throws IOException {
		super("Client", netApp);
		
		try {
			socket = new Socket(remoteHost, port);
		} catch (Exception ex) {
			System.out.println("Unable to connect to remote host.");
			failedToConnect = true;
			return;
		}
		
		in= new BufferedInputStream(socket .getInputStream());
		out= new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		
		// Starting must come after in and out are set, because run() goes straight into receive(),
		// which reads from in.
		this.start();

		System.out.println("Client created.");
		String msg = "Connected to " + getAddress();
		if (netApp != null) netApp.systemMessage(msg);
	}
	
	public void shutdown() {
		// The receive thread's finally block also calls shutdown(), so this flag keeps the
		// "Connection closed." message to the first call.
		if (!shuttingDown) {
			shuttingDown = true;
			if (netApp != null) netApp.errorMessage("Connection closed.");
			super.shutdown();
		}
	}
	
	public boolean failedToConnect() {
		return failedToConnect;
	}

	public void run() {
		// send() skips data until this is set, because isConnected() also requires connected.
		connected = true;
		
		receive();
	}

	public static void main(String[] args) throws IOException {
		BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
		String msg;
		Client client = new Client(remoteServer, portNumber, null);
		
		do {
			msg = stdin.readLine();			
			// End of input ends the loop like "quit", without sending anything.
			if (msg == null) break;
			// The "quit" line itself is sent before the loop test ends the loop.
			client.send(msg.getBytes());
		} while (!msg.equalsIgnoreCase("quit"));

		System.out.println("Main thread exiting...");
		client.shutdown();
	}
}
