/*
 * Shows another user's profile screen. The intent extras give the title and the user ID, and a
 * friend-circle fragment fills the container. An event-bus subscriber receives the loaded AppUser
 * and uses it to set the bottom buttons and the authorization flags. For friends, a "more" header
 * action opens a three-row menu; tapping a row stores its index in clickPopupItem and opens a
 * one-button confirm popup. Confirming calls power4User, which picks the endpoint from that index
 * and, on success, flips the matching flag or, for deletion, posts onDeleteFriendSuccess and
 * finishes. The chat buttons read appUser's nickname, so they depend on fillData having run first.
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

@SuppressLint("ResourceAsColor")
public class UserInfoCommonActivity extends BaseActivity{
	private boolean showLeft=true;
	
	private FragmentManager fragmentManager;
	
	private UserinfoFriendCircleFragment userinfoFriendCircleFragment;
	private WorksInUserinfoFragment worksInUserinfoFragment;

	/**
	 * Profile user's ID from the "String_id" extra; it is sent as friendId or targetUid in every
	 * request here and is handed to the fragment.
	 */
	private String intentUserID;
	/**
	 * Assigned only in fillData, so it stays null until the tagged event arrives.
	 */
	private AppUser appUser;
	
	/**
	 * These start false and fillData only ever sets them to true. After a successful request they
	 * are flipped locally, so they track the state for the rest of this screen without reloading
	 * the user.
	 */
	boolean isFriend,isHousePower, isProgressPower;
	
	/**
	 * Confirm-popup title templates whose %s is filled with the nickname. The delete template has
	 * two placeholders, and both receive the same nickname.
	 */
	String deleteFriendTitle="你将删除联系人\"%s\"以及对应的聊天记录，并取消\"%s\"的相关授权，是否继续删除";
	String housePowerTitle="授权户型资料后，\"%s\"将能看到您的户型资料，是否继续授权";
	String houseNoPowerTitle="取消授权户型资料后，\"%s\"将不能查看到您的户型资料，是否继续取消授权";
	String progressPowerTitle="授权工地管理后，\"%s\"将能查看以及管理您的工地资料，是否继续授权";
	String progressNoPowerTitle="取消授权工地管理后，\"%s\"将不能查看以及管理您的工地资料，是否继续取消授权";
	
	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		// The layout must exist before ViewUtils.inject, which binds the @OnClick methods below to
		// buttons in it.
		setContentView(R.layout.ac_user_info_designer);
		
		ViewUtils.inject(this);
	}
	
	@Override
	protected void initHeadView() {
		initTAG("UserInfoActivity");
		// getStringExtra yields null for a missing extra, so a missing ID reaches the fragment and
		// the requests as null.
		String title = getIntent().getStringExtra("String_title");
		intentUserID = getIntent().getStringExtra("String_id");
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText(title);
	}
	
	@Override
	protected void initView() {
		// The fragment gets the shown user's ID and 3. It replaces whatever frame_auh_container
		// holds, so a fragment restored there after a recreate is not stacked under it.
		userinfoFriendCircleFragment=new UserinfoFriendCircleFragment(intentUserID,3);		
		
		fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.frame_auh_container, userinfoFriendCircleFragment);
        fragmentTransaction.commit();
	}
	
	@Override
	protected void bodymethod() {
		
		// Applies the base class's typeface to the three bottom buttons, whatever their later
		// visibility.
		typefaceManager.setTextViewTypeface((Button)findViewById(R.id.btn_aui_sendMessage));
		typefaceManager.setTextViewTypeface((Button)findViewById(R.id.btn_aui_sendHi));
		typefaceManager.setTextViewTypeface((Button)findViewById(R.id.btn_aui_addFriend));
	}
	
	/**
	 * 获取到用户信息之后，根据好友关系设置底部按钮，并记录授权状态
	 */
	@Subscriber(tag="getUserinfoSuccessInUserInfo")
	private void fillData(AppUser user){
		
		// Runs when an event tagged exactly "getUserinfoSuccessInUserInfo" is posted with an
		// AppUser. The user is kept so the chat buttons and popups can read its nickname.
		appUser=user;
		
		// 1 hides greet and add-friend and turns the right header text into the menu trigger; 0
		// hides send-message; any other value leaves all three buttons visible.
		int isfriend=user.getIsFriend();
		if (isfriend==1) {
			findViewById(R.id.btn_aui_sendHi).setVisibility(View.GONE);
			findViewById(R.id.btn_aui_addFriend).setVisibility(View.GONE);
			
			((TextView) findViewById(R.id.txt_head_right)).setText("更多");
			findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showPopup();
				}
			});
			
		}else if (isfriend==0) {

			findViewById(R.id.btn_aui_sendMessage).setVisibility(View.GONE);
			
		}
		
		// The bottom bar is made visible here, once the relationship is known.
		findViewById(R.id.ll_aui_bottom).setVisibility(View.VISIBLE);
		
		// A later event carrying 0 does not clear a flag that is already true.
		if (appUser.getIsHousePowered()==1) 
			isHousePower=true;
		if (appUser.getIsProgressPowered()==1) 
			isProgressPower=true;
		if (appUser.getIsFriend()==1) 
			isFriend=true;
		
	}
	
	//给TA发消息
	@OnClick(R.id.btn_aui_sendMessage)
	public void sendMessageClick(View v){
    	
    	// ConversationType is cached as 1 before RongIM opens a private chat with intentUserID,
    	// titled with the nickname.
    	MyApp.getInstance().setCache("ConversationType", 1);
    	RongIM.getInstance().startPrivateChat(mContext, intentUserID, appUser.getNickname());
    	
	}
	//打招呼
	@OnClick(R.id.btn_aui_sendHi)
	public void sendHiClick(View v){
    	
		// Greeting opens the same private chat as send-message; only which button is visible
		// differs with friendship.
		MyApp.getInstance().setCache("ConversationType", 1);
		RongIM.getInstance().startPrivateChat(mContext, intentUserID, appUser.getNickname());
		
	}
	//加为好友
	@OnClick(R.id.btn_aui_addFriend)
	public void addFriendClick(View v){
    	
		// The dialog is closed in both the success and error callbacks.
		CustomDialog.showProgressDialog(mContext,"正在发送验证消息，请稍等...");
		
		Map<String, String> params = new HashMap<String, String>();
 		params.put("uid", "" + UserManager.getUserID(mSetting));
 		params.put("friendId", intentUserID);
		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=addFriend", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				// Only return code 1 shows the "request sent" toast; any other code is just
				// logged.
				switch (getReturnCode(jsonStr)) {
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
	
	/**
	 * Index of the last menu row tapped: 0 house data, 1 site management, 2 remove friend. It is
	 * set before the confirm popup opens and read later by power4User and its callback.
	 */
	int  clickPopupItem = 0;
	protected void showPopup() {
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity,mContext);

		String[] strArr=null;
		int[] colors=null;
		View.OnClickListener[] listeners=null;
		if (isFriend) {
			int popupItemNumber=3;
			
			strArr=new String[popupItemNumber];
			colors=new int[popupItemNumber];
			listeners=new View.OnClickListener[popupItemNumber];
			// Row text and template follow the current flag. For example, with isHousePower true,
			// row 0 offers to revoke and confirms with houseNoPowerTitle; with it false, it offers
			// to grant with housePowerTitle.
			if (isHousePower) {
				strArr[0]="取消户型资料授权";
				listeners[0]=new View.OnClickListener() {
					public void onClick(View v) {
						clickPopupItem=0;
						// The menu is dismissed before the confirm popup opens, so only one popup
						// is shown at a time.
						popupWindows.dismiss();
						showComfrimPopup(String.format(houseNoPowerTitle, appUser.getNickname()));
					}
				};
			}else{
				strArr[0]="户型资料授权";
				listeners[0]=new View.OnClickListener() {
					public void onClick(View v) {
						clickPopupItem=0;
						popupWindows.dismiss();
						showComfrimPopup(String.format(housePowerTitle, appUser.getNickname()));
					}
				};
			}
			if (isProgressPower) {
				strArr[1]="取消工地管理授权";
				listeners[1]=new View.OnClickListener() {
					public void onClick(View v) {
						clickPopupItem=1;
						popupWindows.dismiss();
						showComfrimPopup(String.format(progressNoPowerTitle, appUser.getNickname()));
					}
				};
			}else{
				strArr[1]="工地管理授权";
				listeners[1]=new View.OnClickListener() {
					public void onClick(View v) {
						clickPopupItem=1;
						popupWindows.dismiss();
						showComfrimPopup(String.format(progressPowerTitle, appUser.getNickname()));
					}
				};
			}
			if (popupItemNumber==3) {
				strArr[2]="解除好友关系";
				listeners[2]=new View.OnClickListener() {
					public void onClick(View v) {
						clickPopupItem=2;
						popupWindows.dismiss();
						showComfrimPopup(String.format(deleteFriendTitle, appUser.getNickname(),appUser.getNickname()));
					}
				};
			}
			
		}
		
		// Every row gets the same dark text color.
		for (int i = 0; i < colors.length; i++) {
			colors[i]=R.color.app_txt_black_dark;
		}
		
		popupWindows.init(strArr, colors, listeners);
		popupWindows.show(findViewById(R.id.swipe_container));
		
	}
	/**
	 * The confirm popup shows the formatted question with a single red "continue" button.
	 * Confirming calls power4User, which acts on whatever clickPopupItem holds at that moment.
	 */
	private void showComfrimPopup(String title) {
		final PhotoPopupWindows popupWindows = new PhotoPopupWindows(thisActivity,mContext);
		popupWindows.setTitle(title);
		String[] strArr=new String[]{"继续"};
		int[] colors=new int[]{R.color.app_decorate_red};
		View.OnClickListener[] listeners=new  View.OnClickListener[]{new View.OnClickListener() {
			public void onClick(View v) {
				popupWindows.dismiss();
				power4User();
			}
		}};
		popupWindows.init(strArr, colors, listeners);
		popupWindows.show(findViewById(R.id.swipe_container));
	}
	
	/**
	 * Posts deleteFriend. On code 1 it flips isFriend, posts the user ID under
	 * onDeleteFriendSuccess so subscribers can drop the friend, and finishes the activity.
	 */
	private void deleteUser(){
		
		Map<String, String> params = new HashMap<String, String>();
 		String url = "http://appserver.example/?method=deleteFriend";
 		params.put("uid", "" + UserManager.getUserID(mSetting));
 		params.put("friendId", intentUserID);
		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost(url, params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				switch (getReturnCode(jsonStr)) {
				case 1:
					
					isFriend=!isFriend;
					EventBus.getDefault().post(intentUserID, "onDeleteFriendSuccess");
					
					finish();
					CustomDialog.closeProgressDialog();
					break;
				default:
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
	
	/**
	 * Builds the request from clickPopupItem: 0 powerHouse, 1 powerProgress, anything else
	 * deleteFriend keyed by friendId rather than targetUid. Grant and revoke send identical
	 * parameters; the current flag only chooses the progress text.
	 */
	private void power4User(){
		
		Map<String, String> params = new HashMap<String, String>();
 		String url;
 		
 		if (clickPopupItem==0) {
 			url = "http://appserver.example/?method=powerHouse";
 			params.put("uid", "" + UserManager.getUserID(mSetting));
	 		params.put("targetUid", intentUserID);
	 		
	 		if(isHousePower)
	 			CustomDialog.showProgressDialog(mContext,"正在取消授权...");
	 		else
	 			CustomDialog.showProgressDialog(mContext,"正在授权...");
		}else if (clickPopupItem==1) {
			url = "http://appserver.example/?method=powerProgress";
 			params.put("uid", "" + UserManager.getUserID(mSetting));
	 		params.put("targetUid", intentUserID);
	 		if(isProgressPower)
	 			CustomDialog.showProgressDialog(mContext,"正在取消授权...");
	 		else
	 			CustomDialog.showProgressDialog(mContext,"正在授权...");
		}else{
			url = "http://appserver.example/?method=deleteFriend";
			params.put("uid", "" + UserManager.getUserID(mSetting));
	 		params.put("friendId", intentUserID);
		}
		
		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost(url, params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				
				switch (getReturnCode(jsonStr)) {
				case 1:
					
					// clickPopupItem is read when the response arrives, not when the request was
					// sent. Example: isHousePower false, success → true and the "authorized"
					// toast, so the next menu shows the revoke row.
					if (clickPopupItem==0) {
			 			
			 			isHousePower=!isHousePower;
			 			
			 			if (isHousePower)
					 		ToastUtil.showShort(mContext, "授权成功");
			 			else
			 				ToastUtil.showShort(mContext, "取消授权成功");
			 			
					}else if (clickPopupItem==1) {
						
						isProgressPower=!isProgressPower;
						
						if (isProgressPower)
					 		ToastUtil.showShort(mContext, "授权成功");
			 			else
			 				ToastUtil.showShort(mContext, "取消授权成功");
						
					}else if (clickPopupItem==2) {
						
						// On deletion the flag flips, the ID is posted under
						// onDeleteFriendSuccess, and the screen closes.
						isFriend= !isFriend;
						EventBus.getDefault().post(intentUserID, "onDeleteFriendSuccess");
						
						finish();
						
					}
					
					// The dialog is closed on both the success and the error-code paths.
					CustomDialog.closeProgressDialog();
					break;
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_userinfo");
					CustomDialog.closeProgressDialog();
					break;
				}
				
			}//end onSuccess
			
			@Override
			public void onError(Exception e) {
				// On a network error the flags stay unchanged, so the menu keeps offering the
				// previous action.
				Log.e(TAG, "请求接口onError..Constant.NetURL.get_userinfo");
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
		
	} 
	
}
