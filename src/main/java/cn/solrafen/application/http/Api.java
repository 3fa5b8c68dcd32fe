/*
 * Wraps two Retrofit endpoints behind static methods. Each method builds a fresh Retrofit and
 * ApiService and enqueues the call, so results arrive on the callback rather than as return
 * values. The nearby-service list goes through a client with 30-second timeouts, while the article
 * categories use another host with Retrofit's default client.
 */
package cn.solrafen.application.http;

import android.support.annotation.NonNull;

import cn.solrafen.application.http.response.ArticleCategoryResponse;
import cn.solrafen.application.http.response.NearbyServiceResponse;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

public class Api {

	/**
	 * Passed as the PageNum query value of every nearby-service request.
	 */
	private static String Page_Size = "15";

	@NonNull
	private static Retrofit getRetrofitInstance() {
		// Builds a new client on every call; connect, write and read each time out after 30
		// seconds.
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(30, TimeUnit.SECONDS); // connect timeout
		client.setWriteTimeout(30, TimeUnit.SECONDS);
		client.setReadTimeout(30, TimeUnit.SECONDS); // socket timeout
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("http://appserver.example/")
				.client(client)
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		return retrofit;
	}

	@NonNull
	private static Retrofit getRetrofitInstance4WH() {
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl("http://api.example/")
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		return retrofit;
	}

	public static void getArticleCategory(Callback<ArticleCategoryResponse> callback) {
		Retrofit retrofit = getRetrofitInstance4WH();
		ApiService apiService = retrofit.create(ApiService.class);
		Call<ArticleCategoryResponse> responseCall = apiService.getArticleCategory();
		responseCall.enqueue(callback);
	}

	/**
	 * page is sent as the Page query; enqueue runs the request off the calling thread and reports
	 * to callback when it ends.
	 */
	public static void getNearbyServiceList(String type, String city, String page, Callback<NearbyServiceResponse> callback) {
		Retrofit retrofit = getRetrofitInstance();
		ApiService apiService = retrofit.create(ApiService.class);
		Call<NearbyServiceResponse> responseCall = apiService.getNearbyServiceList(type, city, page, Page_Size);
		responseCall.enqueue(callback);
	}


}
