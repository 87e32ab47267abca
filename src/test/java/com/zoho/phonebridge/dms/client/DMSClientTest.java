/*
 * Checks the client's notices without any reachable server, by calling handleResponse directly
 * with frames or by using a properties file whose PB server is on port 1. The back-off case
 * subclasses DMSClient to record the delays that DMSHandler asks for, instead of reconnecting.
 */
package com.zoho.phonebridge.dms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The jobs that need no server: the client's notices when it is not connected.
 */
public class DMSClientTest {

	private final DMSClient client = DMSClient.getDmsClientInstance();
	private final RecordingPBMessage pbMessage = new RecordingPBMessage();

	@Test
	public void sendWithoutSocketFailsAndTellsTheCaller() throws Exception {
		// No connect has set the callback in this test, so it is set directly.
		client.setPbMessage(pbMessage);
		assertEquals("failure", client.sendMessageToServer("{\"a\":1}"));
		assertNotNull(pbMessage.nextNotice(1));
	}

	@Test
	public void emptyKeyAndPermanentBlockRepliesTellTheCaller() throws Exception {
		client.setPbMessage(pbMessage);
		// mtype -2 comes back as a type -2 notice, and mtype 660 with b permanent comes back as a
		// type 660 notice.
		client.handleResponse("[{\"mtype\":-2}]");
		assertNotNull(pbMessage.nextNotice(-2));
		client.handleResponse("[{\"mtype\":660,\"b\":\"permanent\"}]");
		assertNotNull(pbMessage.nextNotice(660));
	}

	@Test
	public void connectingWithoutKeyAndZgidIsRefused() throws Exception {
		// An empty key and zgid are answered with a type 4 notice.
		client.initializeSocketConnection("", "", unreachablePbServer(), pbMessage);
		assertNotNull(pbMessage.nextNotice(4));
	}

	@Test
	public void dcSwitchTakesThePrimaryDcThatTheReplyNames() throws Exception {
		client.setPropertyFileName(unreachablePbServer());
		// The reply names localhost:2, and getPrimaryDC reports that value afterwards.
		client.handleResponse("[{\"mtype\":-1,\"primarydc\":\"localhost:2\"}]");
		assertEquals("localhost:2", client.getPrimaryDC());
	}

	@Test
	public void connectErrorsBackOffAcrossTheHandlersOfNewSockets() throws Exception {
		List<Long> delays = new ArrayList<>();
		DMSClient recorder = new DMSClient() {
			@Override
			public void initializeConnectionWithDelay(long delay) {
				delays.add(delay);
			}
		};
		// Retry times are reset first, since a static call sets them for every handler. Two new
		// handlers must then ask for a longer delay the second time.
		DMSHandler.resetRetryTimes();
		for (int i = 0; i < 2; i++) {
			DMSHandler handler = new DMSHandler();
			handler.dmsClient = recorder;
			handler.onConnectError(null);
		}
		assertTrue(delays.toString(), delays.get(1) > delays.get(0));
	}

	/**
	 * A properties file whose PB server can't be reached, so the domains are never fetched.
	 */
	private static String unreachablePbServer() throws Exception {
		return DMSClientConnectTest.propertiesFile("phonebridgeDC=localhost:1\n").getPath();
	}
}
