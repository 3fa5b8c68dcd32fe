/*
 * Starts a crop activity for a picture and writes bitmaps to disk as JPEG. The bitmap returned in
 * the crop result's "data" extra can be handed to saveBitmap2local.
 */
package cn.solrafen.application.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片裁剪与保存
 */
public class CommonImageUtils {

	/**
	 * 调用系统裁剪 (1:1), 裁剪结果以 Bitmap 放在返回 Intent 的 extras "data" 中
	 */
	public static void startPhotoZoom(Activity activity, Uri uri, int requestCode) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Lets the crop activity read the content URI it is given.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		// Asks for the cropped 300x300 bitmap inside the result Intent instead of a file.
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 把 bitmap 以 JPEG 写入 dir/fileName (目录不存在时创建)
	 */
	public static void saveBitmap2local(Bitmap bitmap, String dir, String fileName) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Quality 100 is the highest JPEG quality setting.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// out stays null when opening the file failed, so only a stream that was actually
			// opened gets closed.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
