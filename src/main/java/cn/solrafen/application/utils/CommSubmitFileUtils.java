/*
 * Sends a POST through xUtils' HttpUtils. Each properties entry becomes a body parameter. Each
 * files entry's value is treated as a file path, wrapped in a File and added under its key. The
 * request runs asynchronously and reports to callBack. properties must be non-null; files may be
 * null or empty.
 */
package cn.solrafen.application.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.Map;

public class CommSubmitFileUtils {
    @SuppressWarnings("unused")
    private SharedPreferences sp ;

    public CommSubmitFileUtils(SharedPreferences sp) {
        this.sp = sp;
    }

    /**
     * 提交非文件类型参数和文件类型参数
     * @param context
     * @param commUrl 访问的地址
     * @param properties 非文件类型
     * @param files  文件类型参数
     * @param callBack
     */
    public static void submitFile(Context context,String commUrl,Map<String, String> properties,Map<String,String> files,RequestCallBack<String> callBack){
        // testUrl exists only for the log line: it appends "&key=value" for each property and is
        // never sent. The request goes to commUrl with the values in the body.
        StringBuffer testUrl = new StringBuffer(commUrl);
        //拼接请求的参数
        RequestParams params=new RequestParams();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            params.addBodyParameter(entry.getKey(),entry.getValue());
            testUrl.append("&").append(entry.getKey()).append("=").append(entry.getValue());
        }
        Log.e("HttpUrl", testUrl.toString());
        //处理文件参数
        if(files!=null&&files.size()>0){
            for (Map.Entry<String, String> entry : files.entrySet()) {
                Log.e("CommSubmitFileUtils","上传的地址："+entry.getValue());
                // The path is not checked for existence before it is added.
                File file = new File(entry.getValue());
                params.addBodyParameter(entry.getKey(),file);
            }
        }
        //发送POST请求
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                commUrl, params, callBack);
    }
}
