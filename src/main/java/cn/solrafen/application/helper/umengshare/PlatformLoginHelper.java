/*
 * Maps the exact, case-sensitive names qq, sina and weixin to their SHARE_MEDIA value; any other
 * name returns null, and a null name throws.
 */
package cn.solrafen.application.helper.umengshare;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class PlatformLoginHelper {
	public static SHARE_MEDIA getUmengShareMedia(String typeName){
		if (typeName.equals("qq")){
			return SHARE_MEDIA.QQ;
		}else if (typeName.equals("sina")){
			return SHARE_MEDIA.SINA;
		}else if (typeName.equals("weixin")){
			return SHARE_MEDIA.WEIXIN;
		}else {
			return null;
		}
	}
}
