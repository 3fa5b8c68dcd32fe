/*
 * Shows one house profile read-only: getDataFromServer posts the house id taken from the launching
 * intent, and on success fillUI writes the text fields and fills three label grids and a
 * plan-image grid. fillUI also runs when a House is posted under the "onSubmitNewHouseInfo" event
 * tag, so the screen can be refilled without a new request. The label grids map numeric codes in
 * the House to entries of the HouseInfoManager lists. The header's edit action opens
 * HouseInfoNewActivity with whichever House was loaded last.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.House;
import cn.solrafen.application.domain.KeyAndValue;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.HouseInfoManager;
import cn.solrafen.application.utils.ADKDisplayUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.Subscriber;

/**
 * 户型资料管理界面
 */
public class HouseInfoActivity extends BaseActivity {

	/**
	 * Bound by ViewUtils.inject in setShowContentView, so these grids are null until that call has
	 * run.
	 */
	@ViewInject(R.id.gv_ahi_peopleSelect)
	private GridView gridViewPeopleSelect;
	@ViewInject(R.id.gv_ahi_style)
	private GridView gridViewStyle;
	@ViewInject(R.id.gv_ahi_stylefu)
	private GridView gridViewStylefu;
	@ViewInject(R.id.gv_ahi_plan)
	private GridView gridViewPlan;
	
	/**
	 * Each list is handed by reference to its adapter in initView, so fillUI changes the list in
	 * place and then calls notifyDataSetChanged instead of replacing the adapter.
	 */
	private List<KeyAndValue> peopleList = new ArrayList<KeyAndValue>();
	private List<KeyAndValue> styleList = new ArrayList<KeyAndValue>();
	private List<KeyAndValue> stylefuList = new ArrayList<KeyAndValue>();
	private MyPlanAdapter planAdapter;
	
	private MyGridViewAdapter peopleAdapter;
	private MyGridViewAdapter styleAdapter;
	private MyGridViewAdapter stylefuAdapter;
	private String[] planArr;
	
	/**
	 * Last House shown, set by the network callback and by the event subscriber; it stays null
	 * until one of them has run.
	 */
	private House house;
	private List<House> dataList = new ArrayList<House>();

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_house_info);
		// Injection looks up views in the layout, so it has to come after setContentView.
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText("我的户型资料");
		((TextView) findViewById(R.id.txt_head_right)).setText("编辑");

		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_head_middle));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_head_right));
		
		 // Passes the current house, which is still null if the load has not finished or found
		 // nothing.
		 findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(mContext, HouseInfoNewActivity.class);
				intent.putExtra("House", house);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void initView() {
		// The three lists are still empty here, so these grids show nothing until fillUI fills
		// them.
		peopleAdapter = new MyGridViewAdapter(peopleList);
		gridViewPeopleSelect.setAdapter(peopleAdapter);
		
		styleAdapter = new MyGridViewAdapter(styleList);
		gridViewStyle.setAdapter(styleAdapter);
		
		stylefuAdapter = new MyGridViewAdapter(stylefuList);
		gridViewStylefu.setAdapter(stylefuAdapter);

		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt00));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt01));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt02));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt04));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt05));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt06));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ahi_location));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ahi_houseName));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ahi_huxing));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ahi_area));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ahi_money));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_phig01));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_phig02));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_phig03));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_phig04));
	}

	@Override
	protected void bodymethod() {
		getDataFromServer();
	}
	
	/**
	 * The progress dialog opened here is closed in both onSuccess and onError.
	 */
	private void getDataFromServer() {
		CustomDialog.showProgressDialog(mContext);
		Map<String, String> params = new HashMap<String, String>();
		params.put("houseId", getIntent().getStringExtra("String_id"));
		NetworkEngine instance = NetworkEngine.getInstance(mContext,
				NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=getHouse",
				params, new INetMethod.ICallback() {

					@Override
					public void onSuccess(String jsonStr) {
						// Only return code 1 is handled as success; any other code is logged and
						// leaves the screen unfilled.
						switch (getReturnCode(jsonStr)) {
						case 1:
							List<House> parserList = parserList(jsonStr,
									House.class,"house");
							if (parserList != null && parserList.size() > 0) {
								// Only the first parsed House is used, even if the "house" array
								// holds more than one.
								house = parserList.get(0);
								fillUI(house);
							}
							break;

						default:
							Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
							break;
						}
						CustomDialog.closeProgressDialog();
					}

					@Override
					public void onError(Exception e) {
						// 请求接口失败
						e.printStackTrace();
						CustomDialog.closeProgressDialog();
					}
				});
	}

	/**
	 * Runs directly from the network callback and also as an event subscriber, so it first stores
	 * hou as the current house for the edit button and the plan click handler.
	 */
	@Subscriber(tag = "onSubmitNewHouseInfo")
	private void fillUI(House hou){
		
		house = hou;
		
		((TextView) findViewById(R.id.txt_ahi_location)).setText(hou.getArea());
		((TextView) findViewById(R.id.txt_ahi_houseName)).setText(hou.getUnit());
		((TextView) findViewById(R.id.txt_ahi_huxing)).setText(hou.getType());
		((TextView) findViewById(R.id.txt_ahi_area)).setText(hou.getSquare() + "平米");
		((TextView) findViewById(R.id.txt_ahi_money)).setText(hou.getBudget() + "万元");
		
		// members must hold a decimal index into HouseInfoManager.getPeopleList(); for example "2"
		// selects entry 2. A non-numeric value makes parseInt throw NumberFormatException, and an
		// index outside the list throws IndexOutOfBoundsException.
		if (!TextUtils.isEmpty(hou.getMembers())) {
			KeyAndValue keyAndValue = (KeyAndValue) HouseInfoManager.getPeopleList().get(Integer.parseInt(hou.getMembers()));
			peopleList.clear();
			peopleList.add(keyAndValue);
			peopleAdapter.notifyDataSetChanged();
		}
		
		if (!TextUtils.isEmpty(hou.getStyle())) {
			KeyAndValue styleKeyAndValue = (KeyAndValue) HouseInfoManager.getStyleList().get(Integer.parseInt(hou.getStyle()));
			styleList.clear();
			styleList.add(styleKeyAndValue);
			styleAdapter.notifyDataSetChanged();
		}
		
		// styleSmall holds comma-separated indexes into getStylefuList(); for example "0,3" adds
		// entries 0 and 3 in that order. An empty value leaves the previous selection unchanged.
		String styleSmall = hou.getStyleSmall();
		if (!TextUtils.isEmpty(styleSmall)) {
			String[] styleSmallArr;
			if (styleSmall.contains(",")) {
				styleSmallArr = styleSmall.split(",");
			} else {
				styleSmallArr = new String[]{styleSmall};
			}
			
			stylefuList.clear();
			for (int i = 0; i < styleSmallArr.length; i++) {
				int index = Integer.parseInt(styleSmallArr[i]);
				KeyAndValue stylefuKeyAndValue = (KeyAndValue) HouseInfoManager.getStylefuList().get(index);
				stylefuList.add(stylefuKeyAndValue);
			}
			
			stylefuAdapter.notifyDataSetChanged();
		}
		
		
		// Image URLs are separated by ";"; for example "a.jpg;b.jpg" gives two tiles, and an empty
		// value gives an empty grid.
		String imgBig = hou.getImgBig();
		String[] imgArr;
		if (TextUtils.isEmpty(imgBig)) {
			imgArr = new String[0];
		} else if (imgBig.contains(";")) {
			imgArr = imgBig.split(";");
		} else {
			imgArr = new String[]{imgBig};
		}
		
		// A new adapter is built on every fill because the image array is replaced, not changed in
		// place.
		planAdapter = new MyPlanAdapter(imgArr);
		gridViewPlan.setAdapter(planAdapter);
		gridViewPlan.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(mContext, ViewPagerGalleryActivity.class);
				// Reads the field, not hou, so the gallery follows whichever House was stored
				// last. The ";" separators become "," for the gallery, so "a.jpg;b.jpg" is sent as
				// "a.jpg,b.jpg" with the tapped position as the start index.
				String imagesBig = HouseInfoActivity.this.house.getImgBig();
				imagesBig = imagesBig.replaceAll(";", ",");
				intent.putExtra("String_images", imagesBig);
				intent.putExtra("int_index", position);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Shows one image per array entry, loaded through imageLoader; the tile size is computed once,
	 * in the constructor.
	 */
	private class MyPlanAdapter extends BaseAdapter {

		private int imageViewSize;
		private String[] array;
		
		public MyPlanAdapter(String[] array) {
			initImageViewSize();
			this.array = array;
		}

		@Override
		public int getCount() {
			return array.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView  imageView = null;
			if (convertView == null) {
				imageView = new ImageView(mContext);
				// Integer division runs before the multiply, so a width of 487 gives 487/3 = 162,
				// then 162*2 = 324 px high, which is about a 3:2 tile.
				imageView.setLayoutParams(new GridView.LayoutParams(imageViewSize,
						imageViewSize / 3 * 2));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageView = (ImageView) convertView;
			}
			
			imageLoader.displayImage(array[position], imageView);
			return imageView;
		}

		/**
		 * Two columns share the screen width minus 35dp of gaps. For example, if the screen is
		 * 1080 px wide and dip2px turns 35dp into 105 px, each tile is (1080-105)/2 = 487 px.
		 */
		private void initImageViewSize() {
			DisplayMetrics metrics = ADKDisplayUtil.getDisplayMetrics(mContext);
			/** 两边空白:15dp 中间空白:5dp ,imageView = (屏幕宽度-左右空白)/2 */
			int horizontalSpacingCount = ADKDisplayUtil.dip2px(mContext, 15+5+15);
			Log.e(TAG, " horizontalSpacingCount >>> " + horizontalSpacingCount);
			imageViewSize = (metrics.widthPixels - horizontalSpacingCount) / 2;
		}
	}
	
	/**
	 * Every cell gets the same white-on-green style; the grid only ever holds the entries chosen
	 * by fillUI, so all of them look selected.
	 */
	private class MyGridViewAdapter extends BaseAdapter {

		private List<KeyAndValue> list;
		
		public MyGridViewAdapter(List<KeyAndValue> list) {
			this.list = list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_house_info_gv_select, null);
				holder = new ViewHolder();
				// Binds txtContent inside the inflated item, and the holder is cached in the
				// view's tag so a recycled view skips inflation and injection.
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			KeyAndValue knv = list.get(position);
			holder.txtContent.setTextColor(Color.WHITE);
			holder.txtContent.setBackgroundColor(HouseInfoActivity.this.getResources()
					.getColor(R.color.app_green));
			holder.txtContent.setText(knv.name);
			
			typefaceManager.setTextViewTypeface(holder.txtContent);
			
			return convertView;
		}
	
		
		class ViewHolder {
			@ViewInject(R.id.txt_isg_content)
			TextView txtContent;
		}
	}
}
