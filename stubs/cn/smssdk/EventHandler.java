/*
 * Stand-in for Mob SMSSDK (cn.smssdk.EventHandler): the callback the SMS verification SDK reports its
 * events to (event 1 = supported countries, 2 = code sent, 3 = code checked; result -1 = done, otherwise
 * data is the Throwable). The SMS service itself is not rebuilt: the app's codes go through its own server.
 */
package cn.smssdk;

public abstract class EventHandler {

	public abstract void afterEvent(int event, int result, Object data);
}
