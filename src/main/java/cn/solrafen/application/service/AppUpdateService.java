/*
 * Checks whether a newer build of the app exists. Each start sends a GET with type=2 through the
 * xUtils engine, parses the JSON body into a ServerResponse and compares its version number with
 * the installed version code. The result is only written to the log; no download or prompt
 * follows. Both the success and failure callbacks call stopSelf, so the service lives for one
 * request only.
 */
package cn.solrafen.application.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import cn.solrafen.application.domain.ServerResponse;
import cn.solrafen.application.domain.Version;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.utils.ADKSystemUtils;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.util.HashMap;
import java.util.Map;

/**
 * 程序升级服务
 */
public class AppUpdateService extends Service{

    private static final String TAG = "AppUpdateService";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        getAppUpdate();
        return START_NOT_STICKY;//service被结束后不再被启动
    }

    /**
     * 获取应用升级信息
     */
    private void getAppUpdate() {

        //获取是否有新版本
        Map<String,String> params = new HashMap<>();
        params.put("type","2");
        // 实例化对象
        NetworkEngine engine = NetworkEngine.getInstance(this,NetworkEngine.NetMethodType.Xutils);
        //地址

        engine.getData4XutilGet("http://appserver.example/?method=getApp",params,new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> respinfo) {
                //程序升级数据返回信息
                String jsonStr = respinfo.result;
                ServerResponse serverResponse = JSON.parseObject(jsonStr,ServerResponse.class);
                int versionCode = ADKSystemUtils.getVersionCode(AppUpdateService.this);
                // A null response or a response without a version skips the comparison and falls
                // through to stopSelf.
                Version version = serverResponse != null ? serverResponse.getVersion() : null;
                if(serverResponse != null
                        && version != null) {
                    // The server number is a string parsed as a decimal int. With server "12" and
                    // installed code 11 the update branch is logged. With 12 against 12 the
                    // no-update branch is taken, because the test is strictly greater.
                    Log.e(TAG,"服务器版本号为 >> " + version.getNum());
                    //比较服务器的版本号与手机上的版本号
                    if (Integer.parseInt(version.getNum()) > versionCode) {
                        Log.e(TAG,"需要更新版本");
                    } else {
                        Log.e(TAG,"没有新版本，不用更新");
                    }
                }
                //关闭服务
                stopSelf();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                error.printStackTrace();
                Log.e(TAG,"服务器版本号为 >> onError ");
                //关闭服务
                stopSelf();
            }
        });
    }
}
