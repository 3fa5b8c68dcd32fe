package cn.solrafen.application.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrafen.application.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One picture slot of an upload form (e.g. one room): its title, then a grid of the picked
 * pictures followed by an "add" cell. Each thumbnail carries its path/URL as tag R.id.tag_first
 * and its index in the slot as tag R.id.tag_second; taps go to the UiAddPicListener.
 */
public class UiAddPic extends LinearLayout {

	private static final int COLUMNS = 4;

	private TextView txtTitle;
	private GridLayout gridPics;
	private TextView txtAdd;

	private ImageLoader imageLoader;
	private int typeCode;
	private UiAddPicListener listener;
	/** Local file paths and http:// URLs, in display order. */
	private final List<String> images = new ArrayList<String>();

	public interface UiAddPicListener {
		/** The "add" cell was tapped. */
		void onClickAddNewPic(View desView);

		/** A thumbnail was tapped (v is its ImageView). */
		void onClickPic(View v);
	}

	public UiAddPic(Context context) {
		super(context);
		buildViews(context);
	}

	public UiAddPic(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildViews(context);
	}

	private void buildViews(Context context) {
		setOrientation(VERTICAL);
		setPadding(dp(12), dp(8), dp(12), dp(8));

		txtTitle = new TextView(context);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		txtTitle.setTextColor(Color.parseColor("#333333"));
		addView(txtTitle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		gridPics = new GridLayout(context);
		gridPics.setColumnCount(COLUMNS);
		LayoutParams gridParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		gridParams.topMargin = dp(6);
		addView(gridPics, gridParams);

		// 添加图片按钮
		txtAdd = new TextView(context);
		txtAdd.setText("+");
		txtAdd.setGravity(Gravity.CENTER);
		txtAdd.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
		txtAdd.setTextColor(Color.parseColor("#BBBBBB"));
		GradientDrawable border = new GradientDrawable();
		border.setColor(Color.WHITE);
		border.setStroke(dp(1), Color.parseColor("#DDDDDD"));
		txtAdd.setBackground(border);
		txtAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClickAddNewPic(v);
				}
			}
		});
		gridPics.addView(txtAdd, cellParams());
	}

	public void initUi(Activity activity, ImageLoader imageLoader, String title, int typeCode,
			UiAddPicListener listener) {
		this.imageLoader = imageLoader;
		this.typeCode = typeCode;
		this.listener = listener;
		txtTitle.setText(title);
	}

	/**
	 * Adds pictures: one local path, one http:// URL, or several joined with ';' (as the album
	 * screen sends them). Pictures already in this slot are not added twice.
	 */
	public void setImages(String imagesStr) {
		if (TextUtils.isEmpty(imagesStr)) {
			return;
		}
		for (String path : imagesStr.split(";")) {
			path = path.trim();
			if (path.length() == 0 || images.contains(path)) {
				continue;
			}
			images.add(path);
			ImageView imageView = createImageView();
			imageView.setTag(R.id.tag_first, path);
			imageView.setTag(R.id.tag_second, images.size() - 1);
			// The add cell stays last.
			gridPics.addView(imageView, gridPics.getChildCount() - 1, cellParams());
			String uri = path.startsWith("http://") || path.startsWith("https://")
					|| path.startsWith("file://") ? path : "file://" + path;
			imageLoader.displayImage(uri, imageView);
		}
	}

	/**
	 * Removes one picture: the one at index if it holds uri, otherwise the first one holding uri.
	 */
	public void removePic(String uri, Integer index) {
		int remove = -1;
		if (index != null && index >= 0 && index < images.size() && images.get(index).equals(uri)) {
			remove = index;
		} else if (uri != null) {
			remove = images.indexOf(uri);
		}
		if (remove < 0) {
			return;
		}
		images.remove(remove);
		// Thumbnails are the grid's first children, in the same order as images.
		gridPics.removeViewAt(remove);
		for (int i = 0; i < images.size(); i++) {
			gridPics.getChildAt(i).setTag(R.id.tag_second, i);
		}
	}

	public boolean hasPic() {
		return !images.isEmpty();
	}

	/** Local paths and http:// URLs of the pictures in this slot. */
	public List<String> getImages() {
		return new ArrayList<String>(images);
	}

	public int getTypeCode() {
		return typeCode;
	}

	private ImageView createImageView() {
		ImageView imageView = new ImageView(getContext());
		imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClickPic(v);
				}
			}
		});
		return imageView;
	}

	private GridLayout.LayoutParams cellParams() {
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.width = dp(70);
		params.height = dp(70);
		params.setMargins(dp(3), dp(3), dp(3), dp(3));
		return params;
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
