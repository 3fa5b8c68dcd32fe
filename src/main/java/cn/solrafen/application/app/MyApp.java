/*
 * Application class that stores itself in a static field in onCreate. It then sets up the image
 * loader with its default configuration, RongIM and the app's RongIM helpers, and registers a
 * custom message type. It also holds a string-keyed map for in-memory data shared between screens,
 * which is lost when the process ends.
 */
package cn.solrafen.application.app;

import android.app.Application;

import cn.solrafen.application.RongCloudEvent;
import cn.solrafen.application.rongim.DemoContext;
import cn.solrafen.application.rongim.message.DeAgreedFriendRequestMessage;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.rong.imkit.RongIM;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用入口: 初始化图片加载、融云, 并保存进程内的临时缓存 (键见 MyAppCacheMapping)
 */
public class MyApp extends Application {

	private static MyApp instance;

	/** 进程内缓存, 不做持久化 (持久化数据见 SpManager/UserManager) */
	private final Map<String, Object> cache = new HashMap<String, Object>();

	public static MyApp getInstance() {
		// This is null until onCreate has run.
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		RongIM.init(this);
		RongCloudEvent.init(this);
		DemoContext.init(this);
		RongIM.registerMessageType(DeAgreedFriendRequestMessage.class);
	}

	public Map<String, Object> getCache() {
		// Returns the live map, not a copy; it is a plain HashMap with no synchronization.
		return cache;
	}

	public void setCache(String key, Object value) {
		cache.put(key, value);
	}

	public Object getCache4Key(String key) {
		return cache.get(key);
	}
}
