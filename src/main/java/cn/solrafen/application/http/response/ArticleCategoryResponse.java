/*
 * Gson target whose JSON "data" array fills categoryList, beside the inherited errorCode and msg.
 */
package cn.solrafen.application.http.response;

import cn.solrafen.application.domain.ArticleCategory;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ArticleCategoryResponse extends BaseResponseWH{

    @SerializedName("data")
    public List<ArticleCategory> categoryList;

}
