/*
 * Refreshes the upload token kept in preferences, but only when the last saved token is older than
 * 40 minutes. A due refresh runs a BaseAsyncTask against the getQiToken endpoint with an empty
 * parameter map. On a success code it stores the new token together with the current time, which
 * the next start compares against. Every path ends in stopSelf.
 */
package cn.solrafen.application.service;

import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.solrafen.application.base.BaseService;
import cn.solrafen.application.http.BaseAsyncTask;
import cn.solrafen.application.manager.SpManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * qiniu token
 */
public class QiniuTokenService extends BaseService {

    private static final String TAG = "QiniuTokenService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long qiniuTokenTime = SpManager.getQiniuTokenTime(mSetting);
        long currentTimeMillis = System.currentTimeMillis();

        // 40 minutes is 1000*60*40 = 2,400,000 ms. A token saved 30 minutes ago gives a difference
        // of 1,800,000, so the service stops without a request. Exactly 40 minutes still counts as
        // fresh, because the test is strict.
        if(currentTimeMillis - qiniuTokenTime > 1000*60*40){//时间差大于40分钟刷新token
            getQiniuToken();
        }else {
            stopSelf();
        }

        return START_NOT_STICKY;//service被结束后不再被启动

    }

    public void getQiniuToken() {

        final Map<String, String> requestParams = new HashMap<String, String>();

        BaseAsyncTask baseAsyncTask = new BaseAsyncTask(this,requestParams,"",true) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                Log.v(TAG, "请求用户信息 json >> received");
                try {
                    JSONObject j = new JSONObject(result);
                    // A body that is not JSON, or that lacks ReturnCode or token, throws
                    // JSONException. The exception is caught below and also stops the service.
                    int returnCode = j.getInt("ReturnCode");

                    //当返回状态码为01时才是成功
                    if (returnCode == 1) {
                        String token = j.getString("token");

                        SpManager.saveQiniuToken(mSetting,token);

                        // The save time is taken after the response arrives, so the 40-minute
                        // window starts from the refresh.
                        long currentTimeMillis = System.currentTimeMillis();
                        SpManager.saveQiniuTokenTime(mSetting,currentTimeMillis);

                        Log.d(TAG, "qiniu token saved");
                        stopSelf();
                    } else {
                        stopSelf();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    //关闭
                    stopSelf();
                }
            }
        };

        baseAsyncTask.execute("http://appserver.example/?method=getQiToken");
    }

}
