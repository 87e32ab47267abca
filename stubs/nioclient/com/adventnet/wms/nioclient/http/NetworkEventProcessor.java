package com.adventnet.wms.nioclient.http;

/**
 * Stand-in for the nioclient library's network event threads (its maker's own library, served by
 * no registry). The JDK's java.net.http client that WebSocketRequest hands on to keeps its own
 * threads, so the count is only kept here.
 */
public class NetworkEventProcessor {

	private static int threads = 0;

	public static void initialize(int threadCount) {
		threads = threadCount;
	}
}
