/*
 * Process-wide singleton that reads external images from MediaStore and groups them by folder
 * (bucket). init must be called before the first getImagesBucketList, because the ContentResolver
 * is only set there. A build first fills a map from image id to thumbnail path, then walks the
 * images newest first. Buckets go into a LinkedHashMap in the order they are first met, so folders
 * are listed by their most recent image. The result is cached until a call with refresh=true. Each
 * call returns a new list, but the bucket objects in it are shared until the next rebuild. Only
 * getHelper is synchronized.
 */
package cn.solrafen.application.activity.photo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import cn.solrafen.application.activity.photo.domain.ImageBucket;
import cn.solrafen.application.activity.photo.domain.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册帮助类 (单例): 通过 MediaStore 读取手机图片, 按所在文件夹(bucket)分组
 */
public class AlbumHelper {

	private static AlbumHelper instance;

	private Context context;
	private ContentResolver cr;

	/** 图片id -> 缩略图路径 */
	private final Map<String, String> thumbnailList = new HashMap<String, String>();
	/** bucket id -> 文件夹 */
	private final Map<String, ImageBucket> bucketList = new LinkedHashMap<String, ImageBucket>();
	private boolean hasBuildImagesBucketList = false;

	private AlbumHelper() {
	}

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	public void init(Context context) {
		// Only the first Context passed is kept, for the life of the singleton; later calls change
		// nothing.
		if (this.context == null) {
			this.context = context;
			cr = context.getContentResolver();
		}
	}

	/**
	 * 所有图片文件夹; refresh 为 false 时复用已读取的结果
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || !hasBuildImagesBucketList) {
			buildImagesBucketList();
		}
		// Returns a copy of the map's values, so callers can reorder or trim the list without
		// touching the cache.
		return new ArrayList<ImageBucket>(bucketList.values());
	}

	private void getThumbnail() {
		// Cleared first so a rebuild holds no thumbnails from an earlier scan.
		thumbnailList.clear();
		String[] projection = { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };
		Cursor cursor = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, null, null, null);
		if (cursor == null) {
			return;
		}
		try {
			int imageIdColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
			int dataColumn = cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
			while (cursor.moveToNext()) {
				// Keys are the image id as text (id 42 becomes "42"), so they match the _ID string
				// read in buildImagesBucketList.
				thumbnailList.put(String.valueOf(cursor.getLong(imageIdColumn)), cursor.getString(dataColumn));
			}
		} finally {
			cursor.close();
		}
	}

	private void buildImagesBucketList() {
		getThumbnail();
		bucketList.clear();

		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
				MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			try {
				int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
				int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				int bucketDisplayNameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
				int bucketIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
				while (cursor.moveToNext()) {
					String path = cursor.getString(dataColumn);
					// Rows without a file path are skipped and never counted.
					if (path == null) {
						continue;
					}
					String id = cursor.getString(idColumn);
					String bucketName = cursor.getString(bucketDisplayNameColumn);
					String bucketId = cursor.getString(bucketIdColumn);

					// A null bucket id is a valid key in LinkedHashMap, so images without one end
					// up together in a single bucket.
					ImageBucket bucket = bucketList.get(bucketId);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = bucketName == null ? "" : bucketName;
						// ArrayList: the list is passed on as a Serializable extra
						bucket.imageList = new ArrayList<ImageItem>();
						bucketList.put(bucketId, bucket);
					}
					ImageItem imageItem = new ImageItem();
					imageItem.imageId = id;
					imageItem.imagePath = path;
					// This is null when the image has no thumbnail row; BitmapCache then decodes
					// the source file instead.
					imageItem.thumbnailPath = thumbnailList.get(id);
					bucket.imageList.add(imageItem);
					// count grows together with imageList, so the two stay equal for buckets built
					// here.
					bucket.count++;
				}
			} finally {
				cursor.close();
			}
		}
		// The flag is set even when the query returned null, so an empty result stays cached until
		// a refresh.
		hasBuildImagesBucketList = true;
	}
}
