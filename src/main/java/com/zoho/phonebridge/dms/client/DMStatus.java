/*
 * Holds the state of a DMS connection: agent connection, block and reconnection flags, retry
 * timing, the last response, a message from PB and an Mtype code. Primary and secondary DC are
 * persisted through CommonUtil: their setters write both the field and CommonUtil, and their
 * getters read CommonUtil only. Retry time is kept in minutes and converted to milliseconds on
 * request.
 */
package com.zoho.phonebridge.dms.client;

import com.zoho.phonebridge.dms.utils.CommonUtil;

import org.json.JSONObject;

public class DMStatus  {
	
	
	/**
	 * Maps each status name to a fixed integer code read through getMtype; there is no lookup from
	 * a code back to a constant here.
	 */
	protected enum Mtype{
		
		EMPTY_KEY(-2),
		DMS_DC_SWITCH(-1),
		SESSION_EXPIRED(-11),
		AUTH_ERR(-5),
		DELIVERED_FROM_DMS(650),
		SUCCESS(0),
		DOS(660),
		PB_SERVER_DOWN(670);
		
		
		
		private int val; 
		
		Mtype(int val) 
		{
			this.val=val;
		}

		public int getMtype() {
			return val;
		}
	}
	
	private boolean isAgentConnected;
	private String primaryDC;
	private String secondaryDC;
	private JSONObject response;
	private long retryTimeInMin;
	private boolean isDelayNeeded;
	private String blockPeriod;
	private boolean isTemporaryBlock;
	private boolean isPermantBlock;
	private boolean isReconnectionError;
    private JSONObject messageFromPB;
    private boolean newConnectionNeeded=true;
    private Mtype setMtype=null;
	
    
	public Mtype getSetMtype() {
		return setMtype;
	}

	public void setSetMtype(Mtype setMtype) {
		this.setMtype = setMtype;
	}

	public boolean isNewConnectionNeeded() {
		return newConnectionNeeded;
	}

	public void setNewConnectionNeeded(boolean newConnectionNeeded) {
		this.newConnectionNeeded = newConnectionNeeded;
	}

	public DMStatus() 
	{
		this.isAgentConnected=false;
		this.primaryDC=null;
		this.secondaryDC=null;
		this.response = null;
		this.retryTimeInMin = 0;
		this.isDelayNeeded=false;
		this.blockPeriod = null;
		this.isTemporaryBlock=false;
		this.isPermantBlock=false;
		this.isReconnectionError=false;
	    this.messageFromPB=null;
		this.newConnectionNeeded=true;
	    this.setMtype=null;
	}

	/**
	 * Reads the CommonUtil key rather than the field, so the result is whatever is stored under
	 * secondaryDC.
	 */
	public String getSecondaryDC() {
		return CommonUtil.getValue("secondaryDC",null);
	}

	public void setSecondaryDC(String secondaryDC) {
		this.secondaryDC = secondaryDC;
		CommonUtil.setValue("secondaryDC", secondaryDC);
	}

	public JSONObject getMessageFromPB() {
		return messageFromPB;
	}

	public void setMessageFromPB(JSONObject messageFromPB) {
		this.messageFromPB = messageFromPB;
	}

	public boolean isReconnectionError() {
		return isReconnectionError;
	}

	public void setReconnectionError(boolean isReconnectionError) {
		this.isReconnectionError = isReconnectionError;
	}

	public boolean isTemporaryBlock() {
		return isTemporaryBlock;
	}

	public void setTemporaryBlock(boolean isTemporaryBlock) {
		this.isTemporaryBlock = isTemporaryBlock;
	}

	public boolean isPermantBlock() {
		return isPermantBlock;
	}

	public void setPermantBlock(boolean isPermantBlock) {
		this.isPermantBlock = isPermantBlock;
	}

	public String getBlockPeriod() {
		return blockPeriod;
	}

	/**
	 * Compares case-insensitively: temporary sets the temporary flag and permanent the permanent
	 * flag, and other values are only stored. Flags are never cleared here, so temporary then
	 * permanent leaves both true; a null argument throws NullPointerException.
	 */
	public void setBlockPeriod(String blockPeriod) 
	{
		this.blockPeriod = blockPeriod;
		if(blockPeriod.equalsIgnoreCase("temporary"))
			setTemporaryBlock(true);
		else if(blockPeriod.equalsIgnoreCase("permanent"))
			setPermantBlock(true);
	}

	public boolean isDelayNeeded() {
		return isDelayNeeded;
	}

	public void setDelayNeeded(boolean isDelayNeeded) {
		this.isDelayNeeded = isDelayNeeded;
	}

	public String getPrimaryDC() {
		return CommonUtil.getValue("primaryDC",null);
	}

	public void setPrimaryDC(String primaryDC) {
		this.primaryDC = primaryDC;
		CommonUtil.setValue("primaryDC", primaryDC);
	}

	public boolean isAgentConnected() {
		return isAgentConnected;
	}

	public void setAgentConnected(boolean isAgentConnected) {
		this.isAgentConnected = isAgentConnected;
	}
	
	public void setResponse(JSONObject response) {
		this.response = response;
	}

	public JSONObject getResponse() {
		return response;
	}

	public long getRetryTimeInMin() {
		return retryTimeInMin;
	}

	public void setRetryTimeInMin(long retryTimeInMin) {
		this.retryTimeInMin = retryTimeInMin;
	}
	
    public long getCurrentTime()
    {
    	return System.currentTimeMillis();
    }
    
    /**
     * Converts the stored minutes to milliseconds, for example 5 minutes gives 5*60*1000 = 300000.
     */
    public long getTimeInMill()
    {
    	return retryTimeInMin*60*1000;
    }
    
    /**
     * Same conversion for a given count, e.g. 2 gives 120000; the product is long since minutes is
     * long.
     */
    public long getTimeInMill(long minutes)
    {
    	return minutes*60*1000;
    }
}
