/*
 * Static read and write helpers over a SharedPreferences that the caller passes in, each keyed by
 * one of the public string constants. Every write uses its own editor and a synchronous commit().
 * Favourite pictures and favourite articles are each kept as one string of "!ID#" markers: save
 * appends a marker, the is-favourite check looks for it with contains, and remove deletes every
 * copy with replaceAll.
 */
package cn.solrafen.application.manager;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

/**
 * SharedPreferences的管理类，关于保存和获取数据
 */
public class SpManager
{

	/**
	 * These strings are the stored keys; changing one makes reads return defaults for data saved
	 * under the old name.
	 */
	public static String qiniu_token = "qiniu_token";
	public static String qiniu_token_time = "qiniu_token_time";
	public static String article_category = "article_category";
	public static String pic_storeup = "pic_storeup";//图片数据收藏
	public static String news_storeup = "news_storeup";//文章收藏
	public static String Decorate_Help_Json = "DecorateHelpJson";//装修帮数据

	/**
	 * 保存七牛的token
	 * @param sp
	 * @param token
	 */
	public static void saveQiniuToken(SharedPreferences sp, String token)
	{
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(qiniu_token, token);
		edit.commit();
	}

	/**
	 * 获取七牛的token
	 * @param sp
	 * @return
	 */
	public static String getQiniuToken(SharedPreferences sp)
	{
		// Returns "" when no token has been saved, and submitPic2Qiniu uses whatever is returned.
		return sp.getString(qiniu_token, "");
	}

	/**
	 * 保存七牛的token的时间
	 * @param sp
	 * @param time
	 */
	public static void saveQiniuTokenTime(SharedPreferences sp, long time)
	{
		SharedPreferences.Editor edit = sp.edit();
		edit.putLong(qiniu_token_time, time);
		edit.commit();
	}

	/**
	 * 获取七牛token的时间
	 * @param sp
	 * @return
	 */
	public static long getQiniuTokenTime(SharedPreferences sp)
	{
		// Returns 0 when no time has been saved.
		return sp.getLong(qiniu_token_time, 0);
	}

	/**
	 * 保存文章分类列表
	 * @param sp
	 * @param data
	 */
	public static void saveArticleCategory(SharedPreferences sp, String data)
	{
		// Null or empty data is not written, so the previously saved list stays.
		if (data != null && !TextUtils.isEmpty(data))
		{
			SharedPreferences.Editor edit = sp.edit();
			edit.putString(article_category, data);
			edit.commit();
		}
		else
		{
			Log.e("saveArticleCategory", "保存的文章分类列表是null");
		}
	}

	/**
	 * 获取文章分类列表
	 * @param sp
	 * @return
	 */
	public static String getArticleCategory(SharedPreferences sp)
	{
		return sp.getString(article_category, "");
	}

	/**
	 * 收藏图片数据
	 * @param sp
	 * @param ID
	 */
	public static void savePicStoreUp(SharedPreferences sp, int ID)
	{
		String stringItem = sp.getString(pic_storeup, "");
		StringBuffer sb = new StringBuffer(stringItem);
		// Example: saving 5 and then 12 gives "!5#!12#"; saving the same ID twice appends a second
		// copy.
		sb.append("!").append(ID).append("#");
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(pic_storeup, sb.toString());
		editor.commit();
	}

	/**
	 * 判断该图片数据是否是收藏？
	 * @param sp
	 * @param ID
	 * @return
	 */
	public static boolean getPicIsStoreUp(SharedPreferences sp, int ID)
	{
		String string = sp.getString(pic_storeup, "");
		String format = String.format("!%d#", ID);
		// The delimiters prevent partial matches, so "!5#" is not found in "!15#".
		return string.contains(format);
	}

	/**
	 * 删除该图片数据的收藏
	 * @param sp
	 * @param ID
	 */
	public static void removePicStoreUp(SharedPreferences sp, int ID)
	{
		String string = sp.getString(pic_storeup, "");
		String format = String.format("!%d#", ID);
		// The pattern holds only '!', digits, an optional '-' and '#', which are all literal in a
		// regex, so every copy of the marker is removed.
		string = string.replaceAll(format, "");
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(pic_storeup, string);
		editor.commit();
	}

	/**
	 * 收藏文章
	 * @param sp
	 * @param ID
	 */
	public static void saveNewsStoreUp(SharedPreferences sp, int ID)
	{
		String stringItem = sp.getString(news_storeup, "");
		StringBuffer sb = new StringBuffer(stringItem);
		sb.append("!").append(ID).append("#");
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(news_storeup, sb.toString());
		editor.commit();
	}

	/**
	 * 判断该文章是否是收藏？
	 * @param sp
	 * @param ID
	 * @return
	 */
	public static boolean getNewsIsStoreUp(SharedPreferences sp, int ID)
	{
		String string = sp.getString(news_storeup, "");
		String format = String.format("!%d#", ID);
		return string.contains(format);
	}

	/**
	 * 删除该文章的收藏
	 * @param sp
	 * @param ID
	 */
	public static void removeNewsStoreUp(SharedPreferences sp, int ID)
	{
		String string = sp.getString(news_storeup, "");
		String format = String.format("!%d#", ID);
		string = string.replaceAll(format, "");
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(news_storeup, string);
		editor.commit();
	}

	/**
	 * 保存装修帮数据
	 * @param sp
	 * @param json
	 */
	public static void saveDecorateHelpJson(SharedPreferences sp, String json)
	{
		SharedPreferences.Editor edit = sp.edit();
		edit.putString(Decorate_Help_Json, json);
		edit.commit();
	}

	/**
	 * 获取装修帮数据
	 * @param sp
	 * @return
	 */
	public static String getDecorateHelpJson(SharedPreferences sp)
	{
		// Returns "" when nothing has been saved.
		String json = sp.getString(Decorate_Help_Json, "");
		return json;
	}

}
