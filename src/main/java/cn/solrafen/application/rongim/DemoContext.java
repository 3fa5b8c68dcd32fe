package cn.solrafen.application.rongim;

import android.content.Context;
import android.net.Uri;

import cn.solrafen.application.rongim.database.DBManager;
import cn.solrafen.application.rongim.database.UserInfos;
import cn.solrafen.application.rongim.database.UserInfosDao;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

/**
 * 融云相关的全局上下文: 融云用户信息缓存(UserInfosDao) 与 发送位置时的回调.
 * 在 Application 中调用 init(context) 后 getInstance() 才不为 null.
 */
public class DemoContext {

    private static DemoContext mDemoContext;

    private Context mContext;

    private UserInfosDao mUserInfosDao;

    /** 选择位置后通过它把位置消息交回会话界面 */
    private RongIM.LocationProvider.LocationCallback mLastLocationCallback;

    private DemoContext(Context context) {
        mContext = context.getApplicationContext();
        mUserInfosDao = DBManager.getInstance(mContext).getDaoSession().getUserInfosDao();
    }

    public static void init(Context context) {
        mDemoContext = new DemoContext(context);
    }

    public static DemoContext getInstance() {
        return mDemoContext;
    }

    private UserInfos findUserInfos(String userId) {
        if (userId == null) {
            return null;
        }
        return mUserInfosDao.queryBuilder().where(UserInfosDao.Properties.Userid.eq(userId)).unique();
    }

    /**
     * 从缓存中取融云用户信息, 没有时为 null
     */
    public UserInfo getUserInfoById(String userId) {
        UserInfos userInfos = findUserInfos(userId);
        if (userInfos == null) {
            return null;
        }
        String portrait = userInfos.getPortrait();
        return new UserInfo(userInfos.getUserid(), userInfos.getUsername(), Uri.parse(portrait == null ? "" : portrait));
    }

    /**
     * 缓存中是否有该用户
     */
    public boolean hasUserId(String userId) {
        return findUserInfos(userId) != null;
    }

    /**
     * 修改用户状态 ("1" 好友)
     */
    public void updateUserInfos(String userId, String status) {
        UserInfos userInfos = findUserInfos(userId);
        if (userInfos != null) {
            userInfos.setStatus(status);
            mUserInfosDao.update(userInfos);
        }
    }

    /**
     * 保存或替换用户信息
     */
    public void insertOrReplaceUserInfo(UserInfo info, String status) {
        UserInfos userInfos = new UserInfos();
        userInfos.setUserid(info.getUserId());
        userInfos.setUsername(info.getName());
        userInfos.setPortrait(info.getPortraitUri() == null ? null : info.getPortraitUri().toString());
        userInfos.setStatus(status);
        mUserInfosDao.insertOrReplace(userInfos);
    }

    public RongIM.LocationProvider.LocationCallback getLastLocationCallback() {
        return mLastLocationCallback;
    }

    public void setLastLocationCallback(RongIM.LocationProvider.LocationCallback lastLocationCallback) {
        this.mLastLocationCallback = lastLocationCallback;
    }
}
