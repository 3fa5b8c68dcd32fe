/*
 * Runs one POST off the main thread while a loading tip is shown. With no callback it posts
 * synchronously through the Xutils engine and returns the body to onPostExecute. With a callback
 * it hands the request to the Volley engine, which answers through that callback, and returns
 * null. The URL is the first execute argument, and the tip is shown and removed unless hideDialog
 * is set.
 */
package cn.solrafen.application.http;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import cn.solrafen.application.http.tips.WMHttpTipsImpl;

import com.lidroid.xutils.exception.HttpException;

import java.io.IOException;
import java.util.Map;

/**
 * 网络请求封装异步任务
 * 
 */
public class BaseAsyncTask extends AsyncTask<String, Void, String> {
	private Context mContext;
	protected Map<String, String> requestParams;
	private INetMethod.ICallback callBack;
	private String loadingTips;
	/**
	 * False unless a constructor sets it, so the callback constructor always shows the tip.
	 */
	private boolean hideDialog;
	private String TAG = "HttpUrl";

	/**
	 * 参数0-上下文
	 * 1-需要转换的Map
	 * 2-正在加载提示语
	 * 3-回调接口
	 */
	public BaseAsyncTask(Context context, Map<String, String> parseMap, String loadingTips, INetMethod.ICallback callBack) {
		mContext = context;
		this.requestParams = parseMap;
		this.loadingTips = loadingTips;
		this.callBack = callBack;
	}

	/**
	 * 参数0-上下文
	 * 1-需要转换的Map
	 * 2-正在加载提示语
	 * 3-是否隐藏加载提示
	 */
	public BaseAsyncTask(Context context, Map<String, String> parseMap, String loadingTips, boolean hideDialog) {
		mContext = context;
		this.requestParams = parseMap;
		this.loadingTips = loadingTips;
		this.hideDialog = hideDialog;
	}

	/**
	 * Leaves context, params and callback unset; with no callback, doInBackground takes the Xutils
	 * path.
	 */
	public BaseAsyncTask(boolean hideDialog) {
		this.hideDialog = hideDialog;
	}

	/**
	 * 显示加载提示
	 */
	@Override
	protected void onPreExecute() {
		if (!hideDialog) {
			WMHttpTipsImpl wmHttpTips = WMHttpTipsImpl.getInstance();
			wmHttpTips.createTips2(mContext, loadingTips);
		}

	}

	@Override
	protected String doInBackground(String... params) {
		// The engine is fetched with the matching type right before each request, because the
		// engine checks the type stored for this thread and throws on a mismatch.
		if (callBack == null) {
			NetworkEngine mNetworkEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Xutils);
			String val = null;
			try {
				// params[0] is the URL; HTTP or IO failures are only printed and val stays null,
				// so onPostExecute then receives null.
				val = mNetworkEngine.getData4XutilPost(params[0], requestParams);
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return val;
		} else {
			NetworkEngine mNetworkEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
			mNetworkEngine.getData4VolleyPost(params[0], requestParams, callBack);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		// onPostExecute runs on the main thread, so this Handler binds to the main looper; the
		// zero-delay post removes the tip on a later turn of that loop.
		Handler handler = new Handler();
		// 关闭
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!hideDialog) {
					WMHttpTipsImpl tips = WMHttpTipsImpl.getInstance();
					tips.removeTips();
				}
			}
		}, 0L);
	}

	private String addParams2URL(String url, Map<String, String> paramsMap) {
		StringBuffer sBuffer = new StringBuffer(url);
		for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
			sBuffer.append("/");
			sBuffer.append(entry.getKey());
			sBuffer.append("/");
			sBuffer.append(entry.getValue());
		}
		return sBuffer.toString();
	}
}
