/*
 * Builds the cells of an album-folder list in code and fills each one with a folder's cover image,
 * name and picture count. getView reuses cells through a Holder kept in the view tag, so the child
 * views are created once per cell. Each adapter has its own BitmapCache, which loads the cover
 * from the folder's first image. Before asking for that image, the adapter writes the cover's
 * source path into the ImageView tag. The callback uses that tag to drop a bitmap that arrives
 * after the cell has been reused for another folder.
 */
package cn.solrafen.application.activity.photo.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrafen.application.activity.photo.domain.ImageBucket;
import cn.solrafen.application.activity.photo.domain.ImageItem;
import cn.solrafen.application.activity.photo.utils.BitmapCache;

import java.util.List;

/**
 * 相册文件夹列表: 每格显示封面(第一张图的缩略图)、文件夹名和图片张数
 */
public class ImageBucketAdapter extends BaseAdapter {

	private final Activity act;
	private final List<ImageBucket> dataList;
	private final BitmapCache cache = new BitmapCache();

	/**
	 * This runs at once on a cache hit, or later on the main thread after a background decode.
	 * params[0] is the source path that displayBmp passes on, and it must still equal the view's
	 * tag. Without that check, a recycled cell could show the cover of a folder it displayed
	 * earlier.
	 */
	private final BitmapCache.ImageCallback callback = new BitmapCache.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap, Object... params) {
			if (imageView != null && bitmap != null) {
				String url = (String) params[0];
				if (url != null && url.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	};

	public ImageBucketAdapter(Activity act, List<ImageBucket> list) {
		this.act = act;
		this.dataList = list;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows; getItem and getView assume the list is non-null.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	class Holder {
		private ImageView iv;
		private TextView name;
		private TextView count;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// Converts 100 dp to pixels for a square cover; at a density of 2.0 that is 200 px.
			int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
					act.getResources().getDisplayMetrics());

			LinearLayout cell = new LinearLayout(act);
			cell.setOrientation(LinearLayout.VERTICAL);
			cell.setGravity(Gravity.CENTER_HORIZONTAL);
			cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			holder.iv = new ImageView(act);
			holder.iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.iv.setBackgroundColor(Color.LTGRAY);
			cell.addView(holder.iv, new LinearLayout.LayoutParams(size, size));

			holder.name = new TextView(act);
			holder.name.setSingleLine(true);
			holder.name.setTextColor(Color.DKGRAY);
			cell.addView(holder.name);

			holder.count = new TextView(act);
			holder.count.setTextColor(Color.GRAY);
			cell.addView(holder.count);

			convertView = cell;
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		ImageBucket item = dataList.get(position);
		holder.name.setText(item.bucketName);
		// The text uses the bucket's count field, not imageList.size(); a count of 12 shows as
		// "12张".
		holder.count.setText(item.count + "张");
		if (item.imageList != null && item.imageList.size() > 0) {
			ImageItem cover = item.imageList.get(0);
			// The tag must be set before displayBmp, because a cache hit calls back synchronously
			// and compares against it.
			holder.iv.setTag(cover.imagePath);
			cache.displayBmp(holder.iv, cover.thumbnailPath, cover.imagePath, callback);
		} else {
			// With a null tag, url.equals(null) is false, so any load still pending for this
			// cell's previous folder is ignored.
			holder.iv.setTag(null);
			holder.iv.setImageBitmap(null);
		}
		return convertView;
	}
}
