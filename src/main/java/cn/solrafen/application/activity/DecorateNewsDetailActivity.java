/*
 * Displays one article in a WebView and lets the user share it or toggle a favorite mark on it.
 * The article id comes from the "int_id" extra, which is read in initHeadView, so bodymethod and
 * the request methods depend on that having run first. bodymethod either loads a page URL directly
 * or fetches the article JSON and renders its HTML, keeping the parsed Article in item. The
 * favorite flag newsIsStoreUp starts from SpManager. storeUp and cancelStoreUp change it, the
 * header icon and the saved flag only when the server answers with errorCode 0.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.Article;
import cn.solrafen.application.domain.ZimeitiNews;
import cn.solrafen.application.helper.umengshare.CustomShareBoard;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.SpManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.setting.Constant;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class DecorateNewsDetailActivity extends BaseActivity {
	
	/**
	 * Filled by ViewUtils.inject in setShowContentView and null before that call.
	 */
	@ViewInject(R.id.webview_adnd)
	private WebView webView;
	
	/**
	 * Set only by a successful getDataFromServer. It stays null in both URL branches of
	 * bodymethod, which is why postShare has other sources.
	 */
	private Article item;
	private int id;
	/**
	 * Decides whether a tap on the second header button calls storeUp or cancelStoreUp.
	 */
	private boolean newsIsStoreUp;
	
	
	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_decorate_news_detail);
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		// A missing extra falls back to id 1.
		id = getIntent().getIntExtra("int_id", 1);
		String title = getIntent().getStringExtra("String_title");
		
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView)findViewById(R.id.txt_head_middle)).setText(title);
		((ImageView)findViewById(R.id.img_head_right)).setImageResource(R.drawable.icon_share);
		// Read from local storage only, with no server check. The icon below is chosen from it.
		newsIsStoreUp = SpManager.getNewsIsStoreUp(mSetting, id);
		if(newsIsStoreUp) {
			((ImageView)findViewById(R.id.img_head_right2)).setImageResource(R.drawable.shcooldetail3_05_3x);
			
		} else {
			((ImageView)findViewById(R.id.img_head_right2)).setImageResource(R.drawable.shcooldetail3_06_3x);
		}
		findViewById(R.id.img_head_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				postShare();
			}
		});
		findViewById(R.id.img_head_right2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(newsIsStoreUp) {
					cancelStoreUp();
				} else {
					storeUp();
				}
			}
		});
	}

	@Override
	protected void initView() {
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
	}

	@Override
	protected void bodymethod() {
		Intent intent = getIntent();
		// Both "isURL" and "isFullURL" are tested only for presence, so their values do not
		// matter.
		if(intent.hasExtra("isURL")) {
			String url;
			if(intent.hasExtra("isFullURL")) {
				url = intent.getStringExtra("string_url");
				webView.loadUrl(url);
			} else {
				url = "http://appserver.example/?method=getNews&newsId=%d";
				// For example, id 42 produces a URL ending in newsId=42.
				url = String.format(url, id);
				webView.loadUrl(url);
			}
		} else {
			getDataFromServer();
		}
	}
	
	/**
	 * Sends a GET with the article id and user id. On errorCode 0 it updates the icon, the saved
	 * flag and the field together, so the next tap calls cancelStoreUp. Any other code, unparsable
	 * JSON or a network error leaves all three unchanged and shows a failure toast.
	 */
	private void storeUp() {
		String url = "http://api.example/academy/fav";  
	    Map<String, String> paramsMap = new HashMap<String, String>();  
	    paramsMap.put("id", id+"");
	    paramsMap.put("uid", UserManager.getUserID(mSetting)+"");
	    NetworkEngine engine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
	    engine.getData4VolleyGet(url, paramsMap, new INetMethod.ICallback() {
			
			@Override
			public void onSuccess(String jsonStr) {
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					int errorCode = jsonObject.getInt("errorCode");
					if(errorCode == 0) {
						System.out.println("收藏成功");
						ToastUtil.showShort(mContext, "收藏成功");
						((ImageView)findViewById(R.id.img_head_right2)).setImageResource(R.drawable.shcooldetail3_05_3x);
						SpManager.saveNewsStoreUp(mSetting, id);
						newsIsStoreUp = true;
					} else {
						System.err.println("收藏失败");
						ToastUtil.showShort(mContext, "收藏失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtil.showShort(mContext, "收藏失败");
				}
				
			}
			
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				ToastUtil.showShort(mContext, "收藏失败");
			}
		});
	}
	
	/**
	 * Undoes storeUp with a POST carrying the same parameters. Unlike storeUp, its failures are
	 * only logged, with no toast.
	 */
	private void cancelStoreUp() {
		String url = "http://api.example/academy/cancelfav";  
	    Map<String, String> paramsMap = new HashMap<String, String>();  
	    paramsMap.put("id", id+"");
	    paramsMap.put("uid", UserManager.getUserID(mSetting)+"");
	    NetworkEngine engine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		engine.getData4VolleyPost(url, paramsMap, new INetMethod.ICallback() {
			
			@Override
			public void onSuccess(String jsonStr) {
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					int errorCode = jsonObject.getInt("errorCode");
					if(errorCode == 0) {
						System.out.println("取消收藏成功");
						((ImageView)findViewById(R.id.img_head_right2)).setImageResource(R.drawable.shcooldetail3_06_3x);
						SpManager.removeNewsStoreUp(mSetting, id);
						newsIsStoreUp = false;
						// Posts the removed id under the tag "cancelNewsStoreUp" to any EventBus
						// subscriber registered for that tag.
						EventBus.getDefault().post(id, "cancelNewsStoreUp");
					} else {
						System.err.println("取消收藏失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
			}
		});
	}

	
	//友盟分享
	private final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	/**
     * 发表分享
     */
    private void postShare() {
    	// Share data is picked in this order: the full URL from the intent, then the ZimeitiNews
    	// extra if no article was loaded, then the loaded item.
    	CustomShareBoard shareBoard = new CustomShareBoard(thisActivity);
    	Intent intent = getIntent();
    	String url;
    	if (intent.hasExtra("isFullURL")) {
    		// The header title text serves as the share text, since no article object exists in
    		// this mode.
    		shareBoard.setShareInfo("示例应用", ((TextView)findViewById(R.id.txt_head_middle)).getText().toString(), intent.getStringExtra("string_url"), null);
    	} else if (item == null) {
    		url = "http://appserver.example/?method=getNews&newsId=%d";
			url = String.format(url, id);
			ZimeitiNews zimeitiNews = (ZimeitiNews) intent.getSerializableExtra("Domain_ZimeitiNews");
			// With neither a loaded item nor a ZimeitiNews extra, the board is never shown.
			if (zimeitiNews == null) {
				return;
			}
    		shareBoard.setShareInfo("示例应用", zimeitiNews.getTitle(), url, zimeitiNews.getImage());
		} else {
			shareBoard.setShareInfo("示例应用", item.getTitle(), item.getShare_url(), item.getThumb());
		}
    	shareBoard.show();
    }
    
    // 配置需要分享的相关平台
    private void configPlatforms() {
        // 添加新浪SSO授权
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        
        /**
         * 添加qq平台
         */ 
        addQQQZonePlatform();

        // 添加微信平台
        addWXPlatform();
    }

    /**
     * @功能描述 : 添加QQ平台
     */
    private void addQQQZonePlatform() {
        // The same app id and key are passed to both the QQ handler and the QZone handler.
        String appId = Constant.UMeng.QQ_APP_ID;
        String appKey = Constant.UMeng.QQ_APP_key;
        //添加QQ支持, 并且设置QQ分享内容的target url
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(thisActivity, appId, appKey);
        qqSsoHandler.setTargetUrl("http://www.baidu.com/");
        qqSsoHandler.addToSocialSDK();

       //添加QZone平台
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(thisActivity, appId, appKey);
        qZoneSsoHandler.addToSocialSDK();
    }

    /**
     * 添加微信平台
     */
    private void addWXPlatform() {
        String appId = Constant.UMeng.WX_APP_ID;
        String appSecret = Constant.UMeng.WX_App_Secret;
        UMWXHandler wxHandler = new UMWXHandler(thisActivity, appId, appSecret);
        wxHandler.addToSocialSDK();
        // 支持微信朋友圈
        UMWXHandler wxCircleHandler = new UMWXHandler(thisActivity, appId, appSecret);
        // A second UMWXHandler with setToCircle(true) registers the circle target alongside the
        // plain WeChat one.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
    }
    
  /**
   * SSO 授权回调
   */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /**使用SSO授权, 必须添加如下代码 */
        UMSsoHandler ssoHandler = SocializeConfig.getSocializeConfig().getSsoHandler(requestCode);
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    private void getDataFromServer() {
    	// The dialog is closed in the finally block on success and in onError, so it is dismissed
    	// however the request ends.
    	CustomDialog.showProgressDialog(mContext);
		String url = "http://api.example/academy/show/%d";
		url = String.format(url, id);
		NetworkEngine engine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		engine.getData4VolleyGet(url, null, new INetMethod.ICallback() {
			
			@Override
			public void onSuccess(String jsonStr) {
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					int errorCode = jsonObject.getInt("errorCode");
					if(errorCode == 0) {
						String data = jsonObject.getString("data");
						// The "data" string is parsed into an Article with fastjson. Its HTML
						// content is then loaded with the charset given in the MIME type.
						item = JSON.parseObject(data, Article.class);
						webView.getSettings().setDefaultTextEncodingName("UTF-8");
						webView.loadData(item.getContent(), "text/html; charset=UTF-8", null);
					} else {
						// A non-zero errorCode only logs, so the WebView stays empty and item
						// stays null.
						Log.e(TAG, "errorCode != 0");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					CustomDialog.closeProgressDialog();
				}
			}
			
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}
}
