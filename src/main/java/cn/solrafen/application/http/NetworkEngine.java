package cn.solrafen.application.http;

import android.content.Context;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.IOException;
import java.util.Map;

/**
 * 请求网络数据
 */
public class NetworkEngine {

	/**
	 * One shared engine. Each implementation is created at most once, from the context passed on
	 * its first request.
	 */
	private static NetworkEngine instance;
	private static XutilsNetMethodImpl xutilImpl;
	private static VolleyNetMethodImpl volleyImpl;
	private static final ThreadLocal<NetMethodType> netMethodType = new ThreadLocal<NetMethodType>();

	public static enum NetMethodType {
		Volley, Xutils
	}

	private NetworkEngine() {
	}

	/**
	 * Every call stores the type for the calling thread, and each getData4 method checks it
	 * against its own transport. Call this with the matching type right before each request; a
	 * call with the other type in between (on the same thread) makes the next request throw.
	 */
	public static NetworkEngine getInstance(Context context, NetMethodType type) {
		netMethodType.set(type);

		if (instance == null) {
			instance = new NetworkEngine();
		}

		switch (type) {
		case Xutils:
			if (xutilImpl == null) {
				xutilImpl = new XutilsNetMethodImpl(context);
			}
			break;
		case Volley:
			if (volleyImpl == null) {
				volleyImpl = new VolleyNetMethodImpl(context);
			}
			break;
		default:
			break;
		}

		return instance;
	}

	/**
	 * 参数0-地址 1-参数 2- 异步回调接口 详细参考： {@linkplain XutilsNetMethodImpl
	 * networkGet(String fullUrl,Map<String,String>
	 * paramsMap,RequestCallBack<String> callBack) }
	 */
	public void getData4XutilGet(String fullUrl,  Map<String, String> paramsMap,
			RequestCallBack<String> callBack) {
		if (netMethodType.get() != NetMethodType.Xutils) {
			throw new RuntimeException("NetworkEngine.getInstance()方法，传递参数有误,请统一参数");
		}
		xutilImpl.networkGet(fullUrl, paramsMap, callBack);
	}

	/**
	 * xutils异步Post请求，结果通过callBack返回
	 */
	public void getData4XutilPost(String fullUrl,  Map<String, String> paramsMap,
			RequestCallBack<String> callBack) {
		if (netMethodType.get() != NetMethodType.Xutils) {
			throw new RuntimeException("NetworkEngine.getInstance()方法,传递参数有误,请统一参数");
		}
		xutilImpl.networkPost(fullUrl, paramsMap, callBack);
	}

	/**
	 * xutils同步Post请求，直接返回结果，需要处理异常
	 */
	public String getData4XutilPost(String fullUrl, Map<String, String> paramsMap) throws HttpException, IOException {
		// The synchronous variant blocks until the server answers and leaves HttpException and
		// IOException to the caller, so it must run off the main thread.
		if (netMethodType.get() != NetMethodType.Xutils) {
			throw new RuntimeException("NetworkEngine.getInstance()方法,传递参数有误,请统一参数");
		}
		return xutilImpl.networkPost(fullUrl, paramsMap);
	}

	/**
	 * 参数0-地址 1-参数 2- 异步回调接口 详细参考： {@linkplain VolleyNetMethodImpl
	 * networkGet(String fullUrl,Map<String, String> parseMap, ICallback callback)
	 * }
	 */
	public void getData4VolleyGet(String fullUrl,  Map<String, String> paramsMap, INetMethod.ICallback callback) {
		if (netMethodType.get() != NetMethodType.Volley) {
			throw new RuntimeException("NetworkEngine.getInstance()方法，传递参数有误,请统一参数");
		}
		volleyImpl.networkGet(fullUrl, paramsMap, callback);
	}

	/**
	 * Volley异步Post请求，结果通过callback返回
	 */
	public void getData4VolleyPost(String fullUrl,  Map<String, String> paramsMap, INetMethod.ICallback callback) {
		if (netMethodType.get() != NetMethodType.Volley) {
			throw new RuntimeException("NetworkEngine.getInstance()方法，传递参数有误,请统一参数");
		}
		volleyImpl.networkPost(fullUrl, paramsMap, callback);
	}
}
