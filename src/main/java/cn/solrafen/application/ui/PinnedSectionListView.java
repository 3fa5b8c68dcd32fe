package cn.solrafen.application.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * ListView that keeps the header row of the current section drawn at the top while scrolling.
 * Which rows are headers is decided by the adapter (PinnedSectionListAdapter). The next header
 * pushes the pinned one up as it arrives.
 */
public class PinnedSectionListView extends ListView {

	/** Adapter that tells which view types are section headers to pin. */
	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	private View pinnedView;
	private int pinnedPosition = -1;
	private int pinnedViewType = -1;
	/** Negative while the next header pushes the pinned one off the top. */
	private int pinnedTranslateY;

	private ListAdapter observedAdapter;
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Rows may have moved or changed text: bind the pinned view again on the next draw.
			pinnedPosition = -1;
		}

		@Override
		public void onInvalidated() {
			pinnedPosition = -1;
		}
	};

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (observedAdapter != null) {
			observedAdapter.unregisterDataSetObserver(dataSetObserver);
		}
		observedAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		pinnedView = null;
		pinnedPosition = -1;
		pinnedViewType = -1;
		super.setAdapter(adapter);
	}

	private PinnedSectionListAdapter getPinnedAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof PinnedSectionListAdapter ? (PinnedSectionListAdapter) adapter : null;
	}

	private boolean isPinned(PinnedSectionListAdapter adapter, int position) {
		return adapter.isItemViewTypePinned(adapter.getItemViewType(position));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (updatePinnedView() && pinnedView != null) {
			int saveCount = canvas.save();
			canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedTranslateY);
			canvas.clipRect(0, 0, pinnedView.getWidth(), pinnedView.getHeight());
			pinnedView.draw(canvas);
			canvas.restoreToCount(saveCount);
		}
	}

	/**
	 * Finds the header of the section at the top of the list, binds it into pinnedView and works
	 * out how far the next header pushes it up. Returns false when nothing is to be pinned.
	 */
	private boolean updatePinnedView() {
		PinnedSectionListAdapter adapter = getPinnedAdapter();
		int headers = getHeaderViewsCount();
		int first = getFirstVisiblePosition() - headers;
		if (adapter == null || getChildCount() == 0 || first < 0 || first >= adapter.getCount()) {
			return false;
		}
		int section = -1;
		for (int p = first; p >= 0; p--) {
			if (isPinned(adapter, p)) {
				section = p;
				break;
			}
		}
		if (section < 0) {
			return false;
		}

		if (pinnedView == null || section != pinnedPosition) {
			int viewType = adapter.getItemViewType(section);
			// Only a view of the same type can be handed back to the adapter for reuse.
			View convertView = viewType == pinnedViewType ? pinnedView : null;
			View view = adapter.getView(section, convertView, this);
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			int heightSpec = (lp != null && lp.height > 0)
					? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			pinnedView = view;
			pinnedPosition = section;
			pinnedViewType = viewType;
		}

		// 下一个分组标题顶上来时，把当前固定的标题往上推
		pinnedTranslateY = 0;
		int pinnedHeight = pinnedView.getHeight();
		int last = Math.min(getLastVisiblePosition() - headers, adapter.getCount() - 1);
		for (int p = first + 1; p <= last; p++) {
			if (isPinned(adapter, p)) {
				View child = getChildAt(p + headers - getFirstVisiblePosition());
				if (child != null) {
					int distance = child.getTop() - getPaddingTop();
					if (distance < pinnedHeight) {
						pinnedTranslateY = distance - pinnedHeight;
					}
				}
				break;
			}
		}
		return true;
	}
}
