/*
 * Sends Volley string requests on the queue from VolleyRequestQueueFactory, using the context
 * given to the constructor. GET moves its parameters into the URL through addParams2URL. POST
 * sends them as the form body with empty extra headers, a 30-second timeout and one retry, and
 * builds the appended URL only for the log.
 */
package cn.solrafen.application.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley相关请求
 * 
 * 
 */
public class VolleyNetMethodImpl implements INetMethod {

	private Context context;
	/**
	 * In milliseconds, as DefaultRetryPolicy expects its initial timeout: 30000 is 30 seconds.
	 */
	private int SOCKET_TIMEOUT = 30000;
	ICallback callback;
	private SharedPreferences sp;

	public VolleyNetMethodImpl(Context context) {
		this.context = context;
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	public void networkGet(String fullUrl, Map<String, String> parseMap, final ICallback callback) {
		this.callback = callback;
		final Map<String, String> paramsMap;
		// A null map is replaced by an empty one, so addParams2URL leaves the URL unchanged.
		if (parseMap == null) {
			paramsMap = new HashMap<String, String>();
		} else {
			paramsMap = parseMap;
		}
		if (paramsMap != null) {
			fullUrl = addParams2URL(fullUrl, paramsMap);
		}

		Log.v(TAG, fullUrl);
		// The queue is fetched from the factory singleton on each call rather than held in a field
		// here.
		RequestQueue mQueue = VolleyRequestQueueFactory.getInstance().getRequestQueue(context);

		// 回调使用本次请求传入的callback，避免并发请求互相覆盖
		StringRequest stringRequest = new StringRequest(Request.Method.GET, fullUrl, new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				callback.onSuccess(arg0);
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				callback.onError(arg0);
			}
		});
		mQueue.add(stringRequest);
	}

	/**
	 * 网络请求|post方式
	 */
	@Override
	public void networkPost(String fullUrl, Map<String, String> paramsMap, final ICallback callback) {
		this.callback = callback;
		// Captured as final for the anonymous request's getParams, which Volley calls to build the
		// POST body; paramsMap must be non-null because addParams2URL iterates it for the log
		// line.
		final Map<String, String> cParamsMap = paramsMap;// 传递参数
		Log.e(TAG, addParams2URL(fullUrl, paramsMap));// 拼接好参数的full URL
		RequestQueue mQueue = VolleyRequestQueueFactory.getInstance().getRequestQueue(context);

		Response.Listener<String> successListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				callback.onSuccess(arg0);
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				callback.onError(arg0);
			}
		};

		StringRequest stringRequest = new StringRequest(Request.Method.POST, fullUrl, successListener, errorListener) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return cParamsMap;
			}

			// Returns a new empty map, so no extra headers are added to the request.
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();
				return params;
			}

		};
		// With a 30000 ms start, one retry and multiplier 1.0, the retry's timeout grows by 30000
		// × 1.0 to 60000 ms; at most two attempts are made.
		stringRequest.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT, 1, 1.0f));
		mQueue.add(stringRequest);
	}

	/**
	 * 为URL填充请求参数
	 */
	private String addParams2URL(String fullUrl, Map<String, String> paramsMap) {
		// Appends each pair as &key=value with the value percent-encoded, so fullUrl should
		// already hold a query. For example, "a?x=1" with {b=2} gives "a?x=1&b=2". Pairs follow
		// the map's iteration order.
		StringBuffer sBuffer = new StringBuffer(fullUrl);
		String result;
		if (paramsMap.size() == 0) {
			result = sBuffer.toString();
		} else {
			for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
				sBuffer.append("&");
				sBuffer.append(entry.getKey());
				sBuffer.append("=");
				// Keys are appended raw and only values are percent-encoded; for example, a value
				// of "a b" becomes a%20b.
				sBuffer.append(Uri.encode(entry.getValue()));
			}
			result = sBuffer.toString();
		}

		return result;
	}
}
