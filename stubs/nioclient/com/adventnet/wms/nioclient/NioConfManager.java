package com.adventnet.wms.nioclient;

/**
 * Stand-in for the nioclient library's connection settings (its maker's own library, served by no
 * registry). WebSocketRequest hands its sockets on to the JDK's java.net.http client, which sets
 * TCP_NODELAY itself, so the choice is only kept here.
 */
public class NioConfManager {

	private static boolean tcpNoDelay = true;

	public static void disableTcpNoDelay() {
		tcpNoDelay = false;
	}
}
