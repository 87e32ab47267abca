/*
 * Drives DMSClient end to end against a DMSServerStandIn on three free ports.
 * startStandInAndConnect writes a properties file naming the HTTPS port and connects once. The
 * numbered tests then run in name order on that one connection, so each relies on the state the
 * earlier ones left. Results are observed two ways: notices and messages collected by
 * RecordingPBMessage, and lines the server printed, polled by awaitPrinted. push posts frames to
 * the server's push endpoint, which sends them on to the client's open socket. closeAndStop closes
 * the client and then stops the server.
 */
package com.zoho.phonebridge.dms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zoho.phonebridge.dms.utils.RestApiUtil;

import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.management.UnixOperatingSystemMXBean;

import standin.DMSServerStandIn;

/**
 * The jobs through DMSClient as a caller uses it, against the server stand-in on free ports. The
 * cases run in name order on one connection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DMSClientConnectTest {

	private static final String KEY = "agent-key";
	private static final String ZGID = "agent-zgid";
	/**
	 * Held for the whole class: the tests use the connection that startStandInAndConnect opens,
	 * and test8 closes it.
	 */
	private static final DMSClient client = DMSClient.getDmsClientInstance();
	private static final RecordingPBMessage pbMessage = new RecordingPBMessage();
	private static DMSServerStandIn standIn;
	private static int httpsPort;
	/**
	 * Kept because the domain lookup names this port as secondaryDC, and test6 moves the client
	 * onto it.
	 */
	private static int secondaryPort;
	private static File conf;

	@BeforeClass
	public static void startStandInAndConnect() throws Exception {
		// Three free ports: one for the HTTPS lookup and push endpoints, and two for the primary
		// and secondary WSS servers.
		httpsPort = freePort();
		int primaryPort = freePort();
		secondaryPort = freePort();
		standIn = new DMSServerStandIn(httpsPort, primaryPort, secondaryPort);
		standIn.start();
		// Only phonebridgeDC is written here; test1 later reads back the primaryDC and secondaryDC
		// that the connect stored into this same file.
		conf = propertiesFile("phonebridgeDC=localhost:" + httpsPort + "\n");
		// Connecting here rather than inside a test lets test1 check what the connect left behind.
		client.initializeSocketConnection(KEY, ZGID, conf.getPath(), pbMessage);
	}

	@AfterClass
	public static void closeAndStop() throws Exception {
		// The client is closed before the server stops, so the server is still up while the close
		// runs.
		client.closeConnect();
		standIn.stop();
	}

	static int freePort() throws Exception {
		// Binding port 0 lets the OS pick a free port; the port is released when the socket
		// closes, so the caller has to bind it soon after.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A properties file, deleted on exit, holding the given lines.
	 */
	static File propertiesFile(String lines) throws Exception {
		File file = File.createTempFile("dms", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), lines.getBytes());
		return file;
	}

	/**
	 * Pushes frames to the agent through the stand-in, as the PB server does.
	 */
	private static void push(String frames) throws Exception {
		// The reply counts the open sockets for this zuid that got the frames, so exactly one
		// means the client's current connection received them.
		JSONObject reply = RestApiUtil.sendRequest("POST", "https://localhost:" + httpsPort + "/dms/push?zuid=" + ZGID,
				new StringEntity(frames, ContentType.APPLICATION_JSON), null);
		assertEquals(1, reply.getInt("sent"));
	}

	/**
	 * Waits for a line that the stand-in printed holding all the parts.
	 */
	private static void awaitPrinted(String... parts) throws Exception {
		// Polls 100 times at 100 ms, about ten seconds in all. The list is copied on each round
		// because server threads add to it while it is read.
		for (int i = 0; i < 100; i++) {
			for (String line : new ArrayList<>(standIn.printed)) {
				if (Arrays.stream(parts).allMatch(line::contains)) {
					return;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The stand-in printed no line with " + Arrays.toString(parts) + ": " + standIn.printed);
	}

	@Test
	public void test1ConnectTellsSuccessKeepsTheDomainsAndSaysAgentConnected() throws Exception {
		// Waits up to ten seconds for a type 0 notice; nextNotice passes over notices of any other
		// type.
		assertNotNull(pbMessage.nextNotice(0));
		Properties stored = new Properties();
		try (FileReader reader = new FileReader(conf)) {
			stored.load(reader);
		}
		// The connect wrote the looked-up domains into the properties file: primaryDC as the
		// client reports it, and secondaryDC as the server's secondary port.
		assertEquals(client.getPrimaryDC(), stored.getProperty("primaryDC"));
		assertEquals("localhost:" + secondaryPort, stored.getProperty("secondaryDC"));
		// The trailing space ends the match before the protocol, as in "GET
		// /phonebridge/dms/domain?zapikey=agent-key HTTP/1.1", so a longer key would not match.
		awaitPrinted("GET /phonebridge/dms/domain?zapikey=" + KEY + " ");
		awaitPrinted("open /wsconnect?zuid=" + ZGID + "&prd=PB&key=" + KEY);
		// The server prints each text a client sends as "zuid: text"; this line is the client's
		// first frame, carrying agent connected and the key.
		awaitPrinted(ZGID + ": ", "\"agent\":\"connected\"", "\"key\":\"" + KEY + "\"");
	}

	@Test
	public void test2SendAddsTheKeyAndRefusesTextThatIsNotJson() throws Exception {
		// The printed line on the next line shows that the key was added to the JSON the client
		// sent.
		assertEquals("success", client.sendMessageToServer("{\"text\":\"hello\"}"));
		awaitPrinted(ZGID + ": ", "\"text\":\"hello\"", "\"key\":\"" + KEY + "\"");
		assertEquals("failure", client.sendMessageToServer("hello"));
	}

	@Test
	public void test3PushedMessageReachesReceiveMessage() throws Exception {
		// msg.data is JSON text inside a JSON string, which is why the escaping is doubled; the
		// object that reaches receiveMessage has text hi.
		push("[{\"mtype\":650,\"msg\":{\"data\":\"{\\\"text\\\":\\\"hi\\\"}\"}}]");
		assertEquals("hi", pbMessage.nextMessage().getString("text"));
	}

	@Test
	public void test4SessionExpiryResumesWithTheSameUid() throws Exception {
		// Taken before the push, so the resume can be matched against it.
		String uid = DMSRequestConfiguration.getInstance().getUid();
		// Pushed mtype -11 makes the client resume: it opens a new socket with c set to the uid,
		// and the server accepts it when i matches the sid it issued.
		push("[{\"mtype\":-11}]");
		awaitPrinted("open /wsconnect?c=" + uid + "&i=");
		assertNotNull(pbMessage.nextNotice(0));
		assertEquals(uid, DMSRequestConfiguration.getInstance().getUid());
	}

	@Test
	public void test5RefusedResumeTellsTheCallerAndReconnects() throws Exception {
		// The server never issued this uid, so it answers the resume with mtype -5 and closes the
		// socket.
		DMSRequestConfiguration.getInstance().setUid("not-issued");
		// Clearing the printed lines makes awaitPrinted see only the reconnect that follows, not
		// the first connect from test1.
		standIn.printed.clear();
		push("[{\"mtype\":-11}]");
		// The refusal reaches the caller as a type 5 notice; the fresh connect with zuid that
		// follows then succeeds with a new uid.
		assertNotNull(pbMessage.nextNotice(5));
		awaitPrinted("open /wsconnect?zuid=" + ZGID);
		assertNotNull(pbMessage.nextNotice(0));
		assertFalse("not-issued".equals(DMSRequestConfiguration.getInstance().getUid()));
	}

	@Test
	public void test6DcSwitchReconnectsOnTheSecondary() throws Exception {
		standIn.printed.clear();
		// The server also swaps its domains on mtype -1, so after this its lookup names the
		// secondary port as primary.
		push("[{\"mtype\":-1,\"primarydc\":\"localhost:" + secondaryPort + "\"}]");
		// The "port" prefix shows which of the two WSS servers took the new socket.
		awaitPrinted("port " + secondaryPort + " open /wsconnect?zuid=" + ZGID);
		assertNotNull(pbMessage.nextNotice(0));
		assertEquals("localhost:" + secondaryPort, client.getPrimaryDC());
	}

	@Test
	public void test7ServiceDownTellsTheCaller() throws Exception {
		push("[{\"mtype\":670,\"msg\":\"{\\\"reason\\\":\\\"Service Down\\\"}\"}]");
		// The Service Down reason reaches the caller as a type 3 notice.
		assertNotNull(pbMessage.nextNotice(3));
	}

	@Test
	public void test8CloseLeavesTheSocketClosedAndStopsTheRebound() throws Exception {
		// The socket is still open here, from the reconnect in test6.
		assertFalse(client.isConnectionClosed());
		client.closeConnect();
		assertTrue(client.isConnectionClosed());
		// After closeConnect the client holds no scheduler object.
		assertNull(client.getSchedulerObject());
	}

	@Test
	public void test9RestApiUtilGivesBackTheReplyBodies() throws Exception {
		String domain = "https://localhost:" + httpsPort + "/phonebridge/dms/domain?zapikey=";
		// After the switch in test6, the lookup answers with the former secondary port as
		// primaryDC.
		assertEquals("localhost:" + secondaryPort, RestApiUtil.sendRequest("GET", domain + KEY, null, null).getString("primaryDC"));
		// Without a key the server answers 401 with an error field, and sendRequest still hands
		// back that body.
		assertTrue(RestApiUtil.sendRequest("GET", domain, null, null).has("error"));
		// Casts to the Unix bean to count the process's open file descriptors. Twenty requests
		// must raise the count by fewer than 10, so it must not grow with each request.
		UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = system.getOpenFileDescriptorCount();
		for (int i = 0; i < 20; i++) {
			RestApiUtil.sendRequest("GET", domain + KEY, null, null);
		}
		assertTrue("each call leaves its connection open", system.getOpenFileDescriptorCount() - open < 10);
	}
}
