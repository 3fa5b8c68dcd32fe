/*
 * Runs one batch upload of local files to Qiniu cloud storage through a lazily created singleton.
 * startSubmit saves the files, their type codes and the listener in fields, shows an
 * UploadTipsDialogFragment and asks the server for an upload token. A successful reply stores the
 * token in shared preferences and starts one upload per file. Each completion writes a status into
 * a shared results array. Once no entry is still pending, the listener gets the keys and type
 * codes of the successful uploads, and cleanData clears the fields.
 */
package cn.solrafen.application.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import cn.solrafen.application.http.BaseAsyncTask;
import cn.solrafen.application.utils.tips.UploadTipsDialogFragment;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class QiniuManager {

    private final static String TAG = "QiniuManager";

    private QiniuManager() {
    }

    private static QiniuManager instance;

    public static QiniuManager getInstance() {
        if (instance == null) {
            instance = new QiniuManager();
        }
        return instance;
    }

    /**
     * Per-file states kept in the results array; 0 is the initial value of a new int array, so
     * untouched entries read as not yet started.
     */
    public int Update_Not_Yet = 0;
    public int Update_loading = 1;
    public int Update_Success = 200;
    public int Update_Failure = 400;

    private Context mContext;

    private List<String> mfiles;

    private List<String> mfileTypeList;

    private OnUpdateQiniuSuccessListener mlistener;
    private UploadTipsDialogFragment dialogFragment;

    private MyUpProgressHandler upProgressHandler;


    /**
     * 获得当前文件夹的路径
     *
     * @return
     */
    public String getCurrentFolderPath() {
        StringBuffer path = new StringBuffer();
        path.append("fczApp/");
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);    //获取年
        int month = c.get(Calendar.MONTH);   //获取月份，0表示1月份
        int day = c.get(Calendar.DAY_OF_MONTH);    //获取当前天数
        // Month is zero-based and nothing is zero-padded, so year Y, month index 2 and day 7 give
        // "fczApp/Y3/7/".
        path.append(year).append(month + 1).append("/");
        path.append(day).append("/");
        return path.toString().trim();
    }

    /**
     * 获得图片后缀名,带点，如:.jpg
     *
     * @param filePath
     * @return
     */
    public String getPicSuffix(String filePath) {
        // Takes everything from the last dot to the end, so "a/b.jpg" gives ".jpg". A path with no
        // dot gives index -1 and substring throws. A dot only in a folder name returns the text
        // from that folder on.
        int index = filePath.lastIndexOf(".");
        String fileName = filePath.substring(index, filePath.length());
        return fileName;
    }

    /**
     * 判断上传是否全部成功，true-都成功；false-含有未成功或失败的数据
     *
     * @param results
     * @return
     */
    public boolean isAllUpdateSuccess(int[] results) {
        // Only entries that are all 200 pass: {200,400} fails on the 400, and an empty array
        // returns true.
        for (int i = 0; i < results.length; i++) {
            int resu = results[i];
            if (resu == Update_Failure || resu == Update_Not_Yet || resu == Update_loading) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否全部进入加载，true-都已进入加载步骤，可能已经加载完成；false-部分或全部未进入加载，均为失败
     *
     * @param results
     * @return
     */
    public boolean isAllUpdateLoading(int[] results) {
        // True once every entry has at least started; an empty array also gives true.
        for (int i = 0; i < results.length; i++) {
            int resu = results[i];
            if (resu == Update_Not_Yet) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断是否已全部执行完毕，true-都成功或失败；false-部分或全部仍在处理中
     *
     * @param results
     * @return
     */
    public boolean isAllUpdateOver(int[] results) {
        // Success and failure both count as over, so {200,400} gives true while {200,1} gives
        // false.
        for (int i = 0; i < results.length; i++) {
            int resu = results[i];
            if (resu == Update_Not_Yet || resu == Update_loading) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取上传成功的数量，状态为成功的个数
     *
     * @param results
     * @return
     */
    public int getSuccessNumber(int[] results) {
        int successNumber = 0;
        for (int i = 0; i < results.length; i++) {
            int resu = results[i];
            if (resu == Update_Success) {
                successNumber += 1;
            }
        }
        return successNumber;
    }

    /**
     * 从后台获得七牛的token，然后使用该token上传该次的所有图片
     *
     * @param context
     */
    private void getQiniuToken(final Context context) {

        // The token request sends no parameters.
        Map<String, String> requestParams = new HashMap();

        // Uploads start only when ReturnCode is 1. Any other code, or a JSON error, closes the
        // dialog and calls the listener with empty lists.
        BaseAsyncTask baseat = new BaseAsyncTask(context, requestParams, "", true) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                JSONObject object;
                try {
                    object = new JSONObject(result);

                    // Only a ReturnCode of exactly 1 proceeds; a missing "token" key throws
                    // JSONException and also ends in onTokenFailure.
                    if (object.getInt("ReturnCode") == 1) {
                        //获取token成功，保存token
                        String token = object.getString("token");

                        Log.e(TAG, "token >> received");

                        SharedPreferences sp = PreferenceManager
                                .getDefaultSharedPreferences(context);
                        // The token must be saved before submitPic2Qiniu runs, because it reads
                        // the token back from the same preferences for each file.
                        SpManager.saveQiniuToken(sp, token);
                        //提交图片给七牛
                        submitPic2Qiniu();
                    } else {
                        onTokenFailure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onTokenFailure();
                }

            }
        };

        baseat.execute(new String[]{"http://api.example/?method=getQiToken"});
    }

    public void startSubmit(Context context, List<String> files, List<String> fileTypeList, OnUpdateQiniuSuccessListener listener, FragmentManager manager) {
        // These fields must be set before MyUpProgressHandler is built, since it reads
        // mfiles.size() when constructed.
        mContext = context;
        mfiles = files;
        mfileTypeList = fileTypeList;
        mlistener = listener;
        upProgressHandler = new MyUpProgressHandler();

        //打开弹出进度条
        Bundle bundle = new Bundle();
        bundle.putString("tips", "正在上传，请耐心等待...");
        dialogFragment = new UploadTipsDialogFragment();
        dialogFragment.setArguments(bundle);
        // The dialog stays up through the token request; onTokenFailure dismisses it.
        dialogFragment.show(manager, "UploadTipsDialogFragment");

        //先获取七牛token，然后执行上传
        getQiniuToken(context);
    }

    /**
     * 上传所有图片到七牛
     */
    private void submitPic2Qiniu() {
        // One slot per file, matched by index i; entries start at 0, Update_Not_Yet.
        final int[] results = new int[mfiles.size()];
        //记录所有上传成功的图片地址
        final List<String> qiniuPaths = new ArrayList();
        final List<String> qiniuPathsType = new ArrayList();

        // With no files, the listener gets two empty lists right after the token succeeds, and no
        // upload is made.
        if (mfiles.size() == 0) {
            mlistener.onUpdateSuccess(qiniuPaths,qiniuPathsType);
            cleanData();
        } else {
            String folderPath = getCurrentFolderPath();

            for (int i = 0; i < mfiles.size(); i++) {
                // mfileTypeList must hold at least as many entries as mfiles, because it is read
                // at the same index.
                String fileType = mfileTypeList.get(i);

                final int index = i;
                UUID uuid = UUID.randomUUID();
                String picSuffix = getPicSuffix(mfiles.get(i));

                // For example, folder "fczApp/Y3/7/", a random UUID, type "kt" and file "a.jpg"
                // give "fczApp/Y3/7/<uuid>-kt.jpg".
                String key = folderPath + uuid + "-" + fileType + picSuffix;

                // Both this value and the initial 0 keep isAllUpdateOver false until this file's
                // completion sets 200 or 400.
                results[index] = Update_loading;
                UploadManager uploadManager = new UploadManager();
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(mContext);
                uploadManager.put(mfiles.get(i), key, SpManager.getQiniuToken(sp), new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                // Keys and types are added in completion order, not file order,
                                // and stay paired by position; failed files are left out of both
                                // lists.
                                if (info.isOK()) {
                                    results[index] = Update_Success;
                                    qiniuPaths.add(key);
                                    //获取图片中后台使用的缩写
                                    int firstIndex = key.lastIndexOf("-");
                                    int lastIndex = key.lastIndexOf(".");
                                    String type = key.substring(firstIndex+1,lastIndex);

                                    qiniuPathsType.add(type);
                                } else {
                                    results[index] = Update_Failure;
                                    Log.e(TAG, "七牛上传失败 > " + info.error);
                                }

                                // Checked on every completion, but true only once, when the last
                                // pending entry turns 200 or 400; the listener is called even when
                                // some files failed, and its lists are then shorter than mfiles.
                                if (isAllUpdateOver(results)) {
                                    mlistener.onUpdateSuccess(qiniuPaths,qiniuPathsType);
                                    cleanData();
                                }
                            }
                        }, new UploadOptions(null, null, false,
                                upProgressHandler, null)
                );
            }
        }
    }

    /**
     * Ends the batch when no token was received: closes the dialog and reports no uploaded files.
     */
    private void onTokenFailure() {
        // Reports the same two empty lists as a batch with no files.
        dialogFragment.dismissAllowingStateLoss();
        mlistener.onUpdateSuccess(new ArrayList<String>(), new ArrayList<String>());
        cleanData();
    }

    /**
     * 数据清理
     */
    private void cleanData() {
        // Drops the references to the caller's context, lists and listener once the listener has
        // been called.
        mContext = null;
        mfiles = null;
        mfileTypeList = null;
        mlistener = null;
    }

    /**
     * Receives the uploaded keys and their type codes, paired by position.
     */
    public interface OnUpdateQiniuSuccessListener {
        //该回调主要用来获取上传图片返回的服务器地址
        void onUpdateSuccess(List<String> filesServerUrl, List<String> filesType);
    }

    private class MyUpProgressHandler implements UpProgressHandler {
        /**
         * Counts progress callbacks that report exactly 1.0; the dialog shows this as finished out
         * of count.
         */
        private int finishNumber = 0;
        /**
         * Read once at construction, so it stays the size of the batch that created this handler.
         */
        private int count = mfiles.size();

        public MyUpProgressHandler() {
        }

        @Override
        public void progress(String key, double percent) {
            Log.i(TAG, percent + "");
            if (percent == 1.0) {
                finishNumber += 1;
            }
            int progress = (int) (percent * 100);
            // One handler serves every file, so the percent shown is from whichever file reported
            // last; with 3 files, the first file to reach 1.0 shows "100%" and "1/3".
            dialogFragment.setProgressTips(progress + "%", finishNumber + "/" + count);
        }
    }
}
