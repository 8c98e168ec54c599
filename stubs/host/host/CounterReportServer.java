package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the data counter report server (config counter_report_url): on 127.0.0.1 at a
 * free port, it takes the multipart POST of the counter log, keeps each request's query and the
 * uploaded file's bytes, and answers 200 OK; a request without a file part gets 400.
 */
public class CounterReportServer implements HttpHandler {
	private final HttpServer server;
	public final List<String> queries = new CopyOnWriteArrayList<String>();
	public final List<byte[]> files = new CopyOnWriteArrayList<byte[]>();

	public CounterReportServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/counter";
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		int start = body.indexOf("\r\n\r\n") + 4;
		int end = b < 0 ? -1 : body.lastIndexOf("\r\n--" + type.substring(b + 9) + "--");
		int code = 400;
		if ("POST".equals(exchange.getRequestMethod()) && start >= 4 && end >= start) {
			queries.add(exchange.getRequestURI().getRawQuery());
			files.add(body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
			code = 200;
		}
		exchange.sendResponseHeaders(code, -1);
		exchange.close();
	}
}
