/*
 * Signs the user in either with account and password, or through QQ authorisation via the Umeng
 * social SDK. Password login checks that both fields are non-empty and posts them to the login
 * endpoint. On return code 1 it stores the parsed user in the local database and in preferences,
 * and opens HomeActivity only if the user has a non-empty Rong token. The QQ path runs
 * doOauthVerify, keeps the returned uid in accessToken, fetches the profile with getPlatformInfo,
 * then posts openid, avatar, nickname, gender and platform name to the third-party login endpoint,
 * which ends the same way. A successful password login saves the account, which is refilled into
 * the account field on the next visit.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrafen.application.R;
import cn.solrafen.application.RongCloudEvent;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.rongim.db.AppUserHelper;
import cn.solrafen.application.rongim.db.DBHelper;
import cn.solrafen.application.setting.Constant;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMQQSsoHandler;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	@ViewInject(R.id.edit_al_account)
	private EditText editAccount;
	@ViewInject(R.id.edit_al_password)
	private EditText editPassword;

	/**
	 * The doOauthVerify and getPlatformInfo calls both go through this Umeng controller. The QQ
	 * handler is registered with the SDK from initHeadView.
	 */
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");
	/**
	 * Holds the uid returned by authorisation. login4OpenPlatform sends it as openid and saves it
	 * with the platform name, so it must be set before getUserInfo runs.
	 */
	private String accessToken;

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_login);
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		this.initUmengLogin();
	}

	@Override
	protected void initView() {
		TextView forgetTxt = (TextView) findViewById(R.id.txt_al_forgetPassword);
		typefaceManager.setTextViewTypeface(forgetTxt);
		Button login =

		(Button) findViewById(R.id.btn_al_login);
		typefaceManager.setTextViewTypeface(login);
		Button registe =

		(Button) findViewById(R.id.btn_al_regist);
		typefaceManager.setTextViewTypeface(registe);
		typefaceManager
				.setTextViewTypeface((TextView) findViewById(R.id.txt_al_thirdTitle));

		typefaceManager.setTextViewTypeface(editAccount);
		typefaceManager.setTextViewTypeface(editPassword);
	}

	@Override
	protected void bodymethod() {
		// Reads the key that a successful password login writes, so the last account used is
		// prefilled; an empty value leaves the field untouched.
		final String loginAccount = mSetting.getString("loginAccount", "");
		if (!TextUtils.isEmpty(loginAccount)) {
			editAccount.setText(loginAccount);
		}
	}

	@OnClick(R.id.txt_al_forgetPassword)
	public void goForgetPassword(View v) {
		Intent intent = new Intent(mContext, ForgetPasswordActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.btn_al_regist)
	public void registeClick(View v) {
		Intent intent = new Intent(mContext, RegistActivity.class);
		startActivity(intent);
	}

	@OnClick(R.id.btn_al_login)
	public void loginClick(View v) {
		boolean validityInput = validityInput();
		if (validityInput) {
			// Values are read and trimmed again here, matching what validityInput just checked.
			String account = editAccount.getText().toString().trim();
			String password = editPassword.getText().toString().trim();
			loginServer(account, password);
		}
	}

	/********** 自定义方法 ************/

	private boolean validityInput() {
		// Trimming means input made only of spaces counts as empty. The account is checked first,
		// so only one toast shows at a time.
		final String account = editAccount.getText().toString().trim();
		final String password = editPassword.getText().toString().trim();
		if (TextUtils.isEmpty(account)) {
			ToastUtil.showShort(mContext, "请输入登录账号");
			return false;
		} else if (TextUtils.isEmpty(password)) {
			ToastUtil.showShort(mContext, "请输入密码");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 请求服务器登录
	 * 
	 * @param account
	 * @param password
	 */
	private void loginServer(final String account, final String password) {
		ADKSystemUtils.hideKeyboard(thisActivity);
		CustomDialog.showProgressDialog(mContext, "登录中...");
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", account);
		params.put("pwd", password);

		NetworkEngine networkEngine = NetworkEngine.getInstance(mContext,
				NetworkEngine.NetMethodType.Volley);
		networkEngine.getData4VolleyPost("https://appserver.example/?method=login", params, new INetMethod.ICallback() {

			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				Log.e(TAG, "json结果 ： " + returnCode);
				switch (returnCode) {
				case 1:
					try {
						JSONObject data = new JSONObject(jsonStr);
						String userString = data.getString("user");
						AppUser appUser = JSON.parseObject(userString,
								AppUser.class);
						// 保存到本地数据库
						AppUserHelper helper = DBHelper.getInstance(mContext)
								.getUserHelper();
						// If the database insert fails, the same user is handed to
						// onSaveAppuserError and login carries on; the preference save below runs
						// either way.
						try {
							helper.insertItem(appUser);
						} catch (DbException e2) {
							e2.printStackTrace();// 单条操作未保存成功.
							helper.onSaveAppuserError(appUser);
						}
						// 保存到sp
						UserManager.saveUser(mSetting, appUser);

						// Without a Rong token the screen stays open with a toast, even though the
						// user has already been saved to the database and to preferences.
						if (!TextUtils.isEmpty(appUser.getRongToken())) {
							// 保存登录账号
							SharedPreferences.Editor editor = mSetting.edit();
							// The account is stored twice: under loginAccount, which bodymethod
							// reads to prefill the field, and through UserManager.saveAccount.
							editor.putString("loginAccount", account);
							editor.commit();
							UserManager.saveAccount(mSetting, account);

							Intent intent = new Intent(mContext,
									HomeActivity.class);
							startActivity(intent);
							finish();
						} else {
							Toast.makeText(mContext, "未获取到rong token",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// The finally block closes the dialog on every success-code path: home
						// opened, token missing, or JSON parse failure.
						CustomDialog.closeProgressDialog();
					}
					break;
				default:
					// For any other return code, the server's message is shown to the user as a
					// toast.
					String returnInfo = getReturnInfo(jsonStr);
					ToastUtil.showShort(mContext, returnInfo);
					CustomDialog.closeProgressDialog();
					break;
				}
			}

			@Override
			public void onError(Exception ex) {
				ex.printStackTrace();
				// A network failure only closes the dialog; no message is shown.
				CustomDialog.closeProgressDialog();
			}
		});
	}

	/**
	 * Connects RongIM with the given token. On success it closes the dialog, opens HomeActivity,
	 * finishes and registers the other listeners. On error or a bad token it stays on this screen
	 * with a toast. Every branch closes the dialog opened here.
	 */
	private void httpGetTokenSuccess(String token) {

		CustomDialog.showProgressDialog(mContext, "正在连接RongIM");

		RongIM.connect(token, new RongIMClient.ConnectCallback() {

			@Override
			public void onSuccess(String userId) {
				Toast.makeText(mContext, "连接成功", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "RongIM连接成功");
				CustomDialog.closeProgressDialog();

				startActivity(new Intent(mContext, HomeActivity.class));
				finish();
				RongCloudEvent.getInstance().setOtherListener();
			}

			@Override
			public void onError(RongIMClient.ErrorCode e) {
				Toast.makeText(mContext, "RongIM连接失败", Toast.LENGTH_SHORT)
						.show();
				Log.e(TAG, "RongIM连接失败");
				CustomDialog.closeProgressDialog();
			}

			@Override
			public void onTokenIncorrect() {
				Toast.makeText(mContext, "Token 错误", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "Token 错误");
				CustomDialog.closeProgressDialog();
			}
		});
	}

	/**
	 * 初始化友盟的登录集成！
	 */
	private void initUmengLogin() {
		// Only the QQ platform is registered.
		addQZoneQQPlatform();
	}

	/**
	 * 添加QQ平台登录
	 */
	private void addQZoneQQPlatform() {
		// 添加QQ、QZone平台
		String appId = Constant.UMeng.QQ_APP_ID;
		String appKey = Constant.UMeng.QQ_APP_key;
		// 参数1为当前Activity， 参数2为开发者在QQ互联申请的APP ID，参数3为开发者在QQ互联申请的APP kEY.
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(thisActivity, appId,
				appKey);
		qqSsoHandler.setTargetUrl("http://www.umeng.com");
		qqSsoHandler.addToSocialSDK();
	}

	/**
	 * QQ登录
	 * 
	 * @param view
	 */
	@OnClick(R.id.img_al_qq)
	public void loginQQClick(View view) {
		// The dialog opened here is closed by the authorisation callback on error, completion or
		// cancel; onStart leaves it open.
		CustomDialog.showProgressDialog(mContext, "正在为您跳转，请稍后....");
		login(SHARE_MEDIA.QQ);
	}

	/**
	 * 登录授权
	 * 
	 * @param platform
	 */
	private void login(final SHARE_MEDIA platform) {
		mController.doOauthVerify(mContext, platform,
				new SocializeListeners.UMAuthListener() {

					@Override
					public void onStart(SHARE_MEDIA platform) {
					}

					@Override
					public void onError(SocializeException e,
							SHARE_MEDIA platform) {
						CustomDialog.closeProgressDialog();
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						CustomDialog.closeProgressDialog();
						// The uid from the authorisation bundle becomes the openid sent to the
						// server. An empty uid is treated as failed authorisation.
						String uid = value
								.getString("uid");
						Log.v(TAG, "第三方登录,uid = " + uid);
						if (!TextUtils.isEmpty(uid)) {
							LoginActivity.this.accessToken = uid;// 保存accessToken
							getUserInfo(platform);
						} else {
							Toast.makeText(mContext, "授权失败...",
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						ToastUtil.showShort(mContext, "登录取消");
						CustomDialog.closeProgressDialog();
					}
				});
	}

	/**
	 * 获取授权用户资料
	 */
	private void getUserInfo(final SHARE_MEDIA platform) {
		mController.getPlatformInfo(mContext, platform, new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
				// The profile fetch opens its own progress dialog, separate from the one closed
				// when authorisation completed.
				CustomDialog.showProgressDialog(mContext, "正在获取用户资料");
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Only a non-null profile map leads on to the server login.
				if (info != null) {
					CustomDialog.closeProgressDialog();
					Log.v(TAG, "第三方登录" + info.toString());
					String platformName = null;
					// For any other platform, platformName stays null and is sent as the fromType
					// value.
					if (platform == SHARE_MEDIA.QQ) {
						platformName = "qq";
					} else if (platform == SHARE_MEDIA.SINA) {
						platformName = "sina";
					} else if (platform == SHARE_MEDIA.WEIXIN) {
						platformName = "weixin";
					}
					login4OpenPlatform(platform, platformName, info);
				}
			}
		});
	}

	/**
	 * 第三方平台登陆
	 */
	private void login4OpenPlatform(final SHARE_MEDIA platform,
			final String platformName, Map<String, Object> info) {
		ADKSystemUtils.hideKeyboard(thisActivity);
		CustomDialog.showProgressDialog(mContext, "正在登陆");
		Map<String, String> params = new HashMap<String, String>();
		params.put("openid", accessToken);
		// Avatar and nickname are read from the profile map under these keys and cast to String.
		params.put("avatar", (String) info.get("profile_image_url"));
		params.put("nickname", (String) info.get("screen_name"));
		// Gender becomes 1 when the profile value equals the male character, and 2 for any other
		// value.
		if (((String) info.get("gender")).equals("男")) {
			params.put("gender", "1");
		} else {
			params.put("gender", "2");
		}
		params.put("fromType", platformName);

		NetworkEngine networkEngine = NetworkEngine.getInstance(mContext,
				NetworkEngine.NetMethodType.Volley);
		networkEngine.getData4VolleyPost("http://appserver.example/?method=otherLogin", params,
				new INetMethod.ICallback() {

					@Override
					public void onSuccess(String jsonStr) {
						int returnCode = getReturnCode(jsonStr);
						Log.e(TAG, "json结果 ： " + returnCode);
						switch (returnCode) {
						case 1:
							try {
								JSONObject data = new JSONObject(jsonStr);
								String userString = data.getString("user");
								AppUser appUser = JSON.parseObject(userString,
										AppUser.class);
								// 保存到sp
								UserManager.saveUser(mSetting, appUser);
								// 保存到sp.第三方登录的
								UserManager.setPlatformLoginInfo(mSetting,
										accessToken, platformName);

								// Uses the same Rong token gate as password login: home opens only
								// with a token, otherwise a toast is shown and the screen stays.
								if (!TextUtils.isEmpty(appUser.getRongToken())) {
									Intent intent = new Intent(mContext,
											HomeActivity.class);
									startActivity(intent);
									finish();
								} else {
									Toast.makeText(mContext, "RongIM_Token为null",
											Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} finally {
								CustomDialog.closeProgressDialog();
							}
							break;
						default:
							String returnInfo = getReturnInfo(jsonStr);
							ToastUtil.showShort(mContext, returnInfo);
							CustomDialog.closeProgressDialog();
							break;
						}
					}

					@Override
					public void onError(Exception ex) {
						ex.printStackTrace();
						// As with password login, a network failure only closes the dialog.
						CustomDialog.closeProgressDialog();
					}
				});
	}
}
