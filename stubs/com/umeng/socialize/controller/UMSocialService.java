/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.controller.UMSocialService): the share and
 * third-party sign-in service, not rebuilt - no platform app or server is contacted.
 * - postShare takes the content set with setShareMedia, logs it and reports the share done to the
 *   listener (onStart, then onComplete with code 200).
 * - doOauthVerify(QQ) authorises the QQ account given to the run as system properties
 *   umeng.qq.uid, umeng.qq.screen_name, umeng.qq.profile_image_url, umeng.qq.gender ("男"/"女");
 *   onComplete gets a Bundle with "uid". Without umeng.qq.uid (or for another platform) it reports
 *   onError.
 * - getPlatformInfo returns the authorised account's "uid", "screen_name", "profile_image_url" and
 *   "gender" with status 200, or a null map when the platform is not authorised.
 * - deleteOauth signs the platform out (forgets the authorisation) and reports 200.
 * The authorised accounts are kept for the process, shared by all service objects. Listeners are called
 * on the main thread (directly when the call comes from it).
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.media.BaseShareContent;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMSocialService {

	private static final String TAG = "UMSocialService";

	/** Status of a successful call. */
	private static final int STATUS_OK = 200;
	/** Status of getPlatformInfo for a platform that is not authorised. */
	private static final int STATUS_NOT_AUTHORISED = -101;

	private static final Map<SHARE_MEDIA, Map<String, Object>> authorisedAccounts =
			new EnumMap<SHARE_MEDIA, Map<String, Object>>(SHARE_MEDIA.class);

	private final SocializeEntity entity;
	private BaseShareContent shareContent;

	UMSocialService(String descriptor) {
		entity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	public void setShareMedia(BaseShareContent content) {
		shareContent = content;
	}

	public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
		final BaseShareContent content = shareContent;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				Log.i(TAG, "share to " + platform + ": " + content);
				listener.onComplete(platform, STATUS_OK, entity);
			}
		});
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				listener.onStart(platform);
				String uid = platform == SHARE_MEDIA.QQ ? System.getProperty("umeng.qq.uid") : null;
				if (TextUtils.isEmpty(uid)) {
					listener.onError(new SocializeException("no " + platform
							+ " account to authorise (system property umeng.qq.uid is not set)"), platform);
					return;
				}
				Map<String, Object> account = new HashMap<String, Object>();
				account.put("uid", uid);
				account.put("screen_name", System.getProperty("umeng.qq.screen_name"));
				account.put("profile_image_url", System.getProperty("umeng.qq.profile_image_url"));
				account.put("gender", System.getProperty("umeng.qq.gender"));
				synchronized (authorisedAccounts) {
					authorisedAccounts.put(platform, account);
				}
				Bundle value = new Bundle();
				value.putString("uid", uid);
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				Map<String, Object> account;
				synchronized (authorisedAccounts) {
					account = authorisedAccounts.get(platform);
				}
				if (account == null) {
					listener.onComplete(STATUS_NOT_AUTHORISED, null);
				} else {
					listener.onComplete(STATUS_OK, new HashMap<String, Object>(account));
				}
			}
		});
	}

	public void deleteOauth(Context context, final SHARE_MEDIA platform, final SocializeListeners.SocializeClientListener listener) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				synchronized (authorisedAccounts) {
					authorisedAccounts.remove(platform);
				}
				listener.onComplete(STATUS_OK, entity);
			}
		});
	}

	private static void runOnMain(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			new Handler(Looper.getMainLooper()).post(task);
		}
	}
}
