package cn.solrafen.application.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with full-width header views above the items.
 * <p>
 * Inside the grid a header fills a whole row (one cell holding the header, stretched over the
 * row, plus empty cells). Positions given to the OnItemClickListener count each header as ONE
 * position, as ListView does: the first item has position getHeaderViewCount().
 */
public class HeaderGridView extends GridView {

	private final List<View> headerViews = new ArrayList<View>();
	private HeaderAdapter headerAdapter;

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** 添加头布局（占满一整行） */
	public void addHeaderView(View v) {
		headerViews.add(v);
		if (headerAdapter != null) {
			headerAdapter.notifyChanged();
		}
	}

	public int getHeaderViewCount() {
		return headerViews.size();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (headerAdapter != null) {
			headerAdapter.detach();
		}
		headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
		super.setAdapter(headerAdapter);
	}

	@Override
	public void setOnItemClickListener(final OnItemClickListener listener) {
		if (listener == null) {
			super.setOnItemClickListener(null);
			return;
		}
		super.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int logical = toLogicalPosition(position);
				if (logical >= 0) {
					listener.onItemClick(parent, view, logical, id);
				}
			}
		});
	}

	/** Grid position to the position callers see (headers count one each); -1 for filler cells. */
	private int toLogicalPosition(int gridPosition) {
		int columns = columns();
		int headerCells = headerViews.size() * columns;
		if (gridPosition < headerCells) {
			return gridPosition % columns == 0 ? gridPosition / columns : -1;
		}
		return headerViews.size() + (gridPosition - headerCells);
	}

	private int columns() {
		int n = getNumColumns();
		return n > 0 ? n : 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With auto_fit the column count is known only now; header rows depend on it.
		if (headerAdapter != null && headerAdapter.columns != columns()) {
			headerAdapter.columns = columns();
			headerAdapter.notifyChanged();
		}
	}

	/** Cell that holds a header and makes itself as wide as the grid's content area. */
	private class FullWidthLayout extends FrameLayout {
		FullWidthLayout(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int width = HeaderGridView.this.getMeasuredWidth()
					- HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
			if (width <= 0) {
				width = MeasureSpec.getSize(widthMeasureSpec);
			}
			super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
		}
	}

	/** Empty cell beside a header, as tall as that header. */
	private static class FillerView extends View {
		private View header;

		FillerView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int height = header != null ? header.getMeasuredHeight() : 0;
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
		}
	}

	/** Puts header rows (header cell + filler cells) in front of the wrapped adapter's items. */
	private class HeaderAdapter extends android.widget.BaseAdapter implements WrapperListAdapter {
		private final ListAdapter adapter;
		int columns = columns();
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		};

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(observer);
		}

		void detach() {
			adapter.unregisterDataSetObserver(observer);
		}

		void notifyChanged() {
			notifyDataSetChanged();
		}

		private int headerCells() {
			return headerViews.size() * columns;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public int getCount() {
			return headerCells() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			int cells = headerCells();
			if (position < cells) {
				return position % columns == 0 ? headerViews.get(position / columns) : null;
			}
			return adapter.getItem(position - cells);
		}

		@Override
		public long getItemId(int position) {
			int cells = headerCells();
			return position < cells ? -1 : adapter.getItemId(position - cells);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return headerViews.isEmpty() && adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			int cells = headerCells();
			return position >= cells && adapter.isEnabled(position - cells);
		}

		@Override
		public int getViewTypeCount() {
			// Header cells and filler cells are not recycled (IGNORE_ITEM_VIEW_TYPE).
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			int cells = headerCells();
			return position < cells ? AdapterView.ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - cells);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int cells = headerCells();
			if (position >= cells) {
				return adapter.getView(position - cells, convertView, parent);
			}
			View header = headerViews.get(position / columns);
			if (position % columns == 0) {
				ViewGroup oldParent = (ViewGroup) header.getParent();
				if (oldParent instanceof FullWidthLayout) {
					return oldParent;
				}
				if (oldParent != null) {
					oldParent.removeView(header);
				}
				FullWidthLayout holder = new FullWidthLayout(getContext());
				holder.addView(header);
				return holder;
			}
			FillerView filler = new FillerView(getContext());
			filler.header = header;
			filler.setVisibility(View.INVISIBLE);
			return filler;
		}
	}
}
