/*
 * Shows another user's profile page with two switchable tabs of fragments inside a pull-to-refresh
 * scroll view. From it the viewer can chat, send a friend request, grant or revoke two kinds of
 * access, or remove the friend. Of the BaseActivity hooks it overrides, initView builds both
 * fragments, and bodymethod requests the profile, which fillData writes into the views and into
 * three flags. The showLeft flag routes refresh and load-more to the visible fragment, and
 * children end the spinner through the EventBus tag "onChildFragmentLoadingFinish". The action
 * menu runs showPopup, then showComfrimPopup, then power4User, which share clickPopupItem to pick
 * the request to send and the flag to toggle.
 */
package cn.solrafen.application.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.fm.UserinfoFriendCircleFragment;
import cn.solrafen.application.activity.fm.WorksInUserinfoFragment;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.http.INetMethod.ICallback;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.NetworkEngine.NetMethodType;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.ObservableScrollView;
import cn.solrafen.application.ui.ObservableScrollView.ScrollViewListener;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout.Mode;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout.OnLoadListener;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout.OnRefreshListener;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import io.rong.imkit.RongIM;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 *	用户信息--订阅号
 */
@SuppressLint("ResourceAsColor")
public class UserInfoDingyuehaoActivity extends BaseActivity {
	@ViewInject(R.id.scroll_auh_scrollView)
	private ObservableScrollView scrollView;
	/**
	 * Last vertical offset reported by the scroll listener; onResume and both tab clicks scroll
	 * back to it so the header position survives a tab switch.
	 */
	private int scrollViewY;
	@ViewInject(R.id.swipe_container)
	private SwipeRefreshLayout mSwipeLayout;
	/**
	 * True while the works tab is shown; the refresh and load listeners read it to pick which
	 * fragment to call.
	 */
	private boolean showLeft = true;
	private UserinfoFriendCircleFragment friendCircleFragment;
	private WorksInUserinfoFragment worksInUserinfoFragment;
	private FragmentManager fragmentManager;

	/**
	 * Id of the profile being viewed, read from the "String_id" extra; sent as friendId or
	 * targetUid in every request here.
	 */
	private String intentUserID;
	/**
	 * Assigned only when getFriendInfo returns code 1; showPopup and both chat buttons read its
	 * nickname, so they need the profile to have loaded first.
	 */
	private AppUser appUser;
	/**
	 * These three flags are seeded from the profile in fillData and flipped by power4User on
	 * success; the first two choose the popup wording and progress text.
	 */
	boolean isHousePower;
	boolean isProgressPower;
	boolean isFriend;

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_user_info_dingyuehao);
		// Must follow setContentView, because injection looks up the annotated ids in the inflated
		// layout.
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		initTAG("UserInfoActivity");
		String title = getIntent().getStringExtra("String_title");

		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText(title);
	}

	@Override
	protected void initView() {
		intentUserID = getIntent().getStringExtra("String_id");

		// Both pull directions are enabled; setLoadNoFull(true) also allows pulling to load when
		// the content does not fill the screen.
		mSwipeLayout.setMode(Mode.BOTH);
		mSwipeLayout.setLoadNoFull(true);
		mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);
		mSwipeLayout.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (showLeft) {// 显示left数据
					// Refresh passes true and load-more passes false; the fragment decides what
					// each flag means.
					worksInUserinfoFragment.getDataFromServer(true);
				} else {
					friendCircleFragment.getDataFromServer(true);
				}
			}
		});
		mSwipeLayout.setOnLoadListener(new OnLoadListener() {
			@Override
			public void onLoad() {
				if (showLeft) {// 显示left数据
					worksInUserinfoFragment.getDataFromServer(false);
				} else {
					friendCircleFragment.getDataFromServer(false);
				}
			}
		});

		// Both fragments are built once for the same user; only the works fragment is attached
		// now, and the friend circle is added on the first right-tab click.
		worksInUserinfoFragment = new WorksInUserinfoFragment(intentUserID);
		friendCircleFragment = new UserinfoFriendCircleFragment(intentUserID, 1);

		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.replace(R.id.frame_auh_container, worksInUserinfoFragment);
		fragmentTransaction.commit();

		scrollView.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
				scrollViewY = y;
			}
		});
	}

	@Override
	protected void bodymethod() {
		typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_aui_sendMessage));
		typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_aui_sendHi));
		typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_aui_addFriend));

		// INVISIBLE rather than GONE keeps the block's measured size, which onWindowFocusChanged
		// copies, while hiding it until fillData has data.
		findViewById(R.id.rl_aui_block).setVisibility(View.INVISIBLE);
		getUserInfoFromServer();
	}

	/**
	 * The event does not say which gesture started loading, so both the refresh and load
	 * indicators are cleared whatever isFinish holds.
	 */
	@Subscriber(tag = "onChildFragmentLoadingFinish")
	private void onChildFragmentLoadingFinish(boolean isFinish) {
		mSwipeLayout.setRefreshing(false);
		mSwipeLayout.setLoading(false);
	}

	/**
	 * Posts uid and friendId; a return code of 1 shows a toast, and any other code is only logged.
	 */
	private void deleteFriend() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", "" + UserManager.getUserID(mSetting));
		params.put("friendId", intentUserID);

		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=deleteFriend", params, new ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					ToastUtil.showShort(mContext, "删除好友成功");
					break;
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_userinfo");
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e(TAG, "请求接口onError..Constant.NetURL.delete_friend");
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}

	private void getUserInfoFromServer() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", "" + UserManager.getUserID(mSetting));
		params.put("friendId", intentUserID);

		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=getFriendInfo", params, new ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					try {
						// The body is read twice: getReturnCode takes the code, then org.json
						// extracts the "user" string and fastjson maps it to AppUser. A parse
						// failure is only printed, so the profile block stays hidden.
						JSONObject jsStr = new JSONObject(jsonStr);
						String userStr = jsStr.getString("user");
						appUser = JSON.parseObject(userStr, AppUser.class);
						fillData(appUser);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_userinfo");
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e(TAG, "请求接口onError..Constant.NetURL.get_userinfo");
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}

	/**
	 * Shows avatar, nickname, type text and signature, reveals the block and bottom bar, and picks
	 * buttons and flags from the integer fields.
	 */
	private void fillData(AppUser user) {
		ImageView imgPortrait = (ImageView) findViewById(R.id.img_aui_portrait);
		imageLoader.displayImage(user.getAvatar(), imgPortrait, optionsPortrait);
		((TextView) findViewById(R.id.txt_aui_nickname)).setText(user.getNickname());
		((TextView) findViewById(R.id.txt_aui_typename)).setText(AppUser.getStringFromType2(user.getType()));
		((TextView) findViewById(R.id.txt_aui_signatureContent)).setText(user.getSignNote());

		findViewById(R.id.rl_aui_block).setVisibility(View.VISIBLE);
		// With isFriend 1 only "send message" remains; with 0 only "say hi" and "add friend"
		// remain; any other value leaves all three buttons visible.
		int isfriend = user.getIsFriend();// 是否为好友，0不是，1是
		if (isfriend == 1) {
			findViewById(R.id.btn_aui_sendHi).setVisibility(View.GONE);
			findViewById(R.id.btn_aui_addFriend).setVisibility(View.GONE);
		} else if (isfriend == 0) {
			findViewById(R.id.btn_aui_sendMessage).setVisibility(View.GONE);
		}
		findViewById(R.id.ll_aui_bottom).setVisibility(View.VISIBLE);

		// These read the appUser field rather than the user parameter; the only shown caller
		// passes that same object. The flags are only ever set to true here.
		if (appUser.getIsHousePowered() == 1) {
			isHousePower = true;
		}
		if (appUser.getIsProgressPowered() == 1) {
			isProgressPower = true;
		}
		if (appUser.getIsFriend() == 1) {
			isFriend = true;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Views have real sizes only after layout, so on gaining focus the background image and
		// second block are resized to match rl_aui_block's width and height, once per focus gain.
		if (hasFocus) {
			ImageView imgBackground;
			int height;
			int width;
			RelativeLayout.LayoutParams params;
			RelativeLayout layout;

			View block = findViewById(R.id.rl_aui_block);
			height = block.getHeight();
			width = block.getWidth();
			imgBackground = (ImageView) findViewById(R.id.img_aui_background);
			params = new RelativeLayout.LayoutParams(width, height);
			imgBackground.setLayoutParams(params);

			layout = (RelativeLayout) findViewById(R.id.rl_aui_block2);
			params = new RelativeLayout.LayoutParams(width, height);
			layout.setLayoutParams(params);
		}
	}

	@Override
	protected void onResume() {
		// Offsets below zero are clamped to 0 before scrolling.
		scrollView.smoothScrollTo(0, scrollViewY < 0 ? 0 : scrollViewY);
		super.onResume();
	}

	@OnClick(R.id.btn_auh_left)
	public void storeUpClick(View v) {
		// The works fragment is always attached from initView, so it is just shown; the friend
		// circle is hidden only if it has been added.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (friendCircleFragment.isAdded()) {
			fragmentTransaction.hide(friendCircleFragment);
		}
		fragmentTransaction.show(worksInUserinfoFragment);
		fragmentTransaction.commit();

		((Button) findViewById(R.id.btn_auh_left)).setTextColor(getResources().getColor(R.color.app_green));
		((Button) findViewById(R.id.btn_auh_right)).setTextColor(Color.parseColor("#FFFFFF"));
		showLeft = true;
		scrollView.smoothScrollTo(0, scrollViewY < 0 ? 0 : scrollViewY);
	}

	@OnClick(R.id.btn_auh_right)
	public void friendCircleClick(View v) {
		// The first click adds the friend circle into the shared container and later clicks only
		// show it, so each fragment keeps its loaded state between switches.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.hide(worksInUserinfoFragment);
		if (friendCircleFragment.isAdded()) {
			fragmentTransaction.show(friendCircleFragment);
		} else {
			fragmentTransaction.add(R.id.frame_auh_container, friendCircleFragment);
		}
		fragmentTransaction.commit();

		((Button) findViewById(R.id.btn_auh_left)).setTextColor(Color.parseColor("#FFFFFF"));
		((Button) findViewById(R.id.btn_auh_right)).setTextColor(getResources().getColor(R.color.app_green));
		showLeft = false;
		scrollView.smoothScrollTo(0, scrollViewY < 0 ? 0 : scrollViewY);
	}

	@OnClick(R.id.btn_aui_sendMessage)
	public void sendMessageClick(View v) {
		// Both chat buttons store ConversationType 1 in the app cache, then open a RongIM private
		// chat titled with the loaded nickname.
		MyApp.getInstance().setCache("ConversationType", 1);
		RongIM.getInstance().startPrivateChat(mContext, intentUserID, appUser.getNickname());
	}

	@OnClick(R.id.btn_aui_sendHi)
	public void sendHiClick(View v) {
		MyApp.getInstance().setCache("ConversationType", 1);
		RongIM.getInstance().startPrivateChat(mContext, intentUserID, appUser.getNickname());
	}

	@OnClick(R.id.btn_aui_addFriend)
	public void addFriendClick(View v) {
		// The progress dialog is closed in both callbacks, whatever return code comes back.
		CustomDialog.showProgressDialog(mContext, "正在发送验证消息，请稍等...");

		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", "" + UserManager.getUserID(mSetting));
		params.put("friendId", intentUserID);

		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=addFriend", params, new ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					ToastUtil.showShort(mContext, "好友申请已发送，请等待对方同意");
					break;
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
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
	 * String.format templates filled with the nickname; deleteFriendTitle has two %s, and
	 * showPopup fills both with the same nickname.
	 */
	String deleteFriendTitle = "你将删除联系人\"%s\"以及对应的聊天记录，并取消\"%s\"的相关授权，是否继续删除";
	String housePowerTitle = "授权户型资料后，\"%s\"将能看到您的户型资料，是否继续授权";
	String houseNoPowerTitle = "取消授权户型资料后，\"%s\"将不能查看到您的户型资料，是否继续取消授权";
	String progressPowerTitle = "授权工地管理后，\"%s\"将能查看以及管理您的工地资料，是否继续授权";
	String progressNoPowerTitle = "取消授权工地管理后，\"%s\"将不能查看以及管理您的工地资料，是否继续取消授权";
	/**
	 * Which menu item was chosen: 1 house access, 2 site access, 3 remove friend. power4User reads
	 * it both when building the request and when the response arrives.
	 */
	int clickPopupItem = 0;

	// 弹出更多操作
	protected void showPopup() {
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
		// Two items always, three when the user is a friend; the texts, colors and listeners
		// arrays share this length, so the third listener is created only when the third text
		// exists.
		int popupItemNumber = 2;
		if (appUser.getIsFriend() == 1) {// 对方为朋友时
			popupItemNumber += 1;
		}
		String[] itemTexts = new String[popupItemNumber];// 显示的内容
		if (isHousePower) {
			itemTexts[0] = "取消户型资料授权";
		} else {
			itemTexts[0] = "户型资料授权";
		}
		if (isProgressPower) {
			itemTexts[1] = "取消工地管理授权";
			isProgressPower = true;
		} else {
			itemTexts[1] = "工地管理授权";
		}
		if (popupItemNumber == 3) {
			itemTexts[2] = "解除好友关系";
		}

		int[] colors = new int[itemTexts.length];// 颜色
		for (int n = 0; n < itemTexts.length; n++) {
			// Each entry is a color resource id, not a resolved color value.
			colors[n] = R.color.app_txt_black_dark;
		}

		OnClickListener[] listeners = new OnClickListener[itemTexts.length];
		listeners[0] = new OnClickListener() {
			public void onClick(View v) {
				popupWindows.dismiss();
				clickPopupItem = 1;
				if (isHousePower) {
					showComfrimPopup(String.format(houseNoPowerTitle, appUser.getNickname()));
				} else {
					showComfrimPopup(String.format(housePowerTitle, appUser.getNickname()));
				}
			}
		};
		listeners[1] = new OnClickListener() {
			public void onClick(View v) {
				popupWindows.dismiss();
				clickPopupItem = 2;
				if (isProgressPower) {
					showComfrimPopup(String.format(progressNoPowerTitle, appUser.getNickname()));
				} else {
					showComfrimPopup(String.format(progressPowerTitle, appUser.getNickname()));
				}
			}
		};
		if (listeners.length == 3) {
			listeners[2] = new OnClickListener() {
				public void onClick(View v) {
					popupWindows.dismiss();
					clickPopupItem = 3;
					showComfrimPopup(String.format(deleteFriendTitle, appUser.getNickname(), appUser.getNickname()));
				}
			};
		}
		popupWindows.init(itemTexts, colors, listeners);

		popupWindows.show(findViewById(R.id.swipe_container));
	}

	private void showComfrimPopup(String title) {
		// Tapping the single confirm item runs power4User, which acts on the clickPopupItem set by
		// the menu tap that opened this sheet.
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);
		popupWindows.setTitle(title);

		String[] itemTexts = new String[1];// 显示的内容
		itemTexts[0] = "继续";

		int[] colors = new int[itemTexts.length];// 颜色
		colors[0] = R.color.app_decorate_red;

		OnClickListener[] listeners = new OnClickListener[itemTexts.length];
		listeners[0] = new OnClickListener() {
			public void onClick(View v) {
				popupWindows.dismiss();
				power4User();
			}
		};
		popupWindows.init(itemTexts, colors, listeners);

		popupWindows.show(findViewById(R.id.swipe_container));
	}

	// 授权
	private void power4User() {
		String url;
		Map<String, String> param = new HashMap<String, String>();
		// The progress text depends on the current flag: with isHousePower true it reads as
		// revoking, otherwise as granting.
		if (clickPopupItem == 1) {
			url = "http://appserver.example/?method=powerHouse";
			param.put("uid", "" + UserManager.getUserID(mSetting));
			param.put("targetUid", intentUserID);
			if (isHousePower) {
				CustomDialog.showProgressDialog(mContext, "正在取消授权...");
			} else {
				CustomDialog.showProgressDialog(mContext, "正在授权...");
			}
		} else if (clickPopupItem == 2) {
			url = "http://appserver.example/?method=powerProgress";
			param.put("uid", "" + UserManager.getUserID(mSetting));
			param.put("targetUid", intentUserID);
			if (isProgressPower) {
				CustomDialog.showProgressDialog(mContext, "正在取消授权...");
			} else {
				CustomDialog.showProgressDialog(mContext, "正在授权...");
			}
		} else {
			// Any value other than 1 or 2 takes this branch, which shows no progress dialog before
			// posting.
			url = "http://appserver.example/?method=deleteFriend";
			param.put("uid", "" + UserManager.getUserID(mSetting));
			param.put("friendId", intentUserID);
		}

		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetMethodType.Volley);
		instance.getData4VolleyPost(url, param, new ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					if (clickPopupItem == 1) {
						// Flags change only on return code 1, so a failure leaves the menu wording
						// unchanged. Example: isHousePower false becomes true here and the toast
						// reports the grant succeeded.
						isHousePower = isHousePower ? false : true;
						if (isHousePower) {
							ToastUtil.showShort(mContext, "授权成功");
						} else {
							ToastUtil.showShort(mContext, "取消授权成功");
						}
					} else if (clickPopupItem == 2) {
						isProgressPower = isProgressPower ? false : true;
						if (isProgressPower) {
							ToastUtil.showShort(mContext, "授权成功");
						} else {
							ToastUtil.showShort(mContext, "取消授权成功");
						}
					} else if (clickPopupItem == 3) {
						isFriend = isFriend ? false : true;
						// After a removal the user id is broadcast on "onDeleteFriendSuccess" and
						// the page closes.
						EventBus.getDefault().post(intentUserID, "onDeleteFriendSuccess");
						finish();
					}
					CustomDialog.closeProgressDialog();
					break;
				default:
					// Any other return code only logs and closes the dialog, leaving all flags as
					// they were.
					Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_userinfo");
					CustomDialog.closeProgressDialog();
				}
			}

			@Override
			public void onError(Exception e) {
				Log.e(TAG, "请求接口onError..Constant.NetURL.get_userinfo");
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}

}
