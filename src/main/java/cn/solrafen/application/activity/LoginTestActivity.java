/*
 * Test login screen. It reads the account and password, posts them through NetworkEngine's Volley
 * path and pulls a RongIM token out of the nested JSON reply. It then connects to RongIM and, on
 * success, opens TestActivity and closes itself. A progress dialog is opened in login and kept
 * open through both the request and the connect step, and each failure branch closes it.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 测试使用
 *
 */

@Deprecated
public class LoginTestActivity extends BaseActivity {

    /**
     * Filled by ViewUtils.inject in setShowContentView. They stay null until that call.
     */
    @ViewInject(R.id.edit_al_account)
    private EditText editAccount;
    @ViewInject(R.id.edit_al_password)
    private EditText editPassword;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_login_test);
        // Must run after setContentView so the annotated ids resolve against the inflated layout.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        initTAG(getLocalClassName());
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void bodymethod() {

    }

    @OnClick(R.id.button_al_login)
    public void loginClick(View v) {
        // Values are only trimmed. Empty strings are still sent, since no check is made here.
        String account = editAccount.getText().toString().trim();
        String password = editPassword.getText().toString().trim();
        login(account, password);
    }

    private void login(String account, String password) {
        // The success path does not close this dialog. It hands off to httpGetTokenSuccess, whose
        // callbacks close it.
        CustomDialog.showProgressDialog(mContext, "正在登陆");
        Map<String, String> params = new HashMap<>();
        params.put("mobile", account);
        params.put("password", password);
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("https://api.app.example/login",
                params,
                new INetMethod.ICallback() {
                    @Override
                    public void onSuccess(String jsonStr) {
                        try {
                            String token = parserJson(jsonStr);
                            // An empty result covers both a nonzero errorCode and a rong_cloud
                            // code other than 200, so both end here.
                            if (!TextUtils.isEmpty(token)) {
                                httpGetTokenSuccess(token);
                            } else {
                                Toast.makeText(mContext, "token未null", Toast.LENGTH_SHORT).show();
                                CustomDialog.closeProgressDialog();
                            }
                        } catch (JSONException e) {
                            // A malformed reply or a missing key such as errorCode, data,
                            // rong_cloud, code or token ends here.
                            e.printStackTrace();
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


    /**
     * 解析Json数据
     *
     * @param jsonStr
     * @throws JSONException
     */
    private String parserJson(String jsonStr) throws JSONException {
        // Reads three levels of JSON: the top object, its "data" string parsed as JSON, and that
        // value's "rong_cloud" string parsed as JSON. For example, errorCode 0 with rong_cloud
        // code 200 returns the token, while rong_cloud code 401 logs that code and returns "".
        JSONObject jsonObject = new JSONObject(jsonStr);
        int errorCode = jsonObject.getInt("errorCode");

        switch (errorCode) {
            case 0:
                // getString yields the nested value as JSON text, so it is parsed again on the
                // next line.
                String data = jsonObject.getString("data");
                String rongCloud = new JSONObject(data).getString("rong_cloud");
                JSONObject rongCloudJsonObject = new JSONObject(rongCloud);
                int code = rongCloudJsonObject.getInt("code");
                if (code == 200) {
                    String token = rongCloudJsonObject.getString("token");
                    return token;
                }else{
                    Log.e(TAG, "rong_cloud code= " + code);
                }
                break;


            default:
                Log.e(TAG, "json errorCode = " + errorCode);
                break;
        }
        // Returned by every path that does not produce a token, including the case 0 branch once
        // its break is taken.
        return "";
    }

    /**
     * 连接RongIM
     *
     * @param token
     */
    private void httpGetTokenSuccess(String token) {
        // Each of the three callbacks closes the progress dialog, so no outcome leaves it showing.
        CustomDialog.showProgressDialog(mContext, "正在连接RongIM");
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String s) {
                Toast.makeText(mContext, "连接成功", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "RongIM连接成功");
                CustomDialog.closeProgressDialog();
                startActivity(new Intent(mContext, TestActivity.class));
                // Finishing after starting TestActivity removes this screen from the back stack.
                finish();
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Toast.makeText(mContext, "RongIM连接失败", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "RongIM连接失败");
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onTokenIncorrect() {
                // A bad token arrives here rather than in onError, so it gets its own message and
                // must also close the dialog.
                Toast.makeText(mContext, "Token 错误", Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Token 错误");
                CustomDialog.closeProgressDialog();
            }
        });
    }


}
