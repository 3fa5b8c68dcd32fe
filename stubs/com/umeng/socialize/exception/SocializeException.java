/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.exception.SocializeException): the error handed
 * to UMAuthListener.onError.
 */
package com.umeng.socialize.exception;

public class SocializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SocializeException(String message) {
		super(message);
	}
}
