package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the PB server and the DMS web-socket server, which can't be had here. One process
 * serves both over TLS, with the self-signed localhost keystore stubs/localhost.p12:
 * <ul>
 * <li>HTTPS GET /phonebridge/dms/domain?zapikey=K: the primary and secondary DMS domains, 401
 * without a key;</li>
 * <li>HTTPS POST /dms/push?zuid=Z: the body, a JSON array of frames, as one text frame to each
 * open socket of Z. A pushed DC switch (mtype -1) also makes its primarydc the primary domain that
 * the lookup answers from then on, as the PB server that ordered the switch would;</li>
 * <li>WSS /wsconnect on two ports, primary and secondary, sharing one state: new sessions (zuid,
 * prd, key) and resumes of the sessions it issued (c, i, key).</li>
 * </ul>
 * The JDK's own TLS server sockets end TLS on the two WSS ports and hand each connection on to a
 * plain web-socket server on a loopback port.
 * It prints each HTTPS request line, each socket it opens and each text a client sends.
 * Usage: DMSServerStandIn [httpsPort [primaryWssPort [secondaryWssPort]]], defaults 8443 8444 8445.
 */
public class DMSServerStandIn {

	/**
	 * What it printed, in order.
	 */
	public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
	private final HttpsServer https;
	private final List<WebSocketServer> sockets = new ArrayList<>();
	/** The TLS ports, in the order of sockets. */
	private final List<ServerSocket> tlsPorts = new ArrayList<>();
	private final CountDownLatch started = new CountDownLatch(2);
	/** The zuid of each open socket. */
	private final Map<WebSocket, String> zuids = new ConcurrentHashMap<>();
	/** The zuid and sid of each uid issued. */
	private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
	private String primaryDC;
	private String secondaryDC;

	public DMSServerStandIn(int httpsPort, int primaryPort, int secondaryPort) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManager = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManager.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManager.getKeyManagers(), null, null);

		https = HttpsServer.create(new InetSocketAddress(httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this::serve);
		primaryDC = "localhost:" + primaryPort;
		secondaryDC = "localhost:" + secondaryPort;
		for (int port : new int[] {primaryPort, secondaryPort}) {
			sockets.add(new SocketServer(port));
			ServerSocket tls = ssl.getServerSocketFactory().createServerSocket();
			tls.setReuseAddress(true);
			tls.bind(new InetSocketAddress(port));
			tlsPorts.add(tls);
		}
	}

	public static void main(String[] args) throws Exception {
		int[] ports = {8443, 8444, 8445};
		for (int i = 0; i < args.length && i < ports.length; i++) {
			ports[i] = Integer.parseInt(args[i]);
		}
		new DMSServerStandIn(ports[0], ports[1], ports[2]).start();
	}

	public void start() throws InterruptedException {
		https.start();
		sockets.forEach(WebSocketServer::start);
		started.await();
		for (int i = 0; i < tlsPorts.size(); i++) {
			ServerSocket tls = tlsPorts.get(i);
			int plainPort = sockets.get(i).getPort();
			Thread acceptor = new Thread(() -> {
				try {
					while (true) {
						Socket client = tls.accept();
						Socket plain = new Socket(InetAddress.getLoopbackAddress(), plainPort);
						pipe(client, plain);
						pipe(plain, client);
					}
				}
				catch (IOException e) {
					// stop closed the port
				}
			});
			acceptor.setDaemon(true);
			acceptor.start();
		}
		print("Listening: https " + https.getAddress().getPort() + ", wss " + primaryDC + " and " + secondaryDC);
	}

	public void stop() throws InterruptedException, IOException {
		https.stop(0);
		for (ServerSocket tls : tlsPorts) {
			tls.close();
		}
		for (WebSocketServer server : sockets) {
			server.stop(1000);
		}
	}

	/**
	 * Copies from one socket to the other until either ends, then closes both.
	 */
	private static void pipe(Socket from, Socket to) {
		Thread thread = new Thread(() -> {
			try (Socket in = from; Socket out = to) {
				in.getInputStream().transferTo(out.getOutputStream());
			}
			catch (IOException e) {
				// the other direction closed them
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void print(String line) {
		printed.add(line);
		System.out.println("[stand-in] " + line);
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private void serve(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String method = exchange.getRequestMethod();
		print(method + " " + uri + " " + exchange.getProtocol());
		Map<String, String> params = query(uri.getRawQuery());
		int status = 200;
		JSONObject reply = new JSONObject();
		if (method.equals("GET") && uri.getPath().equals("/phonebridge/dms/domain")) {
			if (params.getOrDefault("zapikey", "").isEmpty()) {
				status = 401;
				reply.put("error", "zapikey is missing");
			}
			else {
				synchronized (this) {
					reply.put("primaryDC", primaryDC).put("secondaryDC", secondaryDC);
				}
			}
		}
		else if (method.equals("POST") && uri.getPath().equals("/dms/push")) {
			String frames = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			try {
				push(params.getOrDefault("zuid", ""), frames, reply);
			}
			catch (JSONException e) {
				status = 400;
				reply.put("error", "the body must be a JSON array: " + e.getMessage());
			}
		}
		else {
			status = 404;
			reply.put("error", "no such resource");
		}
		byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private void push(String zuid, String frames, JSONObject reply) {
		JSONArray array = new JSONArray(frames);
		for (int i = 0; i < array.length(); i++) {
			JSONObject frame = array.optJSONObject(i);
			String dc = frame == null || frame.optInt("mtype") != -1 ? "" : frame.optString("primarydc");
			if (!dc.isEmpty()) {
				synchronized (this) {
					if (!dc.equals(primaryDC)) {
						secondaryDC = primaryDC;
						primaryDC = dc;
					}
				}
			}
		}
		int sent = 0;
		for (Map.Entry<WebSocket, String> socket : zuids.entrySet()) {
			if (socket.getValue().equals(zuid)) {
				socket.getKey().send(frames);
				sent++;
			}
		}
		reply.put("sent", sent);
	}

	/**
	 * One frame of the given mtype, with msg as JSON text when given.
	 */
	private static String reply(int mtype, JSONObject msg) {
		return new JSONArray().put(new JSONObject().put("mtype", mtype).putOpt("msg", msg == null ? null : msg.toString())).toString();
	}

	private static String success(String uid, String sid) {
		return reply(0, new JSONObject().put("uid", uid).put("sid", sid));
	}

	private class SocketServer extends WebSocketServer {

		/** The TLS port whose connections reach this server. */
		private final int port;

		SocketServer(int port) {
			super(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			this.port = port;
		}

		@Override
		public void onStart() {
			started.countDown();
		}

		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			String resource = handshake.getResourceDescriptor();
			print("port " + port + " open " + resource);
			URI uri = URI.create(resource);
			Map<String, String> params = query(uri.getRawQuery());
			String key = params.getOrDefault("key", "");
			if (!uri.getPath().equals("/wsconnect")) {
				conn.close(1008, "no such resource");
			}
			else if (params.containsKey("c")) {
				String uid = params.get("c");
				String[] session = sessions.get(uid);
				if (session != null && session[1].equals(params.get("i"))) {
					zuids.put(conn, session[0]);
					conn.send(success(uid, session[1]));
				}
				else {
					conn.send(reply(-5, new JSONObject().put("reason", "Authentication Failed")));
					conn.close();
				}
			}
			else if (key.isEmpty()) {
				conn.send(reply(-2, null));
				conn.close();
			}
			else {
				String zuid = params.getOrDefault("zuid", "");
				for (Map.Entry<WebSocket, String> other : zuids.entrySet()) {
					if (other.getValue().equals(zuid)) {
						other.getKey().send(reply(670, new JSONObject().put("reason", "New Connection Request Received")));
						other.getKey().close();
					}
				}
				String uid = UUID.randomUUID().toString();
				String sid = UUID.randomUUID().toString();
				sessions.put(uid, new String[] {zuid, sid});
				zuids.put(conn, zuid);
				conn.send(success(uid, sid));
			}
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
			print(zuids.getOrDefault(conn, "") + ": " + message);
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
			zuids.remove(conn);
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
			print("port " + port + " error " + ex);
			if (conn == null) {
				started.countDown();
			}
		}
	}
}
