/*
 * Wraps xUtils HttpUtils to send form-style requests: an asynchronous GET, an asynchronous POST
 * and a blocking POST. Each request uses a new HttpUtils with a 30 second timeout. Every method
 * first logs the URL with the map appended by addParams2URL. For GET that string is the real
 * request URL; the POSTs only log it and send the map as body parameters instead.
 */
package cn.solrafen.application.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class XutilsNetMethodImpl {

	private SharedPreferences sp;
	private final String TAG = "HttpUrl";

	private Context context;

	/**
	 * 所要调用该类的所有方法的前提是本类已经实例化
	 */
	public XutilsNetMethodImpl(Context context) {
		this.context = context;

		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * 发送get请求
	 * 
	 * @param url
	 * @param paramsMap
	 * @param callBack
	 */
	public void networkGet(String url, Map<String, String> paramsMap,
			RequestCallBack<String> callBack) {

		// For GET the pairs travel only in the URL built next; this params object stays empty and
		// is passed only when a map was given.
		RequestParams params = new RequestParams();

		String s = addParams2URL(url, paramsMap);
		Log.v(TAG, s);
		HttpUtils httpUtils = new HttpUtils();
		// 设置超时
		httpUtils.configTimeout(30000);
		if (paramsMap == null) {
			httpUtils.send(HttpRequest.HttpMethod.GET, s, callBack);
		} else {
			httpUtils.send(HttpRequest.HttpMethod.GET, s, params, callBack);
		}
	}

	/**
	 * 发送post请求
	 * 
	 * @param url
	 * @param paramsMap
	 * @param callBack
	 */
	public void networkPost(String url, Map<String, String> paramsMap,
			RequestCallBack<String> callBack) {
		// The appended form is only logged; the request goes to url unchanged, with each pair as a
		// body parameter.
		Log.v(TAG, addParams2URL(url, paramsMap));
		RequestParams params = new RequestParams();
		if (paramsMap != null) {

			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				params.addBodyParameter(entry.getKey(), entry.getValue());
			}
		}
		HttpUtils httpUtils = new HttpUtils();
		// 设置超时
		httpUtils.configTimeout(30000);
		// The response reaches callBack instead of being returned; a null map sends a POST with no
		// body parameters.
		httpUtils.send(HttpRequest.HttpMethod.POST, url, params, callBack);
	}

	/**
	 * 发送post请求，同步的请求
	 * 
	 * @param url
	 * @param paramsMap
	 * @throws IOException
	 * @throws HttpException
	 */
	public String networkPost(String url, Map<String, String> paramsMap)
			throws HttpException, IOException {
		Log.v(TAG, addParams2URL(url, paramsMap));
		RequestParams params = new RequestParams();
		if (paramsMap != null) {
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				params.addBodyParameter(entry.getKey(), entry.getValue());
			}
		}
		HttpUtils httpUtils = new HttpUtils();
		// 设置超时为30秒
		httpUtils.configTimeout(30000);
		// Blocks the calling thread until the response arrives, so on Android this call belongs
		// off the main thread; HttpException and IOException pass straight to the caller.
		ResponseStream sendSync = httpUtils.sendSync(HttpRequest.HttpMethod.POST, url,
				params);
		String readString = sendSync.readString();
		return readString;
	}

	/**
	 * 将待拼接内容加入已有的URL中
	 * 
	 * @param url
	 * @param paramsMap
	 * @return
	 */
	private String addParams2URL(String url, Map<String, String> paramsMap) {
		// Each pair is prefixed with "&", never "?", with the value URL-encoded as UTF-8, in map
		// iteration order. So "h/a?x=1" with {k:v} gives "h/a?x=1&k=v", and url needs its "?"
		// already.
		StringBuffer sb = new StringBuffer(url);
		if (paramsMap != null) {
			// 循环遍历map，依次取出key与value，然后将待拼接内容加入URL中
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				sb.append("&");
				sb.append(entry.getKey());
				sb.append("=");
				sb.append(encodeValue(entry.getValue()));
			}
		}
		return sb.toString();
	}

	private String encodeValue(String value) {
		// A null value stays null, and StringBuffer.append writes it as the text null, so {k:null}
		// gives "&k=null".
		if (value == null) {
			return null;
		}
		try {
			// Every Java platform must support UTF-8, so the raw-value fallback below is not
			// expected to run; encode also turns a space into "+".
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
