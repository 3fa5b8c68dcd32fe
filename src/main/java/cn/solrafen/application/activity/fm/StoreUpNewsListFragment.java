/*
 * Shows the signed-in user's favourite articles in a pull-to-refresh list and opens an article's
 * detail screen on tap. The first fetch starts once the fragment is both visible and attached.
 * After that, pull-down and pull-up both call getDataFromServer, which reads a JSON array under
 * data. A refresh merges only articles whose id is not already in dataList, while load-more
 * appends every row. After each non-empty reply the news favourite ids stored in mSetting are
 * rebuilt from dataList, and a cancelNewsStoreUp event removes one article by id.
 */
package cn.solrafen.application.activity.fm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.DecorateNewsDetailActivity;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.Article;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.SpManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subscriber;

/**
 * 收藏的装修课堂列表fragment
 * 
 */
@SuppressLint("ResourceAsColor")
public class StoreUpNewsListFragment extends BaseFragment {

	/**
	 * Log tag, used only when the server reports a nonzero errorCode.
	 */
	final String TAG = "DecorateNewsListFragment";

	@ViewInject(R.id.lv_fdnl_listView)
	private ListView listView;

	@ViewInject(R.id.swipe_container)
	private SwipeRefreshLayout mSwipeLayout;

	/** 类别Id */
	private int id;

	/** 适配器 */
	private MyAdapter adapter;

	/** 数据集合 */
	private List<Article> dataList = new ArrayList<Article>();

	/** 分页页码 */
	private int page = 1;

	/**
	 * Set when the first automatic load starts, so becoming visible again does not repeat it;
	 * refresh and load-more ignore it.
	 */
	private boolean isRequest = false;
	
	// 可见时去服务器返回数据
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// getActivity() is null before attach, and both the progress dialog and the request need
		// it.
		if(getUserVisibleHint() && getActivity() != null)
			if (dataList.size() == 0 && !isRequest) {
				CustomDialog.showProgressDialog(getActivity());
				getDataFromServer(true);
				isRequest = true;
			}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fm_decorate_news_list, null);
		// Injection must happen before initView, which uses listView and mSwipeLayout.
		ViewUtils.inject(this, root);

		initView();
		// The pager marks a page visible before the page is attached; it loads once attached.
		setUserVisibleHint(getUserVisibleHint());
		
		return root;
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
		mSwipeLayout.setLoadNoFull(false);
		// 设置适配器
		adapter = new MyAdapter();
		listView.setAdapter(adapter);

		// 颜色
		mSwipeLayout.setColor(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		
		// 下拉刷新监听
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// page is reset here and incremented on load-more, but the request URL is
						// built from the user id only.
						page = 1;
						mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
						getDataFromServer(true);
					}
				});

		// 上拉加载监听
		mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
					@Override
					public void onLoad() {
						page++;
						getDataFromServer(false);
					}
				});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads dataList by position because getItem returns null; the article id is
				// passed as the int_id extra.
				Article article = dataList.get(position);
				Intent intent = new Intent(getActivity(),
						DecorateNewsDetailActivity.class);
				intent.putExtra("int_id", article.getId());
				startActivity(intent);
			}
		});
	}

	/**
	 * 从服务器获取数据
	 */
	private void getDataFromServer(final boolean isRefresh) {
		String url = "http://api.homedecor.example/academy/myfav/%s";
		// The %s is replaced by the user id read from mSetting, for example id 42 gives
		// .../myfav/42.
		url = String.format(url, "" + UserManager.getUserID(mSetting));
		NetworkEngine engine = NetworkEngine.getInstance(getActivity(),
				NetworkEngine.NetMethodType.Volley);
		engine.getData4VolleyGet(url, null, new INetMethod.ICallback() {
			
			@Override
			public void onSuccess(String jsonStr) {
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					int errorCode = jsonObject.getInt("errorCode");
					if (errorCode == 0) {
						String data = jsonObject.getString("data");
						// data holds the article array directly, parsed by fastjson; a missing
						// errorCode or data throws JSONException, which is caught below.
						List<Article> parseArray = JSON.parseArray(data, Article.class);

						if (parseArray != null && parseArray.size() > 0) {
							
							if (isRefresh) { // 刷新
								// Refresh keeps existing entries and appends only new ids, for
								// example dataList [3,7] with reply [7,8] gives [3,7,8]; articles
								// missing from the reply stay listed.
								List<Article> newData = getNewData(parseArray);
								if (newData.size() > 0) {
									dataList.addAll(newData);
									adapter.notifyDataSetChanged();
								}
							} else { // 加载
								dataList.addAll(parseArray);
								adapter.notifyDataSetChanged();
							}
							
							// The stored set is removed and then rebuilt from every id in
							// dataList, so it mirrors the list after a non-empty reply; an empty
							// reply leaves it unchanged.
							SharedPreferences.Editor edit = mSetting.edit();
							edit.remove(SpManager.news_storeup);
							edit.commit();
							for (int i = 0; i < dataList.size(); i++) {
								Article article = dataList.get(i);
								int aid = article.getId();
								SpManager.saveNewsStoreUp(mSetting, aid);
							}

						}
						// 不刷新,但是没有数据就提示已无更多内容
						else if (!isRefresh) {
							ToastUtil.showShort(getActivity(), "已无更多内容");
							mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
						}
					} else {
						// A nonzero errorCode leaves dataList and the stored ids unchanged.
						Log.e(TAG, "errorCode != 0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally{
					// Always runs after a reply, so the dialog and both swipe indicators are
					// switched off even when parsing fails.
					CustomDialog.closeProgressDialog();
					mSwipeLayout.setRefreshing(false);
					mSwipeLayout.setLoading(false);
				}
			}
			
			// Keeps each reply item whose id matches no entry in dataList; only dataList is
			// checked, so two items with the same id in one reply are both kept.
			private List<Article> getNewData(List<Article> parserList) {
				List<Article> newList = new ArrayList<Article>();
				for (int i = 0; i < parserList.size(); i++) {
					boolean isNew = true;
					Article newItem = parserList.get(i);
					for (int j = 0; j < dataList.size(); j++) {
						Article oldItem = dataList.get(j);
						if (newItem.getId() == oldItem.getId()) {
							isNew = false;
							break;
						}
					}
					if (isNew)
						newList.add(newItem);
				}
				return newList;
			}
			
			@Override
			public void onError(Exception e) {
				// Same cleanup as the finally block; a page already incremented by onLoad is not
				// rolled back.
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
			}
		});
	}
	
	// 取消收藏的事件
	@Subscriber(tag = "cancelNewsStoreUp")
	private void onCancelNewsStoreUp(int id) {
		// Called by the event bus with the cancelled article id and removes the first match, for
		// example ids [4,6] with id 6 removes index 1. The stored news set in mSetting is not
		// changed here.
		int len = dataList.size();
		int index = -1;
		for(int i = 0; i < len; i++){
			Article article = dataList.get(i);
			int id2 = article.getId();
			if(id == id2){
				index = i;
				break;
			}
		}
		
		if (index != -1) {
			dataList.remove(index);
			adapter.notifyDataSetChanged();
		} else {
			System.err.println("收藏列表中没有id = " + id + "的数据");
		}
	}

	/**
	 * 适配器
	 */
	private class MyAdapter extends BaseAdapter {

		/**
		 * Holds the views of one row, injected once per inflated view and kept in the view's tag
		 * for reuse.
		 */
		class ViewHolder {
			
			@ViewInject(R.id.txt_idnl_title)
			TextView txtTitle;
			@ViewInject(R.id.txt_idnl_content)
			TextView txtContent;
			@ViewInject(R.id.txt_idnl_seeAll)
			TextView txtSeeAll;
			@ViewInject(R.id.img_idnl_pic)
			ImageView imgPic;
		}

		public MyAdapter(){
		}
		
		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null and getItemId returns 0; callers use dataList by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			// Typefaces are applied only when a row is inflated; a recycled view keeps them.
			if (convertView == null) {
				holder = new ViewHolder();
				view = View.inflate(getActivity(),R.layout.item_decorate_news_list, null);
				ViewUtils.inject(holder, view);
				view.setTag(holder);
				
				typefaceManager.setTextViewTypeface(holder.txtContent);
				typefaceManager.setTextViewTypeface(holder.txtSeeAll);
				typefaceManager.setTextViewTypeface(holder.txtTitle);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// Only title and description are bound; imgPic and txtSeeAll keep whatever the layout
			// gives them.
			Article article = dataList.get(position);
			holder.txtTitle.setText(article.getTitle());
			holder.txtContent.setText(article.getDescription());
			
			return view;
		}

	}

}
