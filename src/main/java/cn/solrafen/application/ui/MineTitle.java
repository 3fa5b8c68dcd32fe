package cn.solrafen.application.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * "我的" settings row: icon + title on the left, a description, a small mark and an arrow on the
 * right. The title comes from android:text and the icon from android:src in the layout.
 */
public class MineTitle extends LinearLayout {

	private ImageView imgIcon;
	private TextView txtTitle;
	private TextView txtArrowDes;
	private ImageView imgArrowDesIcon;

	public MineTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(dp(48));
		setPadding(dp(15), 0, dp(15), 0);
		setClickable(true);

		CharSequence title = null;
		Drawable icon = null;
		if (attrs != null) {
			// obtainStyledAttributes needs the attribute ids in ascending order: src < text.
			TypedArray a = context.obtainStyledAttributes(attrs,
					new int[]{android.R.attr.src, android.R.attr.text});
			icon = a.getDrawable(0);
			title = a.getText(1);
			a.recycle();
		}

		imgIcon = new ImageView(context);
		LayoutParams iconParams = new LayoutParams(dp(24), dp(24));
		iconParams.rightMargin = dp(12);
		imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		if (icon != null) {
			imgIcon.setImageDrawable(icon);
		} else {
			imgIcon.setVisibility(GONE);
		}
		addView(imgIcon, iconParams);

		txtTitle = new TextView(context);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		txtTitle.setTextColor(Color.parseColor("#333333"));
		txtTitle.setSingleLine(true);
		txtTitle.setText(title);
		addView(txtTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		txtArrowDes = new TextView(context);
		txtArrowDes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		txtArrowDes.setTextColor(Color.parseColor("#999999"));
		txtArrowDes.setSingleLine(true);
		addView(txtArrowDes, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// 描述旁边的小红点
		imgArrowDesIcon = new ImageView(context);
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(Color.RED);
		imgArrowDesIcon.setImageDrawable(dot);
		LayoutParams dotParams = new LayoutParams(dp(8), dp(8));
		dotParams.leftMargin = dp(6);
		addView(imgArrowDesIcon, dotParams);

		TextView txtArrow = new TextView(context);
		txtArrow.setText(">");
		txtArrow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		txtArrow.setTextColor(Color.parseColor("#BBBBBB"));
		LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		arrowParams.leftMargin = dp(8);
		addView(txtArrow, arrowParams);
	}

	/** 右侧描述文字 */
	public void setArrowDes(String des) {
		txtArrowDes.setText(des);
	}

	/** 右侧描述旁的小图标：View.VISIBLE / INVISIBLE / GONE */
	public void setArrowDesIconVisibility(int visibility) {
		imgArrowDesIcon.setVisibility(visibility);
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
