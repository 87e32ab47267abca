package com.adventnet.wms.nioclient.http;

/**
 * Stand-in for the nioclient library's request wrapper (its maker's own library, served by no
 * registry): the object handed to every callback, holding the frame just received.
 */
public class HttpRequestWrapper {

	private final Response response = new Response();

	public Response getResponse() {
		return response;
	}

	protected void setResponseString(String text) {
		response.text = text;
	}

	public static class Response {

		private volatile String text;

		public String getResponseString() {
			return text;
		}
	}
}
