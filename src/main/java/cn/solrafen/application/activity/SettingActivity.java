/*
 * Settings screen whose buttons, bound by xUtils through @OnClick, lead to the update check,
 * sharing, feedback, password change and logout. bodymethod shows the installed version and at
 * once requests the user's feedback list into feedbackList. feedbackClick later reads that field
 * to choose between the list screen and the new-feedback screen, and an event-bus subscriber
 * clears and refetches it after each submission. Logout goes through a bottom popup built by
 * MyPopupWindows, which dims the activity window while it is open and restores full opacity on
 * dismiss.
 */
package cn.solrafen.application.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.FeedBack;
import cn.solrafen.application.domain.ServerResponse;
import cn.solrafen.application.domain.Version;
import cn.solrafen.application.helper.umengshare.CustomShareBoard;
import cn.solrafen.application.helper.umengshare.PlatformLoginHelper;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import io.rong.imkit.RongIM;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.Subscriber;

/**
 * 设置
 * <p>
 * 清除缓存 
 * 退出登录
 */
public class SettingActivity extends BaseActivity {

    @ViewInject(R.id.txt_as_versionName) private TextView txtVersionName; // 版本名称
	/**
	 * Used by MyPopupWindows to style its buttons. initHeadView and initView get their own local
	 * instances instead of reading this field.
	 */
	private TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);

	/**
	 * Null until the first getFeedbackList response with return code 1 arrives, and empty right
	 * after onSubmitFeedbackSuccess clears it. In either state the feedback button opens
	 * FeedbackActivity instead of the list screen.
	 */
	private List<FeedBack> feedbackList;
	
	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_setting);
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView)findViewById(R.id.txt_head_middle)).setText("设置");
		TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
		typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_head_middle));
		typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_head_right));
	}

	@Override
	protected void initView() {
		TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
		typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_as_txt1));
		typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_as_txt2));
		typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_as_txt3));
		typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_as_txt4));
		typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_as_txt5));
		typefaceManager.setTextViewTypeface((Button)findViewById(R.id.btn_as_logout));
		typefaceManager.setTextViewTypeface(txtVersionName);
	}

	@Override
	protected void bodymethod() {
		String versionName = ADKSystemUtils.getVersionName(mContext);
		txtVersionName.setText("v"+versionName);
		// 立即获取反馈列表---保证在跳转到反馈页面时能够做出判断
		getFeedbackList();
	}

	
	/**
	 * 公共基础反馈提交成功后的反馈, 用来更新反馈列表
	 * @param feedback 当前提交的反馈对象  
	 */
	@Subscriber(tag="onSubmitFeedbackSuccess")
	private void onSubmitFeedbackSuccess(FeedBack feedback){
		// 清空原来的数据
		if (feedbackList != null) {
			// Because the list is cleared before the refetch, a feedback click that comes while
			// the request is still pending sees size 0 and opens the new-feedback screen, not the
			// old list.
			feedbackList.clear();
		}
		// 重新获取反馈列表
		getFeedbackList();
	}
	
	
	
	///////////////////////////////// 点击事件 /////////////////////////////////////
	
	// APP 升级
	@OnClick(R.id.img_as_versionUpdate)
	public void appUpdateClick(View v) {
		getAppUpdate();
	}
	
	private void getAppUpdate() {
		// 方式
		final Map<String, String> params = new HashMap<String, String>();
		params.put("type", "2");
		
		// 取回数据   获取app版本信息
		final NetworkEngine engine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Xutils);
		// Sends type=2 as a query parameter. fastjson parses the response into ServerResponse, and
		// its Version is compared with the installed version code.
		engine.getData4XutilGet("https://appserver.shop.example/?method=getApp", params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String jsonStr = responseInfo.result;
				ServerResponse serverResponse = JSON.parseObject(jsonStr, ServerResponse.class);
				int versionCode = ADKSystemUtils.getVersionCode(mContext);
				Version version = serverResponse != null ? serverResponse.getVersion() : null;
				// If the response can't be parsed or carries no version, no dialog or toast
				// appears, so the click shows nothing.
				if(serverResponse != null && version != null){
					Log.e(TAG, "服务器版本号为 >> "+version.getNum());
					// The server number arrives as a string and is parsed as a decimal int. For
					// example, server "12" against installed code 11 shows the update dialog,
					// while "11" shows the up-to-date toast. A non-numeric value makes parseInt
					// throw NumberFormatException.
					if (Integer.parseInt(version.getNum()) > versionCode) {
						Log.e(TAG, "需要更新版本");
						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle("版本更新:"+version.getName());
						builder.setMessage(version.getComment());
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens the app URL with ACTION_VIEW, so whichever app handles
								// that URI, usually a browser, does the download.
								Uri uri = Uri.parse(version.getAppurl());
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								startActivity(intent);
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("取消",null);
						builder.create().show();
					} else {
						Log.e(TAG, "没有新版本，不用更新");
						ToastUtil.showLong(mContext, "已是最新版本");
					}
				}
			}

			@Override
			public void onFailure(HttpException e, String msg) {
				e.printStackTrace();
				Log.e(TAG, "服务器版本号为 >> onError ");
				ToastUtil.showLong(mContext, "网络出错,请稍后再试");
			}
		});
	}
	
	// 清除缓存（仅提示）
	@OnClick(R.id.img_as_clearCache)
	public void clearCacheClick(View v) {
		ToastUtil.showShort(mContext, "清除成功");
	}
	
	/*
	 * 获取反馈列表
	 */
	private void getFeedbackList(){
		Map<String, String> params = new HashMap<String, String>();
		// The user ID comes from stored settings and is sent as a string. This request uses the
		// Volley engine, while the update check uses xUtils.
		params.put("uid", ""+UserManager.getUserID(mSetting));
		
		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.shop.example/?method=getSuggestList", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				// Only return code 1 replaces feedbackList with the parsed "dataList" array. Any
				// other code, and any network error, leaves the previous value as it was.
				switch (returnCode) {
				// 取回成功
				case 1:
					feedbackList = parserList(jsonStr, FeedBack.class, "dataList");
					break;
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
					break;
				}

			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
			}
		});
	}
	

	// 分享
	@OnClick(R.id.img_as_share)
	public void shareClick(View v) {
		CustomShareBoard shareBoard = new CustomShareBoard(this);
		shareBoard.setShareInfo("好家装", "好家装.装修APP下载二维码", "www.shop.example/appyemian/anzuoxiazai.html",null);
		shareBoard.show();
	}

	// 意见反馈
	@OnClick(R.id.img_as_feedback)	
	public void feedbackClick(View v) {
		// A non-empty cached list is passed whole as a Serializable extra to FeedbackListActivity;
		// otherwise FeedbackActivity opens so the user can write one. The cast requires the
		// parser's list to be serializable.
		if(feedbackList != null && feedbackList.size() >0){
			Intent intent = new Intent(mContext,FeedbackListActivity.class);
			intent.putExtra("list", (Serializable)feedbackList);
			startActivity(intent);
		}else{
			startActivity(new Intent(mContext,FeedbackActivity.class));
		}
		
		
		
	}

	// 退出
	@OnClick(R.id.btn_as_logout)
	public void logoutClick(View v) {
		// The popup's constructor already dims the window through backgroundAlpha(0.7f), before
		// show is called.
		final MyPopupWindows popupWindows = new MyPopupWindows(mContext);

		String[] titles = { "退出登录" };
		int[] textColor = { R.color.app_txt_logout };
		View.OnClickListener logoutlistener = new View.OnClickListener() {
			// Clears the stored RongIM token and disconnects the IM client before any platform
			// logout and the jump to the login screen.
			@Override
			public void onClick(View v) {
				// 移除融云的Token
				UserManager.removeRongToken(mSetting);
				//　断开与融云的连接
				RongIM.getInstance().getRongIMClient().disconnect();
				// 第三方登录时登出第三方账号
				if (UserManager.isPlatformLogin(mSetting)) {
					Log.e(TAG, "第三方正在登出...");
					logoutPlatform();
				}
				
				// 跳转去登陆页面
				Intent intent = new Intent(mContext, LoginActivity.class);
				// NEW_TASK together with CLEAR_TASK removes every existing activity in the task,
				// so Back from LoginActivity can't return to logged-in screens. finish closes this
				// one explicitly as well.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();

				popupWindows.dismiss();
			}
		};
		View.OnClickListener[] onClickListeners = { logoutlistener };

		// titles, textColor and the listener array are parallel: index i of each sets up the i-th
		// popup button.
		popupWindows.init(titles, textColor, onClickListeners);
		popupWindows.show(findViewById(R.id.btn_as_logout));
	}
	
	/**
	 * 获取到第三方登录的信息,并登出
	 */
	private void logoutPlatform() {
		// 获取当前设置的登录方式
		String platformType = UserManager.getPlatformType(mSetting);
		// Maps the stored platform type to a SHARE_MEDIA value. An unknown type yields null, which
		// only logs and leaves the platform login info in place.
		SHARE_MEDIA shareMedia = PlatformLoginHelper.getUmengShareMedia(platformType);
		
		if (shareMedia != null) {
			UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
			mController.deleteOauth(mContext, shareMedia, new SocializeListeners.SocializeClientListener() {
                @Override
                public void onStart() {
                    CustomDialog.showProgressDialog(mContext,"正在登出...");
                }
                
                @Override
                public void onComplete(int status, SocializeEntity entity) {
                    // Only status 200 removes the stored platform login info; any other status
                    // just logs. The progress dialog opened in onStart is closed on both paths.
                    if (status == 200) {
                    	UserManager.removePlatformLoginInfo(mSetting);
                    	CustomDialog.closeProgressDialog();
                    } else {
                    	Log.e(TAG, "登出失败  status = "+status);
                    	CustomDialog.closeProgressDialog();
                    }
                }
            });
		}else{
			Log.e(TAG, "SHARE_MEDIA 为null，第三方登出出错");
		}
	}
	
	/**
	 * 更改密码
	 * 
	 * @param v
	 */
	@OnClick(R.id.img_as_resetPassword)
	public void goChangePasswordClick(View v) {
		Intent intent = new Intent(mContext, ChangePasswordActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * 显示或者关闭时，背景样式处理方法
	 * 
	 * @param bgAlpha
	 *            0.0 ~ 1.0 由深到浅
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Sets the alpha of this activity's window: 0.7f dims the content behind the popup and 1f
		// restores it.
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = bgAlpha;
		window.setAttributes(lp);
	}
	
	
	
	/**
	 * Full-screen popup inflated from custom_popupwindow. init adds its buttons, show places it at
	 * the bottom, and the dimming applied in the constructor is undone by the dismiss listener.
	 */
	private class MyPopupWindows extends PopupWindow {
		View root;

		@SuppressWarnings("deprecation")
		public MyPopupWindows(Context mContext) {
			root = View.inflate(mContext, R.layout.custom_popupwindow, null);

			this.setWidth(LayoutParams.MATCH_PARENT);
			this.setHeight(LayoutParams.MATCH_PARENT);

			// A PopupWindow needs a non-null background for setOutsideTouchable and the back key
			// to dismiss it. The empty bitmap draws nothing.
			this.setBackgroundDrawable(new BitmapDrawable());

			this.setFocusable(true);
			this.setOutsideTouchable(true);
			// 设置动画
			this.setAnimationStyle(R.style.anim_popup_dir);

			this.setContentView(root);
			backgroundAlpha(0.7f);
			
			// The root fills the whole screen, so a tap anywhere on it outside the buttons closes
			// the popup.
			root.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			
			// Restores window opacity on every dismiss path: button click, cancel, root tap or
			// back key.
			this.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss() {
					backgroundAlpha(1f);
				}
			});
		}

		/**
		 * @param titles 标题数组
		 * @param colors 字体颜色
		 * @param listeners 点击事件
		 */
		public void init(String[] titles, int[] colors, View.OnClickListener[] listeners) {
			LinearLayout btnContainer = (LinearLayout) root.findViewById(R.id.ll_cp_btnContainer);
			// The loop runs over titles, so listeners, and colors when non-null, must be at least
			// as long as titles. A color entry of -1 keeps the button's default text color.
			for (int i = 0; i < titles.length; i++) {
				Button button = new Button(mContext);
				// 设置布局
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
						ADKDisplayUtil.dip2px(mContext, 50));
				// Each button is 50 dp tall, converted to pixels. The 1 px top margin leaves a
				// thin gap between stacked buttons.
				params.topMargin = 1;
				button.setLayoutParams(params);
				// 设置数据
				button.setText(titles[i]);
				// 设置背景
				button.setBackgroundResource(R.drawable.bt_nobgd);
				// 设置字号
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				// 设置颜色
				if (colors != null && colors[i] != -1) 
					button.setTextColor(getResources().getColor(colors[i]));
				// 字体
				typefaceManager.setTextViewTypeface(button);
				// 监听事件
				button.setOnClickListener(listeners[i]);
				// 添加到布局中
				btnContainer.addView(button);
			}

			TextView txtTitleTips = (TextView) root.findViewById(R.id.txt_cp_titleTips);
			Button btnCancel = (Button) root.findViewById(R.id.btn_cp_cancel);
			// 字体
			typefaceManager.setTextViewTypeface(txtTitleTips);
			typefaceManager.setTextViewTypeface(btnCancel);
			// 监听
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

		}

		public void show(View parent) {
			// Gravity.BOTTOM with zero offsets puts the popup at the bottom of the window that
			// holds parent; parent only supplies that window's token.
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}

	}
}
