/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.weixin.controller.UMWXHandler): the WeChat
 * handler. The WeChat app id/secret are accepted, not used: no platform is contacted. setToCircle(true)
 * makes it the WeChat Moments handler.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	private static final int REQUEST_CODE = 0x5A04;

	public UMWXHandler(Context context, String appId, String appSecret) {
		super(SHARE_MEDIA.WEIXIN, REQUEST_CODE);
	}

	public void setToCircle(boolean toCircle) {
		setPlatform(toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN);
	}
}
