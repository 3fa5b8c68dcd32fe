package cn.solrafen.application.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import cn.solrafen.application.R;

/**
 * ListView whose rows slide left to reveal their delete button (the row's view with id
 * R.id.delete_action, laid out just past the row's right edge). Only one row is open at a time;
 * touching anywhere but the open delete button closes it.
 */
public class DelSlideListView extends ListView {

	private final int touchSlop;
	private float downX, downY;
	/** Row under the finger since ACTION_DOWN and its width to reveal. */
	private View touchRow;
	private int touchRowDeleteWidth;
	private int touchRowStartScroll;
	private boolean sliding;
	/** The gesture only closed an open row and is swallowed. */
	private boolean swallow;
	/** The row whose delete button is showing. */
	private View openRow;

	public DelSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Closes the open row (and puts every visible row back in place, as rows are reused after
	 * the data changes).
	 *
	 * @param smooth animate the closing row
	 */
	public void reset(boolean smooth) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getScrollX() != 0) {
				if (smooth && child == openRow) {
					smoothScrollRow(child, 0);
				} else {
					child.scrollTo(0, 0);
				}
			}
		}
		openRow = null;
	}

	private View rowAt(float x, float y) {
		int position = pointToPosition((int) x, (int) y);
		if (position == INVALID_POSITION) {
			return null;
		}
		return getChildAt(position - getFirstVisiblePosition());
	}

	private int deleteWidth(View row) {
		if (row == null) {
			return 0;
		}
		View delete = row.findViewById(R.id.delete_action);
		return delete != null && delete.getVisibility() == VISIBLE ? delete.getWidth() : 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			sliding = false;
			swallow = false;
			touchRow = rowAt(downX, downY);
			touchRowDeleteWidth = deleteWidth(touchRow);
			touchRowStartScroll = touchRow != null ? touchRow.getScrollX() : 0;
			if (openRow != null) {
				boolean onOpenDelete = touchRow == openRow
						&& downX >= openRow.getRight() - openRow.getScrollX();
				if (!onOpenDelete) {
					// 有打开的条目时，先关闭它，本次手势不再处理
					reset(true);
					swallow = true;
					return true;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (startSlideIfNeeded(ev)) {
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	/** Starts a row slide once the finger has moved mostly sideways past the touch slop. */
	private boolean startSlideIfNeeded(MotionEvent ev) {
		if (sliding || swallow || touchRow == null || touchRowDeleteWidth <= 0) {
			return sliding;
		}
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			sliding = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return sliding;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (swallow) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				swallow = false;
			}
			return true;
		}
		if (!sliding && action == MotionEvent.ACTION_MOVE && startSlideIfNeeded(ev)) {
			// The list itself must drop its press/scroll state for this gesture.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (sliding) {
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				int scroll = (int) (touchRowStartScroll + downX - ev.getX());
				scroll = Math.max(0, Math.min(touchRowDeleteWidth, scroll));
				touchRow.scrollTo(scroll, 0);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				sliding = false;
				// More than half revealed: open fully, otherwise close.
				if (touchRow.getScrollX() > touchRowDeleteWidth / 2) {
					smoothScrollRow(touchRow, touchRowDeleteWidth);
					openRow = touchRow;
				} else {
					smoothScrollRow(touchRow, 0);
					if (openRow == touchRow) {
						openRow = null;
					}
				}
				break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void smoothScrollRow(final View row, int toX) {
		ValueAnimator animator = ValueAnimator.ofInt(row.getScrollX(), toX);
		animator.setDuration(200);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				row.scrollTo((Integer) animation.getAnimatedValue(), 0);
			}
		});
		animator.start();
	}
}
