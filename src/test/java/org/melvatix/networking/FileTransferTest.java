package org.melvatix.networking;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileTransferTest {

	@Test
	public void clientReceivesTheServersFile(@TempDir Path outputDir) throws Exception {
		File source = new File("C:\\temp\\fileserver\\test.txt");
		// Random bytes barely compress, so the file travels in more than two blocks.
		byte[] content = new byte[3000];
		new Random(1).nextBytes(content);
		FileOutputStream out = new FileOutputStream(source);
		out.write(content);
		out.close();
		try {
			int port = ServerTest.freePort();
			new FileServer(port);
			new FileClient("localhost", port, outputDir.toFile()).connect();
			File received = new File(outputDir.toFile(), source.getName());
			ServerTest.await(() -> received.exists());
			assertArrayEquals(content, NetUtil.getBytesFromFile(received));
		} finally {
			source.delete();
		}
	}
}
