/*
 * Stand-in for the app's backend: its calls to RongCloud's server API, as an app server makes them (a system
 * message to a user, a group's members). RongCloud's side is the stand-in relay in the app
 * (io.rong.imlib.RongIMClient), which registers its ServerApi with this JVM's platform MBean server, once
 * per class loader that runs the app; each call goes to every one of them. With none (the backend run on its own by Backend.main) it reaches nobody.
 */
package backend;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

final class RongCloud {

	private RongCloud() {
	}

	static void publishSystemMessage(long fromUserId, long toUserId, String content, String extra) {
		call("publishSystemMessage", new Object[] { "" + fromUserId, "" + toUserId, content, extra },
				new String[] { String.class.getName(), String.class.getName(), String.class.getName(),
						String.class.getName() });
	}

	static void syncGroup(Group g) {
		String[] members = new String[g.members.size()];
		int i = 0;
		for (long uid : g.members.keySet()) {
			members[i++] = "" + uid;
		}
		call("syncGroup", new Object[] { "" + g.id, members },
				new String[] { String.class.getName(), String[].class.getName() });
	}

	private static void call(String operation, Object[] args, String[] signature) {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			for (ObjectName name : server.queryNames(new ObjectName("io.rong:type=ServerApi,*"), null)) {
				server.invoke(name, operation, args, signature);
			}
		} catch (JMException e) {
			throw new IllegalStateException("RongCloud " + operation, e);
		}
	}
}
