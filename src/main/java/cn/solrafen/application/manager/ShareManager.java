/*
 * Singleton that registers social platforms with the Umeng social SDK. configPlatforms sets Sina
 * SSO on the given controller, then adds QQ and QZone handlers that share one app id and key, and
 * two WeChat handlers that share one id and secret, the second of which posts to Moments. The
 * credentials come from Constant.UMeng.
 */
package cn.solrafen.application.manager;

import android.app.Activity;
import android.content.Context;

import cn.solrafen.application.setting.Constant;

import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/**
 * 关于第三方库的管理类
 */
public class ShareManager
{

	private static final String TAG = "ShareManager";
	private static ShareManager instance;

	private ShareManager()
	{
	}

	/**
	 * 获取管理类对象
	 * @param context
	 * @return
	 */
	public static ShareManager getInstance(Context context)
	{
		// The context argument is not used; the first call creates the instance and later calls
		// return it.
		if (instance == null)
		{
			instance = new ShareManager();
		}
		return instance;
	}

	/**
	 * 配置平台列表
	 * @param activity
	 * @param mController
	 */
	public void configPlatforms(Activity activity, UMSocialService mController)
	{
		// 添加新浪SSO授权
		mController.getConfig().setSsoHandler(new SinaSsoHandler());

		// 添加QQ、QZone平台
		addQQQZonePlatform(activity);

		// 添加微信平台
		addWXPlatform(activity);
	}

	/**
	 * 添加QQ和空间的平台
	 * @param activity
	 */
	private void addQQQZonePlatform(Activity activity)
	{
		String appId = Constant.UMeng.QQ_APP_ID;
		String appKey = Constant.UMeng.QQ_APP_key;
		// 添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, appId, appKey);
		// Only the QQ handler gets a fixed target URL; the QZone handler is added without one.
		qqSsoHandler.setTargetUrl("http://www.baidu.com/");
		qqSsoHandler.addToSocialSDK();
		// 添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, appId, appKey);
		qZoneSsoHandler.addToSocialSDK();
	}

	/**
	 * 添加微信的平台
	 * @param activity
	 */
	private void addWXPlatform(Activity activity)
	{
		String appId = Constant.UMeng.WX_APP_ID;
		String appSecret = Constant.UMeng.WX_App_Secret;
		// 添加微信平台	
		UMWXHandler wxHandler = new UMWXHandler(activity, appId, appSecret);
		wxHandler.addToSocialSDK();
		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(activity, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

}
