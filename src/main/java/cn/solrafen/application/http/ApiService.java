/*
 * Declares the two GET requests that Retrofit implements: the nearby-service list appends type,
 * city, Page and PageNum as query parameters after the method query already in the path, and the
 * category list takes none.
 */
package cn.solrafen.application.http;

import cn.solrafen.application.http.response.ArticleCategoryResponse;
import cn.solrafen.application.http.response.NearbyServiceResponse;

import retrofit.Call;
import retrofit.http.GET;
import retrofit.http.Query;

public interface ApiService {

	@GET("?method=getArticles")
	Call<NearbyServiceResponse> getNearbyServiceList(@Query("type") String type,
													 @Query("city") String city,
													 @Query("Page") String page,
													 @Query("PageNum") String pageNum);

	@GET("academy/category")
	Call<ArticleCategoryResponse> getArticleCategory();

}
