/*
 * Checks that proxy settings in the properties file send both the domain lookup and the web socket
 * through an HTTP CONNECT proxy with Basic credentials. The test runs a small proxy on a free
 * port: an acceptor thread hands each client socket to tunnel. tunnel answers 407 until a CONNECT
 * carries Proxy-Authorization, then records the target with those credentials and pipes bytes both
 * ways to the target port. After the connect, the recorded tunnels must be exactly the HTTPS port
 * and then the primary WSS port, in that order.
 */
package com.zoho.phonebridge.dms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import standin.DMSServerStandIn;

/**
 * With a proxy in the properties file, the domain request and the web socket both tunnel through
 * it with the credentials.
 */
public class DMSClientProxyTest {

	/** The target and credentials of each tunnel opened. */
	private final List<String> tunnels = Collections.synchronizedList(new ArrayList<>());

	@Test
	public void domainRequestAndSocketTunnelThroughTheProxyWithCredentials() throws Exception {
		int[] ports = {DMSClientConnectTest.freePort(), DMSClientConnectTest.freePort(), DMSClientConnectTest.freePort()};
		DMSServerStandIn standIn = new DMSServerStandIn(ports[0], ports[1], ports[2]);
		standIn.start();
		ServerSocket proxy = new ServerSocket(0);
		// Each accepted connection gets its own thread, so a tunnel that stays open for the web
		// socket does not hold up the next CONNECT.
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					new Thread(() -> tunnel(client)).start();
				}
			}
			catch (Exception e) {
				// the proxy is closed
			}
		});
		// A daemon thread, so it does not keep the JVM running; its loop ends when proxy.close
		// makes accept throw.
		acceptor.setDaemon(true);
		acceptor.start();
		File conf = DMSClientConnectTest.propertiesFile("phonebridgeDC=localhost:" + ports[0] + "\nproxyHost=localhost\nproxyPort=" + proxy.getLocalPort()
				+ "\nproxyUname=agent\nproxyPassword=secret\n");
		RecordingPBMessage pbMessage = new RecordingPBMessage();

		DMSClient.getDmsClientInstance().initializeSocketConnection("agent-key", "agent-zgid", conf.getPath(), pbMessage);
		assertNotNull(pbMessage.nextNotice(0));
		// tunnel keeps the header value from just after the colon, leading space included, so the
		// expected text is " Basic " followed by the Base64 of agent:secret.
		String credentials = " Basic " + Base64.getEncoder().encodeToString("agent:secret".getBytes(StandardCharsets.UTF_8));
		// Only CONNECTs that carry credentials are recorded, so a first try answered with 407 adds
		// no entry.
		assertEquals("[localhost:" + ports[0] + credentials + ", localhost:" + ports[1] + credentials + "]", tunnels.toString());
		DMSClient.getDmsClientInstance().closeConnect();
		proxy.close();
		standIn.stop();
	}

	/**
	 * Answers 407 until a CONNECT brings credentials, then pipes both ways.
	 */
	private void tunnel(Socket client) {
		try (Socket socket = client) {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String request;
			String credentials = null;
			// After a 407 the loop reads the next request on the same socket. An empty request
			// line, which is also what end of stream gives, ends the loop.
			while (credentials == null && !(request = readLine(in)).isEmpty()) {
				for (String header; !(header = readLine(in)).isEmpty();) {
					if (header.toLowerCase().startsWith("proxy-authorization:")) {
						credentials = header.substring(header.indexOf(':') + 1);
					}
				}
				if (credentials == null) {
					// Content-Length 0 lets the client send its retry with credentials on the same
					// connection.
					out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"dms\"\r\nContent-Length: 0\r\n\r\n".getBytes());
					continue;
				}
				String target = request.split(" ")[1];
				tunnels.add(target + credentials);
				// Only the port is taken from the target, and the upstream host is always
				// localhost.
				try (Socket upstream = new Socket("localhost", Integer.parseInt(target.substring(target.indexOf(':') + 1)))) {
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					// One thread copies upstream to client while this thread copies the other way;
					// join waits for both directions before the sockets close.
					Thread back = new Thread(() -> pipe(upstream, client));
					back.start();
					pipe(client, upstream);
					back.join();
				}
			}
		}
		catch (Exception e) {
			// the tunnel is closed
		}
	}

	private static void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			// shutdownOutput passes the end of stream to the other side without closing the
			// socket, so the reverse copy can still finish.
			to.shutdownOutput();
		}
		catch (Exception e) {
			// one side is closed
		}
	}

	private static String readLine(InputStream in) throws Exception {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		// Reads byte by byte so that nothing after the line is buffered away from the piping that
		// follows. CR is dropped, and end of stream ends the line.
		for (int b; (b = in.read()) >= 0 && b != '\n';) {
			if (b != '\r') {
				line.write(b);
			}
		}
		return line.toString(StandardCharsets.US_ASCII);
	}
}
