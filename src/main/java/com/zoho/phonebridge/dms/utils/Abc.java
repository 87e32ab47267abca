/*
 * Implements PBMessage by only logging: each message, whether it arrives as a JSONObject or as
 * JSON text, is written to the class logger at INFO level.
 */
package com.zoho.phonebridge.dms.utils;

import com.zoho.phonebridge.dms.client.PBMessage;

import java.util.logging.Logger;

import org.json.JSONObject;

public class Abc implements PBMessage
{
    private static final Logger LOGGER = Logger.getLogger(Abc.class.getName());

    @Override
    public void receiveMessage(JSONObject message)
    {
        LOGGER.info("MESSAGE FROM PB" + message);
    }

    @Override
    public void messageFromDMS(String message)
    {
        // Throws if message is not valid JSON object text.
        LOGGER.info(new JSONObject(message).toString());
    }
}
