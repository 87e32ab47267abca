package com.zoho.phonebridge.dms.client;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.zoho.phonebridge.dms.utils.CommonUtil;
import com.zoho.phonebridge.dms.utils.RestApiUtil;
import com.zoho.phonebridge.dms.utils.UtilityMethods;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared client for the DMS web socket. It connects, routes server responses by mtype and runs the
 * reconnect timers. The scheduler handles and their guard flags are static, so at most one of each
 * exists per process.
 */
public class DMSClient  extends DMStatus {

	

	private static final Logger LOGGER=Logger.getLogger(DMSClient.class.getName());
	/**
	 * Created on the first getDmsClientInstance call and returned from then on.
	 */
	private static DMSClient dmsClientSo=null;
	private DMSRequestConfiguration dmsInstance =DMSRequestConfiguration.getInstance();
	private static Timer schedulerForSessionInitialization =null;
	private static ScheduledExecutorService connectionChecker=null;
	private  PBMessage pbMessage =null;
	private String phoneBridgeDC="";
	/**
	 * Each flag is set when its scheduler starts. It is cleared only by that scheduler's close
	 * method or, for the one-shot reconnect, after the delayed task has run.
	 */
	private static boolean isOTSRunning=false;
	private static boolean isNewConnectionSchedulerRunning=false;
    private static boolean isReboundSchedulerRunning=false;
	
	
	/**
	 * @return the pbMessage
	 */
	public  PBMessage getPbMessage() {
		return pbMessage;
	}


	/**
	 * @param pbMessage the pbMessage to set
	 */
	public void setPbMessage(PBMessage pbMessage) {
		this.pbMessage = pbMessage;
	}


	/**
	 * To load the DMS properties from the given file, or from the default path when none is given
	 * @param propertyFilePath- Filepath where the properties are present
	 */
	public void setPropertyFileName( String propertyFilePath) {
		if(UtilityMethods.checkNotNull(propertyFilePath)) {
			CommonUtil.loadProperties(propertyFilePath);
		}
		else {
			CommonUtil.loadProperties(DMSClientConstants.DMS_CONF_PATH);
		}
	}
	
	
	public String  fetchDomain() {
		phoneBridgeDC=CommonUtil.getValue("phonebridgeDC",null);
		return phoneBridgeDC;
	}
	
	public void setDomain(String primary,String secondary) {
		CommonUtil.setValue("primaryDC",primary);
		CommonUtil.setValue("secondaryDC",secondary);
	}


	
	public Timer getSchedulerObject() {
		return schedulerForSessionInitialization;
	}


	/**
	 * Creating DMSclient instance to handle various operation 
	 */
	public static DMSClient getDmsClientInstance() {
		if(dmsClientSo==null) {
			dmsClientSo=new DMSClient();
		}
		return dmsClientSo;
	}




	/**
	 * this method is used to send message to server which
	 * accepts only json object
	 * @param message - Message to be send
	 */
	public String sendMessageToServer(String message) {
		try {
			// Returns "success" only when the socket is open and the text parses as JSON. An
			// invalid message is logged and returns "failure" without notifying the PBMessage.
			if(! isConnectionClosed()) {
				if(UtilityMethods.isJSONValid(message)) {
					JSONObject msg=new JSONObject(message);
					// put replaces any "key" the caller already set, so every outgoing message
					// carries the configured key.
					msg.put(DMSClientConstants.KEY,dmsInstance.getKey());
					dmsInstance.getWebSocketObject().write(msg.toString());
					return "success";
				}
				LOGGER.info("Msg not in JSON format");
			}
			else {
				LOGGER.info("Please dont send any messages because connection is not established");
				msgToClient(getPbMessage(),"{'type':1,msg:'Please dont send any messages because connection is not established'}");
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"ERROR WHILE WRITING MESSAGE TO WEB SOCKET",e);
			msgToClient(getPbMessage(),"{'type':2,msg:'ERROR WHILE WRITING MESSAGE TO WEB SOCKET'}");
		}
		return "failure";
	}

	/**
	 * To handle the various Mtypes Response From PB Server
	 * @param mtype
	 */
	public void handleMtypes(Integer mtype) {
		// Unknown mtypes fall through and do nothing.
		switch(mtype) {
		case 0: // success
			LOGGER.info("Mtypre success 0");
			setAgentConnected(true);
			setRetryTimeInMin(25L); //Resetting the retry time to initial value
			DMSHandler.resetRetryTimes();
			// Cancels any running rebound timer and starts a fresh one, so the periodic
			// reinitializeSession counts its period from this success.
			closeReinitializeScheduler(true);
			JSONObject res=getResponse();
			String message=res.optString("msg");
			// "msg" must hold JSON text; otherwise the exception ends handling of the whole
			// response array in handleResponse.
			JSONObject messageJson=new JSONObject(message);
			dmsInstance.setUid(messageJson.optString("uid"));
			dmsInstance.setSid(messageJson.optString("sid"));
			//Write message to server
			sendMessageToServer("{'action':'agent','agent':'connected'}");
			msgToClient(getPbMessage(),"{'type':0,msg:'success'}");
			break;

		case -5: // message event
			handleMessage();
			break;

		case 650: // message from PB server
			LOGGER.info("MESSAGE FROM PB SERVER");

			JSONObject msgPB=getResponse();
			JSONObject msg=msgPB.optJSONObject("msg");
			String data=msg.optString("data");
			// "data" must also be JSON text.
			setMessageFromPB(new JSONObject(data));
			msgFromPBServer(getPbMessage());
			break;

		case 660: // blocked
			// Clearing the flag keeps onDisconnect from scheduling its own retry; the block type
			// decides retries here.
			setNewConnectionNeeded(false);
			LOGGER.warning("Blocked groups for Ddos");
			JSONObject dos=getResponse();
			String blockPeriod=dos.optString("b");
			setBlockPeriod(blockPeriod);
			if(isTemporaryBlock()) {
				// A temporary block gets a single delayed reconnect.
				initializeConnectionWithDelay(getTimeInMill(6L));
			}
			else if(isPermantBlock()) {

				// A permanent block only notifies the client; no reconnect is scheduled.
				msgToClient(getPbMessage(),"{'type':660,msg:'AGENT IS BLOCKED'}");
			}
			break;

		case 670:

			handleMessage();
			break;

		case -2: // auth error
			setNewConnectionNeeded(false);
			LOGGER.warning("Mtype -2 Auth Error");
			msgToClient(getPbMessage(),"{'type':-2,msg:'EMPTY KEY'}");
			break;

		case -11: // session expired
			setNewConnectionNeeded(false);
			LOGGER.warning("SEssion Expired && Attempting to Reconnect");

			try {
				// Restarts the rebound timer first, then reconnects at once below. A failure while
				// restarting is logged and does not stop the reconnect.
				closeReinitializeScheduler(true);

			}
			catch(Exception e) {
			   LOGGER.log(Level.SEVERE,"Exception in reinitializing scheduler",e);
			}



			reinitializeSession();
			break;

		case -1: // DC switch
			setNewConnectionNeeded(false);
			JSONObject response=getResponse();
			String primaryDC=response.optString("primarydc");
			LOGGER.info("DC SWITCH && Fetching Primary DC  => "+primaryDC);
			setPrimaryDC(primaryDC);
			try {

				reconnectionSocket();
			} catch (Exception e) {
				
				LOGGER.warning("Error While Establishing Socket Connection to Dc "+getPrimaryDC());
			}

			break;

		default :
			break;
		}
	}


	/**
	 * To handle the error message from PB Server
	 */
	public void handleMessage() {
		// "msg" must be JSON text. The reason is upper-cased, so matching ignores case; an empty
		// or unknown reason does nothing.
		JSONObject response=getResponse();
		String message=response.optString("msg");
		JSONObject errmessage=new JSONObject(message);
		if(UtilityMethods.checkNotNull(errmessage.optString("reason"))) {
			String errorStringMessage=errmessage.optString("reason").toUpperCase();
			switch (errorStringMessage) {
			case "AUTHENTICATION FAILED FROM SERVICETEAM":
				setNewConnectionNeeded(false);
				LOGGER.warning("Mtype -5 Auth Error");
				msgToClient(getPbMessage(),"{'type':-5,msg:'Authentication Failed On PB'}");
				break;

			case "SERVICE DOWN":
				setNewConnectionNeeded(false);
				LOGGER.warning("PB Server Down");
				msgToClient(getPbMessage(),"{'type':3,msg:'PB Server Down'}");
				// The client is notified first, then one delayed reconnect is scheduled.
				initializeConnectionWithDelay(getTimeInMill(5L));
				break;

			case "TIMEOUT":
				setNewConnectionNeeded(false);
				LOGGER.info("No Ping Messagess");
				// No delay: the socket is rebuilt immediately.
				reconnectionSocket();
				break;

			case "NEW CONNECTION REQUEST RECEIVED":
				setNewConnectionNeeded(false);
				LOGGER.info("New Connection has been initiated");
				break;

			case "AUTHENTICATION FAILED":
				// Only this reason leaves a new connection needed, so the disconnect that follows
				// goes through onDisconnect's backoff retry.
				setNewConnectionNeeded(true);
				LOGGER.info("Reconnect");
				msgToClient(getPbMessage(),"{'type':5,msg:'Authentication Failed Error No reconnnect'}");
				break;

			default:
				break;
			}
		}	
	}
	/**
	 * To handle the responses send from dms server
	 * @param response - Response from DMS server
	 */
	public void handleResponse(String response) {
		try { 
			if(UtilityMethods.checkNotNull(response)) {
				// The response must be a JSON array. Entries run in order, each stored with
				// setResponse so handlers read it through getResponse. An exception on one entry
				// skips the rest.
				JSONArray res = new JSONArray(response);
				for(int i=0;i<res.length();i++) {
					JSONObject resjson=res.optJSONObject(i);
					setResponse(resjson); // set the response variable by passing the corrresponding json response from DMS 
					// optInt gives 0 when mtype is absent, which is handled as success.
					handleMtypes(resjson.optInt("mtype")); // Handle the DMS response by its mtype
				}
			}

		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Error while handeling response.",e);
		}
	}

	/**
	 * To check whether the the variables are present before reinitializing the session 
	 * @return true if uid and sid is not null, otherwise return false
	 */
	public boolean checkForReinitialization() {
		if(UtilityMethods.checkNotNull(dmsInstance.getUid()) && UtilityMethods.checkNotNull(dmsInstance.getSid())) {
			return true;
		}
		return false;
	}
	
	/**
	 * To reconnect to the DMS server once after the given delay
	 * @param delay - delay in milliseconds
	 */
	public void initializeConnectionWithDelay(long delay) {
		// Only one delayed reconnect can be pending. Calls made meanwhile are dropped, even with a
		// shorter delay.
		if(! isOTSRunning) {
         isOTSRunning=true;
		final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	    Runnable delayedTask = () -> {
	    	LOGGER.info("Started a new thread for initiating a new connction with delay"+ delay+" "+new Date());
			reconnectionSocket();
			isOTSRunning=false;
	    };
		LOGGER.info("Starting a new thread for initiating a new connction with delay" + delay + " "+ new Date());
	    scheduler.schedule(delayedTask, delay,TimeUnit.MILLISECONDS);
	    // shutdown still runs the already scheduled task, then lets the executor's thread end, so
	    // no handle needs to be kept.
	    scheduler.shutdown();
		}
		else {
			LOGGER.warning("One Time Scheduler initializeConnectionWithDelay is already running");
		}
	}
	


	/**
	 * 	Initiate the DMS socket connection using retrieved details from the DMS
	 */
	public void reinitializeSession() {
		LOGGER.info("CONNEXTING TO DMS SERVER FOR WEB SOCKET"+ Thread.currentThread().getName());
		if(checkForReinitialization()) {
			try {
				String uid=dmsInstance.getUid();
				String sid=dmsInstance.getSid();
				// false keeps the rebound timer, because this method is itself run by that timer.
				closeConnect(false); // closing the current socket connection
				// DMSHandler's backoff counters are static, so a new handler per socket keeps them.
				dmsInstance.setWebSocketObject(new WebSocketRequest(dmsInstance.getDmsDomain(),443,new DMSHandler()));
				
				WebSocketRequest wq = dmsInstance.getWebSocketObject(); 
				// The proxy must be set before connect.
				dmsInstance.setProxy(); // Setting the Proxy if the property file has Object
				wq.invokePingFrame(true); // invoke the ping
				wq.setNotifyEmptyFrame(true); // to handle blank message frames
				wq.setPingInterval(20); // set the ping interval as 20
				wq.setRequestURI(DMSClientConstants.REQUEST_PATH); //Set the request URI
				wq.addHeader(DMSClientConstants.CLUSTER_KEY,DMSClientConstants.CLUSTER_VALUE); // set the cluster key and value
			    // Resumes the earlier session with the uid and sid saved from the mtype 0
			    // response.
			    wq.addParam(DMSClientConstants.UID, uid); 
			    wq.addParam(DMSClientConstants.SID, sid);
				wq.addParam(DMSClientConstants.KEY, dmsInstance.getKey());
				wq.setConnectExpireTime(1500L); // setting the timeout
				wq.connect(); // To connect to server
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE,"Error While Reconnecting",e);
				LOGGER.info("going to statrt the reconnection");
				// Falls back to a full reconnect, which builds the request from scratch.
				reconnectionSocket();
			}
		}
		else {
			LOGGER.warning("NO UID SID.");
			// Without uid and sid the session cannot be resumed, so a full reconnect is made
			// instead.
			reconnectionSocket();
		}
	}

	/**
	 * To start a new connection to DMS server
	 * @throws Exception	
	 */
	public void connectToDMS() throws Exception {
		connectToDMS(true);
	}

	/**
	 * To start a new connection to DMS server
	 * @param fetchDomain- Whether domain had to be fetched
	 * @throws Exception	
	 */
	public void connectToDMS(boolean fetchDomain) throws Exception {
	    
			// Never closes an open socket; while one is open this only logs.
			if(isConnectionClosed()) {
				if(fetchDomain) {
				fetchDomainDetails();
				}
				LOGGER.info("There are no preexisting connection going to start a new connection"+isConnectionClosed());
				dmsInstance.initRequestValues();
			}
			else { 
				LOGGER.info("There is a ongoing connection not going to start a new connection");
			}

		
	}

	/**
	 * To stop the existing socket connection and create a new connection to socker server
	 */
	public void reconnectionSocket() {
		reconnectionSocket(true);
	}

	/**Reconnecting the socket connection
	 * Stopping the rebound 
	 * Closing connection 
	 * Starting the new connection and 
	 * closing the connection check scheduler 
	 */
	public void reconnectionSocket(boolean isCSNeeded) {
		// Serializes reconnects coming from the rebound timer, the connection checker, the
		// one-shot executor and socket callbacks.
		synchronized(this)
		{
			try {
				LOGGER.info("The Reconnecting Socket Connection");
				// Stops the rebound timer without restarting it; the next mtype 0 response starts
				// it again.
				closeReinitializeScheduler();
				if(isConnectionClosed()) {
				    connectToDMS();
				}
				else {
					LOGGER.info("Connection is Alreay presnt so stoping the existing one and starting a new one");
					closeConnect();
					connectToDMS();
				}
			   // Reached only when connectToDMS did not throw; stops the connection checker.
			   closeCIScheduler();
			}
			catch(Exception e) {
				LOGGER.log(Level.SEVERE,"Exception while reconnecting",e);
				// The checker calls this with false, because it is already running and retries at
				// its fixed rate.
				if(isCSNeeded) {
					checkNetworkConnectionScheduler();
				}
			}
		}
	}

	

	/**
	 * This method is used to initialize the connection with PB Server
	 * 
	 * @param clientauthkey -Authkey for the clinet
	 * @param pbzgid_clientname -zgid of the client
	 * 
	 */

	public void initializeSocketConnection(String clientauthkey,String pbzgid_clientname,PBMessage pbMessage) {
		try {
			NioConfManager.disableTcpNoDelay();
			setPropertyFileName(null);
			setPbMessage(pbMessage);
			// Rejects only when both key and zgid are empty; either one alone lets the connection
			// go ahead.
			if(! (UtilityMethods.checkNotNull(clientauthkey) || UtilityMethods.checkNotNull(pbzgid_clientname))) {
				msgToClient(getPbMessage(),"{'type':4,msg:'EMPTY PARAMETER FOR CONNECTION'}");
			}
			else {
			// The domain is fetched here, so connectToDMS(false) skips fetching it again.
			dmsInstance.setZgidAndKey(pbzgid_clientname,clientauthkey);
			fetchDomainDetails();
			dmsInstance.preRequestConfigurations();
			connectToDMS(false);
			LOGGER.info("DMS Connection Status -- COnnected"+ !isConnectionClosed());
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while starting DMS Connection :: ",e);
			// Any failure starts the checker, which calls reconnectionSocket(false) every
			// getTimeInMill(1L) ms until a reconnect completes.
			checkNetworkConnectionScheduler();
		}
	}
	
	
	/**
	 * This method is used to initialize the connection with PB Server with Filename
	 * @param filepathName -Filepath which contains the domain details of phonebridge
	 * 
	 * @param clientauthkey -Authkey for the clinet
	 * @param pbzgid_clientname -zgid of the client
	 * 
	 */

	
	public void initializeSocketConnection(String clientauthkey,String pbzgid_clientname,String filepathName,PBMessage pbMessage) {
		try {
			// Unlike the other overload, this one does not call NioConfManager.disableTcpNoDelay.
			setPropertyFileName(filepathName);
			setPbMessage(pbMessage);
			if(! (UtilityMethods.checkNotNull(clientauthkey) || UtilityMethods.checkNotNull(pbzgid_clientname))) {
				msgToClient(getPbMessage(),"{'type':4,msg:'EMPTY PARAMETER FOR CONNECTION'}");
			}
			else {
			dmsInstance.setZgidAndKey(pbzgid_clientname,clientauthkey);
			fetchDomainDetails();
			dmsInstance.preRequestConfigurations();
			connectToDMS(false);
			LOGGER.info("DMS Connection Status >> "+ !isConnectionClosed());
			}
		}
		catch(Exception e) {
			LOGGER.log(Level.SEVERE,"Exception while starting DMS Connection :: ",e);
			checkNetworkConnectionScheduler();
		}
	}

	/**
	 * To initialize rebound to reconnect session
	 * using scheduler
	 */

	public void reinnitializeConnectionUsingScheduler() {
		// The period is read once here. A changed retry time takes effect only after
		// closeReinitializeScheduler(true) restarts the timer.
		if(! isReboundSchedulerRunning) {
			isReboundSchedulerRunning=true;
			LOGGER.info("Going to Set Reconnection thrEAD");
			TimerTask time= new TimerTask() {

				@Override
				public void run() {
					LOGGER.info("----------------------------------Going to executing Session------------------------------------------"+ new Date());
					reinitializeSession();
				}

			};
			// Timer(String) runs on a non-daemon thread, which keeps the JVM alive until cancel is
			// called.
			schedulerForSessionInitialization= new Timer("Reconnection Thread"); 
			schedulerForSessionInitialization.schedule(time,getTimeInMill(),getTimeInMill());
		}
		else {
			LOGGER.info("Rebound is already initialised");
		}	
	} 

	
	/**
	 * This method is used to checkconnection status and 
	 * initiate new connection when there is no connection
	 */
	public void checkNetworkConnectionScheduler() {
		if(! isNewConnectionSchedulerRunning) {
		isNewConnectionSchedulerRunning=true;
		connectionChecker=Executors.newSingleThreadScheduledExecutor();
		Runnable task=() ->
		{
			LOGGER.info("----------------------------------Going to executing Check Connection Scheduler------------------------------------------"+ new Date());
			reconnectionSocket(false);
		};
		// First run after one period, then at a fixed rate until closeCIScheduler shuts it down.
		connectionChecker.scheduleAtFixedRate(task,getTimeInMill(1L),getTimeInMill(1L),TimeUnit.MILLISECONDS);
		}
		else {
			LOGGER.info("Connection Scheduler already Present");
		}
	}
	/**
	 * To pass the message received from PB server to the client
	 * @param pbMessage
	 */
	public void msgFromPBServer(PBMessage pbMessage){
		if(pbMessage != null){
			pbMessage.receiveMessage(getMessageFromPB());
		}else{
			LOGGER.info("Please Provide instance that implements PBMessage");
		}

	}
	
	public void msgToClient(PBMessage pbMessage,String message) {
		if(pbMessage != null){
			pbMessage.messageFromDMS(message);
		}else{
			LOGGER.info("Please Provide instance that implements PBMessage");
		}

	}
	/**
	 * To Check the if the connection is closed 
	 * @return true if socket connection is closed otherwise return false
	 */

	public boolean isConnectionClosed() {
		// A missing socket object counts as closed, so callers go on to connect.
		if(UtilityMethods.checkNotNull(dmsInstance) && UtilityMethods.checkNotNull(dmsInstance.getWebSocketObject())) {
			return dmsInstance.getWebSocketObject().isClosed();
		}
		else {
			LOGGER.info("Instance is null So returning false"+dmsInstance+" ");
			return true;
		}
		
	}

	/**
	 * To fetch the DMS domain details from PB server
	 */
	public void fetchDomainDetails() {
		try{
			JSONObject dcdomains=RestApiUtil.sendRequest("GET","https://"+fetchDomain()+DMSClientConstants.DOMAIN_PB+"?zapikey="+dmsInstance.getKey(),null,null); 
			// The stored domains change only when the reply has a non-empty primaryDC; a failed
			// fetch keeps the earlier values.
			if(UtilityMethods.checkNotNull(dcdomains) && UtilityMethods.checkNotNull(dcdomains.optString("primaryDC"))) {
				LOGGER.info("DMS Domain =>"+dcdomains);
				setDomain(dcdomains.optString("primaryDC"),dcdomains.optString("secondaryDC"));
			}
		}catch(Exception e){
			LOGGER.log(Level.SEVERE,"Exception while fetching domain from PB",e);
		}
	}
	/**
	 * To close the connection along with the rebound scheduler
	 */
	public void closeConnect() {
		closeConnect(true);
	}

	/**
	 * Pass false to close the socket but keep the rebound timer.
	 */
	public void closeConnect(boolean closeReboundScheduler) {
		if(closeReboundScheduler) {
			closeReinitializeScheduler();
		}
		if(UtilityMethods.checkNotNull(dmsInstance) && UtilityMethods.checkNotNull(dmsInstance.getWebSocketObject())) {
			dmsInstance.getWebSocketObject().close();
			LOGGER.info("DMS Connection Closed");
		}
	}

	/**
	 * To close the rebound Schedulers
	 */
	private void closeReinitializeScheduler() {
		closeReinitializeScheduler(false);
	}

	/**
	 * To close and optionally start the rebound Scheduler
	 * @param populate - If the scheduler has to be opened or not
	 */
	private void closeReinitializeScheduler(boolean populate) {
		String mess="";
		if(UtilityMethods.checkNotNull(schedulerForSessionInitialization)) {
			schedulerForSessionInitialization.cancel();
			schedulerForSessionInitialization=null;
			mess=mess.concat("Closed Rebound Scheduler ||");
		}
		// The flag must be cleared before repopulating, or the guard in
		// reinnitializeConnectionUsingScheduler would refuse to start the timer.
		if(isReboundSchedulerRunning) {
			mess=mess.concat("Reverted Rebound Scheduler Flag to false ||");
			isReboundSchedulerRunning=false;
		}
		if(populate) {
			mess=mess.concat("ReOpening Rebound Scheduler");
			reinnitializeConnectionUsingScheduler();
		}
		LOGGER.info(mess);	
	}
	
	/**
	 * Method to close connection checkeing scheduler
	 */
	private void closeCIScheduler() {
		String mess="";
		if(UtilityMethods.checkNotNull(connectionChecker)) {
			mess=mess.concat("Closed Rebound Scheduler ||");
			// shutdown starts no new checks but lets a running one finish, so calling this from
			// inside a check still lets that check complete.
			connectionChecker.shutdown();
			connectionChecker=null;
			}
			if(isNewConnectionSchedulerRunning) {
				mess=mess.concat("Reverted Connection Scheduler Flag to false ||");
				isNewConnectionSchedulerRunning=false;
			}
		LOGGER.info(mess);
	}
}
