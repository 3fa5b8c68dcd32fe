/*
 * Opens the user-info database once through greenDAO and hands out one shared DaoSession.
 * getInstance rebuilds the helper, connection and session whenever the held connection has been
 * closed.
 */
package cn.solrafen.application.rongim.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 融云用户信息数据库管理 (greenDAO), 单例
 */
public class DBManager {

    private static final String DB_NAME = "rongim_userinfos.db";

    private static DBManager instance;

    private final SQLiteDatabase db;
    private final DaoSession daoSession;

    private DBManager(Context context) {
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, DB_NAME, null);
        // Opening here runs DevOpenHelper's onCreate on first use, and its drop-and-recreate
        // onUpgrade when the stored schema version is older.
        db = helper.getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();
    }

    public static synchronized DBManager getInstance(Context context) {
        // 数据库被关闭(如应用重建)后重新打开
        if (instance == null || !instance.db.isOpen()) {
            instance = new DBManager(context.getApplicationContext());
        }
        return instance;
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
