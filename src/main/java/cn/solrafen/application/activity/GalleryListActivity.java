/*
 * Builds a scrolling row of tabs and a fragment ViewPager from the PictureInner list passed as
 * "List_domain", one tab and one GalleryListFragment per item. setChannelView turns the items into
 * ChannelItems, then creates the tabs, then the fragments and the adapter; the later steps read
 * userChannelList, so this order matters. A tab click moves the pager, and the pager's page
 * listener calls selectTab. selectTab recolours the tabs and scrolls the row so the chosen tab
 * sits near the centre. The "String_title" extra sets the header text and each fragment's "text"
 * argument.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.fm.GalleryListFragment;
import cn.solrafen.application.adapter.ViewPagerFragmentPagerAdapter;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.ChannelItem;
import cn.solrafen.application.domain.PictureInner;
import cn.solrafen.application.ui.ColumnHorizontalScrollView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

public class GalleryListActivity extends BaseActivity {
	
	/** 自定义HorizontalScrollView */
	private ColumnHorizontalScrollView mColumnHorizontalScrollView;
	/**
	 * Holds one vertical LinearLayout per tab, with the label at child 0 and the bottom line at
	 * child 1; a child's index equals its tab and page index.
	 */
	private LinearLayout mRadioGroup_content;
	private LinearLayout ll_more_columns;
	private RelativeLayout rl_column;
	@ViewInject(R.id.vp_adsl_viewPager)
	private ViewPager viewPager;
	/**
	 * Passed with the row and screen width to the scroll view through setParam.
	 */
	public ImageView shade_left;
	public ImageView shade_right;
	/** 屏幕宽度 */
	private int mScreenWidth = 0;
	/** Item宽度 */
	private int mItemWidth = 0;

	/** 分类的列表 */
	protected List<ChannelItem> userChannelList;
	/**
	 * Tab marked selected when the tabs are built; selectTab updates it.
	 */
	private int columnSelectIndex = 0;
	
	/** 从上一个activity传过来的数据 */
	private ArrayList<PictureInner> pictureInners;

	/** 装载Fragment的list */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	
	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_gallery_list);
		ViewUtils.inject(this);
	}
	
	@Override
	protected void initHeadView() {
		
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle))
			.setText(getIntent().getStringExtra("String_title"));
	}
	
	@Override
	protected void initView() {
		
		// Must be non-null before initColumnData, which calls size() on it.
		pictureInners = (ArrayList<PictureInner>) getIntent()
				.getSerializableExtra("List_domain");
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		// For example, a 1080px-wide screen gives 216px per tab, so five tabs fill the width
		// before the row has to scroll.
		mItemWidth = mScreenWidth / 5;// 一个Item宽度为屏幕的1/5

		mColumnHorizontalScrollView = 
				(ColumnHorizontalScrollView) findViewById(R.id.mColumnHorizontalScrollView);
		mRadioGroup_content = (LinearLayout) findViewById(R.id.mRadioGroup_content);
		
		
		rl_column = (RelativeLayout) findViewById(R.id.rl_column);
		shade_left = (ImageView) findViewById(R.id.shade_left);
		shade_right = (ImageView) findViewById(R.id.shade_right);
	}
	
	@Override
	protected void bodymethod() {
		
		setChannelView();
	}
	
	private void setChannelView() {
		
		initColumnData();		// 初始化栏目数据
		initTabColumn();		// 初始化TabColumn
		initFragment();			// 初始化Fragment
	}
	
	/**
	 * 初始化栏目数据
	 */
	protected void initColumnData() {
		
		// Item i becomes ChannelItem(typeid, typename, i + 1, 1); the typeid is later handed to
		// the matching fragment as "int_id".
		userChannelList = new ArrayList<ChannelItem>();
		
		int size = pictureInners.size();
		for (int i = 0; i < size; i++) {
			
			PictureInner item = pictureInners.get(i);
			userChannelList.add(new ChannelItem(item.getTypeid(), item.getTypename(), i + 1, 1));
		}
	}
	
	/** The page of one tab. */
	protected Fragment newFragment() {
		// Factory for each page, so a subclass can supply a different fragment.
		return new GalleryListFragment();
	}

	/** 初始化栏目标签 */
	private void initTabColumn() {
		
		// Clears earlier tabs so that rebuilding does not add duplicates.
		mRadioGroup_content.removeAllViews();
		int count = userChannelList.size();
		
		mColumnHorizontalScrollView.setParam(this, mScreenWidth, mRadioGroup_content, shade_left, shade_right,
				rl_column);
		for (int i = 0; i < count; i++) {
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mItemWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			// These margins are raw pixels, not dp.
			params.leftMargin = 5;
			params.rightMargin = 5;
			
			// 新建底部线条
			View bottomLine = new View(mContext);
			// Containers get id i, bottom lines i + 100 and labels i + 200; the shown code finds
			// views by child position, not by these ids.
			bottomLine.setId(i + 100);
			LinearLayout.LayoutParams bottomLineParams = new LinearLayout.LayoutParams(
					mItemWidth, 
					3);	// 像素为单位
			bottomLine.setLayoutParams(bottomLineParams);
			
			// 新建TextView
			TextView columnTextView = new TextView(this);
			columnTextView.setTextAppearance(this, R.style.top_category_scroll_view_item_text);
			columnTextView.setGravity(Gravity.CENTER);
			columnTextView.setPadding(0, 3, 0, 3);
			columnTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			columnTextView.setId(i + 200);
			columnTextView.setSingleLine(true);
			columnTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			columnTextView.setText(userChannelList.get(i).getName());
			columnTextView.setTextColor(
					getResources().getColorStateList(R.color.app_txt_blue_dark));
			typefaceManager.setTextViewTypeface(columnTextView);
			
			if (columnSelectIndex == i) {
				columnTextView.setSelected(true);
			}
			
			// 容器，放TextView与底部线条
			LinearLayout ll = new LinearLayout(mContext);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setId(i);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(llParams);
			
			ll.addView(columnTextView);
			ll.addView(bottomLine);
			
			// 添加处理方法
			ll.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Finds the clicked container by identity and moves the pager to its index;
					// when that changes the page, onPageSelected runs selectTab to recolour and
					// scroll the row.
					for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
						
						View localView = mRadioGroup_content.getChildAt(i);
						if (localView != v) {
							localView.setSelected(false);
						} else {
							localView.setSelected(true);
							viewPager.setCurrentItem(i);
						}
					}
				}
			});
			
			// Inserting at index i keeps the child order equal to the channel order, which
			// selectTab and the click handler rely on.
			mRadioGroup_content.addView(ll, i, params);
		}
		
		// 设置第一项选中
		selectTab(0);
	}
	
	private void initFragment() {
		
		fragments.clear();// 清空
		int count = userChannelList.size();
		
		// 为栏目添加框架
		for (int i = 0; i < count; i++) {
			
			// Each fragment gets the screen title as "text" and its channel's typeid as "int_id".
			Bundle data = new Bundle();
			data.putString("text", getIntent().getStringExtra("String_title"));
			data.putInt("int_id", userChannelList.get(i).getId());
			
			Fragment newfragment = newFragment();
			newfragment.setArguments(data);
			fragments.add(newfragment);
		}
		
		ViewPagerFragmentPagerAdapter mAdapetr = new ViewPagerFragmentPagerAdapter(
				getSupportFragmentManager(), fragments);
		
		// 预加载页面个数
		viewPager.setOffscreenPageLimit(1);
		// Page i of the adapter is fragments[i], matching tab i.
		viewPager.setAdapter(mAdapetr);
		viewPager.addOnPageChangeListener(pageListener);// viewpager的监听，根据viewpager的变化设置不同的效果
	}
	
	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			
			// Sets the pager to the page it has just selected, then updates the tabs.
			viewPager.setCurrentItem(position);
			selectTab(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};
	
	private void selectTab(int tabPostion) {
		
		columnSelectIndex = tabPostion;
		
		// Colours the selected container's label and line app_green, then scrolls by offset = left
		// - screenWidth/2 + width/2 to centre it; for example, left 648, width 216 and screen 1080
		// give 648 - 540 + 108 = 216.
		for (int i = 0; i < mRadioGroup_content.getChildCount(); i++) {
			
			View checkView = mRadioGroup_content.getChildAt(tabPostion);
			if (checkView instanceof LinearLayout) {
				
				LinearLayout ll = (LinearLayout) checkView;
				TextView textView = (TextView) ll.getChildAt(0);
				textView.setTextColor(getResources().getColor(R.color.app_green));
				
				View bottomLine = ll.getChildAt(1);
				bottomLine.setBackgroundColor(getResources().getColor(R.color.app_green));
				
			}
			
			// Before the first layout pass, the measured width and left can still be 0, which
			// makes the offset negative.
			int width = checkView.getMeasuredWidth();
			int left = checkView.getLeft();
			
			int offset = left - mScreenWidth / 2 + width / 2;
			
			/** 切换Tab标签移动 */
			mColumnHorizontalScrollView.smoothScrollTo(offset, 0);
		}
		
		// 判断是否选中
		for (int j = 0; j < mRadioGroup_content.getChildCount(); j++) {
			
			// Resets every other tab to the blue label and a transparent line, and sets the
			// selected state so that only the chosen container is selected.
			View checkView = mRadioGroup_content.getChildAt(j);
			boolean ischeck;
			
			if (j == tabPostion) {
				ischeck = true;
			} else {
				ischeck = false;
				LinearLayout ll = (LinearLayout) checkView;
				TextView textView = (TextView) ll.getChildAt(0);
				textView.setTextColor(getResources().getColor(R.color.app_txt_blue_dark));
				View bottomLine = ll.getChildAt(1);
				bottomLine.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
			checkView.setSelected(ischeck);
		}
	}
	
}
