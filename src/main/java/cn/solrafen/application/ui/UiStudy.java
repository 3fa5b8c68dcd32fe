/*
 * Builds a titled section entirely in code: a header row with a bold title and a grey link, then a
 * vertical container for the picture preview. The constructor only creates empty views, and
 * setPicture fills them. setPicture sets both texts and wires the link to the gallery list. It
 * then rebuilds the preview grid from up to four of the section's pictures, two per row. Each cell
 * loads its cover through the shared ImageLoader and opens the detail screen for its group.
 */
package cn.solrafen.application.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrafen.application.activity.GalleryDetailActivity;
import cn.solrafen.application.activity.GalleryListActivity;
import cn.solrafen.application.domain.Picture;
import cn.solrafen.application.domain.PictureInner;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * One section of the "装修帮" page: a title, a "see all" link and a preview of the section's
 * pictures (two per row). The link opens GalleryListActivity with the section's types; a picture
 * opens GalleryDetailActivity for its group.
 */
public class UiStudy extends LinearLayout {

	/** How many pictures the preview shows; the rest are behind the "see all" link. */
	private static final int PREVIEW_COUNT = 4;
	/**
	 * Pictures per row, also used as each row's weight sum, so every cell of weight 1 takes an
	 * equal share of the width.
	 */
	private static final int COLUMNS = 2;

	private TextView txtTitle;
	private TextView txtMore;
	private LinearLayout linearPics;

	public UiStudy(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setPadding(dp(12), dp(10), dp(12), dp(10));

		LinearLayout head = new LinearLayout(context);
		head.setOrientation(HORIZONTAL);
		head.setGravity(Gravity.CENTER_VERTICAL);
		addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		txtTitle = new TextView(context);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		txtTitle.setTextColor(Color.parseColor("#333333"));
		txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
		// Width 0 with weight 1 lets the title take all space left over, which pushes the link
		// text to the right edge.
		head.addView(txtTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		txtMore = new TextView(context);
		txtMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		txtMore.setTextColor(Color.parseColor("#999999"));
		head.addView(txtMore, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		linearPics = new LinearLayout(context);
		linearPics.setOrientation(VERTICAL);
		LayoutParams picsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		picsParams.topMargin = dp(8);
		addView(linearPics, picsParams);
	}

	/**
	 * @param title    section title, also the title of the gallery list screen
	 * @param moreText text of the "see all" link, e.g. "查看全部风格 >"
	 * @param p        the section; its typeLists and picLists must already be parsed
	 */
	public void setPicture(final String title, String moreText, final Picture p) {
		txtTitle.setText(title);
		txtMore.setText(moreText);
		txtMore.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The list is read when the link is clicked, not when setPicture runs; a null list
				// is sent as an empty one so the extra is never null.
				List<PictureInner> types = p.getTypeLists();
				// GalleryListActivity reads the extra back as an ArrayList.
				ArrayList<PictureInner> typeList = types == null
						? new ArrayList<PictureInner>() : new ArrayList<PictureInner>(types);
				Intent intent = new Intent(getContext(), GalleryListActivity.class);
				intent.putExtra("List_domain", typeList);
				intent.putExtra("String_title", title);
				getContext().startActivity(intent);
			}
		});

		// Old cells are dropped first so repeated calls do not stack grids; this happens before
		// the null check, so a section without pictures shows an empty preview.
		linearPics.removeAllViews();
		List<PictureInner> pics = p.getPicLists();
		if (pics == null) {
			return;
		}
		// Example: 5 pictures give 4 cells in two rows; 3 pictures give a full row and a row with
		// one cell, which stays half wide because the row's weight sum is still 2.
		int count = Math.min(PREVIEW_COUNT, pics.size());
		LinearLayout row = null;
		for (int i = 0; i < count; i++) {
			// A row starts at every even index; index 0 always creates one, so row is never null
			// when a cell is added below.
			if (i % COLUMNS == 0) {
				row = new LinearLayout(getContext());
				row.setOrientation(HORIZONTAL);
				row.setWeightSum(COLUMNS);
				LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				rowParams.bottomMargin = dp(6);
				linearPics.addView(row, rowParams);
			}
			LayoutParams cellParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			// Outer edges get no margin and inner edges 3dp each, giving a 6dp gap between
			// columns, the same as the 6dp below each row.
			cellParams.leftMargin = i % COLUMNS == 0 ? 0 : dp(3);
			cellParams.rightMargin = i % COLUMNS == COLUMNS - 1 ? 0 : dp(3);
			row.addView(createCell(pics.get(i)), cellParams);
		}
	}

	/**
	 * Builds one cell with a 110dp centre-cropped image over a single-line title ending in an
	 * ellipsis; tapping it opens the detail screen with the picture's group id under "int_id".
	 */
	private View createCell(final PictureInner inner) {
		LinearLayout cell = new LinearLayout(getContext());
		cell.setOrientation(VERTICAL);

		ImageView img = new ImageView(getContext());
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		img.setBackgroundColor(Color.parseColor("#EEEEEE"));
		cell.addView(img, new LayoutParams(LayoutParams.MATCH_PARENT, dp(110)));
		// The grey background stays visible until the loader sets the bitmap on the view.
		ImageLoader.getInstance().displayImage(inner.getCover_img(), img);

		TextView txt = new TextView(getContext());
		txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		txt.setTextColor(Color.parseColor("#666666"));
		txt.setSingleLine(true);
		txt.setEllipsize(TextUtils.TruncateAt.END);
		txt.setPadding(0, dp(4), 0, 0);
		txt.setText(inner.getTitle());
		cell.addView(txt, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		cell.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), GalleryDetailActivity.class);
				intent.putExtra("int_id", inner.getGroup_id());
				getContext().startActivity(intent);
			}
		});
		return cell;
	}

	/**
	 * Converts dp to pixels for the current density, cutting off the fraction: 3dp at density 1.5
	 * is 4.5, which gives 4.
	 */
	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
