/*
 * Downloads the article category list through the Retrofit-based Api helper and caches it as a
 * JSON string, via SpManager, in the preferences held by BaseService's mSetting. Each start issues
 * one request. Every outcome ends with stopSelf: success, error code, null body or transport
 * failure. The service is therefore a one-shot fetcher.
 */
package cn.solrafen.application.service;

import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import cn.solrafen.application.base.BaseService;
import cn.solrafen.application.domain.ArticleCategory;
import cn.solrafen.application.http.Api;
import cn.solrafen.application.http.response.ArticleCategoryResponse;
import cn.solrafen.application.manager.SpManager;

import com.alibaba.fastjson.JSON;

import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class ArticleCategoryService extends BaseService {

    private static final String TAG = "ArticleCategoryService";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        getArticleCategory();
        return START_NOT_STICKY;//service被结束后不再被启动
    }

    /**
     * 获取文章分类
     */
    public void getArticleCategory() {

        Api.getArticleCategory(new Callback<ArticleCategoryResponse>() {
            @Override
            public void onResponse(Response<ArticleCategoryResponse> response, Retrofit retrofit) {
                //获取数据
                ArticleCategoryResponse articleCategoryResponse = response.body();
                // A null body or any nonzero errorCode counts as failure. The stored categories
                // are then left as they were, and only the server's msg is logged.
                if(articleCategoryResponse != null
                        && articleCategoryResponse.errorCode == 0){
                    //获取结果
                    List<ArticleCategory> list = articleCategoryResponse.categoryList;
                    //转为json字符串
                    String dataJsonString = JSON.toJSONString(list);
                    // The cache is written only when serialization produced a non-empty string.
                    // The list is kept as JSON text because SpManager.saveArticleCategory takes a
                    // String.
                    if(dataJsonString!=null && !TextUtils.isEmpty(dataJsonString)) {
                        Log.e(TAG,"getArticleCategory dataJsonString >> " + dataJsonString);
                        //保存到配置文件
                        SpManager.saveArticleCategory(mSetting, dataJsonString);
                    }
                    stopSelf();
                }else {
                    Log.e(TAG,"onResponse >> " + (articleCategoryResponse != null ? articleCategoryResponse.msg : null));
                    stopSelf();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Transport errors leave the cached categories untouched and only end the service.
                t.printStackTrace();
                stopSelf();
            }
        });

    }
}
