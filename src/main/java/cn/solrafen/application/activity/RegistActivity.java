/*
 * Handles registration by phone number. A valid number, once the user confirms it, triggers a
 * request for a verification code. When that request succeeds, a single-thread scheduler ticks
 * once a second and sends messages to a main-thread handler, which counts the button label down
 * from 60. `theCountdown` equal to 60 marks the idle state that allows a new request. Submitting
 * checks the fields in order and posts them to the server. `onDestroy` stops the scheduler and
 * drops pending messages.
 */
package cn.solrafen.application.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.utils.PhoneNumberUtil;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RegistActivity extends BaseActivity {

	@ViewInject(R.id.edit_ar_phoneNumber)
	private EditText editPhone;
	@ViewInject(R.id.edit_ar_code)
	private EditText editCode;
	@ViewInject(R.id.edit_ar_nickname)
	private EditText editNickname;
	@ViewInject(R.id.edit_ar_password)
	private EditText editPassword;
	@ViewInject(R.id.edit_ar_password2)
	private EditText editPassword2;
	@ViewInject(R.id.txt_ar_getCode)
	private TextView txtGetCode;

	/**
	 * Used both as the counter and as the idle flag: 60 means no countdown is running.
	 */
	private int theCountdown = 60;

	private ScheduledExecutorService executor;
	/**
	 * Created on the thread that builds the activity, so the label changes happen there rather
	 * than on the scheduler thread. The first tick shows 60, and later ticks show 59 down to 0.
	 * The tick after 0 sees -1 and resets, so a full cycle takes about 61 seconds.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// The reset path stops the scheduler and restores the label and counter, making the
			// button usable again.
			if (theCountdown < 0) {
				executor.shutdown();
				executor.shutdownNow();
				theCountdown = 60;
				txtGetCode.setText("点击获取");
				executor = null;
			} else {
				txtGetCode.setText(theCountdown + "");
				theCountdown--;
			}
		};
	};

	@Override
	protected void setShowContentView(Bundle savedInstanceState) {
		setContentView(R.layout.ac_regist);
		ViewUtils.inject(this);
	}

	@Override
	protected void initHeadView() {
		findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
		((TextView) findViewById(R.id.txt_head_middle)).setText("注册");
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_head_middle));
	}

	@Override
	protected void initView() {
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ar01));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ar02));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ar03));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ar04));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ar05));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ar06));
		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ar07));

		typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_ar_getCode));
		typefaceManager.setTextViewTypeface((EditText) findViewById(R.id.edit_ar_phoneNumber));
		typefaceManager.setTextViewTypeface((EditText) findViewById(R.id.edit_ar_code));
		typefaceManager.setTextViewTypeface((EditText) findViewById(R.id.edit_ar_nickname));
		typefaceManager.setTextViewTypeface((EditText) findViewById(R.id.edit_ar_password));
		typefaceManager.setTextViewTypeface((EditText) findViewById(R.id.edit_ar_password2));
		typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_ar_submit));
	}

	@Override
	protected void bodymethod() {
	}

	@OnClick(R.id.txt_ar07)
	public void seeServiceTermsClick(View v) {
		startActivity(new Intent(mContext, ServiceTermsActivity.class));
	}

	@OnClick(R.id.txt_ar_getCode)
	public void getPhoneCodeClick(View v) {
		// Taps while the countdown runs are ignored.
		if (theCountdown == 60) {
			final String phone = editPhone.getText().toString().trim();
			boolean isPhoneNumber = PhoneNumberUtil.verificationPhone(phone);
			if (isPhoneNumber) {
				Log.e(TAG, "isGlobalPhoneNumber 号码正确");

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("提示");
				builder.setMessage("是否要往" + phone + "发送验证消息?");
				// A null listener just closes the dialog.
				builder.setNeutralButton("取消", null);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getVerificationCode(phone);
						dialog.dismiss();
					}
				});
				builder.create().show();
			} else {
				Log.e(TAG, "isGlobalPhoneNumber 号码错误");
				Toast.makeText(mContext, "手机号码错误，请重新填写", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void getVerificationCode(String phone) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", phone);

		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("http://appserver.example/?method=sendCheckNum", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				case 1:
					// Stops any earlier scheduler first, so two timers never decrement the same
					// counter.
					if (executor != null) {
						executor.shutdownNow();
					}
					executor = Executors.newSingleThreadScheduledExecutor();
					// Zero initial delay shows the countdown at once. The task runs off the main
					// thread, so it only posts a message and leaves the views to the handler.
					executor.scheduleWithFixedDelay(new Runnable() {
						@Override
						public void run() {
							handler.sendEmptyMessage(1);
						}
					}, 0, 1000, TimeUnit.MILLISECONDS);
					break;
				// No countdown starts here, so the counter stays 60 and the user can ask again.
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
					break;
				}
				CustomDialog.closeProgressDialog();
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}

	@OnClick(R.id.btn_ar_submit)
	public void submitClick(View v) {
		// Fields are checked in screen order, and only the first empty one is reported. `regist`
		// is called only when all fields are filled and the two trimmed passwords match.
		String phone = editPhone.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			ToastUtil.showShort(mContext, "请输入手机号码");
		} else {
			String code = editCode.getText().toString().trim();
			if (TextUtils.isEmpty(code)) {
				ToastUtil.showShort(mContext, "请输入验证码");
			} else {
				String nickname = editNickname.getText().toString().trim();
				if (TextUtils.isEmpty(nickname)) {
					ToastUtil.showShort(mContext, "请输入昵称");
				} else {
					String password = editPassword.getText().toString().trim();
					if (TextUtils.isEmpty(password)) {
						ToastUtil.showShort(mContext, "请输入新密码");
					} else {
						String password2 = editPassword2.getText().toString().trim();
						if (TextUtils.isEmpty(password2)) {
							ToastUtil.showShort(mContext, "请验证新密码");
						} else

						if (!password.equals(password2)) {
							ToastUtil.showShort(mContext, "两次输入的密码不一样，请重新输入");
						} else {
							regist(phone, password, code, nickname);
						}
					}
				}
			}
		}
	}

	/**
	 * Shows a blocking progress dialog, which the callback closes whether the call succeeds or
	 * fails.
	 */
	private void regist(String phone, String pwd, String code, String nickname) {
		CustomDialog.showProgressDialog(mContext, "正在注册，请稍等");
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", phone);
		params.put("pwd", pwd);
		params.put("checkNum", code);
		params.put("nickname", nickname);

		NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
		instance.getData4VolleyPost("https://appserver.example/?method=regist", params, new INetMethod.ICallback() {
			@Override
			public void onSuccess(String jsonStr) {
				int returnCode = getReturnCode(jsonStr);
				switch (returnCode) {
				// A return code of 0 is reported to the user as an invalid verification code.
				case 0:
					ToastUtil.showShort(mContext, "验证码无效");
					break;
				case 1:
					ToastUtil.showShort(mContext, "注册成功");
					// On success the screen closes, returning to whichever screen opened it.
					finish();
					break;
				default:
					Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
					break;
				}
				CustomDialog.closeProgressDialog();
			}

			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				CustomDialog.closeProgressDialog();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Stops the scheduler so no more ticks are posted after the activity is gone.
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		// Drops messages already queued, so `handleMessage` never touches the views after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
