/*
 * Stand-in for com.sea_monster.network.AbstractHttpRequest (RongCloud 2.x network helper): a request whose
 * result is a T. Type only: the app declares fields of this type but never creates a request.
 */
package com.sea_monster.network;

public abstract class AbstractHttpRequest<T> {
}
