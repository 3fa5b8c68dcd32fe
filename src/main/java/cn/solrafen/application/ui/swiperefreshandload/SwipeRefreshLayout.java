package cn.solrafen.application.ui.swiperefreshandload;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Pull-to-refresh and load-more container for ONE scrollable child (ListView, GridView,
 * ScrollView... or a layout holding one).
 * <ul>
 * <li>Pulling down while the child is at its top and releasing past the header height calls
 * OnRefreshListener.onRefresh().</li>
 * <li>In Mode.BOTH, reaching the child's bottom by scrolling, or pulling up at the bottom and
 * releasing past the footer height, calls OnLoadListener.onLoad(). When the content does not
 * fill the view, loading needs setLoadNoFull(true).</li>
 * </ul>
 * While refreshing/loading a small progress + text row shows above/below the content until
 * setRefreshing(false)/setLoading(false).
 */
public class SwipeRefreshLayout extends ViewGroup {

	/** Which pulls are allowed. */
	public enum Mode {
		/** 下拉刷新 + 上拉加载 */
		BOTH,
		/** 只允许下拉刷新 */
		PULL_FROM_START
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadListener {
		void onLoad();
	}

	/** Pull distance = finger distance * this (resistance). */
	private static final float DRAG_RATE = 0.5f;
	private static final int ANIMATION_DURATION = 250;
	private static final int COLOR_CYCLE_MS = 400;

	private OnRefreshListener onRefreshListener;
	private OnLoadListener onLoadListener;
	private Mode mode = Mode.BOTH;
	private boolean loadNoFull = false;

	private boolean refreshing;
	private boolean loading;

	/** The content child. */
	private View target;
	private final LinearLayout headerView;
	private final ProgressBar headerProgress;
	private final TextView headerText;
	private final LinearLayout footerView;
	private final ProgressBar footerProgress;
	private final TextView footerText;
	private final int indicatorHeight;

	/** How far the content is moved: > 0 down (header shows), < 0 up (footer shows). */
	private int offset;
	private ValueAnimator offsetAnimator;

	private final int touchSlop;
	private float initialY;
	private boolean draggingDown;
	private boolean draggingUp;
	/** Set while the finger moves towards the end of the content; a load then may start. */
	private boolean scrollingToEnd;
	private float lastMotionY;

	private int[] colors = {Color.GRAY};
	private int colorIndex;
	private final Runnable colorCycle = new Runnable() {
		@Override
		public void run() {
			colorIndex = (colorIndex + 1) % colors.length;
			applyColor();
			if (refreshing || loading) {
				postDelayed(this, COLOR_CYCLE_MS);
			}
		}
	};

	private final ViewTreeObserver.OnScrollChangedListener scrollChangedListener =
			new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					// The content was scrolled (also by a fling): load when it reached its end.
					if (scrollingToEnd && canLoad() && canChildScrollUp()) {
						startLoad();
					}
				}
			};

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		indicatorHeight = dp(50);

		headerView = createIndicator(context);
		headerProgress = (ProgressBar) headerView.getChildAt(0);
		headerText = (TextView) headerView.getChildAt(1);
		footerView = createIndicator(context);
		footerProgress = (ProgressBar) footerView.getChildAt(0);
		footerText = (TextView) footerView.getChildAt(1);
		addView(headerView);
		addView(footerView);
		showHeaderState(false, "下拉刷新");
		showFooterState(false, "上拉加载更多");
	}

	private LinearLayout createIndicator(Context context) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setIndeterminate(true);
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(dp(20), dp(20));
		progressParams.rightMargin = dp(8);
		layout.addView(progress, progressParams);
		TextView text = new TextView(context);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		text.setTextColor(Color.parseColor("#888888"));
		layout.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return layout;
	}

	// ------------------------------------------------------------------ public API

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.onRefreshListener = listener;
	}

	public void setOnLoadListener(OnLoadListener listener) {
		this.onLoadListener = listener;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/** Whether loading may start when the content does not fill the view. */
	public void setLoadNoFull(boolean loadNoFull) {
		this.loadNoFull = loadNoFull;
	}

	/** Colour resource ids for the progress indicator; it cycles through them while busy. */
	public void setColor(int colorRes1, int colorRes2, int colorRes3, int colorRes4) {
		Context context = getContext();
		colors = new int[]{context.getColor(colorRes1), context.getColor(colorRes2),
				context.getColor(colorRes3), context.getColor(colorRes4)};
		colorIndex = 0;
		applyColor();
	}

	/** Shows or hides the refresh indicator. Does not call the listener. */
	public void setRefreshing(boolean refreshing) {
		if (this.refreshing == refreshing) {
			return;
		}
		this.refreshing = refreshing;
		if (refreshing) {
			showHeaderState(true, "正在刷新...");
			animateOffsetTo(indicatorHeight);
			startColorCycle();
		} else {
			showHeaderState(false, "下拉刷新");
			animateOffsetTo(loading ? -indicatorHeight : 0);
		}
	}

	/** Shows or hides the load-more indicator. Does not call the listener. */
	public void setLoading(boolean loading) {
		if (this.loading == loading) {
			return;
		}
		this.loading = loading;
		if (loading) {
			showFooterState(true, "正在加载...");
			animateOffsetTo(-indicatorHeight);
			startColorCycle();
		} else {
			showFooterState(false, "上拉加载更多");
			animateOffsetTo(refreshing ? indicatorHeight : 0);
		}
	}

	// ------------------------------------------------------------------ state changes

	private void startRefresh() {
		setRefreshing(true);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private void startLoad() {
		scrollingToEnd = false;
		setLoading(true);
		onLoadListener.onLoad();
	}

	private boolean canLoad() {
		return mode == Mode.BOTH && onLoadListener != null && !loading && !refreshing
				&& target != null && !canChildScrollDown();
	}

	private void showHeaderState(boolean busy, String text) {
		headerProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
		headerText.setText(text);
	}

	private void showFooterState(boolean busy, String text) {
		footerProgress.setVisibility(busy ? View.VISIBLE : View.GONE);
		footerText.setText(text);
	}

	private void startColorCycle() {
		removeCallbacks(colorCycle);
		applyColor();
		postDelayed(colorCycle, COLOR_CYCLE_MS);
	}

	private void applyColor() {
		ColorStateList tint = ColorStateList.valueOf(colors[colorIndex % colors.length]);
		headerProgress.setIndeterminateTintList(tint);
		footerProgress.setIndeterminateTintList(tint);
	}

	// ------------------------------------------------------------------ content

	private void ensureTarget() {
		if (target != null) {
			return;
		}
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child != headerView && child != footerView) {
				target = child;
				break;
			}
		}
	}

	/** The view that actually scrolls: the content itself or the first list/scroll view in it. */
	private View scrollView() {
		View found = findScrollable(target);
		return found != null ? found : target;
	}

	private static View findScrollable(View v) {
		if (v instanceof AbsListView || v instanceof ScrollView || v instanceof WebView) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findScrollable(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** True when the content is not at its top. */
	private boolean canChildScrollUp() {
		return scrollView().canScrollVertically(-1);
	}

	/** True when the content is not at its bottom. */
	private boolean canChildScrollDown() {
		return scrollView().canScrollVertically(1);
	}

	/** True when the content is taller than the view (it can scroll at all). */
	private boolean contentFills() {
		return canChildScrollUp() || canChildScrollDown();
	}

	// ------------------------------------------------------------------ layout

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		ensureTarget();
		if (target != null) {
			target.measure(
					MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
		}
		int indicatorWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int indicatorHeightSpec = MeasureSpec.makeMeasureSpec(indicatorHeight, MeasureSpec.EXACTLY);
		headerView.measure(indicatorWidthSpec, indicatorHeightSpec);
		footerView.measure(indicatorWidthSpec, indicatorHeightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		ensureTarget();
		if (target != null) {
			target.layout(getPaddingLeft(), getPaddingTop() + offset,
					width - getPaddingRight(), height - getPaddingBottom() + offset);
		}
		headerView.layout(0, offset - indicatorHeight, width, offset);
		footerView.layout(0, height + offset, width, height + offset + indicatorHeight);
	}

	private void setOffset(int newOffset) {
		int delta = newOffset - offset;
		if (delta == 0) {
			return;
		}
		offset = newOffset;
		if (target != null) {
			target.offsetTopAndBottom(delta);
		}
		headerView.offsetTopAndBottom(delta);
		footerView.offsetTopAndBottom(delta);
		invalidate();
	}

	private void animateOffsetTo(int to) {
		if (offsetAnimator != null) {
			offsetAnimator.cancel();
		}
		offsetAnimator = ValueAnimator.ofInt(offset, to);
		offsetAnimator.setDuration(ANIMATION_DURATION);
		offsetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Integer) animation.getAnimatedValue());
			}
		});
		offsetAnimator.start();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
	}

	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
		removeCallbacks(colorCycle);
		if (offsetAnimator != null) {
			offsetAnimator.cancel();
		}
		super.onDetachedFromWindow();
	}

	// ------------------------------------------------------------------ touch

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Remembers the direction of the finger for the scroll-to-end load.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scrollingToEnd = false;
			lastMotionY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() < lastMotionY) {
				scrollingToEnd = true;
			} else if (ev.getY() > lastMotionY) {
				scrollingToEnd = false;
			}
			lastMotionY = ev.getY();
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		ensureTarget();
		if (!isEnabled() || target == null || refreshing || loading) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = ev.getY();
			draggingDown = false;
			draggingUp = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfNeeded(ev.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			draggingDown = false;
			draggingUp = false;
			break;
		}
		return draggingDown || draggingUp;
	}

	/** Decides from the finger's distance whether a pull down or a pull up begins. */
	private void startDragIfNeeded(float y) {
		if (draggingDown || draggingUp) {
			return;
		}
		float dy = y - initialY;
		if (dy > touchSlop && !canChildScrollUp()) {
			draggingDown = true;
			initialY += touchSlop;
		} else if (dy < -touchSlop && canLoad() && (loadNoFull || contentFills())) {
			draggingUp = true;
			initialY -= touchSlop;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || target == null || refreshing || loading) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch.
			initialY = ev.getY();
			draggingDown = false;
			draggingUp = false;
			return true;
		case MotionEvent.ACTION_MOVE: {
			float y = ev.getY();
			startDragIfNeeded(y);
			if (draggingDown) {
				int pull = (int) Math.max(0, (y - initialY) * DRAG_RATE);
				pull = Math.min(pull, indicatorHeight * 3);
				setOffset(pull);
				headerText.setText(pull >= indicatorHeight ? "松开刷新" : "下拉刷新");
			} else if (draggingUp) {
				int pull = (int) Math.max(0, (initialY - y) * DRAG_RATE);
				pull = Math.min(pull, indicatorHeight * 3);
				setOffset(-pull);
				footerText.setText(pull >= indicatorHeight ? "松开加载更多" : "上拉加载更多");
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			boolean release = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (draggingDown) {
				if (release && offset >= indicatorHeight) {
					startRefresh();
				} else {
					headerText.setText("下拉刷新");
					animateOffsetTo(0);
				}
			} else if (draggingUp) {
				if (release && -offset >= indicatorHeight) {
					startLoad();
				} else {
					footerText.setText("上拉加载更多");
					animateOffsetTo(0);
				}
			}
			draggingDown = false;
			draggingUp = false;
			return true;
		}
		}
		return true;
	}

	private int dp(float value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}
}
