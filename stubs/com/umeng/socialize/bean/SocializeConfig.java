/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.bean.SocializeConfig): the process-wide list of
 * platform handlers. setSsoHandler (also reached through a handler's addToSocialSDK()) registers a handler
 * for its platform, replacing an earlier one; getSsoHandler(requestCode) finds the handler whose
 * sign-in request code that is, or null.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumMap;
import java.util.Map;

public class SocializeConfig {

	private static SocializeConfig sConfig;

	private final Map<SHARE_MEDIA, UMSsoHandler> handlers = new EnumMap<SHARE_MEDIA, UMSsoHandler>(SHARE_MEDIA.class);

	public static synchronized SocializeConfig getSocializeConfig() {
		if (sConfig == null) {
			sConfig = new SocializeConfig();
		}
		return sConfig;
	}

	public synchronized void setSsoHandler(UMSsoHandler handler) {
		handlers.put(handler.getPlatform(), handler);
	}

	public synchronized UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler handler : handlers.values()) {
			if (handler.getRequestCode() == requestCode) {
				return handler;
			}
		}
		return null;
	}
}
