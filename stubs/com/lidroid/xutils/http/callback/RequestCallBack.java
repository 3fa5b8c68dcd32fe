/*
 * Stand-in for xUtils 2's RequestCallBack: receives the outcome of an asynchronous HttpUtils request, always
 * on the main thread: onStart before the request, then onSuccess or onFailure.
 */
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

public abstract class RequestCallBack<T> {

	public void onStart() {
	}

	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	/** error: what failed; msg: its message (shown to the user by some callers). */
	public abstract void onFailure(HttpException error, String msg);
}
