package com.adventnet.wms.nioclient.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the nioclient library's selector pools (its maker's own library, served by no
 * registry). WebSocketRequest hands on to the JDK's java.net.http client, which runs its own
 * selector, so the sizes are only kept here.
 */
public class SelectorPoolFactory {

	private static final Map<Integer, int[]> POOLS = new ConcurrentHashMap<>();

	public static void init(int port, int count) throws IOException {
		init(port, count, 0, 0);
	}

	public static void init(int port, int count, int highPriorityCount) throws IOException {
		init(port, count, highPriorityCount, 0);
	}

	public static void init(int port, int count, int highPriorityCount, int timeout) throws IOException {
		POOLS.put(port, new int[] {count, highPriorityCount, timeout});
	}
}
