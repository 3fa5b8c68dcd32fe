// Stand-in for RongCloud IM's io.rong.imkit.widget.provider.CameraInputProvider: "+" panel entry that takes a
// picture with the camera app and sends it as an ImageMessage (the returned picture is saved to the cache dir).
package io.rong.imkit.widget.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import io.rong.imkit.RongContext;
import io.rong.message.ImageMessage;

public class CameraInputProvider extends InputProvider.ExtendProvider {
	private static final int TAKE_PICTURE = 2;
	private Context lastContext;

	public CameraInputProvider(RongContext context) {
		super(context);
	}

	@Override
	public Drawable getPluginDrawable(Context context) {
		return context.getResources().getDrawable(android.R.drawable.ic_menu_camera, null);
	}

	@Override
	public CharSequence getPluginTitle(Context context) {
		return "拍照";
	}

	@Override
	public void onPluginClick(View view) {
		lastContext = view.getContext();
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != TAKE_PICTURE || resultCode != Activity.RESULT_OK || data == null) {
			return;
		}
		// Without EXTRA_OUTPUT the camera app puts only a small thumbnail Bitmap in the "data"
		// extra, so this stub saves and sends that thumbnail rather than a full-size photo.
		Object shot = data.getExtras() == null ? null : data.getExtras().get("data");
		Context context = lastContext != null ? lastContext : getContext();
		if (!(shot instanceof Bitmap) || context == null) {
			return;
		}
		File file = new File(context.getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			((Bitmap) shot).compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			Log.e("CameraInputProvider", "cannot save picture", e);
			return;
		}
		Uri uri = Uri.fromFile(file);
		sendMessage(ImageMessage.obtain(uri, uri));
	}
}
