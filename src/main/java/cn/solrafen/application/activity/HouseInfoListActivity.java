/*
 * Lists the house profiles the current user can see, in two sections: the user's own profiles and
 * profiles shared with them. getDataFromServer fills one mixed list, where String entries are
 * section titles and House entries are rows. The adapter tells the two apart by type, and String
 * titles are pinned as section headers. A tapped row opens either the edit screen or the read-only
 * detail screen, depending on ownership and the user's hasEdit flag. An "onSubmitNewHouseInfo"
 * event rewrites the area shown on the user's own rows.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.House;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.PinnedSectionListView;
import cn.solrafen.application.utils.ADKDisplayUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.Subscriber;

/**
 * 户型资料列表界面
 */
public class HouseInfoListActivity extends BaseActivity {

	@ViewInject(R.id.lv_ahi_listView)
	private ListView listView;
	/**
	 * Raw list because it mixes String section titles with House rows; every reader checks
	 * instanceof String before casting.
	 */
	private List dataList = new ArrayList();
	private MyAdapter adapter;

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_house_info_list);
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText("户型列表");
	}

	@Override
	protected void initView() {
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Tapping a title row does nothing, because only House entries are handled.
				Object object = dataList.get(position);
				if (!(object instanceof String)) {
					House item = (House) object;
					
					AppUser user = UserManager.getUser(mSetting);
					// The user owns this profile and hasEdit is 0, which the row view shows as not
					// yet edited, so it opens the edit screen. Every other case opens the
					// read-only screen.
					if (user.getUid() == item.getUid() && user.getHasEdit() == 0) {
						Intent intent = new Intent(mContext, HouseInfoNewActivity.class);
						intent.putExtra("String_id", item.getId() + "");
						startActivity(intent);
					} else {
						Intent intent = new Intent(mContext, HouseInfoActivity.class);
						intent.putExtra("String_id", item.getId() + "");
						startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	protected void bodymethod() {
		getDataFromServer();
	}

	private class MyAdapter extends BaseAdapter implements
			PinnedSectionListView.PinnedSectionListAdapter {

		/**
		 * Type 0 is a String title and type 1 is a House, which matches the count of 2 below;
		 * ListView recycles views only within the same type, so the casts on convertView in
		 * getView hold.
		 */
		@Override
		public int getItemViewType(int position) {
			Object object = dataList.get(position);
			return object instanceof String ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return dataList.size();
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
			int type = getItemViewType(position);
			switch (type) {
			case 0: {
				TextView titleView;
				if (convertView == null) {
					titleView = new TextView(mContext);
					convertView = titleView;

					// Title rows are built in code at a height of 28dp; styling is applied only
					// when the view is first created, and recycled views keep it.
					AbsListView.LayoutParams params = new AbsListView.LayoutParams(
							AbsListView.LayoutParams.MATCH_PARENT, ADKDisplayUtil.dip2px(
									mContext, 28));
					titleView.setLayoutParams(params);
					titleView.setGravity(Gravity.CENTER_VERTICAL);
					titleView.setPadding(10, 0, 0, 0);
					titleView.setTextColor(getResources().getColor(
							R.color.app_txt_blue_dark));
					titleView.setBackgroundColor(getResources().getColor(
							R.color.app_bg));

					typefaceManager.setTextViewTypeface(titleView);

				} else {
					titleView = (TextView) convertView;
				}

				String title = (String) dataList.get(position);
				titleView.setText(title);

			}
				break;
			case 1: {
				ViewHolder holder = null;
				if (convertView == null) {
					convertView = View.inflate(mContext,
							R.layout.item_decorate_progress_list, null);
					holder = new ViewHolder();
					ViewUtils.inject(holder, convertView);
					convertView.setTag(holder);

					// The typeface is set once per inflated row, and the holder carries it through
					// recycling.
					typefaceManager.setTextViewTypeface(holder.txtName);
					typefaceManager.setTextViewTypeface(holder.txtAddress);
					typefaceManager.setTextViewTypeface(holder.txtTime);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				House item = (House) dataList.get(position);
				
				AppUser user = UserManager.getUser(mSetting);
				// Same ownership and hasEdit test as the click handler, so a profile that opens
				// the edit screen is the one labelled as not yet edited.
				if (user.getUid() == item.getUid() && user.getHasEdit() == 0) {
					holder.txtName.setText(item.getNickname());
					holder.txtAddress.setText("该户型资料还未编辑");
				} else {
					holder.txtName.setText(item.getNickname());
					holder.txtAddress.setText(item.getArea());
				}
				
				// powerTime is in seconds, and multiplying by 1000L converts it to milliseconds as
				// a long before Date is built, so the product cannot overflow int.
				holder.txtTime.setText(new SimpleDateFormat("MM月dd日").format(new Date(item.getPowerTime() * 1000L)));
				
				imageLoader.displayImage(item.getAvatar(), holder.imgPic,
						optionsPortrait);

			}
				break;
			default:
				break;
			}
			return convertView;
		}

		/**
		 * Only String title rows stay pinned at the top while scrolling.
		 */
		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == 0;
		}

		class ViewHolder {
			@ViewInject(R.id.img_idpl_pic)
			ImageView imgPic;
			@ViewInject(R.id.txt_idpl_name)
			TextView txtName;
			@ViewInject(R.id.txt_idpl_address)
			TextView txtAddress;
			@ViewInject(R.id.txt_idpl_time)
			TextView txtTime;
		}
	}

	/** 提交新的户型资料之后，接收数据，刷新当前用户户型条目中的区域信息 */
	@Subscriber(tag = "onSubmitNewHouseInfo")
	private void onSubmitNewHouseInfo(House hou) {

		long userID = UserManager.getUserID(mSetting);

		for (int i = 0; i < dataList.size(); i++) {
			Object object = dataList.get(i);
			if (!(object instanceof String)) {
				House item = (House) object;
				if (item.getUid() == userID) {
					item.setArea(hou.getArea());
					// Called once for each matching row, so the list redraws after each update.
					adapter.notifyDataSetChanged();
				}
			}
		}

		Log.v(TAG, "@Subscriber onSubmitNewHouseInfo end...");
	}

	private void getDataFromServer() {
		CustomDialog.showProgressDialog(mContext);
		Map<String, String> params = new HashMap<String, String>();
		// The user id is sent as decimal text; the reply mixes the user's own profiles with those
		// shared with them.
		params.put("uid", UserManager.getUserID(mSetting) + "");
		
		NetworkEngine instance = NetworkEngine.getInstance(mContext,
				NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost(
				"http://appserver.example/?method=getHouseList", params,
				new INetMethod.ICallback() {

					@Override
					public void onSuccess(String jsonStr) {
						Log.e(TAG, "jsonStr >>> " + jsonStr);
						switch (getReturnCode(jsonStr)) {
						case 1:
							List<House> parserList = parserList(jsonStr,
									House.class,"dataList");
							if (parserList != null && parserList.size() > 0) {
								
								// Splits the rows by owner while keeping server order. For
								// example, 2 own profiles and 3 shared ones give 7 entries: a
								// title, 2 rows, a title, 3 rows.
								List<House> dataListMine = new ArrayList<House>();
								List<House> dataListOther = new ArrayList<House>();
								long userID = UserManager.getUserID(mSetting);
								for (int i = 0; i < parserList.size(); i++) {
									House item = parserList.get(i);
									long owerUid = item.getUid();
									if (owerUid == userID) {
										dataListMine.add(item);
									} else {
										dataListOther.add(item);
									}
								}
								
								// A section title is added only when its group is non-empty, so no
								// header appears without rows under it.
								if (dataListMine.size() > 0) {
									dataList.add("我的户型资料");
									dataList.addAll(dataListMine);
								}
								if (dataListOther.size() > 0) {
									dataList.add("授权给我的户型资料");
									dataList.addAll(dataListOther);
								}
								
								adapter.notifyDataSetChanged();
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
}
