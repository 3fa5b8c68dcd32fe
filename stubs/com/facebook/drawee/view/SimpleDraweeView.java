/*
 * Stand-in for Fresco's com.facebook.drawee.view.SimpleDraweeView: an ImageView whose setImageURI(Uri)
 * loads the picture asynchronously through Universal Image Loader (ImageLoader.getInstance(), which the
 * application initialises) instead of Fresco's native image pipeline.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SimpleDraweeView extends ImageView {

	public SimpleDraweeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageURI(Uri uri) {
		if (uri == null) {
			ImageLoader.getInstance().cancelDisplayTask(this);
			super.setImageURI(null);
			return;
		}
		ImageLoader.getInstance().displayImage(uri.toString(), this);
	}
}
