/*
 * Stand-in for com.sea_monster.network.ApiCallback (RongCloud 2.x network helper): the result callback of
 * an AbstractHttpRequest. Type only: the app implements it but never issues such a request.
 */
package com.sea_monster.network;

import com.sea_monster.exception.BaseException;

public interface ApiCallback<T> {
	void onComplete(AbstractHttpRequest<T> request, T result);

	void onFailure(AbstractHttpRequest<T> request, BaseException e);
}
