/*
 * Stand-in for xUtils 2's HttpRequest: only holds the HttpMethod enum that HttpUtils.send/sendSync take.
 */
package com.lidroid.xutils.http.client;

public final class HttpRequest {

	private HttpRequest() {
	}

	/** HTTP request methods (the request line's method is the constant's name). */
	public enum HttpMethod {
		GET, POST
	}
}
