/*
 * Keeps the signed-in user's profile in SharedPreferences under the public key names, and fetches
 * and caches users from the server. saveUser writes every field that getUser reads, saveUser4Mine
 * writes a subset, and getUser rebuilds an AppUser with defaults for missing keys. Login state
 * depends on the UID key, and third-party login on a non-empty platform token. The nested Net
 * class requests a user by uid, stores the parsed AppUser in the local database, and then hands it
 * to the listener.
 */
package cn.solrafen.application.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.solrafen.application.activity.UserInfoCommonActivity;
import cn.solrafen.application.activity.UserInfoDesignerActivity;
import cn.solrafen.application.activity.UserInfoDingyuehaoActivity;
import cn.solrafen.application.activity.UserInfoZimeitiActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.http.BaseAsyncTask;
import cn.solrafen.application.rongim.db.AppUserHelper;
import cn.solrafen.application.rongim.db.DBHelper;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.DbException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关于用户信息的管理类
 */
public class UserManager
{

	private static final String TAG = "UserManager";
	/**
	 * These strings are the stored keys; renaming one makes getUser fall back to defaults for
	 * values saved under the old name.
	 */
	public static String UID = "userID";
	public static String TOKEN = "token";
	public static String ACCOUNT = "account";
	public static String USERNAME = "username";
	public static String NICKNAME = "nickname";
	public static String SIGN_NOTE = "signNote";
	public static String APPAREA = "appArea";
	public static String AVATAR = "avatar";

	//用户类型
	public static String TYPE = "type";

	//是否有装修数据
	public static String ISDECORATE = "isdecorate";

	//性别
	public static String GENDER = "gender";

	//房屋ID
	public static String HOUSE_ID = "houseid";
	/** 我的家中的户型表示，我的家是否有编辑过 */
	public static String HOUSE_HAS_EDIT = "houseHasEdit";
	/** 我的家的数量 */
	public static String HOUSE_COUNT = "houseCount";
	/** 我的家居作品的数量 */
	public static String WORKS_COUNT = "worksCount";
	/** 我的量房的数量 */
	public static String MEASURE_HOUSE_COUNT = "measureHouseCount";

	//融云令牌
	public static String RongIM_token = "RongIM_token";

	// 第三方登录时,微信或QQ或微博定义的accessToken
	public static String platform_access_token = "platform_access_token";
	// 第三方登录的平台是微信QQ还是微博
	public static String platform_from = "platform_from";

	/**
	 * 存储用户信息
	 * @param mSetting
	 * @param user
	 */
	public static void saveUser(SharedPreferences mSetting, AppUser user)
	{
		// All puts go into one editor and are written by the single commit at the end.
		SharedPreferences.Editor editor = mSetting.edit();
		editor.putLong(UID, user.getUid());
		editor.putString(TOKEN, user.getToken());
		editor.putString(USERNAME, user.getUsername());
		editor.putString(NICKNAME, user.getNickname());
		editor.putString(AVATAR, user.getAvatar());
		editor.putString(SIGN_NOTE, user.getSignNote());
		editor.putString(APPAREA, user.getAppArea());
		editor.putInt(ISDECORATE, user.getIsdecorate());
		editor.putInt(TYPE, user.getType());
		editor.putInt(GENDER, user.getGender());
		editor.putString(RongIM_token, user.getRongToken());
		editor.putInt(HOUSE_ID, user.getHouseId());
		editor.putInt(HOUSE_HAS_EDIT, user.getHasEdit());
		editor.putInt(HOUSE_COUNT, user.getHouseCount());
		editor.putInt(WORKS_COUNT, user.getWorksCount());
		editor.putInt(MEASURE_HOUSE_COUNT, user.getProgressHouseCount());
		editor.commit();
	}

	/**
	 * 存储用户信息
	 * @param mSetting
	 * @param user
	 */
	public static void saveUser4Mine(SharedPreferences mSetting, AppUser user)
	{
		// Leaves TOKEN, ISDECORATE, HOUSE_ID, HOUSE_HAS_EDIT and the three count keys untouched,
		// so they keep their earlier stored values.
		SharedPreferences.Editor editor = mSetting.edit();
		editor.putLong(UID, user.getUid());
		editor.putString(USERNAME, user.getUsername());
		editor.putString(NICKNAME, user.getNickname());
		editor.putString(AVATAR, user.getAvatar());
		editor.putString(SIGN_NOTE, user.getSignNote());
		editor.putString(APPAREA, user.getAppArea());
		editor.putInt(TYPE, user.getType());
		editor.putInt(GENDER, user.getGender());
		editor.putString(RongIM_token, user.getRongToken());
		editor.commit();
	}

	/**
	 * 获取用户信息
	 * @param mSetting
	 * @return
	 */
	public static AppUser getUser(SharedPreferences mSetting)
	{
		// Always returns an AppUser, even when nothing is stored (uid 0, isdecorate and gender -1,
		// strings ""); use isLogin to tell whether a user is saved.
		AppUser user = new AppUser();
		user.setUid(mSetting.getLong(UID, 0));
		user.setToken(mSetting.getString(TOKEN, ""));
		user.setUsername(mSetting.getString(USERNAME, ""));
		user.setNickname(mSetting.getString(NICKNAME, ""));
		user.setSignNote(mSetting.getString(SIGN_NOTE, ""));
		user.setAvatar(mSetting.getString(AVATAR, ""));
		user.setAppArea(mSetting.getString(APPAREA, ""));
		user.setIsdecorate(mSetting.getInt(ISDECORATE, -1));
		user.setType(mSetting.getInt(TYPE, 0));
		user.setGender(mSetting.getInt(GENDER, -1));
		user.setRongToken(mSetting.getString(RongIM_token, ""));
		user.setHouseId(mSetting.getInt(HOUSE_ID, 0));
		user.setHasEdit(mSetting.getInt(HOUSE_HAS_EDIT, 0));
		user.setHouseCount(mSetting.getInt(HOUSE_COUNT, 0));
		user.setWorksCount(mSetting.getInt(WORKS_COUNT, 0));
		user.setProgressHouseCount(mSetting.getInt(MEASURE_HOUSE_COUNT, 0));
		return user;
	}

	/**
	 * 获取融云的口令
	 * @param mSetting
	 * @return
	 */
	public static String getRongToken(SharedPreferences mSetting)
	{
		String token = mSetting.getString(RongIM_token, "");
		return token;
	}

	/**
	 * 退出时，移除融云口令
	 * @param mSetting
	 */
	public static void removeRongToken(SharedPreferences mSetting)
	{
		SharedPreferences.Editor editor = mSetting.edit();
		// UID goes with the RongIM token, so isLogin is false after log out.
		editor.remove(RongIM_token);
		editor.remove(UID);
		editor.commit();
	}

	/**
	 * 存储账号
	 * @param mSetting
	 * @param account
	 */
	public static void saveAccount(SharedPreferences mSetting, String account)
	{
		SharedPreferences.Editor editor = mSetting.edit();
		editor.putString(ACCOUNT, account);
		editor.commit();
	}

	/**
	 * 获取账号
	 * @param mSetting
	 * @return
	 */
	public static String getAccount(SharedPreferences mSetting)
	{
		String account = mSetting.getString(ACCOUNT, "");
		return account;
	}

	/**
	 * 获取用户ID
	 * @param mSetting
	 * @return
	 */
	public static long getUserID(SharedPreferences mSetting)
	{
		return mSetting.getLong(UID, 0);
	}

	/**
	 * 获取用户昵称
	 * @param mSetting
	 * @return
	 */
	public static String getUserNickname(SharedPreferences mSetting)
	{
		return mSetting.getString(NICKNAME, "");
	}

	/**
	 * 判断用户是否登录
	 * @param mSettings
	 * @return
	 */
	public static boolean isLogin(SharedPreferences mSettings)
	{
		// The default here is -1, not the 0 used by getUserID, so any stored UID, including 0,
		// counts as logged in, and only a missing key gives false.
		long uid = mSettings.getLong(UID, -1);
		if (uid == -1)
			return false;
		return true;
	}

	/**
	 * 平台（QQ，微信，微博）是否登录
	 * @param mSettings
	 * @return
	 */
	public static boolean isPlatformLogin(SharedPreferences mSettings)
	{
		String accessToken = mSettings.getString(platform_access_token, "");
		// TextUtils.isEmpty is true for both null and "", so only a non-empty stored token counts
		// as a platform login.
		return !TextUtils.isEmpty(accessToken);
	}

	/**
	 * 存储用户从第三方平台（QQ，微信，微博）登录的授权码
	 * @param mSettings
	 * @param accessToken 第三方平台（QQ，微信，微博）的授权码
	 * @param platformFrom 第三方平台类型
	 */
	public static void setPlatformLoginInfo(SharedPreferences mSettings, String accessToken, String platformFrom)
	{
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putString(platform_access_token, accessToken);
		editor.putString(platform_from, platformFrom);
		editor.commit();
	}

	/**
	 * 获取用户从第三方平台授权登录时的平台类型
	 * @param mSettings
	 * @return 第三方平台类型
	 */
	public static String getPlatformType(SharedPreferences mSettings)
	{
		return mSettings.getString(platform_from, "");
	}

	/**
	 * 移除第三方平台的凭证（QQ，微信，微博）
	 * @param mSettings
	 */
	public static void removePlatformLoginInfo(SharedPreferences mSettings)
	{
		SharedPreferences.Editor editor = mSettings.edit();
		editor.remove(platform_access_token);
		editor.remove(platform_from);
		editor.commit();
	}
	
	/**
	 * 根据用户类型，跳往用户详情的不同界面
	 * @param userType
	 * @return
	 */
	public static Class<?> jumpUserInfo(int userType){
		String type2 = AppUser.getStringFromType2(userType);
		// Only the three labels tested here pick a specific page; every other label returned by
		// getStringFromType2 opens the designer page.
		if(type2.equals("装友")){
			return UserInfoCommonActivity.class;
		}else if(type2.equals("自媒体")){
			return UserInfoZimeitiActivity.class;
		}else if(type2.equals("装修号")){
			return UserInfoDingyuehaoActivity.class;
		}else{
			return UserInfoDesignerActivity.class;
		}
	}

	public static class Net
	{

		/**
		 * 从服务器获取用户信息
		 * @param mContext
		 */
		public static void getUserInfoFromServer(final Context mContext, String uid, final onGetUserinfoSuccessListener listener)
		{
			Map<String, String> requestParams = new HashMap<String, String>();
			// The request carries only the uid, sent to the getUserInfo method on the app server.
			requestParams.put("uid", uid);
			BaseAsyncTask baseAsyncTask = new BaseAsyncTask(mContext, requestParams, "", true)
			{
				@Override
				protected void onPostExecute(String result)
				{
					super.onPostExecute(result);
					Log.v(TAG, "请求用户信息 json >> " + result);
					try
					{
						JSONObject jsonObject = new JSONObject(result);
						// The listener is not called when ReturnCode is not 1, when "user" is a
						// JSON array such as [], or when parsing throws.
						int code = jsonObject.getInt("ReturnCode");
						if (code == 1)
						{
							String dataStr = jsonObject.getString("user");
							if (dataStr.startsWith("["))
							{
								//说明获取数据失败，该用户信息已经被删除
							}
							else
							{
								// The parsed user is written to the database before the listener
								// receives it.
								AppUser appUser = JSON.parseObject(dataStr, AppUser.class);
								saveAppuser4xutils(mContext, appUser);
								listener.onGetUserinfoSuccess(appUser);
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			};
			baseAsyncTask.execute(new String[] { "http://appserver.example/?method=getUserInfo" });
		}

		private static void saveAppuser4xutils(Context mContext, AppUser appUser)
		{
			// A plain insert is tried first; if it throws DbException, the catch block rewrites
			// the whole table instead.
			AppUserHelper appUserHelper = DBHelper.getInstance(mContext).getUserHelper();
			try
			{
				appUserHelper.insertItem(appUser);
			}
			catch (DbException e)
			{
				e.printStackTrace();
				try
				{
					// The loop runs over every row without stopping, so with duplicate uids index
					// points to the last match, and only that row is replaced by appUser at the
					// front; if no row matches, the table is rewritten unchanged and appUser is
					// not stored.
					List<AppUser> findAll = appUserHelper.findAll();
					boolean isExist = false;
					int index = -1;
					for (int i = 0; i < findAll.size(); i++)
					{
						long dbUid = findAll.get(i).getUid();
						long needSaveUid = appUser.getUid();
						if (dbUid == needSaveUid)
						{
							isExist = true;
							index = i;
						}
					}
					if (isExist)
					{
						findAll.remove(index);
						findAll.add(0, appUser);
					}
					//清空
					appUserHelper.dropTab(AppUser.class);
					appUserHelper.insertAll(findAll);
				}
				catch (DbException e1)
				{
					e1.printStackTrace();
				}
			}
		}

		/**
		 * Called only on the success path of getUserInfoFromServer, with the user just saved to
		 * the database.
		 */
		public interface onGetUserinfoSuccessListener
		{
			public void onGetUserinfoSuccess(AppUser user);
		}
	}

}
