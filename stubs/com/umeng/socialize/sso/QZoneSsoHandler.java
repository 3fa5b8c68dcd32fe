/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.sso.QZoneSsoHandler): the QQ Zone handler.
 * The QQ Connect app id/key are accepted, not used: no platform is contacted.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class QZoneSsoHandler extends UMSsoHandler {

	private static final int REQUEST_CODE = 0x5A03;

	public QZoneSsoHandler(Activity activity, String appId, String appKey) {
		super(SHARE_MEDIA.QZONE, REQUEST_CODE);
	}
}
