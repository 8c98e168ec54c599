package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CIP (IPsec client) daemon that listens on 127.0.0.1:4111 and keeps its
 * policies in /data/data/cip/conf: it takes one command a line, and on "reload" loads
 * policy.xml from there. It records the commands it received and the policy it loaded last.
 */
public class CipDaemon extends Thread {
	public static final File CONF = new File("/data/data/cip/conf");

	public final List<String> commands = new ArrayList<String>();
	public String policy = null;
	private final ServerSocket server;

	public CipDaemon() throws IOException {
		CONF.mkdirs();
		server = new ServerSocket(4111, 1, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		start();
	}

	@Override
	public void run() {
		try {
			while (true) {
				BufferedReader in = new BufferedReader(new InputStreamReader(server.accept().getInputStream()));
				String line;
				while ((line = in.readLine()) != null) {
					String loaded = policy;
					if ("reload".equals(line)) {
						loaded = new String(Files.readAllBytes(new File(CONF, "policy.xml").toPath()));
					}
					synchronized (this) {
						policy = loaded;
						commands.add(line);
						notifyAll();
					}
				}
			}
		} catch (IOException e) {
			System.err.println("CIP daemon: " + e);
		}
	}

	/** Waits (at most 10 s) until n commands have come in; returns those received. */
	public synchronized List<String> await(int n) throws InterruptedException {
		for (int i = 0; i < 100 && commands.size() < n; i++) {
			wait(100);
		}
		return new ArrayList<String>(commands);
	}
}
