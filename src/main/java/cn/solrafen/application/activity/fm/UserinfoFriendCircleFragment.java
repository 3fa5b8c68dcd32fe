/*
 * Shows one user's friend-circle posts as a paged list with pull-down refresh and pull-up load,
 * under a header that holds the user's profile and tab buttons. onCreateView injects the views,
 * sets up the swipe layout, header and adapter, and then, if the fragment is visible, requests the
 * first page and the profile. Pull-down refresh, pull-up load and onCreateView all go through
 * getDataFromServer, which shares the page counter and dataList with MyAdapter. MyAdapter renders
 * each FriendCircle row and builds its thumbnail grid at runtime. EventBus posts tell other
 * components when loading ends, when the profile arrives and when the left tab is tapped.
 */
package cn.solrafen.application.activity.fm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.ViewPagerGalleryActivity;
import cn.solrafen.application.base.UserInfoBaseFragment;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.FriendCircle;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.TimeUtil;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.simple.eventbus.EventBus;

/**
 * 用户个人主页，显示用户头像，“作品”“文章”“朋友圈”的切换按钮，和可上下刷新的listview
 * 
 */
@SuppressLint("ResourceAsColor")
public class UserinfoFriendCircleFragment extends UserInfoBaseFragment {
	private static final String TAG = "UserFriendCircle";
	@ViewInject(R.id.swipe_container)
	private SwipeRefreshLayout mSwipeLayout;
	@ViewInject(R.id.lv_fufc)
	private ListView listView;
	/**
	 * Backing list for MyAdapter. A refresh clears it and puts deduplicated results at the head, a
	 * load appends to its end, and every change is followed by notifyDataSetChanged.
	 */
	private List<FriendCircle> dataList = new ArrayList<FriendCircle>();
	private MyAdapter adapter;
	private View headView;
	/**
	 * Page index sent as the "Page" parameter. A refresh resets it to 0, a load raises it before
	 * the request, and a failed load lowers it again so the next pull asks for the same page.
	 */
	private int page = 0;
	private String userID;
	private AppUser appUser;
	/**
	 * Value 1 or 2 picks which pair of tab buttons the header colours and wires. Any other value
	 * leaves the buttons as hideLeftRightView set them.
	 */
	private int headViewType;

	/**
	 * With this constructor, userID stays null and headViewType stays 0, so no tab pair is wired.
	 */
	public UserinfoFriendCircleFragment() {
		super();
	}

	@SuppressLint("ValidFragment")
	public UserinfoFriendCircleFragment(String userID, int headViewType) {
		super();
		// 把userID传进fragment中
		this.userID = userID;
		this.headViewType = headViewType;
	}

	/**
	 * Must be called before onCreateView for the header to be filled locally. If it is not,
	 * onCreateView fetches the profile from the server.
	 */
	public void setAppUser(AppUser appUser) {
		this.appUser = appUser;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fm_user_friend_circle, null);
		ViewUtils.inject(this, view);
		initView();
		// Data and profile are requested only if the fragment is visible when its view is created.
		// Otherwise nothing is fetched here.
		if (getUserVisibleHint()) {
			CustomDialog.showProgressDialog(getActivity(), "正在加载");
			getDataFromServer(true);
			if (appUser == null) {
				getAppUserInfo();
			} else {
				fillHeadData(appUser, headView);
			}
		}
		return view;
	}

	/**
	 * On success the header is filled and the user is posted under "getUserinfoSuccessInUserInfo"
	 * so other components can reuse it. On error the trace is printed and the header stays
	 * unfilled.
	 */
	private void getAppUserInfo() {
		getUserInfoFromServer(getActivity(), userID,
				new OnGetUserInfoSuccessListener() {

					@Override
					public void OnGetUserInfoSuccess(AppUser appUser) {
						fillHeadData(appUser, headView);

						EventBus.getDefault().post(appUser, "getUserinfoSuccessInUserInfo");
					}

					@Override
					public void OnGetUserInfoError(Exception e) {
						e.printStackTrace();
					}
				});
	}

	private void initView() {
		// 设置加载方向
		mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
		// 设置不满一页是否可以上拉加载
		mSwipeLayout.setLoadNoFull(false);
		// 设置下拉动画颜色
		mSwipeLayout.setColor(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);
		mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				page = 1;
				// Restores pull-up loading, which getDataFromServer turns off when a load returns
				// no items.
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
		// The header is added before setAdapter, which older ListView versions require for header
		// views.
		initHeadView();
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
	}

	private void initHeadView() {
		headView = View.inflate(getActivity(), R.layout.part_user_info_head,
				null);
		hideLeftRightView(headView, headViewType);
		listView.addHeaderView(headView);
		// The left button text is white and the right one is app green, marking the right tab as
		// current. Tapping the left button posts "showLeftFragment" so another component can
		// switch tabs.
		if (headViewType == 1) {
			Button left = (Button) headView.findViewById(R.id.btn_auh_works);
			Button right = (Button) headView
					.findViewById(R.id.btn_auh_friendcircle1);
			left.setTextColor(Color.parseColor("#ffffff"));
			right.setTextColor(getResources().getColor(R.color.app_green));
			left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventBus.getDefault().post("aaa", "showLeftFragment");
				}
			});
		} else if (headViewType == 2) {
			Button left = (Button) headView.findViewById(R.id.btn_auh_article1);
			Button right = (Button) headView
					.findViewById(R.id.btn_auh_friendcircle2);
			left.setTextColor(Color.parseColor("#ffffff"));
			right.setTextColor(getResources().getColor(R.color.app_green));
			left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EventBus.getDefault().post("aaa", "showLeftFragment");
				}
			});
		}
	}

	/**
	 * isRefresh true starts over from page 0 with an emptied list. False asks for the next page.
	 * Both paths end by closing the progress dialog, stopping both swipe spinners and posting
	 * "onChildFragmentLoadingFinish".
	 */
	public void getDataFromServer(final boolean isRefresh) {
		if (isRefresh) {
			page = 0;
			dataList.clear();
			adapter.notifyDataSetChanged();
		} else {
			page++;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", userID);
		params.put("Page", "" + page);
		NetworkEngine instance = NetworkEngine.getInstance(getActivity(),
				NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost(
				"http://appserver.example/?method=getUserDynamicList", params,
				new INetMethod.ICallback() {
					@Override
					public void onSuccess(String jsonStr) {
						try {
							// A code of 1 means success. Any other code is only logged, and the
							// list is left unchanged.
							int code = parserJsonCode(jsonStr);
							switch (code) {
							case 1:// 请求成功，code码为1
								List<FriendCircle> list = parserList(jsonStr,
										FriendCircle.class);
								Log.e(TAG, list.toString());
								// If a load comes back empty, a toast is shown and the mode drops
								// to PULL_FROM_START. This stops further loads until a refresh
								// sets BOTH again.
								if (list != null && list.size() > 0) {
									if (isRefresh) {// 下拉刷新
										// Refresh results are filtered against items already held
										// and then put before them, so the newest stay on top.
										List<FriendCircle> newList = getNewData(list);
										dataList.addAll(0, newList);
									} else {// 上拉加载
										dataList.addAll(list);
									}
									adapter.notifyDataSetChanged();
								} else {
									if (!isRefresh) {
										ToastUtil.showShort(getActivity(),
												"已无更多内容");
										mSwipeLayout
												.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
									}
								}
								break;
							default:
								Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						} finally {
							// The finally block runs for code 1, for any other code and for a
							// JSONException. The dialog and spinners are therefore always reset
							// once a response arrives.
							CustomDialog.closeProgressDialog();
							EventBus.getDefault().post(true,
									"onChildFragmentLoadingFinish");
							mSwipeLayout.setRefreshing(false);
							mSwipeLayout.setLoading(false);
						}
					}

					@Override
					public void onError(Exception e) {
						e.printStackTrace();
						// Undoes the increment made for this load so the page is not skipped.
						if (!isRefresh) page--;
						CustomDialog.closeProgressDialog();
						EventBus.getDefault().post(true,
								"onChildFragmentLoadingFinish");
						mSwipeLayout.setRefreshing(false);
						mSwipeLayout.setLoading(false);
					}

					/**
					 * 去除集合中和本地集合相同的元素
					 */
					private List<FriendCircle> getNewData(
							List<FriendCircle> list) {
						// Keeps only incoming items whose id matches no stored item, comparing ids
						// with ==. For example, incoming ids 7, 6, 5 against stored 6, 5 return
						// [7]. The check compares every incoming item with every stored item.
						List<FriendCircle> l = new ArrayList<FriendCircle>();
						for (int i = 0; i < list.size(); i++) {
							boolean isNew = true;
							FriendCircle newItem = list.get(i);
							for (int j = 0; j < dataList.size(); j++) {
								FriendCircle oldItem = dataList.get(j);
								if (newItem.getId() == oldItem.getId()) {
									isNew = false;
									break;
								}
							}
							if (isNew) {
								l.add(newItem);
							}
						}
						return l;
					}
				});
	}

	private class MyAdapter extends BaseAdapter {
		/**
		 * Screen width in pixels, read once. All thumbnail sizes are derived from it.
		 */
		int widthPixels;

		public MyAdapter() {
			DisplayMetrics dm = ADKDisplayUtil
					.getDisplayMetrics(getActivity().getApplicationContext());
			widthPixels = dm.widthPixels;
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

		/**
		 * Recycles convertView through the ViewHolder kept in its tag. Typefaces are set only on
		 * fresh inflation, because a reused view keeps them.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			if (convertView == null) {
				view = View.inflate(getActivity(),
						R.layout.item_friend_circle_in_userinfo, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view);
				view.setTag(holder);
				typefaceManager.setTextViewTypeface(holder.txtContent);
				typefaceManager.setTextViewTypeface(holder.txtTime);
				typefaceManager.setTextViewTypeface(holder.txtUsername);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			FriendCircle friendCircle = dataList.get(position);
			holder.txtUsername.setText(friendCircle.getNickname());
			imageLoader.displayImage(friendCircle.getAvatar(),
					holder.imgPortrait, optionsPortrait);
			holder.txtContent.setText(friendCircle.getContent());
			// The server time is in seconds, and TimeUtil gets milliseconds; 1,000 s becomes
			// 1,000,000 ms.
			long effectTime = friendCircle.getEffectTime() * 1000L;
			try {
				String friendlyTime = TimeUtil.friendlyTime(effectTime);
				holder.txtTime.setText(friendlyTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			final String imgSmall = friendCircle.getImgSmall();
			final String imgBig = friendCircle.getImgBig();
			// imgSmall and imgBig hold URLs separated by ";". When imgSmall is empty, the
			// container is still cleared, because a recycled row may hold another post's pictures.
			if (imgSmall.equals("")) {
				holder.picContainer.removeAllViews();
			} else {
				createPicInLinearLayout(holder.picContainer,
						imgSmall.split(";"), imgBig.split(";"));
			}
			return view;
		}

		/**
		 * Rebuilds the picture area from scratch on each bind. One picture gets an image view
		 * sized from its bitmap. More than one are laid out in rows of up to three square cells.
		 */
		private void createPicInLinearLayout(LinearLayout picContainer,
				final String[] pics, final String[] bigPics) {
			picContainer.removeAllViews();
			// One fifth of the screen; a 1080 px wide screen gives 216 px square cells.
			final int baseImgViewWidth = widthPixels / 5;
			if (pics.length == 1) {
				LinearLayout linearLayout = new LinearLayout(getActivity());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				final ImageView imageView = new ImageView(getActivity());
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Tag 0 is the gallery start index for the single picture.
				imageView.setTag(0);
				linearLayout.addView(imageView);
				picContainer.addView(linearLayout);
				imageLoader.displayImage(pics[0], imageView,
						optionsLandscape, new ImageLoadingListener() {

							@Override
							public void onLoadingStarted(String imageUri,
									View view) {
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason) {
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage) {
								int bitmapWidth = loadedImage.getWidth();
								int bitmapHeight = loadedImage.getHeight();
								float w = (float) (baseImgViewWidth * 2);
								float h = (float) (bitmapHeight * w / bitmapWidth);
								// Size depends only on orientation. On a 1080 px screen, a
								// landscape bitmap gets 540×360, and a portrait or square one gets
								// 360×540.
								if (bitmapWidth > bitmapHeight) {
									w = widthPixels / 2;
									h = widthPixels / 3;
								} else {
									w = widthPixels / 3;
									h = widthPixels / 2;
								}
								ImageView imageView = (ImageView) view;
								LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams((int) w, (int) h);
								imageView.setLayoutParams(imgParams);
								imageView.setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Joins every big URL with a trailing comma, so "a" and "b" become "a,b,".
						// The result goes to the gallery together with the tapped picture's index.
						StringBuffer sb = new StringBuffer();
						for (int i = 0; i < bigPics.length; i++) {
							sb.append(bigPics[i]).append(",");
						}
						Integer tag = (Integer) imageView.getTag();
						Intent intent = new Intent(getActivity(),
								ViewPagerGalleryActivity.class);
						intent.putExtra("String_images", sb.toString());
						intent.putExtra("int_index", tag);
						startActivity(intent);
					}
				});
			} else {
				int picNumber = pics.length;
				// Rounds up the division by three; 5 pictures give 1 + 1 = 2 rows, and 6 give
				// exactly 2.
				int row = picNumber / 3 + (picNumber % 3 > 0 ? 1 : 0);
				for (int i = 0; i < row; i++) {
					LinearLayout linearLayout = new LinearLayout(getActivity());
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					int column;
					// Full rows get 3 cells, and the last row gets what remains; with 5 pictures,
					// row 1 gets 5 − 3 = 2.
					if (pics.length - i * 3 > 3) {
						column = 3;
					} else {
						column = pics.length - i * 3;
					}
					for (int j = 0; j < column; j++) {
						final ImageView imageView = new ImageView(
								getActivity());
						LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
								baseImgViewWidth, baseImgViewWidth);
						// Margins are raw pixels, not dp, so spacing varies with screen density.
						imgParams.setMargins(3, 6, 3, 0);
						imageView.setLayoutParams(imgParams);
						imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						// The tag is the picture's flat index (row × 3 + column). It is sent as
						// the gallery start position, so it must match the order of the bigPics
						// entries.
						imageView.setTag(i * 3 + j);
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								StringBuffer sb = new StringBuffer();
								for (int i = 0; i < bigPics.length; i++) {
									sb.append(bigPics[i]).append(",");
								}
								Integer tag = (Integer) imageView.getTag();
								Intent intent = new Intent(getActivity(),
										ViewPagerGalleryActivity.class);
								intent.putExtra("String_images", sb.toString());
								intent.putExtra("int_index", tag);
								startActivity(intent);
							}
						});
						imageLoader.displayImage(pics[i * 3 + j], imageView,
								optionsLandscape);
						linearLayout.addView(imageView);
					}
					picContainer.addView(linearLayout);
				}
			}
		}

		/**
		 * Each field is bound by ViewUtils.inject from the row layout's view ids.
		 */
		class ViewHolder {
			@ViewInject(R.id.img_ifc_portrait)
			private ImageView imgPortrait;
			@ViewInject(R.id.txt_ifc_username)
			private TextView txtUsername;
			@ViewInject(R.id.txt_ifc_content)
			private TextView txtContent;
			@ViewInject(R.id.ll_ifc_gridView)
			private LinearLayout picContainer;
			@ViewInject(R.id.txt_ifc_time)
			private TextView txtTime;
		}
	}
}
