/*
 * Shows the user's collected posts in a swipe list, each with avatar, name, text, relative time
 * and a picture grid or single picture that opens a full-screen gallery. The first fetch runs
 * once, when the fragment becomes visible with an empty list. Pull-to-refresh replaces the list
 * and load-more appends to it. A long press offers sharing or un-collecting; un-collecting posts
 * to the server and removes the entry once it answers code 1. dataList is shared by the adapter
 * and the network callbacks, and each change to it is followed by notifyDataSetChanged.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.ViewPagerGalleryActivity;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.FriendCircle;
import cn.solrafen.application.helper.umengshare.CustomShareBoard;
import cn.solrafen.application.http.INetMethod.ICallback;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout.Mode;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout.OnLoadListener;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout.OnRefreshListener;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.PhotoPopupWindows;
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

@SuppressLint("ResourceAsColor") public class StoreUpDynamicFragment extends BaseFragment {
	@ViewInject(R.id.lv_fdnl_listView) private ListView listView;
	private MyAdapter adapter;

	@ViewInject(R.id.swipe_container) private SwipeRefreshLayout mSwipeLayout;

	final String TAG = "StoreUpDynamicFragment";
	/**
	 * Backing list for MyAdapter; it is mutated only in network callbacks, and each mutation is
	 * followed by adapter.notifyDataSetChanged().
	 */
	private List<FriendCircle> dataList = new ArrayList<FriendCircle>();
	private int page = 1;
	private View root;
	private int id;
	/**
	 * Set once the first visible-time fetch starts and never reset here, so later visibility
	 * changes skip the progress-dialog fetch even if the list is still empty.
	 */
	private boolean isRequest = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fm_store_dynamic, null);
		// Injection binds the @ViewInject fields, so it has to run before initView, which
		// dereferences mSwipeLayout and listView.
		ViewUtils.inject(this, root);

		initView();

		return root;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Three guards: the page is visible, nothing is loaded yet and no first request has been
		// made, so swiping back and forth does not refetch.
		if (getUserVisibleHint() && dataList.size() == 0 && !isRequest) {
			CustomDialog.showProgressDialog(getActivity());
			getDataFromServer(true);
			isRequest = true;
		}
	}

	private void initView() {
		mSwipeLayout.setMode(Mode.PULL_FROM_START);
		mSwipeLayout.setLoadNoFull(false);
		mSwipeLayout.setColor(android.R.color.holo_blue_bright,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		mSwipeLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh restores page 1 and pull-from-start mode, which also undoes the mode
				// switch made when load-more found nothing.
				page = 1;
				mSwipeLayout.setMode(Mode.PULL_FROM_START);
				getDataFromServer(true);
			}
		});

		mSwipeLayout.setOnLoadListener(new OnLoadListener() {
			@Override
			public void onLoad() {
				// page is advanced before the fetch, and false tells the callback to append rather
				// than clear.
				page++;
				getDataFromServer(false);
			}
		});

		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final PhotoPopupWindows popupWindows = new PhotoPopupWindows(
						getActivity(), getContext());
				popupWindows.init(new String[] { "分享", "取消收藏" },
						new int[] { R.color.app_txt_blue_dark,
								R.color.app_txt_blue_dark }, new OnClickListener[] {
								new OnClickListener() {
									public void onClick(View v) {
										popupWindows.dismiss();
										// position was captured at long-press time and is looked
										// up only when the share button is tapped.
										FriendCircle item = dataList.get(position);
										CustomShareBoard customShareBoard = new CustomShareBoard(
												getActivity());
										// The share image is the first entry of the
										// semicolon-separated small-image list.
										customShareBoard
												.setShareInfo("非常装", item.getContent(),
														item.getShareUrl(), item
																.getImgSmall().split(
																		";")[0]);
										customShareBoard.show();
									}
								}, new OnClickListener() {

									public void onClick(View v) {
										unstoreDynamic(position);
										popupWindows.dismiss();
									}
								} });
				popupWindows.show(listView);

				// Returning true consumes the long press so no ordinary item click follows it.
				return true;
			}
		});
	}

	private void getDataFromServer(final boolean isRefresh) {
		String postUrl = "http://appserver.example/?method=getCollectDynamicList";
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", UserManager.getUserID(mSetting) + "");
		// Page and PageNum are sent as fixed values on both refresh and load-more.
		params.put("Page", "0");
		params.put("PageNum", "1000");
		NetworkEngine networkEngine = NetworkEngine.getInstance(getActivity(),
				NetworkEngine.NetMethodType.Volley);
		networkEngine.getData4VolleyGet(postUrl, params, new ICallback() {
			public void onSuccess(String jsonStr) {
				try {
					int resultcode = parserJsonCode(jsonStr);
					switch (resultcode) {
					// Only code 1 touches the list; any other code falls through to the finally
					// block, which just closes the dialog and stops the indicators.
					case 1:
						List<FriendCircle> dataList_new = parserList(jsonStr,
								FriendCircle.class);
						Log.e(TAG, dataList_new.toString());
						// An empty result on refresh clears the list. An empty result on load-more
						// shows a toast and switches back to pull-from-start only, which turns off
						// loading from the end.
						if (isRefresh || (dataList_new != null && dataList_new.size() > 0)) {
							if (isRefresh)
								dataList.clear();
							dataList.addAll(dataList_new);
							adapter.notifyDataSetChanged();
						} else if (!isRefresh) {
							ToastUtil.showShort(getActivity(), "已无更多内容");
							mSwipeLayout.setMode(Mode.PULL_FROM_START);
						}
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					CustomDialog.closeProgressDialog();
					mSwipeLayout.setRefreshing(false);
					mSwipeLayout.setLoading(false);
				}
			}

			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
				mSwipeLayout.setRefreshing(false);
				mSwipeLayout.setLoading(false);
			}
		});

	}

	/**
	 * position is the index captured at long-press time. Every item with that entry's id is
	 * removed only after the server returns code 1.
	 */
	private void unstoreDynamic(final int position) {
		final FriendCircle friendCircle = dataList.get(position);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", UserManager.getUserID(mSetting) + "");
		params.put("dynamicId", friendCircle.getId() + "");

		NetworkEngine instance = NetworkEngine.getInstance(getActivity(),
				NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost(
				"http://appserver.example/?method=cancelCollectDynamic", params,
				new ICallback() {
					public void onSuccess(String jsonStr) {
						try {
							int resultcode = parserJsonCode(jsonStr);
							switch (resultcode) {
							case 1:
								// Iterating from the end lets remove(i) shift only entries already
								// checked; a forward loop would skip the element after each
								// removal.
								for (int i = dataList.size() - 1; i >= 0; i--) {
									if (dataList.get(i).getId() == friendCircle.getId()) {
										dataList.remove(i);
									}
								}
								ToastUtil.showShort(getContext(), "取消收藏成功");
								adapter.notifyDataSetChanged();
								break;
							// Any non-1 code leaves dataList unchanged and only reports failure.
							default:
								ToastUtil.showShort(getContext(), "取消收藏失败");
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					public void onError(Exception e) {
						e.printStackTrace();
						ToastUtil.showShort(getContext(), "取消收藏失败");
						// The indicators are reset here too, though an un-collect request never
						// starts them.
						mSwipeLayout.setRefreshing(false);
						mSwipeLayout.setLoading(false);
					}
				});
	}

	private class MyAdapter extends BaseAdapter {

		/**
		 * Screen width in pixels, read once when the adapter is built; all picture sizes below
		 * derive from it.
		 */
		int widthPixels;

		public MyAdapter() {

			DisplayMetrics dm = ADKDisplayUtil
					.getDisplayMetrics(getActivity().getApplicationContext());
			widthPixels = dm.widthPixels;
		}

		public int getCount() {
			return dataList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			ViewHolder holder;
			if (convertView == null) {
				view = View.inflate(getActivity(),
						R.layout.item_friend_circle_store, null);
				holder = new ViewHolder();
				ViewUtils.inject(holder, view);
				view.setTag(holder);

				// Typefaces are applied only to freshly inflated rows, since a recycled row keeps
				// the ones set on it earlier.
				typefaceManager.setTextViewTypeface(holder.txtContent);
				typefaceManager.setTextViewTypeface(holder.txtTime);
				typefaceManager.setTextViewTypeface(holder.txtUsername);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			final FriendCircle friendCircle = dataList.get(position);
			holder.txtUsername.setText(friendCircle.getNickname());
			imageLoader.displayImage(friendCircle.getAvatar(),
					holder.imgPortrait, optionsPortrait);
			// A new listener is set on every bind so a recycled row opens the profile of the post
			// it now shows, using the activity class chosen by user type.
			holder.imgPortrait.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Class<?> userClass = UserManager
							.jumpUserInfo(friendCircle.getUser_type());
					Intent intent = new Intent(getActivity(), userClass);
					intent.putExtra("String_id", friendCircle.getUid() + "");
					intent.putExtra("String_title", friendCircle.getNickname());
					startActivity(intent);
				}
			});
			holder.txtContent.setText(friendCircle.getContent());
			long effectTime = friendCircle.getEffectTime();
			long strToLong = effectTime * 1000;
			// If friendlyTime throws, txtTime is not updated, so a recycled row keeps its previous
			// time text.
			try {
				String friendlyTime = TimeUtil.friendlyTime(strToLong);
				holder.txtTime.setText(friendlyTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			String imgSmall = friendCircle.getImgSmall();
			String imgBig = friendCircle.getImgBig();
			// Clearing the container matters for recycled rows, which would otherwise still show
			// the last post's pictures.
			if (imgSmall.equals("")) {
				holder.picContainer.removeAllViews();
			} else {
				createPicInLinearLayout(holder.picContainer,
						imgSmall.split(";"), imgBig.split(";"));
			}

			return view;
		}

		private void createPicInLinearLayout(LinearLayout picContainer,
				String[] pics, final String[] bigPics) {
			picContainer.removeAllViews();
			// Grid cells are a fifth of the screen width, e.g. 1080 px gives 216 px squares.
			final int baseImgViewWidth = widthPixels / 5;

			if (pics.length == 1) {
				LinearLayout linearLayout = new LinearLayout(getActivity());
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

				final ImageView imageView = new ImageView(getActivity());
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
				// Tag 0 is the gallery start index for the single picture.
				imageView.setTag(0);
				linearLayout.addView(imageView);
				picContainer.addView(linearLayout);

				imageLoader.displayImage(pics[0], imageView,
						new ImageLoadingListener() {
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
								int width = loadedImage.getWidth();
								int height = loadedImage.getHeight();
								float scaleWidth = baseImgViewWidth * 2;
								float scaleHeight = ((float) height * scaleWidth)
										/ (float) width;
								// Only orientation decides the size: wider than tall gives
								// widthPixels/2 by widthPixels/3 (540 by 360 on a 1080 px screen);
								// a square or taller bitmap gives 360 by 540.
								if (width > height) {
									scaleWidth = widthPixels / 2;
									scaleHeight = widthPixels / 3;
								} else {
									scaleWidth = widthPixels / 3;
									scaleHeight = widthPixels / 2;
								}
								ImageView imageView = (ImageView) view;
								LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
										(int) scaleWidth, (int) scaleHeight);
								imageView.setLayoutParams(imgParams);
								imageView.setImageBitmap(loadedImage);
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view) {
							}
						});
				imageView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// Joins every big-image URL with a trailing comma, e.g. "a,b,", and sends
						// the tapped view's tag as the start index, which relies on bigPics being
						// in the same order as pics.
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
				final int picNumber = pics.length;
				// Ceiling division into rows of three: 5 pictures give 5/3 = 1 plus 1 for the
				// remainder, so 2 rows.
				int row = picNumber / 3 + (picNumber % 3 > 0 ? 1 : 0);
				for (int i = 0; i < row; i++) {
					LinearLayout linearLayout = new LinearLayout(getActivity());
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout
							.setLayoutParams(new LinearLayout.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT));
					// A row holds three pictures unless fewer remain: for 5 pictures, row 0 gets 3
					// and row 1 gets 5 - 3 = 2.
					int column = pics.length - i * 3 > 3 ? 3
							: pics.length - i * 3;
					for (int j = 0; j < column; j++) {
						final ImageView imageView = new ImageView(getActivity());
						LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
								baseImgViewWidth, baseImgViewWidth);
						// setMargins takes pixels, so spacing does not scale with screen density.
						imgParams.setMargins(3, 6, 3, 0);
						imageView.setLayoutParams(imgParams);
						imageView.setBackgroundColor(Color.parseColor("#EEEEEE"));
						imageView.setScaleType(ScaleType.CENTER_CROP);
						// The tag is the picture's overall index (row * 3 + column), e.g. row 1,
						// column 1 is index 4, and it becomes the gallery start index on tap.
						imageView.setTag(i * 3 + j);
						imageView.setOnClickListener(new OnClickListener() {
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
						imageLoader.displayImage(pics[i * 3 + j], imageView);
						linearLayout.addView(imageView);
					}
					picContainer.addView(linearLayout);
				}
			}
		}

		class ViewHolder {
			@ViewInject(R.id.img_ifc_portrait) ImageView imgPortrait;
			@ViewInject(R.id.txt_ifc_username) TextView txtUsername;
			@ViewInject(R.id.txt_ifc_content) TextView txtContent;
			@ViewInject(R.id.txt_ifc_time) TextView txtTime;
			@ViewInject(R.id.ll_ifc_gridView) LinearLayout picContainer;
		}
	}
}
