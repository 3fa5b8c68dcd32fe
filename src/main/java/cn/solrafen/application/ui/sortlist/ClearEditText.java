/*
 * Shows a drawn clear icon as the right compound drawable. Its visibility follows focus and text
 * length through onFocusChanged and a TextWatcher, and both paths go through setClearIconVisible,
 * which keeps the other three drawables. onTouchEvent treats a release inside the icon's
 * horizontal band as a clear, then still passes the event to EditText.
 */
package cn.solrafen.application.ui.sortlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText with a clear (x) icon on the right, shown while it has focus and text. Tapping the
 * icon empties the field and calls OnTextClearListener.onTextClear().
 */
public class ClearEditText extends EditText {

	private Drawable mClearDrawable;
	/**
	 * Mirrors the focus state so the watcher toggles the icon only while focused; text set while
	 * unfocused leaves the icon hidden.
	 */
	private boolean hasFoucs;
	private OnTextClearListener onTextClearListener;

	public interface OnTextClearListener {
		void onTextClear();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
				getResources().getDisplayMetrics());
		mClearDrawable = new ClearDrawable();
		// The bounds are set here because setCompoundDrawables draws a drawable at its own bounds,
		// and ClearDrawable reports no intrinsic size.
		mClearDrawable.setBounds(0, 0, size, size);
		setClearIconVisible(false);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {
				if (hasFoucs) {
					setClearIconVisible(s.length() > 0);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		hasFoucs = focused;
		setClearIconVisible(focused && getText().length() > 0);
	}

	public void setOnTextClearListener(OnTextClearListener onTextClearListener) {
		this.onTextClearListener = onTextClearListener;
	}

	/**
	 * A tap released on the clear icon (right edge, inside the right padding) clears the text.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
			// The span between the total right padding and the plain right padding is the icon's
			// column; the y position is not checked. Example: width 300, padding 10, icon plus gap
			// 27 gives x between 263 and 290.
			boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
					&& event.getX() < (getWidth() - getPaddingRight());
			if (touchable) {
				// Emptying the text runs the watcher, which hides the icon while focused; the
				// listener runs only after that.
				this.setText("");
				if (onTextClearListener != null) {
					onTextClearListener.onTextClear();
				}
			}
		}
		// The event still reaches EditText, so the tap also places the cursor or takes focus as
		// usual.
		return super.onTouchEvent(event);
	}

	private void setClearIconVisible(boolean visible) {
		Drawable right = visible ? mClearDrawable : null;
		Drawable[] ds = getCompoundDrawables();
		setCompoundDrawables(ds[0], ds[1], right, ds[3]);
	}

	/** Grey disc with a white cross. */
	private static class ClearDrawable extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		@Override
		public void draw(Canvas canvas) {
			Rect b = getBounds();
			float cx = b.exactCenterX();
			float cy = b.exactCenterY();
			// Sizes follow the smaller side: 36px bounds give radius 18, a 4.5px stroke and cross
			// arms 7.2px from the centre.
			float r = Math.min(b.width(), b.height()) / 2f;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.parseColor("#BBBBBB"));
			canvas.drawCircle(cx, cy, r, paint);
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(r / 4f);
			float d = r * 0.4f;
			canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
			canvas.drawLine(cx - d, cy + d, cx + d, cy - d, paint);
		}

		@Override
		public void setAlpha(int alpha) {
			paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
			paint.setColorFilter(colorFilter);
		}

		@Override
		public int getOpacity() {
			// Translucent because the corners outside the disc are left clear.
			return PixelFormat.TRANSLUCENT;
		}
	}
}
