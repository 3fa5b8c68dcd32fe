/*
 * Holds static picture state that every caller shares, and loads a picture downsampled until both
 * sides are at most 1000 pixels. It reads the file twice: once for the bounds and once for the
 * pixels.
 */
package cn.solrafen.application.activity.photo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Bimp {

	public static int currentDisplayNumber = 0;
	
	public static List<Bitmap> bmp = new ArrayList<Bitmap>();
	public static List<String> drr = new ArrayList<String>();
	
	public static Bitmap revitionImageSize(String path) throws IOException {
		Bitmap bitmap = null;
		int i = 0;
		// The first stream yields only the bounds, because inJustDecodeBounds returns no pixels. A
		// fresh stream is opened for the real decode.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				new File(path)));
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		// Finds the smallest i at which both sides shifted right by i fit in 1000. For example, a
		// 4000x3000 image stops at i=2, so inSampleSize becomes 4 and it decodes to about
		// 1000x750.
		while (true) {
			// 限制图片尺寸为 1000
			if ((options.outWidth >> i <= 1000) && (options.outHeight >> i <= 1000)) {
				in = new BufferedInputStream(new FileInputStream(new File(path)));
				options.inSampleSize = (int) Math.pow(2.0D, i);
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
				break;
			}
			i += 1;
		}
		
		return bitmap;
	}
}
