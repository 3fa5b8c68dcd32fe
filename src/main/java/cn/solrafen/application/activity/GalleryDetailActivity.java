/*
 * Shows one gallery, identified by the "int_id" extra, as a swipeable pager of pictures with a
 * "n/total" indicator, plus author, time, title, tag chips and avatar, all filled from a single
 * detail request. The fields item and urls stay empty until that request's success callback fills
 * them. The share button, the pager adapter and the page listener all read those fields. The
 * favourite button sends one of two requests, chosen by picIsStoreUp. Their success handlers swap
 * the icon, update the flag saved through SpManager, and flip picIsStoreUp; cancelling also posts
 * the id on the default EventBus. Tapping a picture opens ViewPagerGalleryActivity with every url
 * joined by commas and the current page index.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.PictureInner;
import cn.solrafen.application.helper.umengshare.CustomShareBoard;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.ShareManager;
import cn.solrafen.application.manager.SpManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.ADKDisplayUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.controller.UMServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class GalleryDetailActivity extends BaseActivity {
	
	// 图片类
	private PictureInner item;
	/**
	 * Gallery id read from the "int_id" extra, 0 when the extra is absent; it is sent as "id" in
	 * both favourite requests and formatted into the detail request path.
	 */
	private int id;
	/**
	 * Picture addresses parsed from item's picture_data; stays null if that array is empty or the
	 * detail request does not succeed.
	 */
	private String[] urls;
	
	// 中间的翻页标记
	@ViewInject(R.id.txt_adsd_viewPagerIndicator) private TextView txtPagerIndicator;
	// 收藏标记
	private boolean picIsStoreUp;
	// 位置标记
	int pageIndex;
	
	@ViewInject(R.id.vp_adsd_viewPager) private ViewPager viewPager;
	
	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_gallery_detail);
		// Fills the @ViewInject fields viewPager and txtPagerIndicator from the layout just set,
		// so it must come after setContentView; until then those fields are null.
		ViewUtils.inject(this);
	}
	
	@Override
	protected void initHeadView() {
		id = getIntent().getIntExtra("int_id", 0);
		
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		findViewById(R.id.img_head_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// item is set only by a successful detail response, so until then (or after a
				// failed load) tapping share does nothing.
				if (item == null) {
					return;
				}
				CustomShareBoard shareBoard = new CustomShareBoard(thisActivity);
				shareBoard.setShareInfo("示例应用", item.getTitle(), 
						item.getShare_url(), item.getCover_img());
				shareBoard.show();
			}
		});
		
		// The starting icon comes from the locally saved flag, not from the server; it changes
		// only when a favourite request returns errorCode 0.
		picIsStoreUp = SpManager.getPicIsStoreUp(mSetting, id);
		if (picIsStoreUp) {
			((ImageView) findViewById(R.id.img_head_right2)).setImageResource(R.drawable.shcooldetail3_05_3x);
		} else {
			((ImageView) findViewById(R.id.img_head_right2)).setImageResource(R.drawable.shcooldetail3_06_3x);
		}
		
		findViewById(R.id.img_head_right2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// picIsStoreUp flips only inside the success callbacks, so until a reply arrives
				// repeated taps send the same request again.
				if (picIsStoreUp) {
					cancelStoreUp();
				} else {
					storeUp();
				}
			}
		});
		
	}
	
	@Override
	protected void initView() {
		
		// Keeps pageIndex and the indicator text in step with the visible page.
		viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
		typefaceManager.setTextViewTypeface(txtPagerIndicator);
		
		//配置需要分享的相关平台
		ShareManager.getInstance(mContext).configPlatforms(thisActivity, 
				UMServiceFactory.getUMSocialService("com.umeng.share"));
	}
	
	@Override
	protected void bodymethod() {
		
		getDataFromServer();
	}
	
	/**
	 * 收藏
	 */
	private void storeUp() {
		
		// Posts the gallery id and the user id; on errorCode 0 it shows the filled icon, saves the
		// id through SpManager and sets picIsStoreUp, while any other code, a missing key or
		// unparsable text leaves all state as it was.
		String url = "http://api.gallery.example/pictures/fav";
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", "" + id);
		params.put("uid", "" + UserManager.getUserID(mSetting));
		
		NetworkEngine engine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		engine.getData4VolleyPost(url, params, new INetMethod.ICallback() {
			
			@Override
			public void onSuccess(String jsonStr) {
				
				try {
					
					JSONObject jsonObject = new JSONObject(jsonStr);
					// getInt throws JSONException when "errorCode" is absent; the catch below only
					// prints it, so nothing changes.
					int errorCode = jsonObject.getInt("errorCode");
					if (errorCode == 0) {
						
						System.out.println("收藏成功");
						((ImageView) findViewById(R.id.img_head_right2))
							.setImageResource(R.drawable.shcooldetail3_05_3x);
						SpManager.savePicStoreUp(mSetting, id);
						picIsStoreUp = true;
						
					} else {
						
						System.err.println("收藏失败");
					}
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Exception e) {
				
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * 取消收藏
	 */
	private void cancelStoreUp() {
		
		// Mirror of storeUp: on errorCode 0 it restores the empty icon, removes the saved id and
		// clears picIsStoreUp.
		String url = "http://api.gallery.example/pictures/cancelfav";
		Map<String, String> params = new HashMap<String, String>();
		params.put("id", "" + id);
		params.put("uid", "" + UserManager.getUserID(mSetting));
		
		NetworkEngine engine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		engine.getData4VolleyPost(url, params, new INetMethod.ICallback() {
			
			@Override
			public void onSuccess(String jsonStr) {
				
				try {
					
					JSONObject jsonObject = new JSONObject(jsonStr);
					int errorCode = jsonObject.getInt("errorCode");
					if (errorCode == 0) {
						
						System.out.println("取消收藏成功");
						((ImageView) findViewById(R.id.img_head_right2))
							.setImageResource(R.drawable.shcooldetail3_06_3x);
						SpManager.removePicStoreUp(mSetting, id);
						// After the flag is cleared, the id is posted on the default EventBus
						// under the tag "cancelGalleryStoreUp", so subscribers to that tag receive
						// which gallery was removed.
						picIsStoreUp = false;
						
						// 发送取消收藏的消息
						EventBus.getDefault().post(id, "cancelGalleryStoreUp");
						
					} else {
						
						System.err.println("取消收藏失败");
					}
					
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
			
			@Override
			public void onError(Exception e) {
				
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Shows the progress dialog and then sends a GET request. On success it fills item and urls,
	 * then the pager, the texts, the tags and the avatar. The dialog is closed in the finally
	 * block or in onError, so every callback outcome hides it.
	 */
	private void getDataFromServer() {
		
		// 显示进度条
		CustomDialog.showProgressDialog(mContext);
		
		// The single %d is replaced by id; for example, id 42 makes the path end in 42.
		String url = "http://api.gallery.example/pictures/show/%d";
		url = String.format(url, id);
		
		NetworkEngine engine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		engine.getData4VolleyGet(url, null, new INetMethod.ICallback() {
			
			@Override
			public void onSuccess(String jsonStr) {
				
				try {
					
					JSONObject jsonObject = new JSONObject(jsonStr);
					int errorCode = jsonObject.getInt("errorCode");
					if (errorCode == 0) {
						
						// get item
						String data = jsonObject.getString("data");
						// fastjson maps the "data" object onto PictureInner.
						item = JSON.parseObject(data, PictureInner.class);
						
						// init picture viewPager
						String picture_data = item.getPicture_data();
						// picture_data is itself a JSON array in string form; for example, two
						// entries give urls of length 2, a two-page adapter and the indicator
						// "1/2".
						JSONArray jsonArray = new JSONArray(picture_data);
						if (jsonArray.length() > 0) {
							
							urls = new String[jsonArray.length()];
							for (int i = 0; i < jsonArray.length(); i++) {
								
								// Each element is cast to String, so the array is expected to hold
								// only strings.
								String url = (String) jsonArray.get(i);
								urls[i] = url;
							}
							
							viewPager.setAdapter(new MyPagerAdapter(urls));
							
							// Starts at 1 because the pager opens on page 0; onPageSelected
							// rewrites it on each page change.
							txtPagerIndicator.setText(String.format("%d/%d", 1, urls.length));
						}
						
						// nickName && time && title
						((TextView) findViewById(R.id.news_nickname)).setText(item.getNickname());
						((TextView) findViewById(R.id.txt_adsd_time)).setText(item.getCreated_at());
						((TextView) findViewById(R.id.txt_adsd_title)).setText(item.getTitle());
						
						typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.news_nickname));
						typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_adsd_time));
						typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_adsd_title));
						
						// tags
						LinearLayout LinearTagContainer = (LinearLayout) findViewById(R.id.linear_adsd_tagContainer);
						// tag_name is also a JSON array string. Each tag becomes a 75dp-wide,
						// single-line, centred 12sp chip with a 6dp left margin and 10dp/3dp
						// padding. Each chip is appended after any views already in the container.
						String tag_name = item.getTag_name();
						JSONArray tagArray = new JSONArray(tag_name);
						for (int i = 0; i < tagArray.length(); i++) {
							
							String tag = (String) tagArray.get(i);
							System.out.println("tag >> " + tag);
							
							// create textView
							TextView txtTag = new TextView(mContext);
							typefaceManager.setTextViewTypeface(txtTag);
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
									ADKDisplayUtil.dip2px(mContext, 75),
						    		LinearLayout.LayoutParams.WRAP_CONTENT);
							params.setMargins(
									ADKDisplayUtil.dip2px(mContext, 6), 
									0, 
									0, 
									0);
							txtTag.setLayoutParams(params);
							txtTag.setBackgroundResource(R.drawable.corners_leftbottom_topright);
							int paddingLeftRight = ADKDisplayUtil.dip2px(mContext, 10);
							int paddingTopBottom = ADKDisplayUtil.dip2px(mContext, 3);
							txtTag.setPadding(paddingLeftRight, paddingTopBottom, paddingLeftRight, paddingTopBottom);
							txtTag.setSingleLine();
							txtTag.setGravity(Gravity.CENTER);
							txtTag.setTextColor(getResources().getColor(R.color.app_txt_gary_dark));
							txtTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
							txtTag.setText(tag);
							
							// add to container
							LinearTagContainer.addView(txtTag);
						}
						
						// portrait
						ImageView imgPortrait = (ImageView) findViewById(R.id.img_agd_pic);
						// imageLoader is inherited and loads the avatar into the view by its
						// address.
						imageLoader.displayImage(item.getAvatar(), imgPortrait);
						
					} else {
						
						Log.e(TAG, "errorCode != 0");
					}
					
				} catch (JSONException e) {
					
					e.printStackTrace();
					
				} finally {
					
					// Runs whether parsing succeeded, errorCode was non-zero or a JSONException
					// was thrown, so the dialog never outlives a successful callback.
					CustomDialog.closeProgressDialog();
				}
				
			}
			
			@Override
			public void onError(Exception e) {
				
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}
	
	/**
	 * Serves one ImageView per url. Views are kept in cacheList by position, so a page re-created
	 * after destroyItem gets back the same view and its loaded image.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		
		String[] urls;
		
		public MyPagerAdapter(String[] urls) {
			
			this.urls = urls;
		}
		
		@Override
		public int getCount() {
			
			return urls.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			
			return arg0 == arg1;
		}

		// 已经显示在界面上的Item,销毁
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			
			// Only detaches the view; it stays in cacheList for the next instantiateItem at this
			// position.
			ImageView imageView = cacheList.get(position);
			container.removeView(imageView);
		}

		/**
		 * Index equals page position; a null slot means that page's view has not been created yet.
		 */
		List<ImageView> cacheList = new ArrayList<ImageView>();
		// ViewPager中要显示的Item
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			
			// Pads with nulls so that get and set at position are in range; for example, a first
			// call for position 2 on an empty list adds three nulls.
			while (cacheList.size() <= position) {
				cacheList.add(null);
			}
			if (cacheList.get(position) != null) {
				
				ImageView imageView = cacheList.get(position);
				container.addView(imageView);
				return imageView;
			}
			
            // 创建一个用作Item显示的ImageView
            ImageView imageView = new ImageView(mContext);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageLoader.displayImage(urls[position], imageView);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // 将创建好的Item添加的ViewPager中去
            container.addView(imageView);
            
            // 设置监听
            imageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// 将所有links生成字符串传入下一个activity
					StringBuffer sb = new StringBuffer();
					// Every url is followed by a comma, so ["a","b"] becomes "a,b,".
					for (int i = 0; i < urls.length; i++) {
						
						sb.append(urls[i]).append(",");
					}
					
					Intent intent = new Intent(mContext, ViewPagerGalleryActivity.class);
					intent.putExtra("String_images", sb.toString());
					// pageIndex is the activity field set by onPageSelected; it stays 0 until the
					// first page change.
					intent.putExtra("int_index", pageIndex);
					startActivity(intent);
				}
			});
            
            cacheList.set(position, imageView);
            return imageView;
		}
	}
	
	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int index) {
			
			pageIndex = index;
			// index is zero-based, so page 0 of 3 shows "1/3"; this uses urls.length, which was
			// set when the adapter was created.
			txtPagerIndicator.setText(String.format("%d/%d", index + 1, urls.length));
		}

	}
	
}
