/*
 * Stand-in for Mob SMSSDK (cn.smssdk.SMSSDK): keeps the registered event handlers. The SMS verification
 * service is not rebuilt and sends no events of its own.
 */
package cn.smssdk;

import java.util.ArrayList;
import java.util.List;

public class SMSSDK {

	private static final List<EventHandler> handlers = new ArrayList<EventHandler>();

	private SMSSDK() {
	}

	public static synchronized void registerEventHandler(EventHandler handler) {
		if (!handlers.contains(handler)) {
			handlers.add(handler);
		}
	}
}
