package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a hotspot's WISPr access gateway (captive portal) on 127.0.0.1:80, where stubs/hosts
 * sends the code's fixed .example hosts. Until a client logs in, every page (the probe included)
 * answers with a WISPAccessGatewayParam block that names the LoginURL. The login form, WISPr's
 * UserName/Password or the carrier form's userId/password, is checked against the accounts the
 * gateway was started with: WISPr answers 50 with the LogoffURL, 201 with a LoginResultsURL while
 * the account still has polls pending, or 100; the carrier form answers its LoginSuccess.jsp page
 * or an errorMsg. Once logged in, the probe answers as the open internet does; the LogoffURL ends
 * the session, and so does the carrier's fixed logout URL, served over https on 127.0.0.1:443 with
 * the certificate for wifi.carrier.example in stubs/carrier.p12, the key store that the runs trust
 * (javax.net.ssl.trustStore in pom.xml).
 */
public class WisprGateway {
	static final String PORTAL = "http://portal.example";
	private static final String OPEN_INTERNET = "<html><body>CAD815E1-DE14-A180-C399-A43362BC3642</body></html>";

	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Integer> polls = new HashMap<String, Integer>();
	private HttpServer server;
	private HttpsServer secure;
	private String pendingUser = null;
	/** The user of the open session, null when nobody is logged in. */
	public volatile String loggedIn = null;
	/** The last login form, as posted. */
	public volatile Map<String, String> lastLogin = null;

	/** Adds an account whose login stays pending (201) for this many polls of its results URL. */
	public WisprGateway account(String user, String password, int pendingPolls) {
		passwords.put(user, password);
		polls.put(user, pendingPolls);
		return this;
	}

	public WisprGateway start() throws IOException, GeneralSecurityException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/", this::handle);
		secure.start();
		return this;
	}

	public void stop() {
		server.stop(0);
		secure.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> form = form(ex.getRequestBody());
		String body;
		if (path.equals("/login") && form.containsKey("userId")) {
			lastLogin = form;
			body = check(form.get("userId"), form.get("password")) ? login(form.get("userId"), "<a href=\"" + PORTAL + "/LoginSuccess.jsp\">")
					: "<p>&errorMsg=Invalid user name or password<br>New User? Sign up</p>";
		} else if (path.equals("/login")) {
			lastLogin = form;
			String user = form.get("UserName");
			if (!check(user, form.get("Password"))) {
				body = reply("AuthenticationReply", 120, 100, "<ReplyMessage>Invalid user name or password</ReplyMessage>");
			} else if (polls.get(user) > 0) {
				pendingUser = user;
				body = reply("AuthenticationReply", 120, 201, "<LoginResultsURL>" + PORTAL + "/results</LoginResultsURL>");
			} else {
				body = reply("AuthenticationReply", 120, 50, login(user, "<LogoffURL>" + PORTAL + "/logoff</LogoffURL>"));
			}
		} else if (path.equals("/results") && pendingUser != null) {
			int left = polls.get(pendingUser) - 1;
			polls.put(pendingUser, left);
			body = left > 0 ? reply("AuthenticationPollReply", 140, 201, "<LoginResultsURL>" + PORTAL + "/results</LoginResultsURL>")
					: reply("AuthenticationPollReply", 140, 50, login(pendingUser, "<LogoffURL>" + PORTAL + "/logoff</LogoffURL>"));
		} else if (path.equals("/logoff") || path.equals("/cgi-bin/authlogout")) {
			loggedIn = null;
			body = reply("LogoffReply", 130, 150, "");
		} else if (loggedIn != null) {
			body = OPEN_INTERNET;
		} else {
			body = "<html><!--" + reply("Redirect", 100, 0, "<LoginURL>" + PORTAL + "/login</LoginURL>") + "--></html>";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private boolean check(String user, String password) {
		return user != null && password != null && password.equals(passwords.get(user));
	}

	private String login(String user, String text) {
		loggedIn = user;
		pendingUser = null;
		return text;
	}

	private static String reply(String message, int type, int code, String more) {
		return "<WISPAccessGatewayParam><" + message + "><MessageType>" + type + "</MessageType><ResponseCode>" + code
				+ "</ResponseCode>" + more + "</" + message + "></WISPAccessGatewayParam>";
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String text = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "ISO-8859-1"), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		}
		return form;
	}
}
