/*
 * Shows a web page chosen by the "int_index" intent extra, with the current user's token appended
 * as the value of the t query parameter. setShowContentView stores the WebView in webView, which
 * initView and bodymethod then use.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.manager.UserManager;

/**
 * 优惠券网站
 */
public class CouponWebActivity extends BaseActivity {

	/**
	 * Each entry ends in "t=", so the token is appended directly. For example, extra 1 with token
	 * "abc" loads the second entry followed by "abc".
	 */
	private String[] webUrl = new String[]{
			"https://appadmin.example/Mobile/Coupon/index.html?t=",
			"https://appadmin.example/Mobile/User/index.html?t="
	};
	
	private WebView webView;
	
	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_coupon_web);
		this.webView = (WebView) findViewById(R.id.webView);
	}

	@Override
	protected void initHeadView() {
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView)findViewById(R.id.txt_head_middle)).setText("优惠券");
	}

	@Override
	protected void initView() {
		webView.getSettings().setJavaScriptEnabled(true);	
		// SINGLE_COLUMN fits the page content to the view width. LOAD_NO_CACHE makes each load go
		// to the network instead of the cache.
		webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);  
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE); 
	    webView.setWebViewClient(new WebViewClient() {
			// Loading the URL in the same view and returning true keeps link clicks inside this
			// WebView instead of handing them to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
	    });
	}

	@Override
	protected void bodymethod() {
		// A missing extra gives 0, which selects the first entry.
		int intExtra = getIntent().getIntExtra("int_index", 0);
		String token = UserManager.getUser(mSetting).getToken();
		String url = webUrl[intExtra];
		url = url + token;
		webView.loadUrl(url);
	}
}
