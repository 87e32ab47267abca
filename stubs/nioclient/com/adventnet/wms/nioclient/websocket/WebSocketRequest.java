package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the nioclient library's web socket request (its maker's own library, served by no
 * registry). It hands the real work on to the JDK's java.net.http WebSocket client: connect,
 * frames in and out, pings, proxy. Received text frames go to the listener one at a time, in
 * arrival order.
 */
public class WebSocketRequest extends HttpRequestWrapper {

	private static final ScheduledExecutorService PINGER = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "WebSocketRequest ping");
		thread.setDaemon(true);
		return thread;
	});

	static {
		// The JDK's client offers Basic credentials to a tunnelling proxy only when that scheme is
		// not disabled, and it reads this setting once, when first used.
		if (System.getProperty("jdk.http.auth.tunneling.disabledSchemes") == null) {
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
		}
	}

	/**
	 * The close code of a link that failed without a close frame.
	 */
	private static final int ABNORMAL_CLOSURE = 1006;

	private final String url;
	private final int port;
	private final HttpRequestEventListener listener;
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final StringBuilder query = new StringBuilder();
	private final AtomicBoolean open = new AtomicBoolean(false);
	private String requestURI = "";
	private boolean pingFrame = false;
	private int pingInterval = 0;
	private boolean notifyEmptyFrame = false;
	private long connectExpireTime = 30000L;
	private String proxyHost = null;
	private int proxyPort = 0;
	private String proxyUser = null;
	private String proxyPassword = null;
	private volatile WebSocket socket = null;
	private volatile ScheduledFuture<?> ping = null;
	private CompletableFuture<?> lastWrite = CompletableFuture.completedFuture(null);

	/**
	 * @param url - scheme://host[:port]; a port written here wins over the port argument
	 */
	public WebSocketRequest(String url, int port, HttpRequestEventListener listener) {
		this.url = url;
		this.port = port;
		this.listener = listener;
	}

	public void invokePingFrame(boolean invoke) {
		pingFrame = invoke;
	}

	public void setNotifyEmptyFrame(boolean notify) {
		notifyEmptyFrame = notify;
	}

	public void setPingInterval(int seconds) {
		pingInterval = seconds;
	}

	public void setRequestURI(String uri) {
		requestURI = uri;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void addParam(String name, String value) {
		query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(name, StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8));
	}

	public void setConnectExpireTime(long millis) {
		connectExpireTime = millis;
	}

	public void setProxy(String host, int port) {
		setProxy(host, port, null, null);
	}

	public void setProxy(String host, int port, String user, String password) {
		proxyHost = host;
		proxyPort = port;
		proxyUser = user;
		proxyPassword = password;
	}

	/**
	 * Opens the socket, waiting at most the connect expire time. On failure onConnectError is
	 * called and an IOException thrown.
	 */
	public void connect() throws IOException {
		URI base = URI.create(url);
		URI target = URI.create(base.getScheme() + "://" + base.getHost() + ":" + (base.getPort() < 0 ? port : base.getPort()) + requestURI + query);
		try {
			if (!SSLManager.isValidDomain(base)) {
				throw new IOException("Not a valid domain: " + base.getAuthority());
			}
			HttpClient.Builder client = HttpClient.newBuilder().sslContext(SSLManager.getContext());
			if (proxyHost != null) {
				client.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
				if (proxyUser != null) {
					client.authenticator(new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
						}
					});
				}
			}
			WebSocket.Builder builder = client.build().newWebSocketBuilder().connectTimeout(Duration.ofMillis(connectExpireTime));
			for (Map.Entry<String, String> header : headers.entrySet()) {
				builder.header(header.getKey(), header.getValue());
			}
			socket = builder.buildAsync(target, new Listener()).get();
		}
		catch (Exception e) {
			listener.onConnectError(this);
			throw new IOException("Could not connect to " + target, e);
		}
		open.set(true);
		listener.onWSUpgrade(this);
		listener.onConnect(this);
		if (pingFrame && pingInterval > 0) {
			ping = PINGER.scheduleAtFixedRate(this::sendPing, pingInterval, pingInterval, TimeUnit.SECONDS);
		}
		socket.request(1);
	}

	private void sendPing() {
		if (open.get()) {
			socket.sendPing(ByteBuffer.allocate(0)).thenRun(() -> listener.onPingSent(this));
		}
	}

	/**
	 * Sends one text frame after those written before it: onSubmit when sent, onSubmitError when
	 * it fails.
	 */
	public synchronized void write(String text) {
		WebSocket ws = socket;
		if (!open.get()) {
			listener.onSubmitError(this);
			return;
		}
		lastWrite = lastWrite.handle((done, error) -> null).thenCompose(previous -> ws.sendText(text, true)).whenComplete((done, error) -> {
			if (error == null) {
				listener.onSubmit(this);
			}
			else {
				listener.onSubmitError(this);
			}
		});
	}

	public boolean isConnectionOpen() {
		return open.get();
	}

	public boolean isClosed() {
		return !open.get();
	}

	/**
	 * Closes the socket without an onDisconnect call.
	 */
	public void close() {
		if (stop()) {
			WebSocket ws = socket;
			ws.sendClose(WebSocket.NORMAL_CLOSURE, "").whenComplete((done, error) -> ws.abort());
		}
	}

	/**
	 * @return whether the socket was open until now
	 */
	private boolean stop() {
		if (ping != null) {
			ping.cancel(false);
		}
		return open.getAndSet(false);
	}

	private class Listener implements WebSocket.Listener {

		private final StringBuilder frame = new StringBuilder();

		/**
		 * Asks for no frame yet: connect asks for the first once the socket counts as open.
		 */
		@Override
		public void onOpen(WebSocket ws) {
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			frame.append(data);
			if (last) {
				String text = frame.toString();
				frame.setLength(0);
				if (open.get() && (notifyEmptyFrame || !text.isEmpty())) {
					setResponseString(text);
					listener.onResponse(WebSocketRequest.this);
				}
			}
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
			byte[] data = new byte[message.remaining()];
			message.get(data);
			listener.onPongReceived(WebSocketRequest.this, data);
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
			if (stop()) {
				listener.onDisconnect(WebSocketRequest.this, statusCode);
			}
			return null;
		}

		@Override
		public void onError(WebSocket ws, Throwable error) {
			if (stop()) {
				listener.onDisconnect(WebSocketRequest.this, ABNORMAL_CLOSURE);
			}
		}
	}
}
