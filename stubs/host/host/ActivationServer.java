package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the activation (licence) server that R.string.activationUrl names: it listens on
 * 127.0.0.1:8471 (stubs/res/values/strings.xml points the runs at it) and refuses every request
 * with NACK.
 */
public class ActivationServer {
	public static final int PORT = 8471;
	private final HttpServer server;

	public ActivationServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", (HttpExchange exchange) -> {
			System.out.println("activation stand-in: " + exchange.getRequestURI() + " -> NACK");
			byte[] body = "NACK".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}
}
