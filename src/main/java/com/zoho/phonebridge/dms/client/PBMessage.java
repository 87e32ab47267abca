/*
 * Callback contract for JSON messages and raw DMS message strings.
 */
package com.zoho.phonebridge.dms.client;

import org.json.JSONObject;

public interface PBMessage
{
	 void receiveMessage(JSONObject message);

	 void messageFromDMS(String message);

}
