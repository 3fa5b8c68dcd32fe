/*
 * Stand-in for com.sea_monster.exception.BaseException (RongCloud 2.x network helper): the failure handed
 * to ApiCallback.onFailure. Type only.
 */
package com.sea_monster.exception;

public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;
}
