/*
 * Resets a password through a phone verification code. The get-code label first checks the number
 * and asks for confirmation, then requests a code from the server. On success it starts a
 * one-second timer whose ticks go through handler to count down on the label. Fields theCountdown
 * and executor are shared by the click handler, the timer, the SMSSDK event handler and onDestroy.
 * A theCountdown of 60 means no countdown is running, and that is the only state in which a new
 * code can be requested. Submit checks that every field is filled and both passwords match, then
 * posts phone, password and code. Separate helpers register an SMSSDK event handler that can start
 * the same countdown, and check a code against Constant.SMSVerifyPath.
 */
package cn.solrafen.application.activity;

import android.content.DialogInterface;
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
import cn.solrafen.application.setting.Constant;
import cn.solrafen.application.utils.PhoneNumberUtil;
import cn.solrafen.application.utils.ToastUtil;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 密码找回 <br>
 *
 */
public class ForgetPasswordActivity extends BaseActivity {

    /**
     * Serves both as the get-code button and as the countdown display.
     */
    @ViewInject(R.id.txt_ar_getCode)
    private TextView txtGetCode;
    @ViewInject(R.id.edit_ar_phoneNumber)
    private EditText editPhone;
    @ViewInject(R.id.edit_ar_code)
    private EditText editCode;
    @ViewInject(R.id.edit_ar_password)
    private EditText editPassword;
    @ViewInject(R.id.edit_ar_password2)
    private EditText editPassword2;

    // 倒计时 秒
    private int theCountdown = 60;
    // 定时器线程池
    private ScheduledExecutorService executor;


    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_forget_password);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView)findViewById(R.id.txt_head_middle)).setText("密码找回");
        // 设置字体
        typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_head_middle));
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void bodymethod() {
        // 设置字体
        typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_ar01));
        typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_ar02));
        typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_ar03));
        typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_ar04));
        typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.txt_ar_getCode));
        typefaceManager.setTextViewTypeface((EditText)findViewById(R.id.edit_ar_phoneNumber));
        typefaceManager.setTextViewTypeface((EditText)findViewById(R.id.edit_ar_code));
        typefaceManager.setTextViewTypeface((EditText)findViewById(R.id.edit_ar_password));
        typefaceManager.setTextViewTypeface((EditText)findViewById(R.id.edit_ar_password2));
        typefaceManager.setTextViewTypeface((Button)findViewById(R.id.btn_ar_submit));
    }

    /**
     * Bound to the label by ViewUtils.inject in setShowContentView.
     */
    @OnClick(R.id.txt_ar_getCode)
    public void getPhoneCodeClick(View v){
        // 倒计时未在进行
        if(theCountdown == 60){
            // 判断是否为国内的手机号
            final String phone = editPhone.getText().toString().trim();
            // Only numbers accepted by PhoneNumberUtil reach the confirmation dialog; others get a
            // toast.
            boolean isPhoneNumber = PhoneNumberUtil.verificationPhone(phone);
            if(isPhoneNumber){
                Log.e(TAG, "isGlobalPhoneNumber 号码正确");
                // 显示对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("提示");
                builder.setMessage("是否要往" + phone + "发送验证消息?");
                // A null listener just closes the dialog without sending.
                builder.setNeutralButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 获取验证码
                        getVerificationCode(phone);
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }else {
                Log.e(TAG, "isGlobalPhoneNumber 号码错误");
                Toast.makeText(mContext, "手机号码错误，请重新填写", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 获取验证码
     */
    private void getVerificationCode(final String phone) {
        Map<String,String> params = new HashMap<>();
        params.put("username", phone);
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        // theCountdown stays 60 until the first tick, so clicks made before this reply arrives can
        // still request another code.
        instance.getData4VolleyPost("http://appserver.example/?method=sendForgetCheckNum", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode){
                    case 1:
                        // Stops any earlier timer first, so this path never leaves two timers
                        // decrementing the same counter.
                        if(executor != null){
                            executor.shutdownNow();
                        }
                        executor = Executors.newSingleThreadScheduledExecutor();
                        // Initial delay 0 makes the first tick show 60 immediately. Each tick only
                        // sends a message, and the label is changed in handler.
                        executor.scheduleWithFixedDelay(new Runnable() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(1);
                            }
                        }, 0, 1000, TimeUnit.MILLISECONDS);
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

    /**
     * 设置 倒数时间
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Using < 0 rather than <= 0 means 0 is still displayed. Starting at 60, the ticks
            // show 60 down to 0 (61 ticks), and the tick after that resets, about 61 seconds after
            // the start.
            if(theCountdown < 0){
                if(executor != null){
                    executor.shutdown();
                    executor.shutdownNow();
                    // Nulling it lets the next successful request and onDestroy skip the shutdown.
                    executor = null;
                }
                // Going back to 60 re-enables getPhoneCodeClick.
                theCountdown = 60;
                txtGetCode.setText("点击获取");
            }else {
                txtGetCode.setText("" + theCountdown);
                theCountdown --;
            }
        }
    };


    @OnClick(R.id.btn_ar_submit)
    public void submitClick(View v){

        // 重置密码
        final String phone = editPhone.getText().toString().trim();
        // Fields are checked in order: phone, code, password, confirmation. The first empty one
        // shows its toast, and nothing is sent.
        if(!TextUtils.isEmpty(phone)){
            String code = editCode.getText().toString().trim();
            if(!TextUtils.isEmpty(code)){
                String password = editPassword.getText().toString().trim();
                if(!TextUtils.isEmpty(password)){
                    String password2 = editPassword2.getText().toString().trim();
                    if(!TextUtils.isEmpty(password2)){
                        // 判断第一次输入和第二次输出密码是否一致
                        if(password.equals(password2)){
                            // 执行请求
                            changePassword(phone, password,code);
                        }else {
                            ToastUtil.showShort(mContext, "两次输入的密码不一样，请重新输入");
                        }
                    }else {
                        ToastUtil.showShort(mContext, "请验证新密码");
                    }
                }else {
                    ToastUtil.showShort(mContext, "请输入新密码");
                }
            }else {
                ToastUtil.showShort(mContext, "请输入验证码");
            }
        }else {
            ToastUtil.showShort(mContext, "请输入手机号码");
        }
    }


    /**
     * 更改密码
     */
    private void changePassword(String phone, String pwd, String code){
        CustomDialog.showProgressDialog(mContext, "正在验证，请稍等");
        Map<String,String> params = new HashMap<>();
        params.put("username", phone);
        // 密码
        params.put("pwd", pwd);
        // 验证码
        params.put("checkNum", code);
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("https://appserver.example/?method=forgetPwd", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode){
                    // Return code 1 finishes the activity after the toast, and 0 is reported as an
                    // invalid code. Any other code only logs, and the form stays as it is.
                    case 1:
                        ToastUtil.showShort(mContext, "修改成功");
                        finish();
                        break;
                    case 0:
                        ToastUtil.showShort(mContext, "验证码无效");
                        break;
                    default:
                        Log.e(TAG,"!!!!!!..请求接口，返回异常..!!!!!!");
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


    /**
     * 初始化 短信验证SDK
     */
    private void initSMS(){
        EventHandler eh = new EventHandler() {
            @Override
            public void afterEvent(int event, int result, Object data) {
                // -1: 操作完成
                if (result == -1) {
                    if (event == 3) {
                        // 提交验证码成功:输入的验证码是对的
                        Log.e(TAG,"提交验证码成功");
                    } else if (event == 2) {
                        // 获取验证码成功
                        Log.e(TAG,"获取验证码成功");
                        // The countdown setup is posted to the UI thread through runOnUiThread, so
                        // executor is assigned there and not in the callback's own context.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 发送验证码成功
                                executor = Executors.newSingleThreadScheduledExecutor();
                                executor.scheduleWithFixedDelay(new Runnable() {
                                    @Override
                                    public void run() {
                                        handler.sendEmptyMessage(1);
                                    }
                                }, 0, 1000, TimeUnit.MILLISECONDS);
                            }
                        });
                    } else if (event == 1) {
                        //返回支持发送验证码的国家列表
                        Log.e(TAG, "返回支持发送验证码的国家列表");
                    }
                } else {
                    ((Throwable) data).printStackTrace();
                }
            }
        };
        SMSSDK.registerEventHandler(eh);
    }


    /**
     * 验证手机号码和验证码是否正确
     *
     * @param phone
     * @param code
     */
    private void phoneCodeIsRight(String phone, String code){
        Map<String,String> params = new HashMap<>();
        // The app key and verify URL come from Constant, and the zone is fixed at 86.
        params.put("appkey", Constant.SMSAppkey);
        params.put("phone", phone);
        params.put("zone", "86");
        params.put("code", code);
        CustomDialog.showProgressDialog(mContext, "正在验证");
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost(Constant.SMSVerifyPath, params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                try {
                    JSONObject json = new JSONObject(jsonStr);
                    int status = json.getInt("status");
                    Log.e(TAG, "效验结果 ： " + status);
                    // Only three status values produce a toast; any other status is just logged.
                    switch (status){
                        case 200:
                            ToastUtil.showShort(mContext,"修改成功!");
                            break;
                        case 514:
                            Toast.makeText(mContext,"权限不足",Toast.LENGTH_SHORT).show();
                            break;
                        case 520:
                            Toast.makeText(mContext, "无效的验证码", Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    CustomDialog.closeProgressDialog();
                }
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
        // Stopping the timer thread ends new ticks. removeCallbacksAndMessages(null) then drops
        // ticks already queued, so handleMessage no longer touches the label after destroy.
        if(executor != null){
            executor.shutdownNow();
            executor = null;
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
