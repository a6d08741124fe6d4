/*
 * Accepts TCP clients on one port, keeps one Handler per client in a list, and relays byte arrays
 * to them. run sets running and enters the accept loop. send broadcasts to every client, or to all
 * but one. shutdown and removeHandler share the shuttingDown flag, so the application is not told
 * about disconnects the server caused.
 */
package org.melvatix.networking;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

public class Server extends Communication {

	protected ServerSocket server = null;
	protected boolean running = false;
	protected Vector handlers = null;
	/**
	 * Set only by shutdown; while it is true, removeHandler reports nothing.
	 */
	private boolean shuttingDown = false;
	
	public Server(int port, NetworkApplication netApp) throws IOException {
		super("Server", netApp);
		server = new ServerSocket(port);
		connected = true;
		handlers = new Vector();
	}

	public String getAddress() {
		return server.getInetAddress().getHostName();
	}
	
	public int getPort() {
		return server.getLocalPort();
	}

	public boolean isRunning() {
		return running;
	}
	
	public boolean isClosed() {
		return server.isClosed();
	}
	
	public boolean isConnected() {
		return connected;
	}

	public void shutdown() {
		System.out.println("Shutting down server.");
		try {
			// Clearing running stops the accept loop and both send methods.
			running = connected = false;
			shuttingDown = true;
			// From the end, because each Handler.shutdown() removes itself from the list.
			for (int i=handlers.size()-1; i>=0; i--) {
				((Handler) handlers.get(i)).shutdown();
			}
			server.close();
		}catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	public void removeHandler(Handler handler) {
		// Reports only if the handler was in the list. An emptied list means the last client left,
		// which reaches the application as an error.
		if( handlers.remove(handler) && !shuttingDown && netApp != null ) {
			if( handlers.size() > 0 ) {
				System.out.println("Client refused");
			}else
				netApp.errorMessage("Client disconnected.");
		}
	}

	public boolean checkConnection() {
		Handler handler = null;
		for (int i=0; i<handlers.size(); i++) {
			handler = (Handler) handlers.get(i);
			if( !handler.checkConnection() ) {
				// Decrementing i keeps the handler that shifted into slot i from being skipped.
				handlers.remove(i--);
				handler.shutdown();
			}
		}
		// Always returns true, since dead handlers are dropped and shut down instead.
		return true;
	}

	public void send(byte[] bytes) {
		if (running) {
			Handler handler = null;
			Vector disconnected = new Vector();
			for (int j = 0; j < handlers.size(); j++) {
				handler = (Handler) handlers.get(j);
				if( handler.isConnected() ) {
					handler.send(bytes);
				}else 
					disconnected.add(handler);
			}
			// Disconnected handlers are removed after the loop, so indexes don't shift
			// mid-iteration.
			for(int j=0; j<disconnected.size(); j++)
				handlers.remove(disconnected.get(j));
		}
	}

	public void send(byte[] bytes, Handler handler) {
		if (running) {
			Handler client = null;
			Vector disconnected = new Vector();
			for (int j = 0; j < handlers.size(); j++) {
				client = (Handler) handlers.get(j);
				// Compared by reference, so every client except the given one receives the bytes.
				if (client != handler) {
					if( client.isConnected() ) {
						client.send(bytes);
					}else disconnected.add(client);
				}
			}
			for(int j=0; j<disconnected.size(); j++) {
				handlers.remove(disconnected.get(j));
			}
		}
	}

	public void receive() {
		while (running) {
			try {
				System.out.println("Server: waiting for a connection...");
				// Blocks until a client connects. When shutdown closes the socket, accept throws,
				// and the catch calls shutdown, whose cleared running flag ends the loop.
				Socket client = server.accept();
				System.out.println("Server: " + client.getInetAddress()
						+ " connected.");
				Handler handler = new Handler(this, client, netApp);
				handlers.add(handler);
			} catch (IOException ioe) {
				System.err.println("Server IOException: " + ioe.getMessage());
				this.shutdown();
			}
		}
	}

	public void run() {
		running = true;
		receive();
	}

	public static void main(String[] args) throws IOException {
		// Runs with no application, which removeHandler's null check allows.
		new Server(1357, null).start();
	}

}
