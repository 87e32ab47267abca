package com.adventnet.wms.nioclient.http;

/**
 * Stand-in for the nioclient library's data processor threads (its maker's own library, served by
 * no registry). The JDK's java.net.http client that WebSocketRequest hands on to keeps its own
 * threads, so the counts are only kept here.
 */
public class NIONetDataProcessor {

	private static int[] threads = new int[4];

	public static void initialize(int threadCount, int maxThreadCount) {
		initialize(threadCount, maxThreadCount, 0, 0);
	}

	public static void initialize(int threadCount, int maxThreadCount, int highThreadCount, int maxHighThreadCount) {
		threads = new int[] {threadCount, maxThreadCount, highThreadCount, maxHighThreadCount};
	}
}
