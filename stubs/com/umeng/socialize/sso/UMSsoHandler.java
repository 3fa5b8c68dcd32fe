/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.sso.UMSsoHandler): a platform's sign-in/share
 * handler. addToSocialSDK() registers it in SocializeConfig for its platform; the request code is the one
 * its platform's sign-in screen would answer to in onActivityResult. No platform app is ever started by
 * this stand-in, so authorizeCallBack only logs the result it is handed.
 */
package com.umeng.socialize.sso;

import android.content.Intent;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

public abstract class UMSsoHandler {

	private static final String TAG = "UMSsoHandler";

	private SHARE_MEDIA platform;
	private final int requestCode;

	protected UMSsoHandler(SHARE_MEDIA platform, int requestCode) {
		this.platform = platform;
		this.requestCode = requestCode;
	}

	public SHARE_MEDIA getPlatform() {
		return platform;
	}

	protected void setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().setSsoHandler(this);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, platform + " sign-in result: requestCode=" + requestCode + ", resultCode=" + resultCode);
	}
}
