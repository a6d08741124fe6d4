/*
 * Serves one accepted socket for a Server. It wraps the socket's streams, starts its receive
 * thread and reports the peer. Each received chunk is passed to server.send with this handler,
 * then to the application. shutdown removes the handler from the server before closing the
 * connection.
 */
package org.melvatix.networking;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Handler extends Communication {
	protected Server server = null;

	public Handler(Server server, Socket socket, NetworkApplication netApp) throws IOException {
		super("Handler", netApp);
		this.server = server;
		this.socket = socket;
		in= new BufferedInputStream(socket .getInputStream());
		out= new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		this.start();

		System.out.println("Handler constructed.");
		String msg = getAddress() + " has connected.";
		if (netApp != null) netApp.systemMessage(msg);
	}

	public void shutdown() {
		server.removeHandler(this);
		super.shutdown();
	}
	
	public void run() {
		connected = true;
		
		receive();
	}

	public void receiveMessage(byte[] data) {
		server.send(data, this);
		super.receiveMessage(data);
	}
}
