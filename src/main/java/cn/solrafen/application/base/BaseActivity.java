/*
 * Base for portrait activities with no title bar. onCreate sets up shared preferences, the
 * typeface manager, EventBus registration and two image display presets, then calls the hooks
 * setShowContentView, initHeadView, initView and bodymethod in that order, so subclasses can use
 * every protected field inside them. The JSON helpers read server replies carrying ReturnCode,
 * ReturnMsg and list fields. The lenient ones log org.json errors and return a default. onDestroy
 * undoes the EventBus registration made in onCreate.
 */
package cn.solrafen.application.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.TypefaceManager;

import com.alibaba.fastjson.JSON;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public abstract class BaseActivity extends FragmentActivity {

	
	/**
	 * Log tag used by parserJsonCode; subclasses replace it through initTAG.
	 */
	protected String TAG = "BaseActivity";
	protected Context appContext;
	protected Context mContext;
	protected Activity thisActivity;
	protected SharedPreferences mSetting;
	protected TypefaceManager typefaceManager;
	
	// 初始化imageLoader必须参数
	protected ImageLoader imageLoader;
	protected DisplayImageOptions optionsPortrait;
	protected DisplayImageOptions optionsLandscape;
	//=======================================================
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation and the no-title feature are requested before any content view is set,
		// because window features must be requested before content is added.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSetting = PreferenceManager.getDefaultSharedPreferences(this);
		
		appContext = this.getApplicationContext();
		mContext = this;
		thisActivity = this;
		typefaceManager = TypefaceManager.getInstance(mContext);
		
		
		// Registered here and unregistered in onDestroy, so the activity receives events for its
		// whole life.
		EventBus.getDefault().register(this);
		
		imageLoader = ImageLoader.getInstance();
		// Avatar preset: the default avatar shows while loading and for empty or failed images,
		// with memory and disc caching, corners rounded at radius 10, and RGB_565 to use half the
		// memory per pixel of ARGB_8888.
		optionsPortrait = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.user_default_avatar)
				.showImageForEmptyUri(R.drawable.user_default_avatar)
				.showImageOnFail(R.drawable.user_default_avatar)
				.cacheInMemory(true).cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(10))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Second preset: launcher icon placeholders and a 100 ms fade-in instead of rounded
		// corners.
		optionsLandscape = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_launcher)
				.showImageForEmptyUri(R.drawable.ic_launcher)
				.showImageOnFail(R.drawable.ic_launcher).cacheInMemory(true)
				.cacheOnDisc().displayer(new FadeInBitmapDisplayer(100))
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		
		// super.onCreate runs after the fields are ready and before the hooks that rely on them.
		// setShowContentView must set the layout, because the later hooks and the header lookups
		// below search it.
		super.onCreate(savedInstanceState);
		setShowContentView(savedInstanceState);
		initHeadView();
		initView();
		bodymethod();


		// Header text views get the custom typeface. Any exception is swallowed, so onCreate
		// completes whatever the layout contains.
		try {
			this.typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_head_right));
		} catch (Exception e) {
		}
		
		try {
			this.typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_head_middle));
		} catch (Exception e) {
		}
	}

	
	
	protected void initTAG(String tagName){
		TAG = tagName;
	}
	
	
	protected abstract void setShowContentView(Bundle savedInstanceState);
	protected abstract void initHeadView();
	protected abstract void initView();
	protected abstract void bodymethod();
	
	
	// 头部返回监听
	protected View.OnClickListener headBackListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	// 弹出对话框，才能退出
	protected View.OnClickListener headBackDialogListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Confirms before leaving: Cancel only closes the dialog, while Exit dismisses it and
			// finishes the activity, dropping the unsaved edits.
			AlertDialog.Builder build = new AlertDialog.Builder(mContext);
			build.setTitle("提示");
			build.setMessage("返回后，本次编辑的资料将会丢失，是否继续退出？");
			build.setNegativeButton("取消", null);
			build.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			build.create().show();
		}
	};
	
	
	protected View.OnClickListener goShopcarListener = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};
	
	/********** 公用的方法 ************/
	/**
	 * 解析项目的数据结构、返回List，key：InfoList
	 */
	protected <T> List<T> parserList(String jsonStr, Class<T> clazz) {
		// Reads the string under InfoList and parses it with fastjson. Invalid JSON or a missing
		// key returns null, so callers must check for null.
		List<T> list = null;
		JSONObject jsonObj;
		try {
			
			jsonObj = new JSONObject(jsonStr);
			String infoStr = jsonObj.getString("InfoList");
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
		// Same as the two-argument form, but with a key chosen by the caller; returns null on
		// org.json errors.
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
	 * 获取json数据的ReturnCode
	 */
	protected int getReturnCode(String jsonStr) {
		// Returns 0 if the text is not JSON or has no ReturnCode, so a real code 0 looks the same
		// as such a failure. {"ReturnCode":1} or {"ReturnCode":"1"} gives 1.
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
	 * 获取json数据任意一个字段
	 */
	protected String getJson4Key(String jsonStr, String key) {
		// Returns the value under any key as a string, or an empty string on org.json errors.
		String valueStr = "";
		try {

			JSONObject jsonObj = new JSONObject(jsonStr);
			
			valueStr = jsonObj.getString(key);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return valueStr;
	}

	/**
	 * 获取json数据的ReturnMsg
	 */
	protected String getReturnInfo(String jsonStr) {
		// Returns the ReturnMsg text, or an empty string when it cannot be read.
		String returnInfo = "";
		try {

			JSONObject jsonObj = new JSONObject(jsonStr);
			returnInfo = jsonObj.getString("ReturnMsg");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return returnInfo;
	}
	
	
	/*
	 * 解析后台数据，返回ReturnCode
	 * */
	protected int parserJsonCode(String jsonStr) throws JSONException {
		// Strict variant: JSON errors propagate to the caller, and the parsed code is logged under
		// TAG.
		JSONObject jsonobj = new JSONObject(jsonStr);
		String ss = jsonobj.getString("ReturnCode");
		int code = Integer.parseInt(ss);
		Log.e(TAG, "code = " + code);
		return code;

	}

	@Override
	protected void onDestroy() {
		// Unregisters before super.onDestroy, matching the registration in onCreate.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	
	
	
	// 以下监听用户是否点击设备上的返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key first closes any progress dialog held by CustomDialog, then returns the
		// default handling, so the press is not consumed here.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			CustomDialog.closeProgressDialog();// 强制关闭对话框
			break;

		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}
	

}
