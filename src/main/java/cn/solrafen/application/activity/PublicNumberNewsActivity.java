/*
 * Shows one subscription's news as a swipe list with one row per day. `bodymethod` reads the
 * subscription id from the intent, then asks the server for news with `days` set to 5. On refresh
 * the request ends at today; on load-more it ends the day before the oldest news loaded.
 * `getDataFromServer` merges each reply into `dataList`, which `MyAdapter` reads to draw each day.
 * A day's first news item can appear as a picture header above the day's other items.
 */
package cn.solrafen.application.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.ZimeitiDay;
import cn.solrafen.application.domain.ZimeitiNews;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

@SuppressLint("ResourceAsColor")
public class PublicNumberNewsActivity extends BaseActivity {

	/**
	 * Comes from the intent extra `String_id` in `bodymethod`; it is sent as `dingYueUid` and
	 * passed on to the info screen.
	 */
	private String id;

	/**
	 * Shared by the network callback, which writes it, and the adapter, which reads it. Refresh
	 * results go to the front and load-more results go to the end.
	 */
	private List<ZimeitiDay> dataList = new ArrayList<ZimeitiDay>();

	@ViewInject(R.id.swipe_container)
	private SwipeRefreshLayout mSwipeLayout;
	@ViewInject(R.id.lv_apn_listView)
	private ListView listView;

	private MyAdapter adapter;

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_public_no_news);
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText("装修号");

		ImageView imgRight = (ImageView) findViewById(R.id.img_head_right);
		imgRight.setImageResource(R.drawable.barbuttonicon_infosingle_c);
		imgRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, UserInfoZimeitiActivity.class);
				intent.putExtra("String_id", id);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void initView() {
		// BOTH enables pull-to-refresh and pull-up loading; a load-more that finds nothing narrows
		// this to PULL_FROM_START.
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
		mSwipeLayout.setLoadNoFull(false);
		mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				// Re-enables bottom loading, since an earlier empty load-more may have switched it
				// off.
				mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
				getDataFromServer(true);
			}
		});
		mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
			@Override
			public void onLoad() {
				getDataFromServer(false);
			}
		});

		adapter = new MyAdapter();
		listView.setAdapter(adapter);

	}

	@Override
	protected void bodymethod() {
		// Must be set before the first request, because `getDataFromServer` puts it into the
		// parameters.
		this.id = getIntent().getStringExtra("String_id");

		CustomDialog.showProgressDialog(mContext);
		getDataFromServer(true);
	}

	/**
	 * When `isRefresh` is false, `dataList` must hold at least one day and that day at least one
	 * news item; otherwise the index lookups below throw.
	 */
	private void getDataFromServer(final boolean isRefresh) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("dingYueUid", id);
		params.put("days", "5");

		if (isRefresh) {
			long nowTime = System.currentTimeMillis();
			// SimpleDateFormat uses the device's default time zone, so "today" is the local
			// calendar day.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			String strDate = format.format(new Date(nowTime));
			params.put("strDate", strDate);
		} else {
			// the day before the oldest loaded day (createTime is in seconds)
			ZimeitiDay ztd = dataList.get(dataList.size() - 1);
			ZimeitiNews zimeitiNews = ztd.getZimeitiNews().get(0);
			// With a createTime of 1700000000 seconds, subtracting 86400 gives 1699913600, and
			// multiplying by 1000 gives 1699913600000 ms, which formats to the calendar day before
			// that item's day.
			long nowTime = (zimeitiNews.getCreateTime() - 86400L) * 1000L;
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			String strDate = format.format(new Date(nowTime));
			params.put("strDate", strDate);
		}

		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=getNewsList", params, new INetMethod.ICallback() {

			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					try {
						// A second code inside the reply must also be 1 before the day list is
						// read.
						int code = parserJsonCode(jsonStr);
						switch (code) {
						case 1:
							List<ZimeitiDay> parserList = parserList(jsonStr, ZimeitiDay.class, "dataList");
							if (parserList != null && parserList.size() > 0) {
								for (int i = 0; i < parserList.size(); i++) {
									ZimeitiDay zimeitiDay = parserList.get(i);
									String listJson = zimeitiDay.getList();
									// Each day's `list` field holds a JSON string of news items;
									// it is parsed here and attached to the day.
									List<ZimeitiNews> parseArray = JSON.parseArray(listJson, ZimeitiNews.class);
									zimeitiDay.setZimeitiNews(parseArray);
								}
							}

							if (parserList != null && parserList.size() > 0) {
								if (isRefresh) {
									// Days already present are swapped in place by `getNewData`;
									// only unseen days are placed at the front.
									List<ZimeitiDay> newData = getNewData(parserList);
									dataList.addAll(0, newData);

									// Caps the list at 10 days; for example, 8 held plus 5 new
									// gives 13, and subList(10, 13).clear() leaves the first 10.
									if (dataList.size() > 10) {
										dataList.subList(10, dataList.size()).clear();
									}
								} else {
									// Load-more appends the reply without checking for dates
									// already present.
									dataList.addAll(parserList);
								}
								adapter.notifyDataSetChanged();
							} else {
								// An empty reply only matters for load-more: the user is told
								// there is nothing more, and bottom loading is turned off until
								// the next refresh.
								if (!isRefresh) {
									ToastUtil.showShort(mContext, "已无更多内容");
									mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
								}
							}
							break;
						default:
							Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_Works_List");
					break;
				}
				// Runs after every return code, so the dialog and both spinners stop even when the
				// reply is rejected.
				CustomDialog.closeProgressDialog();
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
			}

			// Returns the items from parserList whose date equals no date in dataList, kept in
			// server order. A day already in dataList is replaced by its fresh copy.
			private List<ZimeitiDay> getNewData(List<ZimeitiDay> parserList) {
				List<ZimeitiDay> newList = new ArrayList<ZimeitiDay>();

				for (int i = 0; i < parserList.size(); i++) {
					boolean isNew = true;

					ZimeitiDay newItem = parserList.get(i);

					for (int j = 0; j < dataList.size(); j++) {
						ZimeitiDay oldItem = dataList.get(j);

						// A linear scan of the held days; on a date match, the fresh copy keeps
						// the old day's position in the list.
						if (newItem.getDate().equals(oldItem.getDate())) {
							dataList.set(j, newItem);
							isNew = false;
							break;
						}
					}

					if (isNew) {
						newList.add(newItem);
					}
				}
				return newList;
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
			}
		});

	}

	/**
	 * Produces one row per day in `dataList`; each row rebuilds its inner item views on every
	 * bind.
	 */
	private class MyAdapter extends BaseAdapter {
		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_public_number, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
				// Typefaces are applied only when a row is first inflated; recycled rows keep
				// them.
				typefaceManager.setTextViewTypeface(holder.txtTime);
				typefaceManager.setTextViewTypeface(holder.txtTitle);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ZimeitiDay zimeitiDay = dataList.get(position);

			List<ZimeitiNews> zimeitiNews = zimeitiDay.getZimeitiNews();
			// Assumes every day has at least one news item.
			final ZimeitiNews zimeitiNewsFrist = zimeitiNews.get(0);

			// Becomes 1 when the first item is shown as the picture header, so the loop below
			// skips it; otherwise the first item is drawn as an ordinary inner row.
			int foreStart = 0;
			if (!TextUtils.isEmpty(zimeitiNewsFrist.getImage())) {
				holder.rlPicView.setVisibility(View.VISIBLE);
				holder.txtTitle.setText(zimeitiNewsFrist.getTitle());
				SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
				String time = format.format(new Date(zimeitiNewsFrist.getCreateTime() * 1000L));
				holder.txtTime.setText(time);

				imageLoader.displayImage(zimeitiNewsFrist.getImage(), holder.imgPic);

				holder.rlPicView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, DecorateNewsDetailActivity.class);
						intent.putExtra("int_id", zimeitiNewsFrist.getId());
						intent.putExtra("isURL", true);
						intent.putExtra("Domain_ZimeitiNews", zimeitiNewsFrist);
						startActivity(intent);
					}
				});
				foreStart = 1;
			} else {
				holder.rlPicView.setVisibility(View.GONE);
			}

			int len = zimeitiNews.size();
			// A recycled row still holds the previous day's inner views, so they are cleared
			// before rebuilding.
			holder.linearContainer.removeAllViews();
			for (int i = foreStart; i < len; i++) {
				final ZimeitiNews itemNews = zimeitiNews.get(i);
				// Reached only when there is no header (`foreStart` is 0); the time text is still
				// set from the first item.
				if (i == 0) {
					SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
					String time = format.format(new Date(zimeitiNewsFrist.getCreateTime() * 1000L));
					holder.txtTime.setText(time);
				}

				// Adds a 0.8dp divider line above each inner item.
				View line = new View(mContext);
				ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						ADKDisplayUtil.dip2px(mContext, .8F));
				line.setLayoutParams(params);
				line.setBackgroundColor(getResources().getColor(R.color.app_txt_blue_light));
				holder.linearContainer.addView(line);

				View innerView = View.inflate(mContext, R.layout.item_public_number_inner, null);
				TextView txtTitle = (TextView) innerView.findViewById(R.id.txt_ipni_title);
				ImageView imageView = (ImageView) innerView.findViewById(R.id.img_ipni_pic);

				txtTitle.setText(itemNews.getTitle());
				String image = itemNews.getImage();
				// The inner view is freshly inflated each time, so hiding the image needs no reset
				// on later binds.
				if (TextUtils.isEmpty(image)) {
					imageView.setVisibility(View.GONE);
				} else {
					imageLoader.displayImage(image, imageView);
				}

				holder.linearContainer.addView(innerView);

				// Opens the detail screen with the item's id, the `isURL` flag and the news object
				// itself.
				innerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, DecorateNewsDetailActivity.class);
						intent.putExtra("int_id", itemNews.getId());
						intent.putExtra("isURL", true);
						intent.putExtra("Domain_ZimeitiNews", itemNews);
						startActivity(intent);
					}
				});
			}

			return convertView;
		}

		class ViewHolder {
			@ViewInject(R.id.rl_ipn_picView)
			RelativeLayout rlPicView;
			@ViewInject(R.id.txt_ipn_time)
			TextView txtTime;
			@ViewInject(R.id.img_ipn_pic)
			ImageView imgPic;
			@ViewInject(R.id.txt_ipn_title)
			TextView txtTitle;
			@ViewInject(R.id.ll_ipn_container)
			LinearLayout linearContainer;
		}
	}

}
