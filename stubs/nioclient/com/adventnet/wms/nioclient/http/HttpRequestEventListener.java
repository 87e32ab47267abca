package com.adventnet.wms.nioclient.http;

/**
 * Stand-in for the nioclient library's request callbacks (its maker's own library, served by no
 * registry).
 */
public interface HttpRequestEventListener {

	void onConnect(HttpRequestWrapper request);

	void onConnectError(HttpRequestWrapper request);

	void onPingSent(HttpRequestWrapper request);

	void onPongReceived(HttpRequestWrapper request, byte[] pongData);

	void onReadTimeout(HttpRequestWrapper request);

	void onResponse(HttpRequestWrapper request);

	void onResponseError(HttpRequestWrapper request);

	void onSubmit(HttpRequestWrapper request);

	void onSubmitError(HttpRequestWrapper request);

	void onWriteRefill(HttpRequestWrapper request);

	void onDisconnect(HttpRequestWrapper request, int code);

	void onWSUpgrade(HttpRequestWrapper request);
}
