// Stand-in for RongCloud IM's io.rong.imkit.RongContext: the kit's application-wide context, set up by RongIM.init.
package io.rong.imkit;

import android.content.Context;
import android.content.ContextWrapper;

public class RongContext extends ContextWrapper {
	private static RongContext sInstance;

	private RongContext(Context base) {
		super(base);
	}

	static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new RongContext(context.getApplicationContext() != null
					? context.getApplicationContext() : context);
		}
	}

	/** null until RongIM.init(Context) ran. */
	public static RongContext getInstance() {
		return sInstance;
	}
}
