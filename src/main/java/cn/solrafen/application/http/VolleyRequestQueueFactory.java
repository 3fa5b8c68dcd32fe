package cn.solrafen.application.http;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * 整个应用共用一个Volley请求队列
 */
public class VolleyRequestQueueFactory {

	private static VolleyRequestQueueFactory instance;

	private RequestQueue requestQueue;

	private VolleyRequestQueueFactory() {
	}

	public static synchronized VolleyRequestQueueFactory getInstance() {
		if (instance == null) {
			instance = new VolleyRequestQueueFactory();
		}
		return instance;
	}

	/**
	 * The queue is created on the first call, over the application context, and started by Volley.
	 */
	public synchronized RequestQueue getRequestQueue(Context context) {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		return requestQueue;
	}
}
