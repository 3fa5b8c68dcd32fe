/*
 * Declares the GET and POST contract that transport classes implement; each result is reported as
 * a string, or as an exception, through ICallback.
 */
package cn.solrafen.application.http;

import java.util.Map;

/**
 * 网络方法
 * 
 * 
 */
public interface INetMethod {
	
	static String TAG = "HttpUrl";

	public void networkGet(String url, Map<String, String> parseMap, ICallback callback);

	public void networkPost(String url, Map<String, String> parseMap, ICallback callback);

	interface ICallback {
		public void onSuccess(String result);
		public void onError(Exception errorMessage);
	}
}
