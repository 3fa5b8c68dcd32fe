/*
 * Base for fragments. onCreate prepares preferences, two image display presets and the typeface
 * manager from the host activity, and registers with EventBus, which onDestroy undoes. The parsing
 * helpers read server JSON carrying ReturnCode, ReturnMsg, dataList, info or a named field. The
 * lenient ones log and return a default, while parserJsonCode and parserJsonID throw.
 */
package cn.solrafen.application.base;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import cn.solrafen.application.R;
import cn.solrafen.application.manager.TypefaceManager;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class BaseFragment extends Fragment {

	private String TAG = "BaseFragment";

	protected SharedPreferences mSetting;
	protected TypefaceManager typefaceManager;
	
	protected ImageLoader imageLoader;
	protected DisplayImageOptions optionsPortrait;
	protected DisplayImageOptions optionsLandscape;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getActivity is usable here because a fragment is attached to its activity before
		// onCreate.
		mSetting = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registered once in onCreate and unregistered in onDestroy, so events keep arriving
		// while the view is torn down and recreated.
		EventBus.getDefault().register(this);
		
		imageLoader = ImageLoader.getInstance();
		// Both presets use the launcher icon while loading and for empty or failed images, and
		// cache in memory and on disc; only this one rounds corners, at radius 10.
		optionsPortrait = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher)
				.cacheInMemory(true).cacheOnDisc(true)
				.displayer(new RoundedBitmapDisplayer(10))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		optionsLandscape = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	
	
		typefaceManager = TypefaceManager.getInstance(getActivity());
		
		Log.e(TAG, "BaseFragment onCreate");
		// super.onCreate comes last, after every field is set.
		super.onCreate(savedInstanceState);
	
		
	}
	
	// 头部返回监听
	protected View.OnClickListener headBackListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Closes the host activity, not just the fragment.
			getActivity().finish();
		}
	};
	
	/********** 公用的方法 ************/
	/**
	 * 某些字段直接取值
	 */
	protected String parserJsonField(String jsonStr, String fieldStr) {
		// Returns any field as a string, or an empty string on org.json errors.
		String str = "";
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			str = jsonObj.getString(fieldStr);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return str;
		
	}
	
	/**
	 * 获取json数据的ReturnCode
	 */
	protected int getReturnCode(String jsonStr) {
		// Returns 0 for unreadable JSON or a missing ReturnCode; {"ReturnCode":"1"} gives 1.
		int returnCode = 0;
		try {

			JSONObject jsonObj = new JSONObject(jsonStr);
			String codeStr = jsonObj.getString("ReturnCode");
			returnCode = Integer.parseInt(codeStr);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnCode;
	}
	
	/**
	 * 获取json数据的ReturnMsg
	 */
	protected String getReturnInfo(String jsonStr) {
		String returnInfo = "";
		try {

			JSONObject jsonObj = new JSONObject(jsonStr);
			returnInfo = jsonObj.getString("ReturnMsg");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnInfo;
	}
	
	/**
	 * 解析项目的数据结构、返回List，key：dataList
	 */
	protected <T> List<T> parserList(String jsonStr, Class<T> clazz) {
		// The default list key here is dataList, unlike InfoList in BaseActivity; returns null on
		// org.json errors.
		List<T> list = null;
		JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonStr);
			String infoStr = jsonObj.getString("dataList");
			list = JSON.parseArray(infoStr, clazz);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;

	}
	
	/**
	 * 解析项目的数据结构、返回List，通过key得到对应的Array字段
	 */
	protected <T> List<T> parserList(String jsonStr, Class<T> clazz, String key) {
		// The caller picks the key; returns null on org.json errors.
		List<T> list = null;
		JSONObject jsonObj;
		try {
			
			jsonObj = new JSONObject(jsonStr);
			String infoStr = jsonObj.getString(key);
			list = JSON.parseArray(infoStr, clazz);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * 解析项目数据结构，一个info对应一个对象obj，返回该对象
	 */
	protected <T> T parserObj(String jsonStr, Class<T> clazz) {
		JSONObject jsonObj;
		// Parses the object under info into clazz; the result stays null on org.json errors.
		T obj = null;
		try {
			jsonObj = new JSONObject(jsonStr);
			String infoStr = jsonObj.getString("info");
			obj = JSON.parseObject(infoStr, clazz);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * 解析后台数据，返回ReturnCode
	 */
	protected int parserJsonCode(String jsonStr) throws JSONException {
		// Throws instead of defaulting, and logs the code under TAG.
		JSONObject jsonobj = new JSONObject(jsonStr);
		String ss = jsonobj.getString("ReturnCode");
		int code = Integer.parseInt(ss);
		Log.e(TAG, "code = " + code);
		return code;

	}
	
	/**
	 * 解析后台获取Long数据
	 */
	protected long parserJsonID(String jsonStr, String fieldStr) throws JSONException {
		// getLong accepts a number or a numeric string under fieldStr and throws JSONException
		// otherwise; {"id":"42"} gives 42.
		JSONObject jsonobj = new JSONObject(jsonStr);
		long ID = jsonobj.getLong(fieldStr);

		return ID;
	}
	/**
	 * 销毁eventBus
	 */
	@Override
	public void onDestroy() {
		// Matches the registration in onCreate.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
