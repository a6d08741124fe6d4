/*
 * Starts a Server on a system-chosen port, connects Clients whose received bytes go to Recorder
 * objects, and checks relaying, failed connects and shutdown. await polls a condition until it
 * holds or five seconds pass, and allConnected reads the server's handler list directly.
 */
package org.melvatix.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

public class ServerTest {

	/**
	 * Records what a Client hands to its application.
	 */
	static class Recorder implements NetworkApplication {
		/**
		 * Both methods are synchronized so that text, called from the test thread, sees what
		 * receiveMessage has written.
		 */
		ByteArrayOutputStream received = new ByteArrayOutputStream();

		public synchronized void receiveMessage(byte[] msg) {
			received.write(msg, 0, msg.length);
		}

		public synchronized String text() {
			return received.toString();
		}

		public void systemMessage(String msg) {
		}

		public void errorMessage(String msg) {
		}
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks every 10 ms and fails with timed out once 5000 ms pass without the condition
		// holding.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(10);
		}
	}

	/**
	 * A port that was free a moment ago, on which nothing listens now.
	 */
	static int freePort() throws IOException {
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}

	private static boolean allConnected(Server server, int count) {
		// A list of the wrong size counts as not ready, so the wait also covers handlers still
		// being added or removed.
		if (server.handlers.size() != count) return false;
		for (int i=0; i<count; i++) {
			if (!((Handler) server.handlers.get(i)).isConnected()) return false;
		}
		return true;
	}

	@Test
	public void relaysToEveryOtherClient() throws Exception {
		// Port 0 asks for any free port; getPort reports the one actually bound, which the clients
		// connect to.
		Server server = new Server(0, null);
		server.start();
		Recorder a = new Recorder(), b = new Recorder();
		Client ca = new Client("localhost", server.getPort(), a);
		Client cb = new Client("localhost", server.getPort(), b);
		try {
			await(() -> allConnected(server, 2) && ca.isConnected() && cb.isConnected());
			ca.send("hello".getBytes());
			await(() -> b.text().equals("hello"));
			// The pause gives any echo back to the sender time to arrive before checking that it
			// got nothing.
			Thread.sleep(100);
			assertEquals("", a.text());
			ca.shutdown();
			await(() -> server.handlers.size() == 1);
		} finally {
			server.shutdown();
		}
	}

	@Test
	public void reportsFailedConnect() throws Exception {
		// The Client constructor makes the connect attempt itself, so a port with no listener must
		// show as failed right after construction.
		assertTrue(new Client("localhost", freePort(), new Recorder()).failedToConnect());
	}

	@Test
	public void shutdownDisconnectsEveryClient() throws Exception {
		Server server = new Server(0, null);
		server.start();
		Client[] clients = new Client[4];
		for (int i=0; i<clients.length; i++) {
			clients[i] = new Client("localhost", server.getPort(), new Recorder());
		}
		await(() -> allConnected(server, 4));
		server.shutdown();
		await(() -> server.handlers.isEmpty());
		for (int i=0; i<clients.length; i++) {
			Client client = clients[i];
			// Each client sends after the server's shutdown and must then report itself
			// disconnected.
			client.send("still there?".getBytes());
			await(() -> !client.isConnected());
		}
	}
}
