/*
 * Process-wide holder of the application Context, from which each call builds a fresh
 * AppUserHelper over an xUtils DbUtils.
 */
package cn.solrafen.application.rongim.db;

import android.content.Context;

import com.lidroid.xutils.DbUtils;

/**
 * 本地数据库帮助类(xUtils DbUtils), 单例
 */
public class DBHelper {

	private static DBHelper instance;

	private Context context;

	private DBHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		} else {
			// 应用重建后使用新的 Application
			instance.context = context.getApplicationContext();
		}
		return instance;
	}

	/**
	 * 用户表帮助类
	 */
	public AppUserHelper getUserHelper() {
		// Every call creates a new AppUserHelper and asks DbUtils.create for a database object
		// from the stored context.
		return new AppUserHelper(DbUtils.create(context));
	}
}
