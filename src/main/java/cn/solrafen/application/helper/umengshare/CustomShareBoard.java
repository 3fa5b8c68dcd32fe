/*
 * Shows a bottom-anchored popup of four share buttons and sends the stored title, text, link and
 * image to the chosen platform through the Umeng social SDK. The constructor inflates the board
 * and registers the QQ, QZone and two WeChat handlers with the SDK. setShareInfo replaces the
 * default values that each click reads. onClick builds content of the platform's own type and
 * hands it to performShare, which posts it and dismisses the board on completion. show dims the
 * host window to 0.7 alpha, and the dismiss listener puts it back to 1.
 */
package cn.solrafen.application.helper.umengshare;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.Toast;

import cn.solrafen.application.R;
import cn.solrafen.application.setting.Constant;
import cn.solrafen.application.utils.ToastUtil;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

public class CustomShareBoard extends PopupWindow implements View.OnClickListener {

	private Activity mActivity;
	/**
	 * One controller shared by all four buttons; performShare sets its share media before each
	 * post, so the post sends whatever content was set last.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	private String title = "hello demo";
	private String content = "来自友盟社会化组件（SDK）让移动应用快速整合社交分享功能";
	private String url = "http://www.baidu.com";
	/**
	 * Empty means no custom image; every click then falls back to the launcher icon.
	 */
	private String shareImage = "";

	public CustomShareBoard(Activity context) {
		super(context);
		// Assigned before the add*Platform calls, because they pass mActivity to each SSO handler;
		// the toast and the window dimming also need this activity rather than a plain Context.
		mActivity = context;
		initView(context);
		addQQQZonePlatform();
		addWXPlatform();
	}

	private void initView(Context mContext) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated with a null parent, so the root's layout params are not applied; the popup's
		// width and height are set explicitly below instead.
		View mMenuView = inflater.inflate(R.layout.custom_board, null);

		// "微信","微信圈","QQ","QQ空间"
		mMenuView.findViewById(R.id.wechat).setOnClickListener(this);
		mMenuView.findViewById(R.id.wechat_circle).setOnClickListener(this);
		mMenuView.findViewById(R.id.qq).setOnClickListener(this);
		mMenuView.findViewById(R.id.qzone).setOnClickListener(this);

		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可获取焦点
		this.setFocusable(true);
		// 设置弹出窗体背景
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setTouchable(true);

		// Every dismissal runs this listener, including the dismiss() after a share, and it undoes
		// the 0.7 dimming applied in show().
		this.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
	}

	/**
	 * Both handlers use the same app id and key from Constant; only the QQ handler is also given a
	 * fixed default target URL.
	 */
	private void addQQQZonePlatform() {
		String appId =  Constant.UMeng.QQ_APP_ID;
		String appKey = Constant.UMeng.QQ_APP_key;
		// 添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(mActivity, appId, appKey);
		qqSsoHandler.setTargetUrl("http://www.baidu.com/");
		qqSsoHandler.addToSocialSDK();

		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(mActivity, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
	}

	/**
	 * Two handlers are built from the same id and secret; the second is flagged with
	 * setToCircle(true) so that it serves WEIXIN_CIRCLE, while the first serves WEIXIN.
	 */
	private void addWXPlatform() {
		String appId = Constant.UMeng.WX_APP_ID;
		String appSecret = Constant.UMeng.WX_App_Secret;
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(mActivity, appId, appSecret);
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(mActivity, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	/**
	 * Stores the values as given, with no checks; a null or empty shareImage makes every click use
	 * the launcher icon, because TextUtils.isEmpty is true for both.
	 */
	public void setShareInfo(String title, String content, String url, String shareImage) {
		this.title = title;
		this.content = content;
		this.url = url;
		this.shareImage = shareImage;
	}

	@Override
	public void onClick(View v) {
		// Each case fills its platform's content type from the same four fields; an id that
		// matches no case falls to default and does nothing.
		switch (v.getId()) {
		// 点击微信分享
		case R.id.wechat:
			// 设置微信好友分享内容
			WeiXinShareContent wxShareContent = new WeiXinShareContent();
			// 设置分享文字
			wxShareContent.setShareContent(content);
			// 设置title
			wxShareContent.setTitle(title);
			// 设置分享图片
			if (TextUtils.isEmpty(shareImage)) {
				// When shareImage is null or empty the launcher icon is used; otherwise the string
				// goes to UMImage unchanged. Every case below repeats this rule.
				wxShareContent.setShareImage(new UMImage(mActivity, R.drawable.ic_launcher));
			} else {
				wxShareContent.setShareImage(new UMImage(mActivity, shareImage));
			}
			wxShareContent.setTargetUrl(url);

			performShare(SHARE_MEDIA.WEIXIN, wxShareContent);
			break;
		// Uses the same fields as the friend share but as CircleShareContent, posted under
		// WEIXIN_CIRCLE, the platform whose handler addWXPlatform flagged with setToCircle(true).
		case R.id.wechat_circle:
			// 设置微信朋友圈分享内容
			CircleShareContent wxCircleShareContent = new CircleShareContent();
			wxCircleShareContent.setShareContent(content);
			// 设置朋友圈title
			wxCircleShareContent.setTitle(title);
			if (TextUtils.isEmpty(shareImage)) {
				wxCircleShareContent.setShareImage(new UMImage(mActivity, R.drawable.ic_launcher));
			} else {
				wxCircleShareContent.setShareImage(new UMImage(mActivity, shareImage));
			}
			wxCircleShareContent.setTargetUrl(url);
			performShare(SHARE_MEDIA.WEIXIN_CIRCLE, wxCircleShareContent);
			break;
		case R.id.qq:
			QQShareContent qqShareContent = new QQShareContent();
			qqShareContent.setShareContent(content);
			qqShareContent.setTitle(title);
			if (TextUtils.isEmpty(shareImage)) {
				qqShareContent.setShareImage(new UMImage(mActivity, R.drawable.ic_launcher));
			} else {
				qqShareContent.setShareImage(new UMImage(mActivity, shareImage));
			}
			qqShareContent.setTargetUrl(url);

			performShare(SHARE_MEDIA.QQ, qqShareContent);
			break;
		case R.id.qzone:
			QZoneShareContent qzone = new QZoneShareContent();
			qzone.setShareContent(content);
			qzone.setTargetUrl(url);
			qzone.setTitle(title);
			if (TextUtils.isEmpty(shareImage)) {
				qzone.setShareImage(new UMImage(mActivity, R.drawable.ic_launcher));
			} else {
				qzone.setShareImage(new UMImage(mActivity, shareImage));
			}
			performShare(SHARE_MEDIA.QZONE, qzone);
			break;

		default:
			break;
		}
	}

	/**
	 * Stores shareContent on the shared controller, then asks the SDK to post to platform; the
	 * result comes back asynchronously through the listener below.
	 */
	private void performShare(SHARE_MEDIA platform, BaseShareContent shareContent) {
		if (shareContent == null) {
			ToastUtil.showShort(mActivity, "未配置分享内容信息");
		} else {
			mController.setShareMedia(shareContent);
		}

		mController.postShare(mActivity, platform, new SocializeListeners.SnsPostListener() {

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity) {
				// The toast always shows the platform name; only code 200 appends the success
				// text, so any other code shows the bare name.
				String showText = platform.toString();
				// 200表示分享成功
				if (eCode == 200) {
					showText += "平台分享成功";
				}
				Toast.makeText(mActivity, showText, Toast.LENGTH_SHORT).show();
				// Closes the board after every completed post, whatever the code, which also runs
				// the dismiss listener that restores the alpha.
				dismiss();

			}
		});
	}

	/**
	 * Dims the activity first, then anchors the board at the bottom of the decor view with zero
	 * offsets; its MATCH_PARENT width spans the window.
	 */
	public void show() {
		backgroundAlpha(0.7f);
		showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Changes the whole activity window's alpha (1 is opaque); the attributes must be written back
	 * with setAttributes for the change to take effect.
	 */
	public void backgroundAlpha(float bgAlpha) {
		Window window = mActivity.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = bgAlpha;
		window.setAttributes(lp);
	}

}
