/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.media.BaseShareContent): the content of one
 * share - text, title, picture and link - as given to UMSocialService.setShareMedia.
 */
package com.umeng.socialize.media;

public abstract class BaseShareContent {

	private String shareContent;
	private String title;
	private UMImage shareImage;
	private String targetUrl;

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[title=" + title + ", content=" + shareContent + ", image=" + shareImage
				+ ", url=" + targetUrl + "]";
	}
}
