/*
 * Configures a shared non-blocking client stack and opens one websocket connection to the DMS
 * primary DC. getInstance lazily creates one shared object that holds the connection request and
 * its zgid, key, uid and sid values. preRequestConfigurations sets up selector pools, worker
 * thread pools and SSL, with the SSL domains taken from DMSClient's primary and secondary DC.
 * initRequestValues then builds and connects a WebSocketRequest that carries the zgid and key, so
 * those should be set first.
 */
package com.zoho.phonebridge.dms.client;

import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.NetworkEventProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.zoho.phonebridge.dms.utils.CommonUtil;
import com.zoho.phonebridge.dms.utils.UtilityMethods;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMSRequestConfiguration
{

	private static final Logger LOGGER = Logger.getLogger(DMSRequestConfiguration.class.getName());
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static DMSRequestConfiguration requestConfig=null;
	/**
	 * Assigned by initRequestValues; setProxy calls methods on it, so it needs this set first.
	 */
	private WebSocketRequest wq=null;
	private Boolean invokePingFrame=false;
	private Boolean notifyEmptyFrame=false;
	/**
	 * zgid and key are sent as query parameters in initRequestValues and stay null until set.
	 */
	private String zgid=null;
	private String key=null;
	private String uid=null;
	private String sid=null;
	
	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	
	public Boolean getInvokePingFrame() {
		return invokePingFrame;
	}

	public void setInvokePingFrame(Boolean invokePingFrame) {
		this.invokePingFrame = invokePingFrame;
	}

	public Boolean getNotifyEmptyFrame() {
		return notifyEmptyFrame;
	}

	public void setNotifyEmptyFrame(Boolean notifyEmptyFrame) {
		this.notifyEmptyFrame = notifyEmptyFrame;
	}

	public String getZgid() {
		return zgid;
	}

	public void setZgid(String zgid) {
		this.zgid = zgid;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public  void setWebSocketObject(WebSocketRequest wq)
	{
		this.wq=wq;
	}
	
	public  WebSocketRequest getWebSocketObject(){
		return wq;
	}

	public static DMSRequestConfiguration  getInstance()
	{
		if(requestConfig==null)
		{

			requestConfig=new DMSRequestConfiguration();

		}

		return requestConfig;

	}

	/**
	 * Joins both DC hosts with a comma into the valid domain list before initializing the client
	 * manager; a null DC is joined as the text null, as Java string concatenation does.
	 */
	public void initializeSSL() throws Exception {
		String whitedomain=DMSClient.getDmsClientInstance().getPrimaryDC()+","+DMSClient.getDmsClientInstance().getSecondaryDC();
		LOGGER.info(whitedomain);
		SSLManager.setValidDomains(whitedomain);
		SSLManager.initializeClientManager();
	}

	public void enableConscrypt(Boolean enable) 
	{
		SSLManager.setConscrypt( enable );
	}

	public void enableConscryptTicketResumption(Boolean enable)
	{
		SSLManager.setConscryptTicketResumption(enable);
	}

	/**
	 * Chooses the SelectorPoolFactory.init overload by which arguments pass
	 * UtilityMethods.checkNotNull: all four, then the first three, then port and count; if port or
	 * count fails, nothing is initialized. IOException from init reaches the caller.
	 */
	public  void setSelectPool(Integer port,Integer count,Integer highPriorityCount,Integer timeout) throws IOException
	{
		if(UtilityMethods.checkNotNull(port) && UtilityMethods.checkNotNull(count) && UtilityMethods.checkNotNull(highPriorityCount) && UtilityMethods.checkNotNull(timeout))
			SelectorPoolFactory.init(port, count, highPriorityCount, timeout);
		else if(UtilityMethods.checkNotNull(port) && UtilityMethods.checkNotNull(count) && UtilityMethods.checkNotNull(highPriorityCount))
			SelectorPoolFactory.init(port, count, highPriorityCount);
		else if(UtilityMethods.checkNotNull(port) && UtilityMethods.checkNotNull(count))
			SelectorPoolFactory.init(port, count);
	}
	/**
	 * Uses the four-argument initialize when all counts pass the check, else the two-argument one
	 * when the first two do; any exception is logged at SEVERE and not rethrown, as in the two
	 * setters below, so startup continues.
	 */
	public void setNIODataProcessor(Integer threadCount,Integer maxThreadCount,Integer highprioritythreadcount,Integer maxhighprioritythreadcount)
	{
		try
		{
			if(UtilityMethods.checkNotNull(threadCount) && UtilityMethods.checkNotNull(maxThreadCount) && UtilityMethods.checkNotNull(highprioritythreadcount) && UtilityMethods.checkNotNull(maxhighprioritythreadcount))
				NIONetDataProcessor.initialize(threadCount, maxThreadCount,highprioritythreadcount, maxhighprioritythreadcount);
			else if(UtilityMethods.checkNotNull(threadCount) && UtilityMethods.checkNotNull(maxThreadCount))
				NIONetDataProcessor.initialize(threadCount, maxThreadCount);
		}
		catch(Exception e) 
		{
			LOGGER.log( Level.SEVERE,"Exception in NIOProcessor ", e );
		}

	}

	public void setNetworkEventProcessor(Integer threadCountForNetworkEventProcessor)
	{
		try
		{
			if(UtilityMethods.checkNotNull(threadCountForNetworkEventProcessor))
				NetworkEventProcessor.initialize( threadCountForNetworkEventProcessor );
		}
		catch(Exception e)
		{
			LOGGER.log( Level.SEVERE, " Exception in NetworkEventProcessor ", e );
		}
	}

	public void setEventDispacher(Integer minthreadCount,Integer maxthreadCount)
	{
		try
		{
			if(UtilityMethods.checkNotNull(minthreadCount) && UtilityMethods.checkNotNull(maxthreadCount))
				EventDispatcher.initialize(minthreadCount, maxthreadCount);
		}
		catch(Exception e) 
		{
			LOGGER.log( Level.SEVERE, " Exception in EventDispacher ", e ); 
		}
	}




	public void setSSL() throws Exception
	{
		initializeSSL();
	}

	public void setZgidAndKey(String zgid,String key)
	{
		setZgid(zgid);
		setKey(key);
	}
	
	/**
	 * Only the host comes from the primary DC; the port 443 is passed separately by
	 * initRequestValues.
	 */
	public String getDmsDomain()
	{   
		LOGGER.info("Primary DC is "+DMSClient.getDmsClientInstance().getPrimaryDC());
		return "wss://"+DMSClient.getDmsClientInstance().getPrimaryDC();
	}

	/**
	 * Reads proxy settings from CommonUtil; a missing port falls back to 8080, and a non-numeric
	 * one makes Integer.parseInt throw NumberFormatException. The proxy is applied only when a
	 * host is set, with credentials only when both user name and password are set.
	 */
	public void setProxy() throws Exception {
		String proxyHost=CommonUtil.getValue("proxyHost",null);
		String proxyPortValue= CommonUtil.getValue("proxyPort",null);
		
	    Integer proxyPort= UtilityMethods.checkNotNull(proxyPortValue) ? Integer.parseInt(proxyPortValue) : 8080;
		String proxyUname=CommonUtil.getValue("proxyUname",null);
		String proxyPass= CommonUtil.getValue("proxyPassword",null);

		if(UtilityMethods.checkNotNull(proxyHost) && UtilityMethods.checkNotNull(proxyPort))
		{
			if(UtilityMethods.checkNotNull(proxyUname) && UtilityMethods.checkNotNull(proxyPass))
			{
				wq.setProxy(proxyHost, proxyPort,proxyUname,proxyPass);
			}
			else
			{
				wq.setProxy(proxyHost, proxyPort);
			}
		}

	}

	/**
	 * Runs the pool steps before SSL: selector pools for port 443 with count 5 and port 80 with
	 * count 2, then the thread pools. Only selector and SSL failures propagate to the caller.
	 */
	public void preRequestConfigurations() throws Exception
	{   
		LOGGER.info("INITILIZING SELECT POOL");
		setSelectPool(443,5,null,null);
		setSelectPool(80,2,null,null);

		LOGGER.info("NIODATA PROCESSOR");
		setNIODataProcessor(5, 30,null,null);
		setNetworkEventProcessor(3);
		setEventDispacher(5, 30);

		LOGGER.info("INITILIZING SSL");
		setSSL();

	}

	public WebSocketRequest initRequestValues() throws Exception
	{
		LOGGER.info("CONNEXTING TO DMS SERVER FOR WEB SOCKET");
		// Each call replaces the held request with a new one on port 443 handled by a fresh
		// DMSHandler.
		setWebSocketObject(new WebSocketRequest(getDmsDomain(), 443, new DMSHandler()));
		wq.invokePingFrame(true);
		wq.setNotifyEmptyFrame(true);
		wq.setPingInterval(20);
		setProxy();
		wq.setRequestURI(DMSClientConstants.REQUEST_PATH);
        wq.addHeader(DMSClientConstants.CLUSTER_KEY, DMSClientConstants.CLUSTER_VALUE);
		wq.addParam(DMSClientConstants.ZGID, getZgid());
		wq.addParam(DMSClientConstants.PRODUCT_NAME,DMSClientConstants.PHONEBRIDGE);
		wq.addParam(DMSClientConstants.KEY, getKey());
		wq.setConnectExpireTime(1500L);
		wq.connect();
		return wq;

	}

}
