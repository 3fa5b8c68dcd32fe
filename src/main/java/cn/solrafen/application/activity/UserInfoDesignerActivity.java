/*
 * Shows another user's profile page. It has two panes that share one container, a bottom row of
 * chat and friend buttons, and a "更多" menu for granting or revoking access and removing the
 * friend. initView reads the target user id from the intent and shows the works pane first. Tagged
 * event-bus messages then switch panes and deliver the fetched AppUser to fillData, which sets the
 * buttons and the access flags. The menu runs showPopup, then showComfrimPopup, then power4User,
 * which share clickPopupItem and the flags. appUser is used by the chat buttons and the menu, so
 * they expect fillData to have run first.
 */
package cn.solrafen.application.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.fm.UserinfoFriendCircleFragment;
import cn.solrafen.application.activity.fm.UserinfoWorksFragment;
import cn.solrafen.application.activity.fm.WorksInUserinfoFragment;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.PhotoPopupWindows;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import io.rong.imkit.RongIM;

import java.util.HashMap;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 模块――――用户相关
 * 
 */
@SuppressLint("ResourceAsColor")
public class UserInfoDesignerActivity extends BaseActivity {

	private WorksInUserinfoFragment worksInUserinfoFragment;
	/**
	 * The right-hand pane, created in initView but only attached to the container the first time
	 * showRightFragment runs.
	 */
	private UserinfoFriendCircleFragment userinfoFriendCircleFragment;
	/**
	 * The left-hand pane, placed in frame_auh_container by initView when the page opens.
	 */
	private UserinfoWorksFragment userinfoWorksFragment;

	private FragmentManager fragmentManager;
	/**
	 * True while the works pane is visible, so a repeated switch event for the pane already shown
	 * does nothing.
	 */
	private boolean showLeft = true;

	//传递过来的用户id
	private String intentUserID;
	
	//专家詳細信息
	private AppUser appUser;
	
	/**
	 * Filled from the fetched user in fillData and inverted in power4User only after the server
	 * returns code 1; they pick the menu labels and confirm texts.
	 */
	boolean isFriend, isHousePower, isProgressPower;

	// 操作不同时的提示框类型
	String deleteFriendTitle = "你将删除联系人\"%s\"以及对应的聊天记录，并取消\"%s\"的相关授权，是否继续删除";
	/**
	 * Each %s is filled with the user's nickname by String.format; deleteFriendTitle takes the
	 * nickname twice.
	 */
	String housePowerTitle = "授权户型资料后，\"%s\"将能看到您的户型资料，是否继续授权";
	String houseNoPowerTitle = "取消授权户型资料后，\"%s\"将不能查看到您的户型资料，是否继续取消授权";
	String progressPowerTitle = "授权工地管理后，\"%s\"将能查看以及管理您的工地资料，是否继续授权";
	String progressNoPowerTitle = "取消授权工地管理后，\"%s\"将不能查看以及管理您的工地资料，是否继续取消授权";

	// 具体操作哪一个popup的item
	int clickPopupItem = 0;

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_user_info_designer);
		// Binds the @OnClick methods below; it must follow setContentView so the button views
		// already exist.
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
		// This id is the target of the chat, add-friend, access and delete requests.
		intentUserID = getIntent().getStringExtra("String_id");

		userinfoWorksFragment = new UserinfoWorksFragment(intentUserID, 1);
		userinfoFriendCircleFragment = new UserinfoFriendCircleFragment(intentUserID, 1);

		fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Only the works pane is placed here; the friend-circle pane is added lazily on the first
		// switch.
		fragmentTransaction.replace(R.id.frame_auh_container, userinfoWorksFragment);
		fragmentTransaction.commit();

	}

	@Override
	protected void bodymethod() {
		typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_aui_sendMessage));
		typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_aui_sendHi));
		typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_aui_addFriend));
	}

	// 显示左侧按钮对应栏目
	@Subscriber(tag = "showLeftFragment")
	private void showLeftFragment(String string) {
		// Runs only while the right pane is showing, and hides it rather than removing it, so its
		// state is kept.
		if (!showLeft) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.hide(userinfoFriendCircleFragment);
			fragmentTransaction.show(userinfoWorksFragment);

			// Commits even after the activity state was saved, because these events can arrive at
			// any time; such a switch may not survive a restore.
			fragmentTransaction.commitAllowingStateLoss();

			showLeft = true;
		}
	}

	// 显示right按钮对应栏目
	@Subscriber(tag = "showRightFragment")
	private void showRightFragment(String string) {
		if (showLeft) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.hide(userinfoWorksFragment);

			// The first switch adds the fragment; later switches only show it again.
			if (userinfoFriendCircleFragment.isAdded()) {
				fragmentTransaction.show(userinfoFriendCircleFragment);
			} else {
				fragmentTransaction.add(R.id.frame_auh_container, userinfoFriendCircleFragment);
			}

			fragmentTransaction.commitAllowingStateLoss();

			showLeft = false;
		}
	}

	// 在fragment中請求回來信息
	@Subscriber(tag = "getUserinfoSuccessInUserInfo")
	private void fillData(AppUser user) {
		// Applies data only for the first user or a different uid, so a repeated event for the
		// same user does not reattach listeners or redo the layout.
		if(appUser == null || appUser.getUid() != user.getUid()){
			appUser = user;
			
			// 通知fragment,數據回來了
			userinfoFriendCircleFragment.setAppUser(appUser);
	
			// 判断选中状态
			int isfriend = user.getIsFriend();
			// A friend (1) loses the hi and add buttons and gets "更多" opening showPopup; a
			// non-friend (0) loses the send-message button. Any other value leaves all three
			// buttons.
			if (isfriend == 1) {// 自己的好友
				findViewById(R.id.btn_aui_sendHi).setVisibility(View.GONE);
				findViewById(R.id.btn_aui_addFriend).setVisibility(View.GONE);
				isFriend = true;
				((TextView) findViewById(R.id.txt_head_right)).setText("更多");
				findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						showPopup();
					}
				});
	
			} else if (isfriend == 0) {// 非自己的好友
				findViewById(R.id.btn_aui_sendMessage).setVisibility(View.GONE);
				((TextView) findViewById(R.id.txt_head_right)).setText("");
			}
	
			// The bottom button row appears only once user data has arrived.
			findViewById(R.id.ll_aui_bottom).setVisibility(View.VISIBLE);
	
			// These only ever set the flags to true; a value of 0 leaves a previous true in place.
			if (appUser.getIsHousePowered() == 1) {
				isHousePower = true;
			}
	
			if (appUser.getIsProgressPowered() == 1) {
				isProgressPower = true;
			}
		}
	}

	@OnClick(R.id.btn_aui_sendMessage)
	public void sendMessageClick(View v) {
		// Caches conversation type 1 before opening the private chat. The title comes from
		// appUser, so fillData must have run.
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

		// The progress dialog is closed in both onSuccess and onError.
		CustomDialog.showProgressDialog(mContext, "正在发送验证消息，请稍等...");

		// 组装后台参数
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", "" + UserManager.getUserID(mSetting));
		params.put("friendId", intentUserID);

		// 发送请求
		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=addFriend", params, new INetMethod.ICallback() {

			@Override
			public void onSuccess(String jsonStr) {
				// Only code 1 counts as success; any other code is just logged, with no message to
				// the user.
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					ToastUtil.showShort(mContext, "好友申请已发送，请等待对方同意");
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

	/***
	 * 点击"更多"弹出的操作popupwindow界面
	 */
	protected void showPopup() {
		// Two access items always, plus "解除好友关系" for a friend. Example: a friend with house access
		// granted gets ["取消户型资料授权", "工地管理授权", "解除好友关系"].
		int popupItemNumber = 2;
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);

		if (appUser.getIsFriend() == 1) { // 如果是自己的好友，则多一个"删除好友"的功能
			popupItemNumber++;
		}

		String[] strArr = new String[popupItemNumber];
		if (isHousePower) {
			strArr[0] = "取消户型资料授权";
		} else {
			strArr[0] = "户型资料授权";
		}
		if (isProgressPower) {
			strArr[1] = "取消工地管理授权";
			isProgressPower = true;
		} else {
			strArr[1] = "工地管理授权";
		}
		if (popupItemNumber == 3) {
			strArr[2] = "解除好友关系";
		}

		// One colour per label; the popup takes parallel arrays of labels, colours and listeners.
		int[] colors = new int[strArr.length];
		for (int i = 0; i < strArr.length; i++) {
			colors[i] = R.color.app_txt_black_dark;
		}

		View.OnClickListener[] listeners = new View.OnClickListener[strArr.length];
		listeners[0] = new View.OnClickListener() {
			public void onClick(View v) {
				popupWindows.dismiss();

				// The choice is stored before the confirm popup, because power4User reads it only
				// after "继续" is pressed.
				clickPopupItem = 1;

				if (isHousePower) {
					showComfrimPopup(String.format(houseNoPowerTitle, appUser.getNickname()));
				} else {
					showComfrimPopup(String.format(housePowerTitle, appUser.getNickname()));
				}
			}
		};
		listeners[1] = new View.OnClickListener() {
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
		// listeners has the same length as strArr, so a third listener exists only when the third
		// label does.
		if (listeners.length == 3) {
			listeners[2] = new View.OnClickListener() {
				public void onClick(View v) {
					popupWindows.dismiss();

					clickPopupItem = 3;

					showComfrimPopup(String.format(deleteFriendTitle, appUser.getNickname(), appUser.getNickname()));
				}
			};
		}

		popupWindows.init(strArr, colors, listeners);
		popupWindows.show(findViewById(R.id.swipe_container));
	}

	/**
	 * One-button confirm popup; only pressing "继续" sends the request. Closing it any other way
	 * sends nothing and leaves clickPopupItem as it was.
	 */
	private void showComfrimPopup(String title) {
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity, mContext);

		popupWindows.setTitle(title);

		// 初始化window
		String[] strArr = { "继续" };
		int[] colors = { R.color.app_decorate_red };
		View.OnClickListener[] listeners = { new View.OnClickListener() {
			public void onClick(View v) {
				popupWindows.dismiss();

				power4User();
			}
		} };
		popupWindows.init(strArr, colors, listeners);
		popupWindows.show(findViewById(R.id.swipe_container));

	}

	// 权限以及删除好友
	private void power4User() {
		// 组装后台参数
		String url = "";
		Map<String, String> params = new HashMap<String, String>();

		// Granting and revoking use the same endpoint and the same parameters; only the dialog
		// text depends on the current flag.
		if (clickPopupItem == 1) {
			url = "http://appserver.example/?method=powerHouse";
			params.put("uid", "" + UserManager.getUserID(mSetting));
			params.put("targetUid", intentUserID);
			if (isHousePower) {// 取消授权
				CustomDialog.showProgressDialog(mContext, "正在取消授权...");
			} else {// 授权
				CustomDialog.showProgressDialog(mContext, "正在授权...");
			}
		} else if (clickPopupItem == 2) {
			url = "http://appserver.example/?method=powerProgress";
			params.put("uid", "" + UserManager.getUserID(mSetting));
			params.put("targetUid", intentUserID);
			if (isProgressPower) {// 取消授权
				CustomDialog.showProgressDialog(mContext, "正在取消授权...");
			} else {// 授权
				CustomDialog.showProgressDialog(mContext, "正在授权...");
			}
		} else {
			// Any clickPopupItem other than 1 or 2 reaches this branch. It shows no progress
			// dialog, though the callbacks still close one.
			url = "http://appserver.example/?method=deleteFriend";

			params.put("uid", "" + UserManager.getUserID(mSetting));
			params.put("friendId", intentUserID);
		}

		// 发送请求
		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost(url, params, new INetMethod.ICallback() {

			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					if (clickPopupItem == 1) {
						// The flag is inverted only on success. Example: isHousePower false, code
						// 1, it becomes true, and "授权成功" is shown.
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
						
						// Posts the removed user's id under "onDeleteFriendSuccess" so that
						// subscribers can react, then closes this page.
						EventBus.getDefault().post(intentUserID, "onDeleteFriendSuccess");
						
						finish();
					}
					CustomDialog.closeProgressDialog();
					break;

				default:
					// On failure the flags stay as they were, so the menu labels still match the
					// last confirmed state.
					Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_userinfo");
					CustomDialog.closeProgressDialog();
					break;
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
