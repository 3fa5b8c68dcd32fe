/*
 * Stand-in for the Umeng social SDK (com.umeng.socialize.media.UMImage): the picture of a share, either a
 * drawable resource of the app or an image URL.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	private final String source;

	public UMImage(Context context, int drawableRes) {
		source = "android.resource://" + context.getPackageName() + "/" + drawableRes;
	}

	public UMImage(Context context, String url) {
		source = url;
	}

	@Override
	public String toString() {
		return source;
	}
}
