/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.sso.SinaSsoHandler): the Sina Weibo handler.
 */
package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class SinaSsoHandler extends UMSsoHandler {

	private static final int REQUEST_CODE = 0x5A01;

	public SinaSsoHandler() {
		super(SHARE_MEDIA.SINA, REQUEST_CODE);
	}
}
