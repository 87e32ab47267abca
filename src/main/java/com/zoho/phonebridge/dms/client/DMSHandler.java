/*
 * Receives socket lifecycle events for the DMS WebSocket and turns failures into delayed
 * reconnects through the shared DMSClient singleton. Connect errors and unwanted disconnects each
 * run their own backoff, whose delay in seconds starts at 0, grows by 15 per failure and is capped
 * at 180. Server frames go to DMSClient.handleResponse, which parses them and on an mtype 0
 * success calls resetRetryTimes. A submit error triggers a reconnect through the same one-shot
 * scheduler.
 */
package com.zoho.phonebridge.dms.client;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;

import java.util.logging.Logger;

/**
 * Socket callbacks for one connection. reinitializeSession creates a new one per socket, so the
 * retry counters here are static: they keep growing across sockets until an mtype 0 success
 * resets them.
 */
public class DMSHandler implements HttpRequestEventListener {
	
	private static final Logger LOGGER= Logger.getLogger(DMSHandler.class.getName());
	public String uid;
	public String sid; 
	private static long startTimeForConnectError=0;
	private static long startTimeForDisconnect=0;
	/**
	 * Taken once when the handler is built; onResponse fetches the singleton again, which returns
	 * this same object once it exists.
	 */
	DMSClient dmsClient=DMSClient.getDmsClientInstance();
	private long retryDelayTime=0;
	
	
	public long getRetryDelayTime() {
		return retryDelayTime;
	}

	public void setRetryDelayTime(long retryDelayTime) {
		this.retryDelayTime = retryDelayTime;
	}

    /**
     * Converts minutes to milliseconds, e.g. 3 becomes 180000.
     */
    public Long getMilliValue(Long minute) {
    	return minute * 60000;
    }
    /**
     * Converts seconds to milliseconds; the backoff counters are kept in seconds and pass through
     * here before comparison and scheduling.
     */
    public Long getMilliValueSec(Long sec) {
    	return sec * 1000;
    }

	
	@Override
	public void onConnect(HttpRequestWrapper request) {
		LOGGER.info("CONNECTED SUCCESSFULLY"+request);
	}

	@Override
	public void onConnectError(HttpRequestWrapper request) {
		dmsClient.setAgentConnected(false);
		    LOGGER.info("Statrt time for startTimeForConnectError :: "+startTimeForConnectError);
		 // Both sides are in milliseconds: a counter of 45 gives 45000 < 180000, so the retry runs
		 // after 45 s and the counter moves to 60. Delays go 0, 15, …, 165 s; at 180 the check
		 // fails and every later error waits a flat 180 s without growing the counter. The counter
		 // still grows when initializeConnectionWithDelay ignores the call because a one-shot
		 // reconnect is already pending.
		 if(checkincrementRetryTime(getMilliValueSec(startTimeForConnectError),getMilliValueSec(180L))) {
		    LOGGER.info("OnConnect Error lesser than 3 min :: "+startTimeForConnectError);
		    dmsClient.initializeConnectionWithDelay(getMilliValueSec(startTimeForConnectError));
		    startTimeForConnectError +=15L; 
        }
        else {
        	LOGGER.info("OnConnect Error greater than 3 min :: "+startTimeForConnectError);
			dmsClient.initializeConnectionWithDelay(getMilliValueSec(180L));
        }
		LOGGER.severe("Connection Error"+ request);
	}

	@Override
	public void onPingSent(HttpRequestWrapper request) {
	}

	@Override
	public void onPongReceived(HttpRequestWrapper request, byte[] pongData) {
	}

	@Override
	public void onReadTimeout(HttpRequestWrapper request) {
		LOGGER.severe("Read timeout Error"+ request);
	}

	@Override
	public void onResponse(HttpRequestWrapper req) {
		String response=req.getResponse().getResponseString();
		DMSClient.getDmsClientInstance().handleResponse(response);
	}

	@Override
	public void onResponseError(HttpRequestWrapper request) {
		LOGGER.info("MESSAGE IS WRITTEN TO THE SERVER");
	}

	@Override
	public void onSubmit(HttpRequestWrapper request) {
		LOGGER.info("MESSAGE IS WRITTEN TO THE SERVER");
	}

	@Override
	public void onSubmitError(HttpRequestWrapper request) {
		// Uses the client's one-shot reconnect with a delay from getTimeInMill(1L), not the
		// handler's backoff counters.
		dmsClient.initializeConnectionWithDelay(dmsClient.getTimeInMill(1L));
		LOGGER.severe("MESSAGE IS NOT WRITTEN TO THE SERVER");
	}

	@Override
	public void onWriteRefill(HttpRequestWrapper request) {
		
	}

	@Override
	public void onDisconnect(HttpRequestWrapper request, int code) {
		LOGGER.warning("DMS connection disconnected Notification "+ request);
		String mess="";
		dmsClient.setAgentConnected(false);   
		// If the socket still reports open, the disconnect is treated as spurious: the agent is
		// marked connected again and no reconnect is scheduled.
		if(DMSRequestConfiguration.getInstance().getWebSocketObject().isConnectionOpen()) {
			mess=mess.concat("DMS connection status"+DMSRequestConfiguration.getInstance().getWebSocketObject().isConnectionOpen()+" ||");
			dmsClient.setAgentConnected(true);
			dmsClient.sendMessageToServer("{agent:connected}");
			dmsClient.setNewConnectionNeeded(false);
		   }
		else if(dmsClient.isNewConnectionNeeded()){
			dmsClient.setAgentConnected(false);
			mess=mess.concat("Start time for startTimeForDisconnect :: "+startTimeForDisconnect+" ||");
			if(checkincrementRetryTime(getMilliValueSec(startTimeForDisconnect),getMilliValueSec(180L))) {
				mess=mess.concat("On Disconnect less than 3min...Trying to make a connection :: "+startTimeForDisconnect+" ||");
				dmsClient.initializeConnectionWithDelay(getMilliValueSec(startTimeForDisconnect));
				startTimeForDisconnect +=15L; 
			}
			else {
				mess=mess.concat("On Disconnect greater than 3min...Trying to make a connection ||");
				dmsClient.initializeConnectionWithDelay(getMilliValueSec(180L));
			}
			LOGGER.info(mess);
		}
		   
		
	}

	@Override
	public void onWSUpgrade(HttpRequestWrapper request) {
		
	}
	
	/**
	 * Called on an mtype 0 success, so the next failure retries at once again.
	 */
	static void resetRetryTimes() {
		startTimeForConnectError=0;
		startTimeForDisconnect=0;
	}

	/**
	 * Returns true only while startTime is strictly below endTime, so a counter equal to the cap
	 * already takes the flat delay.
	 */
	public boolean checkincrementRetryTime(long startTime,long endTime) {
		if(startTime < endTime ) {
			return true;
		}
	return false;
	}

}
