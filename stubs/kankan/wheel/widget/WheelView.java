/*
 * Stand-in for android-wheel (kankan.wheel.widget.WheelView): a vertical picker drawn as a column of
 * visibleItems rows with the current item in the middle row, highlighted. Dragging up or down moves the
 * current item by one for every row height dragged; a tap above or below the middle row steps one item
 * that way. Every change of the current item (user or setCurrentItem) calls the changing listeners with
 * the old and new index. setViewAdapter keeps the current index.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;

	private ArrayWheelAdapter<?> viewAdapter;
	private int currentItem = 0;
	private int visibleItems = DEFAULT_VISIBLE_ITEMS;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final int itemHeight;
	private final int touchSlop;

	private float downY;
	private float lastStepY;
	private boolean dragging;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		textPaint.setTextSize(16 * density);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		currentPaint.setTextSize(18 * density);
		currentPaint.setColor(Color.BLACK);
		currentPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(Color.LTGRAY);
		linePaint.setStrokeWidth(density);
		// Every row is a fixed 36 dp here; android-wheel takes the row height from the item views
		// its adapter builds.
		itemHeight = (int) (36 * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setClickable(true);
	}

	public void setViewAdapter(ArrayWheelAdapter<?> viewAdapter) {
		this.viewAdapter = viewAdapter;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Moves to index when it is an item of the adapter and differs from the current one, telling the listeners. */
	public void setCurrentItem(int index) {
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		if (index < 0 || index >= count || index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		invalidate();
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(changingListeners)) {
			listener.onChanged(this, old, currentItem);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float widest = 0;
		int count = viewAdapter == null ? 0 : viewAdapter.getItemsCount();
		for (int i = 0; i < count; i++) {
			widest = Math.max(widest, currentPaint.measureText(viewAdapter.getItemText(i).toString()));
		}
		int width = (int) widest + itemHeight + getPaddingLeft() + getPaddingRight();
		int height = itemHeight * visibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int top = getPaddingTop();
		int contentHeight = getHeight() - top - getPaddingBottom();
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float middleTop = top + (contentHeight - itemHeight) / 2f;
		canvas.drawLine(0, middleTop, getWidth(), middleTop, linePaint);
		canvas.drawLine(0, middleTop + itemHeight, getWidth(), middleTop + itemHeight, linePaint);
		if (viewAdapter == null) {
			return;
		}
		int rowsAround = visibleItems / 2 + 1;
		for (int offset = -rowsAround; offset <= rowsAround; offset++) {
			CharSequence text = viewAdapter.getItemText(currentItem + offset);
			if (text == null) {
				continue;
			}
			Paint paint = offset == 0 ? currentPaint : textPaint;
			float rowTop = middleTop + offset * itemHeight;
			if (rowTop + itemHeight < top || rowTop > top + contentHeight) {
				continue;
			}
			float baseline = rowTop + (itemHeight - paint.ascent() - paint.descent()) / 2f;
			// Only text is drawn, with no shading toward the edges; android-wheel lays out adapter
			// views and draws top and bottom shadows.
			canvas.drawText(text.toString(), centerX, baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || viewAdapter == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			lastStepY = downY;
			dragging = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				// dragging the rows up brings the following items into the middle
				int steps = (int) ((lastStepY - event.getY()) / itemHeight);
				if (steps != 0) {
					// Movement stops with the finger: there is no fling after a fast swipe and no
					// scroll animation, both of which android-wheel has.
					lastStepY -= steps * itemHeight;
					moveBy(steps);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				float middleTop = getPaddingTop()
						+ (getHeight() - getPaddingTop() - getPaddingBottom() - itemHeight) / 2f;
				if (event.getY() < middleTop) {
					moveBy(-1);
				} else if (event.getY() > middleTop + itemHeight) {
					moveBy(1);
				}
				performClick();
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}

	private void moveBy(int steps) {
		int last = viewAdapter.getItemsCount() - 1;
		// The index is clamped at both ends because this stub has no cyclic mode; in
		// android-wheel, cyclic mode wraps past the last item to the first.
		int target = Math.max(0, Math.min(last, currentItem + steps));
		setCurrentItem(target);
	}
}
