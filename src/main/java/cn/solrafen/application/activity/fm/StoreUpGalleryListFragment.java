/*
 * Shows the signed-in user's favourite gallery pictures in a pull-to-refresh list and opens a
 * picture's detail screen on tap. The first fetch starts only when the fragment is both visible
 * and attached. After that, pull-down calls getDataFromServer with isRefresh true and pull-up
 * calls it with isRefresh false. The reply replaces or extends dataList and rebuilds or clears the
 * favourite ids stored in mSetting. A cancelGalleryStoreUp event removes one entry by group_id.
 * MyAdapter reads dataList directly, so each change to the list is followed by
 * notifyDataSetChanged.
 */
package cn.solrafen.application.activity.fm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.GalleryDetailActivity;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.PictureInner;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.SpManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subscriber;

/**
 * 收藏的图库列表fragment
 * 
 */
@SuppressLint("ResourceAsColor")
public class StoreUpGalleryListFragment extends BaseFragment {

	/**
	 * Log tag, used only when the server reports a nonzero errorCode.
	 */
	final String TAG = "DecorateStyleListFragment";

	/**
	 * Filled by ViewUtils.inject in onCreateView, so this field and mSwipeLayout are null until
	 * then, and initView must run after injection.
	 */
	@ViewInject(R.id.lv_fgl)
	private ListView listView;

	@ViewInject(R.id.swipe_container)
	private SwipeRefreshLayout mSwipeLayout;

	/** 适配器 */
	private MyAdapter adapter;

	/** 数据集合 */
	private List<PictureInner> dataList = new ArrayList<PictureInner>();

	/** 分页页码 */
	private int page = 1;

	/** 类别Id */
	private String categoryId;

	/** fragment类别 */
	private String typeId;

	/**
	 * Set once the first load starts, so later visibility changes never start another automatic
	 * load, even while dataList is still empty; refresh and load-more ignore it.
	 */
	private boolean isRequest = false;
	
	// 可见时去服务器返回数据
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// getActivity() is null before attach, and both the dialog and the request need it.
		// Example: visible, empty list and isRequest false gives dialog, refresh request, flag
		// set.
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
		View root = inflater.inflate(R.layout.fm_gallery_list, null);
		// Injection has to come first because initView uses listView and mSwipeLayout.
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
		
		// 颜色
		mSwipeLayout.setColor(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		
		// 下拉刷新监听
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// page is reset here and incremented on load-more, but getDataFromServer builds
				// its URL from the user id only.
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
		
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads dataList by position because MyAdapter.getItem returns null; the group id
				// goes to GalleryDetailActivity as the int_id extra.
				PictureInner pictureInner = dataList.get(position);
				Intent intent = new Intent(getActivity(), GalleryDetailActivity.class);
				intent.putExtra("int_id", pictureInner.getGroup_id());
				startActivity(intent);
			}
		});
	}

	/**
	 * 初始化传递过来的参数
	 */
	private void initParams() {
		Bundle bundle = getArguments();
		// Bundle.getInt returns 0 when int_id is absent, which gives categoryId "0".
		categoryId = bundle.getInt("int_id") + "";
		
		// text must be non-null; a value matching none of the four labels leaves typeId unchanged,
		// which is null at first.
		String text = bundle.getString("text");
		if (text.equals("装修风格")) {
			typeId = "10";
		} else if (text.equals("家装设计")) {
			typeId = "1";
		} else if (text.equals("装修细节")) {
			typeId = "20";
		} else if (text.equals("商装设计")) {
			typeId = "2";
		}

	}

	/**
	 * 从服务器获取数据
	 */
	private void getDataFromServer(final boolean isRefresh) {
		String url = "http://api.homedecor.example/pictures/myfav/%s";
		// The %s is replaced by the user id read from mSetting; for example, id 42 gives
		// .../myfav/42.
		url = String.format(url, "" + UserManager.getUserID(mSetting));
		NetworkEngine engine = NetworkEngine.getInstance(getActivity(),
				NetworkEngine.NetMethodType.Volley);
		engine.getData4VolleyGet(url, null, new INetMethod.ICallback() {
			
			@Override
			public void onSuccess(String jsonStr) {
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					// getInt throws JSONException when errorCode is missing; the catch logs it and
					// finally still resets the loading state.
					int errorCode = jsonObject.getInt("errorCode");
					if (errorCode == 0) {
						String data = jsonObject.getString("data");
						// data is itself a JSON object, and its rows field holds the array that
						// fastjson parses into PictureInner items.
						JSONObject jObject = new JSONObject(data);
						String rows = jObject.getString("rows");
						List<PictureInner> parseArray = JSON.parseArray(rows, PictureInner.class);

						// A null or empty rows array means "no more items" on load-more and "no
						// favourites left" on refresh, handled by the two branches below.
						if (parseArray != null && parseArray.size() > 0) {
							
							// A refresh replaces the list with the rows of the reply, so rows
							// removed on the server are dropped.
							if (isRefresh) { // 刷新
								dataList.clear();
								dataList.addAll(parseArray);
								adapter.notifyDataSetChanged();
							} else { // 加载
								dataList.addAll(parseArray);
								adapter.notifyDataSetChanged();
							}
							
							// The stored favourite set under SpManager.pic_storeup is cleared and
							// then rebuilt from every group_id in dataList. After each non-empty
							// reply it matches the list. An empty refresh clears it; an empty
							// load-more leaves it untouched.
							SharedPreferences.Editor edit = mSetting.edit();
							edit.remove(SpManager.pic_storeup);
							edit.commit();
							for (int i = 0; i < dataList.size(); i++) {
								PictureInner pictureInner = dataList.get(i);
								int group_id = pictureInner.getGroup_id();
								SpManager.savePicStoreUp(mSetting, group_id);
							}

						}
						// 不刷新,但是没有数据就提示已无更多内容
						else if (!isRefresh) {
							ToastUtil.showShort(getActivity(), "已无更多内容");
							mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
						} else {
							dataList.clear();
							adapter.notifyDataSetChanged();
							SharedPreferences.Editor edit = mSetting.edit();
							edit.remove(SpManager.pic_storeup);
							edit.commit();
						}
					} else {
						// A nonzero errorCode leaves dataList and the stored favourites unchanged.
						Log.e(TAG, "errorCode != 0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally{
					// Always runs after a reply, including after a parse failure, so the progress
					// dialog and both swipe indicators are switched off.
					CustomDialog.closeProgressDialog();
					mSwipeLayout.setRefreshing(false);
					mSwipeLayout.setLoading(false);
				}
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
	@Subscriber(tag = "cancelGalleryStoreUp")
	private void onCancelGalleryStoreUp(int id) {
		// Called by the event bus with the cancelled group id and removes the first matching
		// entry, for example ids [5,9,12] with id 9 removes index 1. The stored favourite set in
		// mSetting is not changed here; with no match only a message is printed.
		int len = dataList.size();
		int index = -1;
		for(int i = 0; i < len; i++){
			PictureInner pictureInner = dataList.get(i);
			int id2 = pictureInner.getGroup_id();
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
			@ViewInject(R.id.img_igl_pic)
			ImageView imgPic;
			@ViewInject(R.id.txt_igl_des)
			TextView txtTitle;
		}
		
		int imageHeight;
		
		public MyAdapter(){
			DisplayMetrics dm = ADKDisplayUtil.getDisplayMetrics(getActivity());
			// Two thirds of the screen width, with the division done first, for example 1080 gives
			// 720 and 1000 gives 333*2 = 666.
			imageHeight = dm.widthPixels / 3 * 2;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		/**
		 * getItem returns null and getItemId returns 0; callers read dataList by position instead.
		 */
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
			View view = null;
			ViewHolder holder = null;
			// Only a newly inflated row gets its fixed image height and typeface; a recycled row
			// already has them.
			if (convertView == null) {
				holder = new ViewHolder();
				view = View.inflate(getActivity(),R.layout.item_gallery_list, null);
				ViewUtils.inject(holder, view);
				view.setTag(holder);
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
				holder.imgPic.setLayoutParams(params);
				
				typefaceManager.setTextViewTypeface(holder.txtTitle);
			} else {
				// A recycled row gets an empty drawable so the previous item's picture is not
				// shown while the new one loads.
				view = convertView;
				holder = (ViewHolder) view.getTag();
				// 使这里可以重新加载
				holder.imgPic.setImageDrawable(new BitmapDrawable());
			}

			PictureInner pictureInner = dataList.get(position);
			holder.txtTitle.setText(pictureInner.getTitle());

			// The tag records which URL this ImageView now wants, and onLoadingComplete checks
			// against it.
			holder.imgPic.setTag(pictureInner.getCover_img());
			imageLoader.displayImage(pictureInner.getCover_img(), holder.imgPic,
					new ImageLoadingListener() {
						
						@Override
						public void onLoadingStarted(String arg0, View arg1) {
						}
						
						@Override
						public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						}
						
						@Override
						public void onLoadingCancelled(String arg0, View arg1) {
						}
						
						@Override
						public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
							// 优先显示最后一个
							ImageView imageView = (ImageView) arg1;
							String uri = (String) imageView.getTag();
							if (uri.endsWith(arg0))
								imageView.setImageBitmap(arg2);
						}
					});

			return view;
		}

	}

}
