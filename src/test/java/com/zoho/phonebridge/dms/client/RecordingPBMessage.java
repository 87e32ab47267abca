package com.zoho.phonebridge.dms.client;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * A caller's PBMessage that keeps what it is given, for the tests to wait on.
 */
public class RecordingPBMessage implements PBMessage {

	private final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
	private final BlockingQueue<JSONObject> notices = new LinkedBlockingQueue<>();

	@Override
	public void receiveMessage(JSONObject message) {
		messages.add(message);
	}

	@Override
	public void messageFromDMS(String message) {
		notices.add(new JSONObject(message));
	}

	public JSONObject nextMessage() throws InterruptedException {
		return messages.poll(10, TimeUnit.SECONDS);
	}

	/**
	 * Waits for the next notice of the given type, passing over others.
	 */
	public JSONObject nextNotice(int type) throws InterruptedException {
		for (JSONObject notice; (notice = notices.poll(10, TimeUnit.SECONDS)) != null;) {
			if (notice.getInt("type") == type) {
				return notice;
			}
		}
		return null;
	}
}
