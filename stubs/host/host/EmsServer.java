package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the EMS device-management server, on 127.0.0.1 (the config's ems_url points at
 * solicitUrl()): it answers each solicit with a release list of the files it was given
 * (release id = the file's place in the list, version 1) and serves those files, with
 * Content-Length, and from an offset for a "Range: bytes=N-" request (206).
 */
public class EmsServer {
	/** The query string of each solicit received. */
	public final List<String> solicits = Collections.synchronizedList(new ArrayList<String>());
	/** The files it serves, by name: the test puts them in before the app solicits. */
	public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());
	/** Names it lists but whose fetch it drops without an answer, as a failing network does. */
	public final Set<String> dropped = Collections.synchronizedSet(new HashSet<String>());
	private final HttpServer server;

	public EmsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/solicit", this::solicit);
		server.createContext("/files/", this::file);
		server.start();
	}

	public String solicitUrl() {
		return base() + "solicit?";
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	private void solicit(HttpExchange exchange) throws IOException {
		solicits.add(exchange.getRequestURI().getRawQuery());
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Releases>\n");
		int id = 0;
		for (Map.Entry<String, byte[]> f : new LinkedHashMap<String, byte[]>(files).entrySet()) {
			xml.append("<Release><ReleaseId>").append(++id).append("</ReleaseId><Version>1</Version><Url>")
					.append(base()).append("files/").append(f.getKey()).append("</Url><Size>")
					.append(f.getValue().length).append("</Size></Release>\n");
		}
		send(exchange, 200, xml.append("</Releases>\n").toString().getBytes("UTF-8"), 0);
	}

	private void file(HttpExchange exchange) throws IOException {
		if (dropped.contains(exchange.getRequestURI().getPath().substring("/files/".length()))) {
			exchange.close();
			return;
		}
		byte[] body = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
		if (body == null) {
			send(exchange, 404, new byte[0], 0);
			return;
		}
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			if (from >= body.length) {
				send(exchange, 416, new byte[0], 0);
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
			send(exchange, 206, body, from);
		} else {
			send(exchange, 200, body, 0);
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body, int from) throws IOException {
		exchange.sendResponseHeaders(status, body.length - from == 0 ? -1 : body.length - from);
		OutputStream out = exchange.getResponseBody();
		out.write(body, from, body.length - from);
		out.close();
	}
}
