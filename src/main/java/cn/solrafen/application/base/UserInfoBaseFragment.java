/*
 * Base for user profile header fragments. getUserInfoFromServer posts the current user id and a
 * friend id. On ReturnCode 1 it parses the user, saves it to the local user database, broadcasts
 * it on EventBus and hands it to the listener. fillHeadData, calculateHeadViewHeight and
 * hideLeftRightView then fill, size and switch parts of the header view. They use imageLoader and
 * typefaceManager, so onCreate must have run first.
 */
package cn.solrafen.application.base;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.rongim.db.AppUserHelper;
import cn.solrafen.application.rongim.db.DBHelper;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class UserInfoBaseFragment extends BaseFragment {

	private static final String TAG = "UserInfoBaseFragment";

	protected void getUserInfoFromServer(final Context mContext,
			String keyFriendId, final OnGetUserInfoSuccessListener listener) {
		// The uid comes from mSetting, which BaseFragment.onCreate sets, so this must run after
		// it; the friend id is sent as given.
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("uid", "" + UserManager.getUserID(mSetting));
		requestParams.put("friendId", keyFriendId);

		NetworkEngine nwe = NetworkEngine.getInstance(mContext,
				NetworkEngine.NetMethodType.Xutils);
		String url = "http://appserver.example/?method=getFriendInfo";
		nwe.getData4XutilPost(url, requestParams,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String jsonStr = responseInfo.result;
						// Only ReturnCode 1 leads anywhere. For any other code, or a JSON error,
						// neither the event nor the listener fires, and the caller gets no reply.
						int returnCode = getReturnCode(jsonStr);
						try {
							if (returnCode == 1) {
								JSONObject jsonObj = new JSONObject(jsonStr);
								String userStr = jsonObj.getString("user");
								AppUser appUser = JSON.parseObject(userStr, AppUser.class);
								// 建立用户数据库连接
								AppUserHelper userHelper = DBHelper.getInstance(mContext).getUserHelper();

								// 下载到的用户信息统一保存到用户数据库
								try {
									userHelper.insertItem(appUser);// 保存起来
								} catch (DbException e) {
									e.printStackTrace();

									// 自己补偿一次
									userHelper.onSaveAppuserError(appUser);

								}
								// Subscribers must use exactly the tag
								// getUserinfoSuccessInUserInfo, or none of them receives the user.
								EventBus.getDefault().post(appUser, "getUserinfoSuccessInUserInfo");
								listener.OnGetUserInfoSuccess(appUser);
								return;

							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						error.printStackTrace();
						// Network failures reach the listener as OnGetUserInfoError, carrying the
						// HttpException.
						listener.OnGetUserInfoError(error);
					}
				});

	}

	/**
	 * Expects headview to contain the avatar, nickname, type and signature views. The avatar loads
	 * with imageLoader's default options, not the presets from BaseFragment.
	 */
	protected void fillHeadData(final AppUser appUser, View headview) {
		// ----------------设置头像----------------------
		ImageView img_aui_portrait = (ImageView) headview
				.findViewById(R.id.img_aui_portrait);
		
		imageLoader.displayImage(appUser.getAvatar(), img_aui_portrait);
		// ----------设置昵称------------------
		TextView txt_aui_nickname = (TextView) headview
				.findViewById(R.id.txt_aui_nickname);
		txt_aui_nickname.setText(appUser.getNickname());
		// ----------设置用户类型----------------------
		TextView txt_aui_typename = (TextView) headview
				.findViewById(R.id.txt_aui_typename);
		// The numeric type is turned into display text by AppUser.getStringFromType2.
		txt_aui_typename.setText(AppUser.getStringFromType2(appUser.getType()));
		// ----------设置签名----------------------
		TextView txt_aui_signatureContent = (TextView) headview
				.findViewById(R.id.txt_aui_signatureContent);
		txt_aui_signatureContent.setText(appUser.getSignNote());
		// -----------设置字体类型---------------------
		typefaceManager.setTextViewTypeface((TextView) headview
				.findViewById(R.id.txt_aui_nickname));
		typefaceManager.setTextViewTypeface((TextView) headview
				.findViewById(R.id.txt_aui_typename));
		typefaceManager
				.setTextViewTypeface((TextView) headview
						.findViewById(R.id.txt_aui_signatureContent));
	}

	/**
	 * Copies the measured size of rl_aui_block to the background image and the second block; a
	 * 1080x600 block makes both 1080x600. Sizes read 0 until layout has run, so call this after
	 * the header is laid out.
	 */
	protected void calculateHeadViewHeight(View headview) {
		View rl_aui_block = headview.findViewById(R.id.rl_aui_block);
		int height = rl_aui_block.getHeight();
		int width = rl_aui_block.getWidth();

		ImageView img_aui_background = (ImageView) headview
				.findViewById(R.id.img_aui_background);
		// New RelativeLayout params replace the old ones entirely, so any layout rules these views
		// had from XML are not kept.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
		img_aui_background.setLayoutParams(lp);

		RelativeLayout rl_aui_block2 = (RelativeLayout) headview
				.findViewById(R.id.rl_aui_block2);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(width, height);
		rl_aui_block2.setLayoutParams(lp2);
	}

	/**
	 * Type 1 shows the designer view, 2 the zimeiti view, 3 the common view and 4 the dingyuehao
	 * view. Any other value leaves visibility as it was.
	 */
	protected void hideLeftRightView(View headview, int type) {
		if (type == 1) {
			headview.findViewById(R.id.view_auh_designerShow).setVisibility(
					View.VISIBLE);
			headview.findViewById(R.id.view_auh_zimeitiShow).setVisibility(
					View.GONE);
			headview.findViewById(R.id.view_auh_common).setVisibility(
					View.GONE);
			headview.findViewById(R.id.view_auh_dingyuehao).setVisibility(
					View.GONE);
		} else if (type == 2) {
			headview.findViewById(R.id.view_auh_designerShow).setVisibility(
					View.GONE);
			headview.findViewById(R.id.view_auh_zimeitiShow).setVisibility(
					View.VISIBLE);
			headview.findViewById(R.id.view_auh_common).setVisibility(
					View.GONE);
			headview.findViewById(R.id.view_auh_dingyuehao).setVisibility(
					View.GONE);
		} else if (type == 3) {
			headview.findViewById(R.id.view_auh_designerShow).setVisibility(
					View.GONE);
			headview.findViewById(R.id.view_auh_zimeitiShow).setVisibility(
					View.GONE);
			headview.findViewById(R.id.view_auh_common).setVisibility(
					View.VISIBLE);
			headview.findViewById(R.id.view_auh_dingyuehao).setVisibility(
					View.GONE);
		} else if (type == 4) {
			headview.findViewById(R.id.view_auh_designerShow).setVisibility(
					View.GONE);
			headview.findViewById(R.id.view_auh_zimeitiShow).setVisibility(
					View.GONE);
			headview.findViewById(R.id.view_auh_common).setVisibility(
					View.GONE);
			headview.findViewById(R.id.view_auh_dingyuehao).setVisibility(
					View.VISIBLE);
		}

		// The typeface is applied to all six buttons whatever the type, including values outside 1
		// to 4.
		typefaceManager.setTextViewTypeface((Button) headview.findViewById(R.id.btn_auh_works));
		typefaceManager.setTextViewTypeface((Button) headview.findViewById(R.id.btn_auh_article1));
		typefaceManager.setTextViewTypeface((Button) headview.findViewById(R.id.btn_auh_article2));
		typefaceManager.setTextViewTypeface((Button) headview.findViewById(R.id.btn_auh_friendcircle1));
		typefaceManager.setTextViewTypeface((Button) headview.findViewById(R.id.btn_auh_friendcircle2));
		typefaceManager.setTextViewTypeface((Button) headview.findViewById(R.id.btn_auh_friendcircle3));
	}

	/**
	 * Callback for getUserInfoFromServer. Success receives the parsed user after the save attempt
	 * and the EventBus post; error receives the network exception.
	 */
	public interface OnGetUserInfoSuccessListener {
		void OnGetUserInfoSuccess(AppUser appUser);

		void OnGetUserInfoError(Exception e);
	}
}
