/*
 * Shows or hides the two edge shade images of a horizontal tab strip, based on the current scroll
 * offset, the strip's visible width and the tab row's width. setParam supplies the views and a
 * fallback width. The check reruns on every scroll and every layout, so the shades follow both
 * scrolling and tabs added later.
 */
package cn.solrafen.application.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Horizontal tab strip. The left/right shade images are shown only while more tabs lie
 * off-screen on that side.
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {

	/** 栏目内容布局 */
	private View ll_content;
	/** 栏目整体布局（含阴影） */
	private View rl_column;
	private ImageView leftImage;
	private ImageView rightImage;
	private int mScreenWitdh = 0;

	public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 传入父类布局中的资源文件
	 */
	public void setParam(Activity activity, int mScreenWitdh, LinearLayout paramView1,
			ImageView paramView2, ImageView paramView3, RelativeLayout paramView4) {
		this.mScreenWitdh = mScreenWitdh;
		ll_content = paramView1;
		leftImage = paramView2;
		rightImage = paramView3;
		rl_column = paramView4;
		updateShade(getScrollX());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateShade(l);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The tabs are added after setParam, so the shades are re-checked once they are laid out.
		updateShade(getScrollX());
	}

	private void updateShade(int scrollX) {
		if (ll_content == null || leftImage == null || rightImage == null) {
			return;
		}
		// Before the view is measured its width is 0, so the screen width given to setParam is
		// used instead; a laid-out column container that is narrower then caps it.
		int visibleWidth = getWidth() > 0 ? getWidth() : mScreenWitdh;
		if (rl_column != null && rl_column.getWidth() > 0 && rl_column.getWidth() < visibleWidth) {
			visibleWidth = rl_column.getWidth();
		}
		int contentWidth = ll_content.getWidth();
		if (contentWidth <= visibleWidth) {
			// 所有栏目都能显示完全
			leftImage.setVisibility(View.GONE);
			rightImage.setVisibility(View.GONE);
			return;
		}
		// For example, with visibleWidth 720 and contentWidth 1000, only the right shade shows at
		// scrollX 0. At 280 only the left shade shows, since 280 + 720 reaches the end. Any offset
		// in between shows both.
		leftImage.setVisibility(scrollX > 0 ? View.VISIBLE : View.GONE);
		rightImage.setVisibility(scrollX + visibleWidth < contentWidth ? View.VISIBLE : View.GONE);
	}
}
