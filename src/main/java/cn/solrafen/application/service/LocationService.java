/*
 * Obtains a single high-accuracy AMap location fix for the logged-in user, saves its latitude and
 * longitude in the default SharedPreferences and posts them to the server through the Volley
 * engine. onStartCommand reads the user ID and calls init only when it is nonzero. init builds a
 * fresh AMapLocationClient wired to the listener field and starts it. The listener stores and
 * uploads a successful fix, logs an error otherwise, and stops the service after every callback.
 * onDestroy stops and destroys the client, so ending the service also releases the location
 * client.
 */
package cn.solrafen.application.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.solrafen.application.domain.ServerResponse;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.SHA1Util;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 定位服务
 */
public class LocationService extends Service{

    private String TAG = "LocationService定位服务";

    /**
     * 高德地图参数
     */
    //声明AMapLocationClient类对象
    public AMapLocationClient gdLocationClient = null;
    //声明定位参数
    public AMapLocationClientOption gdLocationOption = null;

    /**
     * 高德地图的经纬度监听器，定位变化回调
     */
    private AMapLocationListener listener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {

            // A null result is ignored but still reaches the stopSelf below, so the service never
            // waits for a second callback.
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    //可在其中解析amapLocation获取相应内容。
                    amapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                    amapLocation.getLatitude();//获取纬度
                    amapLocation.getLongitude();//获取经度
                    amapLocation.getAccuracy();//获取精度信息

                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date(amapLocation.getTime());
                    df.format(date);//定位时间
                    amapLocation.getAddress();//地址，如果option中设置isNeedAddress为false，则没有此结果，网络定位结果中会有地址信息，GPS定位不返回地址信息。
                    amapLocation.getCountry();//国家信息
                    amapLocation.getProvince();//省信息
                    amapLocation.getCity();//城市信息
                    amapLocation.getDistrict();//城区信息
                    amapLocation.getRoad();//街道信息
                    amapLocation.getCityCode();//城市编码
                    amapLocation.getAdCode();//地区编码

                    // The coordinates go to the default SharedPreferences under the keys "lat" and
                    // "lng" as decimal text built by string concatenation; a latitude of 39.9 is
                    // stored as "39.9". commit writes synchronously before the upload starts.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // 保存经纬度
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("lat", "" + amapLocation.getLatitude());
                    editor.putString("lng", "" + amapLocation.getLongitude());
                    // 提交修改
                    editor.commit();

                    Log.e(TAG, "经纬度 : " + amapLocation.getLatitude() + "," + amapLocation.getLongitude());

                    Log.e(TAG, "地址 : " + amapLocation.getAddress());

                    // uploadLocation returns once the request is handed to the network engine. The
                    // stopSelf after this block therefore runs without waiting for the server
                    // reply.
                    uploadLocation(amapLocation.getLatitude(), amapLocation.getLongitude());

                } else {
                    //定位失败
                    Log.e("AmapError", "location Error, ErrCode:"
                            + amapLocation.getErrorCode() + ", errInfo:"
                            + amapLocation.getErrorInfo());
                }
            }

            //关闭service
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG,"定位服务 onCreate......");

        String sha1 = SHA1Util.getSHA1(this);
        Log.e(TAG,"sha1 = " + sha1);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // The user ID is read from the same default preferences. A value of 0 is treated as no
        // user, and the service then stops at once without requesting a location.
        long userid = UserManager.getUserID(mSettings);

        Log.e(TAG,"LocationService onStart......userid = " + userid);

        if(userid!=0){
            init();
        }else {
            Log.e(TAG,"onStart......userid = null");
            stopSelf();
        }
        return START_NOT_STICKY;//service被结束后不再被启动
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG,"onDestroy.....");

        // The client is stopped before it is destroyed. The null check covers starts where init
        // never ran because the user ID was 0.
        if (gdLocationClient != null) {
            gdLocationClient.stopLocation();
            gdLocationClient.onDestroy();
        }
        super.onDestroy();
    }


    //***************** 自定义方法 *****************

    /**
     * 初始化定位 定位监听
     */
    private void init() {
        /**
         * 高德地图
         */
        //初始化client
        if (gdLocationClient != null) {
            // init can run again on a later start command while an earlier client still exists.
            // The old client is therefore shut down before its reference is replaced.
            gdLocationClient.stopLocation();
            gdLocationClient.onDestroy();
        }
        gdLocationClient = new AMapLocationClient(this.getApplicationContext());

        gdLocationClient.setLocationListener(listener);
        gdLocationOption = new AMapLocationClientOption();
        gdLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//高精度模式
        gdLocationOption.setNeedAddress(true); //设置是否返回地址信息（默认返回地址信息）
        // One-shot mode pairs with the listener's stopSelf: a single result, success or failure,
        // ends the service.
        gdLocationOption.setOnceLocation(true);//设置是否只定位一次,默认为false
        gdLocationOption.setWifiActiveScan(true); //设置是否强制刷新WIFI，默认为强制刷新
        gdLocationOption.setMockEnable(false); //设置是否允许模拟位置,默认为false，不允许模拟位置
        gdLocationOption.setInterval(2000);//设置定位间隔,单位毫秒,默认为2000ms

        //给定位客户端对象设置定位参数
        gdLocationClient.setLocationOption(gdLocationOption);
        //启动定位
        gdLocationClient.startLocation();
    }

    /**
     * 上传当前地理位置
     */
    private void uploadLocation(final double lat, final double lng) {

        SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Map<String,String> paramsMap = new HashMap<>();
        // The user ID is read from preferences again rather than passed in. lat and lng are sent
        // as decimal strings under latitude and longitude.
        paramsMap.put("uid",""+ UserManager.getUserID(mSettings));
        paramsMap.put("latitude",""+lat);
        paramsMap.put("longitude",""+lng);

        NetworkEngine instance = NetworkEngine.getInstance(getApplicationContext(), NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=updateUserInfo",paramsMap,new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {

                //同步块
                synchronized (getApplicationContext()) {

                    ServerResponse serverResponse = JSON.parseObject(jsonStr,ServerResponse.class);

                    // Success means the server's return code equals the string "01". A null parse
                    // or any other code is logged as a failure, and both branches stop the
                    // service.
                    if (serverResponse != null && "01".equals(serverResponse.getReturnCode())) {
                        Log.v(TAG, "上传地理位置成功");
                        stopSelf();
                    } else {
                        Log.v(TAG, "上传地理位置失败 ");
                        stopSelf();
                    }
                }
            }
            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                Log.e(TAG, "上传地理位置失败onError");
                stopSelf();
            }
        });
    }
}
