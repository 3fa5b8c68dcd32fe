/*
 * Uploads a batch of local files to Qiniu cloud storage and reports the stored keys through a
 * listener. startSubmit keeps the batch in static fields and asks the app server for an upload
 * token. The response handler saves the token to the default SharedPreferences through SpManager,
 * and submitPic2Qiniu then reads it back and starts one upload per file. Each upload callback
 * records its state in a shared results array, and the callback that finishes the batch calls the
 * listener and clears the static fields.
 */
package cn.solrafen.application.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.solrafen.application.http.BaseAsyncTask;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class QiniuManagerBackup
{

	private static final String TAG = "QiniuManager";
	/**
	 * Batch state held between startSubmit and the token response; a second startSubmit before the
	 * response replaces it, and the response then uploads the later batch.
	 */
	private static List<String> mfiles;
	private static String mfileType;
	private static OnUpdateQiniuSuccessListener mlistener;
	private static List<String> mfileTypeList;

	// 上传图片的结果类型
	public static int Update_Not_Yet = 0;
	/**
	 * Together with Update_Not_Yet, these are the values a results slot holds; submitPic2Qiniu
	 * moves each slot from 0 to loading and then to success or failure.
	 */
	public static int Update_loading = 1;
	public static int Update_Success = 200;
	public static int Update_Failure = 400;

	/**
	 * 获取当前时间的文件夹名称
	 * @return
	 */
	public static String getCurrentFolderPath()
	{
		// Example: on the fourth day of the third month of year Y, MONTH is 2, so the result is
		// "fczApp/Y3/4/", with no separator between year and month and no zero padding.
		StringBuffer sb = new StringBuffer("fczApp/");
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		sb.append(year).append(month + 1).append("/");
		sb.append(day).append("/");
		return sb.toString().trim();
	}

	/**
	 * 根据图片路径获取图片后缀名
	 * @param path
	 * @return
	 */
	public static String getPicSuffix(String path)
	{
		// Keeps the dot, so "/sdcard/a.jpg" gives ".jpg"; a path with no dot makes lastIndexOf
		// return -1 and substring throw.
		int lastIndexOf = path.lastIndexOf(".");
		String substring = path.substring(lastIndexOf, path.length());
		return substring;
	}

	/**
	 * 判断上传的一组图片是否已经全部上传成功
	 * @param results
	 * @return
	 */
	public static boolean isAllUpdateSuccess(int[] results)
	{
		// An empty array gives true, and so does any slot value other than the three checked.
		for (int i = 0; i < results.length; i++)
		{
			int resu = results[i];
			if (resu == Update_Failure || resu == Update_Not_Yet || resu == Update_loading)
				return false;
		}
		return true;
	}

	/**
	 * 判断上传的一组图片是否已经全部开始上传了
	 * @param results
	 * @return
	 */
	public static boolean isAllUpdateLoading(int[] results)
	{
		for (int i = 0; i < results.length; i++)
		{
			int resu = results[i];
			if (resu == Update_Not_Yet)
				return false;
		}
		return true;
	}

	/**
	 * 判断上传的一组图片是否已经全部上传结束
	 * @param results
	 * @return
	 */
	public static boolean isAllUpdateOver(int[] results)
	{
		// Success and Failure both count as finished, so true means no upload is still pending,
		// not that all succeeded.
		for (int i = 0; i < results.length; i++)
		{
			int resu = results[i];
			if (resu == Update_Not_Yet || resu == Update_loading)
				return false;
		}
		return true;
	}

	/**
	 * 获取上传成功的图片数量
	 * @param results
	 * @return
	 */
	public static int getSuccessNumber(int[] results)
	{
		int successNumber = 0;
		for (int i = 0; i < results.length; i++)
		{
			int resu = results[i];
			if (resu == Update_Success)
				successNumber++;
		}
		return successNumber;
	}

	/**
	 * 向服务器请求七牛上传图片的token
	 * @param context
	 */
	private static void getQiniuToken(final Context context)
	{
		Map<String, String> requestParams = new HashMap<String, String>();
		// The response handler reads mfiles, mfileTypeList and mlistener when it runs, not when
		// the request is made, so startSubmit must set them before this call.
		BaseAsyncTask baseAsyncTask = new BaseAsyncTask(context, requestParams, "", true)
		{
			@Override
			protected void onPostExecute(String result)
			{
				super.onPostExecute(result);
				try
				{
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("ReturnCode");
					// Only ReturnCode 1 goes on to the upload; any other code or unparsable JSON
					// stops here and the listener is called with empty lists.
					if (code == 1)
					{
						// 成功
						String token = jsonObject.getString("token");
						Log.e(TAG, "token received");
						// 提交给七牛
						SpManager.saveQiniuToken(PreferenceManager.getDefaultSharedPreferences(context), token);
						submitPic2Qiniu(context, mfiles, mfileTypeList, mlistener);
					}
					else
					{
						notifyTokenFailure();
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					notifyTokenFailure();
				}
			}
		};
		baseAsyncTask.execute(new String[] { "http://appserver.example/?method=getQiToken" });
	}

	private static void notifyTokenFailure()
	{
		if (mlistener != null)
		{
			// Callers get the same two empty lists as for an empty batch, and then the statics are
			// cleared.
			mlistener.onUpdateSuccess(new ArrayList<String>(), new ArrayList<String>());
		}
		cleanData();
	}

	/**
	 * 启动图片上传到七牛
	 * @param context
	 * @param files
	 * @param fileTypeList
	 * @param listener
	 * 注意：files对应fileTypeList中的每一个元素都是对应的。
	 */
	public static void startSubmit(final Context context, final List<String> files, final List<String> fileTypeList, final OnUpdateQiniuSuccessListener listener)
	{
		mfiles = files;
		mfileTypeList = fileTypeList;
		mlistener = listener;

		// 相获取七牛的token
		getQiniuToken(context);
	}

	private static void submitPic2Qiniu(final Context context, final List<String> files, final List<String> fileTypeList, final OnUpdateQiniuSuccessListener listener)
	{
		// New int slots start at 0, which is Update_Not_Yet.
		final int[] results = new int[files.size()];
		final List<String> qiniuPaths = new ArrayList<String>();
		final List<String> qiniuPathsType = new ArrayList<String>();
		// 如果没有图片，直接回调
		if (files.size() == 0)
		{
			// The listener must be non-null here; notifyTokenFailure checks for null, but this
			// path does not.
			listener.onUpdateSuccess(qiniuPaths, qiniuPathsType);
			// 清除一网数据
			cleanData();
		}
		else
		{
			final String folderPath = getCurrentFolderPath();
			// 上传图片
			for (int i = 0; i < files.size(); i++)
			{
				// fileTypeList must have at least files.size() elements, or get(i) throws.
				final String fileType = fileTypeList.get(i);
				final int index = i;
				// 在七牛中保存图片的上下文路径
				final UUID uuid = UUID.randomUUID();
				String picSuffix = getPicSuffix(files.get(i));
				// Example: folder "fczApp/Y3/4/", type "2" and file "a.png" give
				// "fczApp/Y3/4/<uuid>-2.png".
				String serverPath = folderPath + uuid + "-" + fileType + picSuffix;
				// Later slots are still 0 while the loop runs, so isAllUpdateOver stays false
				// until every upload has been started and has finished.
				results[index] = Update_loading;
				UploadManager uploadManager = new UploadManager();
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				String uptoken = SpManager.getQiniuToken(sp);
				uploadManager.put(files.get(i), serverPath,
						uptoken, new UpCompletionHandler()
						{
							@Override
							public void complete(String key, ResponseInfo info, JSONObject response)
							{
								if (info.isOK())
								{
									// 上传成功
									results[index] = Update_Success;
									// Both lists are filled in completion order rather than input
									// order; key and type are added together, so entries at the
									// same index match, and failed uploads add nothing.
									qiniuPaths.add(key);
									// lastIndexOf skips the hyphens inside the UUID; a fileType
									// containing '-' or '.' is read back differently, for example
									// "a-b" comes back as "b".
									int lastIndexOf = key.lastIndexOf("-");
									int lastIndexOf2 = key.lastIndexOf(".");
									String type = key.substring(lastIndexOf + 1, lastIndexOf2);
									qiniuPathsType.add(type);
								}
								else
								{
									results[index] = Update_Failure;
									Log.e(TAG, "七牛上传失败 > " + info.error);
								}
								if (isAllUpdateOver(results))
								{
									// This is reached by the callback after which no slot is
									// pending, even if some uploads failed; callers can compare
									// the list size with the file count.
									listener.onUpdateSuccess(qiniuPaths, qiniuPathsType);

									// 清除一网数据
									if (mfiles == files)
									{
										cleanData();
									}
								}
							}
						}, null);
			}
		}
	}

	/**
	 * 上传成功后， 清除数据
	 */
	private static void cleanData()
	{
		// Drops the references to the batch lists and the listener once a batch has ended.
		mfiles = null;
		mfileType = null;
		mfileTypeList = null;
		mlistener = null;
	}

	/**
	 * 自定义更新七牛是否成功的接口
	 */
	public interface OnUpdateQiniuSuccessListener
	{
		/**
		 * 当更新成功，并给予回调
		 * @param qiniuPaths 所上传的图片的七牛服务器路径
		 */
		public void onUpdateSuccess(List<String> qiniuPaths, List<String> qiniuPathsType);
	}

}
