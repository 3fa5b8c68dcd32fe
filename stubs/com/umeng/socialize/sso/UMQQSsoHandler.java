/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.sso.UMQQSsoHandler): the QQ handler, holding the
 * link QQ shares point to. The QQ Connect app id/key are accepted, not used: no platform is contacted.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMQQSsoHandler extends UMSsoHandler {

	private static final int REQUEST_CODE = 0x5A02;

	private String targetUrl;

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		super(SHARE_MEDIA.QQ, REQUEST_CODE);
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
}
