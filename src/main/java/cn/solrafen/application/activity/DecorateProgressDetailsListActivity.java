/*
 * Shows the detail entries for one decoration-progress step and lets the user add or delete
 * entries. The step (intentDomain), the tab index (fragmentIndex) and the title come from intent
 * extras in initHeadView. getDataFromServer reads intentDomain, so initHeadView must run before
 * bodymethod. bodymethod sizes the pictures and fetches the entries, parsing and sorting each
 * entry's image JSON before appending it to dataList, which MyAdapter renders. A subscriber for
 * the "onSubmitProgressSuccessList" tag puts newly submitted entries at the top, and a successful
 * delete removes the row and posts the step code under "onDeleteSuccess".
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.DecorateProgressDetail;
import cn.solrafen.application.domain.DecorateProgressDetailsItem;
import cn.solrafen.application.domain.KeyAndValue;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.ProgressManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class DecorateProgressDetailsListActivity extends BaseActivity {

	/**
	 * Tab index from the "int_fragment_index" extra, defaulting to 0; breakNextPage handles 0 to 4
	 * and initLayout handles 1 and 4, so any other value opens no add screen and leaves row
	 * sections unchanged.
	 */
	private int fragmentIndex;
	/**
	 * The step passed in by the caller; its code keys the server query, the add-screen choice and
	 * the row layout, and getCode is called on it without a null check.
	 */
	private DecorateProgressDetail intentDomain;
	private String activityTitle;// 页面标题
	/**
	 * Backing list for MyAdapter, shared by the fetch callback, the submit subscriber and the
	 * delete callback, all of which call notifyDataSetChanged after changing it.
	 */
	private List<DecorateProgressDetailsItem> dataList = new ArrayList<DecorateProgressDetailsItem>();
	private MyAdapter adapter;
	private DisplayMetrics dm;
	/**
	 * Picture width in pixels: the screen width minus 70dp. On a 1080 px wide screen at density 3
	 * that is about 1080 - 210 = 870, and the picture height is 870/3*2 = 580.
	 */
	private int picWidth;

	/**
	 * Filled by ViewUtils.inject in setShowContentView, so it is null until that has run.
	 */
	@ViewInject(R.id.lv_adpdla_listView)
	private ListView listView;

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_decorate_progress_details_list);

		// Must follow setContentView, because the injector looks the annotated views up in the
		// layout just inflated.
		ViewUtils.inject(this);

	}

	@Override
	protected void initHeadView() {

		Intent intent = getIntent();
		// A missing extra gives 0, which breakNextPage and initLayout treat as the first tab.
		fragmentIndex = intent.getIntExtra("int_fragment_index", 0);
		activityTitle = intent.getStringExtra("String_title");
		intentDomain = (DecorateProgressDetail) intent
				.getSerializableExtra("DecorateProgressDetail");

		// headBackListener is inherited from BaseActivity.
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText(activityTitle);
		((TextView) findViewById(R.id.txt_head_right)).setText("添加");

		// The right-hand header text serves as the add button that leads to the step-specific
		// entry screen.
		findViewById(R.id.txt_head_right).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						breakNextPage();
					}
				});
	}

	/**
	 * Picks the add screen from fragmentIndex and, for tabs 2 and 4, from the step code. Every
	 * branch passes the step under "DecorateProgressDetail"; some use the step's ftitle as the
	 * title and others use activityTitle.
	 */
	private void breakNextPage() {
		String code = intentDomain.getCode();

		switch (fragmentIndex) {
		case 0:// 我的交房
			Intent a = new Intent(mContext, AddNewDecorateProgressAActivity.class);
			a.putExtra("String_title", intentDomain.getFtitle());
			a.putExtra("DecorateProgressDetail", intentDomain);
			startActivity(a);
			break;

		case 1:// 厂商信息

			Intent b = new Intent(mContext, AddNewDecorateProgressBActivity.class);
			b.putExtra("String_title", activityTitle);
			b.putExtra("String_picDes", intentDomain.getFtitle());
			b.putExtra("DecorateProgressDetail", intentDomain);
			startActivity(b);
			break;

		case 2:// 图纸施工
			// 特殊处理一下字段
			if (code.equals("20101")) {// 项目经理
				Intent pmIntent = new Intent(mContext,
						AddNewDecorateProgressCActivity.class);
				pmIntent.putExtra("String_title", intentDomain.getFtitle());
				pmIntent.putExtra("DecorateProgressDetail", intentDomain);
				startActivity(pmIntent);
			} else {

				Intent c = new Intent(mContext, AddNewDecorateProgressDActivity.class);
				c.putExtra("String_title", intentDomain.getFtitle());
				c.putExtra("String_picDes", intentDomain.getFtitle());
				c.putExtra("DecorateProgressDetail", intentDomain);
				startActivity(c);
			}
			break;

		case 3:// 水电工程

			Intent d = new Intent(mContext, AddNewDecorateProgressDActivity.class);
			d.putExtra("String_title", intentDomain.getFtitle());
			// For this tab the picture description is a fixed help hint rather than the step
			// title.
			d.putExtra("String_picDes", "不同的工序需要上传的关键点照片,\n是不一样的，请看下面的帮助");
			d.putExtra("DecorateProgressDetail", intentDomain);
			startActivity(d);
			break;

		// A code matching none of the branches below starts no activity, so tapping add does
		// nothing.
		case 4:// 竣工移交
			if (code.equals("50101") || code.equals("50102")
					|| code.equals("50203")) {// 水电安装
				Intent j = new Intent(mContext,
						AddNewDecorateProgressDActivity.class);
				j.putExtra("String_title", intentDomain.getFtitle());
				j.putExtra("String_picDes", intentDomain.getFtitle());
				j.putExtra("DecorateProgressDetail", intentDomain);
				startActivity(j);

			} else if (code.equals("50201") || code.equals("50202")) {// 水电验收
				Intent k = new Intent(mContext,
						AddNewDecorateProgressEActivity.class);
				k.putExtra("String_title", activityTitle);
				k.putExtra("String_picDes", activityTitle);
				// "String_content" is the title with its first two characters dropped; a
				// six-character title yields its last four characters.
				k.putExtra("String_content",
						activityTitle.substring(2, activityTitle.length()));
				k.putExtra("DecorateProgressDetail", intentDomain);
				startActivity(k);
			} else if (code.equals("50301")) {// 项目经理
				Intent pmIntent = new Intent(mContext,
						AddNewDecorateProgressFActivity.class);
				pmIntent.putExtra("String_title", activityTitle);
				pmIntent.putExtra("String_picDes", activityTitle);
				pmIntent.putExtra("DecorateProgressDetail", intentDomain);
				startActivity(pmIntent);
			} else if (code.equals("50302")) {// 问题上报
				Intent n = new Intent(mContext,
						AddNewDecorateProgressDActivity.class);
				n.putExtra("String_title", intentDomain.getFtitle());
				n.putExtra("String_picDes", "上传问题相片");
				n.putExtra("DecorateProgressDetail", intentDomain);
				startActivity(n);
			}
			break;
		}
	}

	@Override
	protected void initView() {
		// The adapter must exist before the fetch, since the success callback calls
		// notifyDataSetChanged on it.
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	protected void bodymethod() {

		dm = getResources().getDisplayMetrics();
		int sW = dm.widthPixels;
		// dip2px converts the 70dp margin to pixels for this display's density.
		picWidth = sW - ADKDisplayUtil.dip2px(mContext, 70);

		getDataFromServer();
	}

	/**
	 * Posts uid, code and progressId to the list endpoint. On return code 1 it parses "dataList"
	 * and normalises each entry's images, then appends to dataList. The progress dialog is closed
	 * on both the success and error paths.
	 */
	private void getDataFromServer() {

		CustomDialog.showProgressDialog(mContext);

		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", UserManager.getUserID(mSetting) + "");
		params.put("code", intentDomain.getCode());
		// Needs a value cached under "progressID", because toString is called on it directly.
		params.put("progressId", MyApp.getInstance()
				.getCache4Key("progressID").toString());

		NetworkEngine engine = NetworkEngine.getInstance(mContext,
				NetworkEngine.NetMethodType.Volley);

		engine.getData4VolleyPost("http://appserver.example/?method=progressDetailList",
				params, new INetMethod.ICallback() {

					@Override
					public void onSuccess(String jsonStr) {
						Log.e(TAG, "jsonStr >>> " + jsonStr);

						// getReturnCode comes from BaseActivity; only 1 is treated as success, and
						// every other code is just logged.
						int code = getReturnCode(jsonStr);
						switch (code) {
						case 1: {// 返回正常

							List<DecorateProgressDetailsItem> domainList = DecorateProgressDetailsListActivity.this
									.parserList(jsonStr,
											DecorateProgressDetailsItem.class,
											"dataList");

							// A null or empty list leaves dataList and the screen unchanged.
							if (domainList != null && domainList.size() > 0) {

								for (int i = 0; i < domainList.size(); i++) {
									DecorateProgressDetailsItem tempDomain = domainList
											.get(i);
									String imagesStr = tempDomain.getImages();

									// The images field holds a JSON array of KeyAndValue. A null
									// result is replaced with an empty list, so every appended
									// entry has a non-null image list.
									List<KeyAndValue> tempList = JSON
											.parseArray(imagesStr,
													KeyAndValue.class);
									if (tempList == null) {
										tempList = new ArrayList<KeyAndValue>();
									}
									
									// 进行排序！
									Collections.sort(tempList,
											new Comparator<KeyAndValue>() {
												@Override
												public int compare(
														KeyAndValue lhs,
														KeyAndValue rhs) {
													// Sorts ascending by type, so types 3, 1, 2 become
													// 1, 2, 3. Collections.sort is stable, so pictures
													// of equal type keep their server order.
													return lhs.getType() > rhs
															.getType() ? 1
															: (lhs.getType() == rhs
																	.getType() ? 0
																	: -1);
												}
											});

									tempDomain.setImageList(tempList);
								}

								// New entries go after any already present, including ones
								// prepended by onSubmitSuccess.
								dataList.addAll(domainList);
								adapter.notifyDataSetChanged();
							}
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
						e.printStackTrace();
						CustomDialog.closeProgressDialog();
					}
				});

	}

	/**
	 * 事件监听，会在主线程执行
	 * 
	 * @param myProgressDetailDomain
	 */
	@Subscriber(tag = "onSubmitProgressSuccessList")
	private void onSubmitSuccess(DecorateProgressDetailsItem myProgressDetailDomain) {

		// Index 0 puts the newly submitted entry at the top of the list.
		if (myProgressDetailDomain != null) {
			dataList.add(0, myProgressDetailDomain);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Builds one row per dataList entry. It shows up to two pictures at first and can expand to
	 * all of them, and it offers delete only on the current user's own entries.
	 */
	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId are placeholders; rows read dataList directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Typefaces are applied only when a row is first inflated. A recycled row instead
			// resets its "更多" label and portrait placeholder, because the row it last showed may
			// have been expanded or shown another avatar.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.item_dpdl, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, convertView);

				convertView.setTag(holder);

				/** 字体 */
				typefaceManager.setTextViewTypeface(holder.txtContent);
				typefaceManager.setTextViewTypeface(holder.txtDelete);
				typefaceManager.setTextViewTypeface(holder.txtEndTime);
				typefaceManager.setTextViewTypeface(holder.txtItemComment);
				typefaceManager.setTextViewTypeface(holder.txtItemGuige);
				typefaceManager.setTextViewTypeface(holder.txtItemPrice);
				typefaceManager.setTextViewTypeface(holder.txtMore);
				typefaceManager.setTextViewTypeface(holder.txtStartTime);
				typefaceManager.setTextViewTypeface(holder.txtTime);
				typefaceManager.setTextViewTypeface(holder.txtTypename);
				typefaceManager.setTextViewTypeface(holder.txtUsername);

			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.txtMore.setText("更多");

				holder.imgPortrait.setBackgroundColor(Color
						.parseColor("#EEEEEE"));
				holder.imgPortrait
						.setImageResource(R.drawable.de_btn_main_personal_information);
				
				
			}
			
			// initLayout sets visibility only for tab 1 and for some tab-4 codes; in every other
			// case the section visibilities stay as the layout or the recycled row left them.
			initLayout(holder);

			final DecorateProgressDetailsItem domain = dataList.get(position);
			holder.txtUsername.setText(domain.getNickname());
			holder.txtTypename.setText(AppUser.getStringFromType2(domain
					.getUserType()));

			String imgUrl = domain.getAvatar();
			// The avatar URL is stored as the view tag before loading, with optionsPortrait
			// supplied by the base class.
			holder.imgPortrait.setTag(imgUrl);
			imageLoader.displayImage(imgUrl, holder.imgPortrait,
					optionsPortrait);

			final List<KeyAndValue> picList = domain.getImagesList();
			if (picList != null && picList.size() > 0) {
				int size = picList.size();
				// At most two pictures are bound here, and "更多" appears only when there are more.
				// For example, five pictures give size 2 with the label shown, while two pictures
				// give size 2 with it hidden.
				if (size > 2){
					size = 2;
					holder.txtMore.setVisibility(View.VISIBLE);
				}else{
					holder.txtMore.setVisibility(View.GONE);
				}
				
				int childCount = holder.llPicContainer.getChildCount();
				// Trims views left over from a recycled, expanded row. If the container holds four
				// children and size is 2, removeViews(2, 2) leaves the first two for reuse.
				if (childCount > size){
					holder.llPicContainer.removeViews(size, childCount - size);
				} 

				for (int i = 0; i < size; i++) {
					final KeyAndValue keyAndValue = picList.get(i);

					// Existing children are reused and cleared first, so a slow-loading image from
					// the row's previous binding doesn't linger; missing ones are created at full
					// picture size.
					ImageView imageView  = (ImageView) holder.llPicContainer.getChildAt(i);
					if (imageView != null){
						imageView.setImageBitmap(null);
					}else{
						imageView = createImageView(domain);
						holder.llPicContainer.addView(imageView);
					}
					// The tag is the picture's index in the sorted list; the click handler in
					// createImageView opens the gallery at this index.
					imageView.setTag(i);
					imageLoader.displayImage(keyAndValue.getImage(),
							imageView, new ImageLoadingListener() {

								@Override
								public void onLoadingStarted(String imageUri,
										View view) {

								}

								@Override
								public void onLoadingCancelled(String imageUri,
										View view) {
								}

								@Override
								public void onLoadingFailed(String imageUri,
										View view, FailReason failReason) {

								}

								@Override
								public void onLoadingComplete(String imageUri,
										View view, Bitmap loadedImage) {

									ImageView img = (ImageView) view;
									// The height is two thirds of the measured width
									// (picWidth before layout), using integer division:
									// 300 gives 200, and 301 also gives 200.
									int width = img.getWidth() > 0 ? img.getWidth() : picWidth;
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
											width, width/3*2);
									// Keeps the same 10 px top gap that createImageView sets,
									// since new LayoutParams replace the old ones.
									params.setMargins(0, 10, 0, 0);
									img.setLayoutParams(params);
									
									img.setImageBitmap(loadedImage);
								}
							});
				}

			} else {
				// With no pictures, any views kept from a recycled row are removed.
				holder.llPicContainer.removeAllViews();
				holder.txtMore.setVisibility(View.GONE);
			}

			// holder is assigned in two branches, so it is not effectively final; this final copy
			// lets the click listener capture it.
			final ViewHolder holderCopy = holder;
			holder.txtMore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TextView txt = (TextView) v;
					// The expand state is read from the label text itself; the branches below swap
					// it between "更多" and "收起".
					String str = txt.getText().toString().trim();
							
					if (str.equals("更多")){
						// addAllPic appends pictures from index 2 on; removeAllPic trims the
						// container back to its first two.
						addAllPic(holderCopy, domain);
						holderCopy.txtMore.setText("收起");
					}else{
						removeAllPic(holderCopy, domain);
						holderCopy.txtMore.setText("更多");
					}
					
					
				}
			});

			holder.txtDelete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteItemInServer(domain);
				}
			});
			// The delete button shows only when the logged-in user's id equals the entry's uid.
			if (UserManager.getUserID(mSetting) == domain.getUid()) {
				holder.txtDelete.setVisibility(View.VISIBLE);
			} else {
				holder.txtDelete.setVisibility(View.GONE);
			}

			// Times arrive in seconds and are scaled to milliseconds; the 1000L keeps the
			// multiplication in long, so 1,700,000,000 s becomes 1,700,000,000,000 ms without int
			// overflow.
			long creatTime = domain.getCreate_time() * 1000L;

			// SimpleDateFormat uses the device's default time zone and locale, so the shown time
			// follows the phone's settings.
			SimpleDateFormat sdf = new SimpleDateFormat("M月d日 HH:mm");
			String timeStr = sdf.format(new Date(creatTime));
			holder.txtTime.setText(timeStr);

			// ------------------------ 施工时间--------------------------

			long startTime = domain.getStartTime() * 1000L;
			long endTime = domain.getEndTime() * 1000L;

			SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy年M月d日");
			holder.txtStartTime.setText("开始时间:"
					+ sdfTime.format(new Date(startTime)));
			holder.txtEndTime.setText("结束时间:"
					+ sdfTime.format(new Date(endTime)));

			holder.txtItemGuige.setText(domain.getSize());
			// The price is shown as returned, prefixed with the yuan sign.
			holder.txtItemPrice.setText("¥" + domain.getPrice());
			// Falls back to the entry's content when the comment is null or empty.
			holder.txtItemComment
					.setText(TextUtils.isEmpty(domain.getComment()) ? domain
							.getContent() : domain.getComment());

			// On tab 1 the content view keeps whatever visibility the layout or recycled row gave
			// it.
			if (fragmentIndex != 1) {// 不是厂商信息
				if (!TextUtils.isEmpty(domain.getContent())) {
					holder.txtContent.setText(domain.getContent());
					holder.txtContent.setVisibility(View.VISIBLE);
				}else{
					holder.txtContent.setVisibility(View.GONE);
				}
			}
			
			
			return convertView;
		}

		/**
		 * Sets section visibility by tab and step code. It only ever shows or hides views for the
		 * cases listed and never restores the others.
		 */
		private void initLayout(ViewHolder holder){
			switch (fragmentIndex) {
			case 4:// 竣工移交
				String code = intentDomain.getCode();
				if (code.equals("50201") || code.equals("50202")) {// 水电验收
					holder.layoutPhonePriceView.setVisibility(View.VISIBLE);
					holder.imgPhone.setVisibility(View.GONE);
					holder.txtItemGuige.setVisibility(View.GONE);
				}else if (code.equals("50301")) {// 项目经理
					holder.layoutPhonePriceView.setVisibility(View.GONE);
					holder.layoutTimeView.setVisibility(View.VISIBLE);
				}
				break;
		
			case 1:// 厂商信息
				holder.layoutPhonePriceView.setVisibility(View.VISIBLE);
				break;
			}
			
		}
		
		/**
		 * Posts the entry's detailId to the delete endpoint. On return code 1 it removes the first
		 * dataList item with the same detailId and posts the step code under "onDeleteSuccess",
		 * even when no matching row was found.
		 */
		private void deleteItemInServer(final DecorateProgressDetailsItem domain) {

			CustomDialog.showProgressDialog(mContext, "正在删除，请稍等...");

			Map<String, String> params = new HashMap<String, String>();
			params.put("detailId", domain.getDetailId() + "");

			NetworkEngine engine = NetworkEngine.getInstance(mContext,
					NetworkEngine.NetMethodType.Volley);

			engine.getData4VolleyPost("http://appserver.example/?method=deleteProgressDetail", params,
					new INetMethod.ICallback() {

						@Override
						public void onSuccess(String jsonStr) {
							Log.e(TAG, "jsonStr >>> " + jsonStr);

							int returnCode = getReturnCode(jsonStr);
							switch (returnCode) {
							case 1: {// 返回正常

								int removeIndex = -1;
								for (int i = 0; i < dataList.size(); i++) {
									DecorateProgressDetailsItem dpd = dataList.get(i);
									// Ids are compared rather than object identity, so a copy with
									// the same detailId still matches.
									if (dpd.getDetailId() == domain.getDetailId()) {
										removeIndex = i;
										break;
									}
								}

								if (removeIndex != -1) {
									// The toast appears only when a row was actually removed.
									dataList.remove(removeIndex);
									adapter.notifyDataSetChanged();
									ToastUtil.showShort(mContext, "删除成功");
								}
								
								// 发送广播给上个界面
								String code = intentDomain.getCode();
								EventBus.getDefault().post(code, "onDeleteSuccess");
								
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
							e.printStackTrace();
							CustomDialog.closeProgressDialog();
						}
					});

		}

		/**
		 * Relies on the first two pictures already being in the container from getView. It appends
		 * one new view per remaining picture, tagged with its list index; unlike getView's
		 * listener, its load callback keeps the size set by createImageView.
		 */
		private void addAllPic(final ViewHolder holder, final DecorateProgressDetailsItem domain){
			final List<KeyAndValue> picList = domain.getImagesList();
			for (int i = 2; i < picList.size();i++){
				final KeyAndValue keyAndValue = picList.get(i);

				ImageView imageView = createImageView(domain);
				imageView.setTag(i);
				imageLoader.displayImage(keyAndValue.getImage(),
						imageView, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {

							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {

							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {

								ImageView img = (ImageView) view;
								
								img.setImageBitmap(loadedImage);
							}
						});
				
				holder.llPicContainer.addView(imageView);
			}
		}
			
		
		/**
		 * Removes the child at position 2 repeatedly until only two remain. Five children give
		 * three removals; with two or fewer children the count is zero or negative and nothing is
		 * removed.
		 */
		private void removeAllPic(final ViewHolder holder, final DecorateProgressDetailsItem domain){
			int childCount = holder.llPicContainer.getChildCount();

			// The first two children are the pictures getView always shows, so only the rest are
			// removed.
			childCount = childCount -2;
			for (int i = 0;i < childCount; i++){
				holder.llPicContainer.removeViewAt(2);
			}
		}
		
		
		/**
		 * Creates a picture view sized picWidth by picWidth/3*2, centre-cropped on a grey
		 * background. Its click opens the gallery with every picture of the entry.
		 */
		private ImageView createImageView(final DecorateProgressDetailsItem domain){
		
			ImageView img = new ImageView(mContext);
	 	 	 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	 	 			picWidth, (picWidth/3)*2);
	 	 	 params.setMargins(0, 10, 0, 0);
	 	 	 img.setLayoutParams(params);
	 	 	 img.setScaleType(ImageView.ScaleType.CENTER_CROP);
	 	 	 img.setBackgroundColor(Color.parseColor("#EEEEEE"));
	 	 	 img.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The gallery receives all URLs and their type labels as comma-joined strings,
					// each ending with a trailing comma, in the same sorted order that the view
					// tags index.
					final List<KeyAndValue> tempList = domain.getImagesList();
					StringBuffer imagebuffer = new StringBuffer();
					StringBuffer typebuffer = new StringBuffer();
					for(int i = 0; i < tempList.size(); i++){
						KeyAndValue keyAndValue = tempList.get(i);
						imagebuffer.append(keyAndValue.getImage()).append(",");
		
						String typeStr = ProgressManager.getProgressPicTypeString(keyAndValue.getType());
						typebuffer.append(typeStr).append(",");
					}
					
					// The tag is set by the caller after creation; the unboxing assumes every
					// picture view was tagged before it could be clicked.
					Integer index = (Integer) v.getTag();
					Intent intent = new Intent(mContext, ViewPagerGalleryTitleTypeActivity.class);
					intent.putExtra("String_images", imagebuffer.toString());
					intent.putExtra("String_types", typebuffer.toString());
					intent.putExtra("int_index", index);
					startActivity(intent);	
				}
			});
	 	 	 
	 	 	 return img;
		}
	 	 
		
		/**
		 * Filled by ViewUtils.inject from item_dpdl and stored as the row view's tag, so recycled
		 * rows skip the lookups.
		 */
		class ViewHolder {
			@ViewInject(R.id.img_dpdl_portrait)
			ImageView imgPortrait; // 头像
			@ViewInject(R.id.txt_dpdl_username)
			TextView txtUsername; // 名称
			@ViewInject(R.id.txt_dpdl_typename)
			TextView txtTypename; // 类型
			@ViewInject(R.id.txt_dpdl_delete)
			TextView txtDelete; // 删除
			@ViewInject(R.id.txt_dpdl_more)
			TextView txtMore; // 更多
			@ViewInject(R.id.txt_dpdl_time)
			TextView txtTime; // 时间
			@ViewInject(R.id.txt_dpdl_startTime)
			TextView txtStartTime; // 开始时间
			@ViewInject(R.id.txt_dpdl_endTime)
			TextView txtEndTime; // 结束时间
			
			@ViewInject(R.id.txt_dpdl_itemGuige)
			TextView txtItemGuige; // 规格
			@ViewInject(R.id.txt_dpdl_itemPrice)
			TextView txtItemPrice; // 价格
			@ViewInject(R.id.txt_dpdl_itemComment)
			TextView txtItemComment; // 备注
			@ViewInject(R.id.ll_dpdl_picContainer)
			LinearLayout llPicContainer; // 图片容器
			@ViewInject(R.id.txt_dpdl_content)
			TextView txtContent; // 正文
			@ViewInject(R.id.ll_dpdl_timeView)
			View layoutTimeView;//竣工项目经理的时间
			@ViewInject(R.id.rl_dpdl_phonePriceView)
			View layoutPhonePriceView;//厂商，竣工验收物价：批发价、零售价	
			@ViewInject(R.id.img_dpdl_phone)
			ImageView imgPhone;//电话
		}
	}
}
