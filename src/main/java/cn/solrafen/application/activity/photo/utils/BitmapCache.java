/*
 * Loads images for ImageViews off the main thread and keeps them in an LruCache whose budget is an
 * eighth of the maximum heap, measured in bytes. displayBmp uses the thumbnail path as the cache
 * key when one is given, and the source path otherwise. On a hit it calls back at once. On a miss
 * it clears the view, decodes on a two-thread pool (thumbnail file first, then a down-sampled
 * source), caches the result and posts it to the main looper. The callback receives the view it
 * was given, even if that view now shows other data.
 */
package cn.solrafen.application.activity.photo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 相册缩略图缓存: 在后台线程读取缩略图(没有时按原图缩小读取), 缓存后在主线程回调
 */
public class BitmapCache {

	private static final String TAG = "BitmapCache";

	/** 缩小原图时的目标边长(像素) */
	private static final int THUMB_SIZE = 256;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = newPool();
	/**
	 * The budget is maxMemory/8 bytes, capped to int range; a 256 MB heap gives 32 MB. sizeOf uses
	 * the same unit.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public interface ImageCallback {
		/** params[0] 为原图路径 sourcePath */
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	public void displayBmp(final ImageView iv, final String thumbPath, final String sourcePath,
			final ImageCallback callback) {
		// With neither path, the callback is never called and the view keeps whatever it showed.
		if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)) {
			Log.e(TAG, "no paths pass in");
			return;
		}
		final String path = !TextUtils.isEmpty(thumbPath) ? thumbPath : sourcePath;
		Bitmap cached = cache.get(path);
		if (cached != null) {
			if (callback != null) {
				callback.imageLoad(iv, cached, sourcePath);
			}
			return;
		}
		// Cleared only on a miss, so a recycled view does not show its previous picture while
		// loading.
		iv.setImageBitmap(null);

		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				if (!TextUtils.isEmpty(thumbPath) && new File(thumbPath).exists()) {
					bitmap = BitmapFactory.decodeFile(thumbPath);
				}
				if (bitmap == null && !TextUtils.isEmpty(sourcePath)) {
					bitmap = decodeSampled(sourcePath);
				}
				if (bitmap != null) {
					// Failed decodes are not cached and are tried again on the next request; the
					// callback still receives null.
					cache.put(path, bitmap);
				}
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.imageLoad(iv, result, sourcePath);
						}
					}
				});
			}
		});
	}

	private static ExecutorService newPool() {
		// Two threads and an unbounded queue; allowCoreThreadTimeOut lets both threads end after
		// 60 s idle. Every BitmapCache instance has its own pool.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 2, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	private static Bitmap decodeSampled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// The sample doubles while both halved sides stay at or above 256. For 4000x3000: 2 gives
		// 2000x1500, 4 gives 1000x750, 8 gives 500x375, and 16 would give 250, so the loop stops
		// at 8.
		while (options.outWidth / (sample * 2) >= THUMB_SIZE && options.outHeight / (sample * 2) >= THUMB_SIZE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
