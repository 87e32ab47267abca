package com.adventnet.wms.nioclient;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the nioclient library's SSL settings (its maker's own library, served by no
 * registry). The SSL context comes from the JVM's default trust settings, so
 * -Djavax.net.ssl.trustStore is honoured. The JDK's client has no Conscrypt, so those two choices
 * are only kept here.
 */
public class SSLManager {

	private static List<String> validDomains = null;
	private static SSLContext context = null;
	private static Boolean conscrypt = false;
	private static Boolean conscryptTicketResumption = false;

	/**
	 * @param domains - host[:port] entries joined by a comma
	 */
	public static void setValidDomains(String domains) {
		validDomains = Arrays.asList(domains.split(","));
	}

	public static void initializeClientManager() throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init((java.security.KeyStore) null);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, trust.getTrustManagers(), null);
		context = ssl;
	}

	public static void setConscrypt(Boolean enable) {
		conscrypt = enable;
	}

	public static void setConscryptTicketResumption(Boolean enable) {
		conscryptTicketResumption = enable;
	}

	/**
	 * The context built by initializeClientManager, or the JVM's default before that.
	 */
	public static SSLContext getContext() throws Exception {
		return context != null ? context : SSLContext.getDefault();
	}

	/**
	 * True when no list is set or the url's host[:port] is in it.
	 */
	public static boolean isValidDomain(URI url) {
		return validDomains == null || validDomains.contains(url.getAuthority());
	}
}
