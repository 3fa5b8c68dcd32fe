/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.weixin.media.WeiXinShareContent): share content
 * for a WeChat chat.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}
