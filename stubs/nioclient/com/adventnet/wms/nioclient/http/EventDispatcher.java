package com.adventnet.wms.nioclient.http;

/**
 * Stand-in for the nioclient library's callback dispatcher (its maker's own library, served by no
 * registry). The JDK's java.net.http client that WebSocketRequest hands on to runs the callbacks on
 * its own threads, so the counts are only kept here.
 */
public class EventDispatcher {

	private static int[] threads = new int[2];

	public static void initialize(int minThreadCount, int maxThreadCount) {
		threads = new int[] {minThreadCount, maxThreadCount};
	}
}
