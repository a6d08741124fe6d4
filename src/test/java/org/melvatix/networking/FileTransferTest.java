/*
 * Checks file delivery end to end. A FileServer and FileClient pass a real file over a socket, and
 * a hand-driven socket feeds FileClient two packets cut at awkward points. In both cases the
 * decompressed bytes are expected in the output directory under the sent name, waited for with
 * ServerTest.await.
 */
package org.melvatix.networking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileTransferTest {

	@Test
	public void clientReceivesTheServersFile(@TempDir Path outputDir) throws Exception {
		// The source is written at this fixed path and deleted in the finally block; the client is
		// expected to save it under its bare name, test.txt.
		File source = new File("C:\\temp\\fileserver\\test.txt");
		// Random bytes barely compress, so the file travels in more than two blocks.
		byte[] content = new byte[3000];
		// The fixed seed makes the content, and so the block layout, identical on every run.
		new Random(1).nextBytes(content);
		FileOutputStream out = new FileOutputStream(source);
		out.write(content);
		out.close();
		try {
			int port = ServerTest.freePort();
			new FileServer(port);
			new FileClient("localhost", port, outputDir.toFile()).connect();
			File received = new File(outputDir.toFile(), source.getName());
			// connect can return before the file is written, so the test polls for up to five
			// seconds.
			ServerTest.await(() -> received.exists());
			assertArrayEquals(content, NetUtil.getBytesFromFile(received));
		} finally {
			source.delete();
		}
	}

	@Test
	public void joinsPacketsThatReadsSplitOrMerge(@TempDir Path outputDir) throws Exception {
		byte[] content = "split and merged ".repeat(20).getBytes();
		byte[] compressed = NetUtil.compress(content);
		int half = compressed.length / 2;
		FilePacket first = new FilePacket(FilePacket.FILE), second = new FilePacket(FilePacket.FILE);
		first.setFile((short) 5, compressed.length, 1, 2, "joined.txt", Arrays.copyOfRange(compressed, 0, half));
		second.setFile((short) 5, compressed.length, 2, 2, "joined.txt", Arrays.copyOfRange(compressed, half, compressed.length));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(first.toByteArray());
		stream.write(second.toByteArray());
		byte[] bytes = stream.toByteArray();
		// Port 0 lets the system pick a free loopback port; the test itself plays the server and
		// accepts the client's single connection.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			new FileClient("localhost", listener.getLocalPort(), outputDir.toFile()).connect();
			Socket socket = listener.accept();
			OutputStream out = socket.getOutputStream();
			// Cut inside the first header, then inside its data; the last write holds the end of the
			// first packet and the whole second one.
			int[] cuts = { 0, 10, first.toByteArray().length - 3, bytes.length };
			for (int i=1; i<cuts.length; i++) {
				out.write(bytes, cuts[i-1], cuts[i] - cuts[i-1]);
				out.flush();
				// The pause gives the client time to read each piece on its own, so its reads
				// really see the splits.
				Thread.sleep(100);
			}
			File received = new File(outputDir.toFile(), "joined.txt");
			ServerTest.await(() -> received.exists());
			assertArrayEquals(content, NetUtil.getBytesFromFile(received));
			socket.close();
		} finally {
			listener.close();
		}
	}
}
