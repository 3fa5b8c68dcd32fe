/*
 * Stand-in for xUtils 2's HttpException: checked exception for a failed HttpUtils request (I/O error or an
 * HTTP status of 300 or more).
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
