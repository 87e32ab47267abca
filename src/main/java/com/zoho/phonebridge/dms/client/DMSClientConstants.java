/*
 * Holds the string keys, paths and header values used to load the DMS properties, build the
 * WebSocket request and query the PB domain endpoint; JRE_PATH is read from system properties when
 * the class loads.
 */
package com.zoho.phonebridge.dms.client;

public class DMSClientConstants {
	
	
	protected static final String PATH="java.home";
	protected static final String JRE_PATH=System.getProperty(PATH);
	protected static final String ZGID="zuid";
	protected static final String PRODUCT_NAME="prd";
	protected static final String KEY="key";
	protected static final String UID="c";
	protected static final String SID="i";
	protected static final String PHONEBRIDGE="PB";
	protected static final String SRC="src/";
	protected static final String DELEMITER="/";
	protected static final String CONF="conf";
	/**
	 * Resolves to conf/dms.properties, relative to the working directory, and is loaded when no
	 * property file path is given.
	 */
	public static final String DMS_CONF_PATH=CONF+DELEMITER+"dms.properties";
	public static final String REQUEST_PATH="/wsconnect";
	public static final String CLUSTER_KEY="x-cluster";
	public static final String CLUSTER_VALUE="phonebridge";
	public static final String DOMAIN_PB="/phonebridge/dms/domain";
}
