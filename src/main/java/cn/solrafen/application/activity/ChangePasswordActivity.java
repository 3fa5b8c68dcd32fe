/*
 * Lets the user change their password by entering the current password and the new one twice.
 * Nothing is loaded when the screen opens: submitClick checks the inputs locally and then POSTs
 * uid, old and new password. A success reply shows a toast and closes the screen after a short
 * delay. Any other reply or a network error only logs and dismisses the progress dialog.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;

/**
 * 修改密码界面
 */
public class ChangePasswordActivity extends BaseActivity {

    /**
     * These three fields are injected by ViewUtils.inject in setShowContentView.
     */
    @ViewInject(R.id.edit_acp_curPassword)
    private EditText editCurPassword;
    @ViewInject(R.id.edit_acp_newPassword)
    private EditText editNewPassword;
    @ViewInject(R.id.edit_acp_newPassword2)
    private EditText editNewPassword2;


    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_change_password);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("修改密码");
    }

    @Override
    protected void initView() {
        // Uses its own TypefaceManager instance and looks the views up again by id to apply the
        // font to the three inputs and the submit button.
        TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
        typefaceManager.setTextViewTypeface((EditText) findViewById(R.id.edit_acp_curPassword));
        typefaceManager.setTextViewTypeface((EditText) findViewById(R.id.edit_acp_newPassword));
        typefaceManager.setTextViewTypeface((EditText) findViewById(R.id.edit_acp_newPassword2));
        typefaceManager.setTextViewTypeface((Button) findViewById(R.id.btn_acp_submit));
    }

    @Override
    protected void bodymethod() {

    }

    /**
     * xUtils binds this handler to the submit button during ViewUtils.inject(this).
     */
    @OnClick(R.id.btn_acp_submit)
    public void submitClick(View view) {
        // The inputs are trimmed, so text of only spaces counts as empty and surrounding spaces
        // are never sent.
        String curPassword = editCurPassword.getText().toString().trim();
        String newPassword = editNewPassword.getText().toString().trim();
        String newPassword2 = editNewPassword2.getText().toString().trim();

        // The checks run in order, and the first one that fails shows a toast and returns before
        // any request. For example, current "abc", new "x1" and confirm "x2" pass the first two
        // checks and stop at the mismatch.
        if (TextUtils.isEmpty(curPassword)) {
            ToastUtil.showShort(mContext, "请输入当前密码!");
            return;
        }
        if (TextUtils.isEmpty(newPassword)) {
            ToastUtil.showShort(mContext, "请输入新密码!");
            return;
        }
        // An empty confirmation field is caught here too, since it cannot equal the non-empty new
        // password.
        if (!newPassword.equals(newPassword2)) {
            ToastUtil.showShort(mContext, "新密码输入不一致!");
            return;
        }

        /**
         * 开始修改密码
         */
        ADKSystemUtils.hideKeyboard(thisActivity);
        CustomDialog.showProgressDialog(mContext, "正在修改密码");
        Map<String, String> params = new HashMap<>();
        params.put("uid", UserManager.getUserID(mSetting) + "");
        params.put("oldPwd", curPassword);
        // Here newPassword2 equals newPassword, so the value sent is the confirmed new password.
        params.put("newPwd", newPassword2);
        NetworkEngine netEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        netEngine.getData4VolleyPost("https://appserver.example/?method=getUserInfo", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        // Only a return code of 1 counts as success; every other code goes to the
                        // default branch.
                        ToastUtil.showShort(mContext, "修改成功!");
                        // 延时退出
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }, 500L);
                        break;
                    default:
                        // The server's message is only logged; the user gets no toast for this
                        // failure.
                        String returnInfo = getReturnInfo(jsonStr);
                        Log.e(TAG, returnInfo);
                        break;
                }
                // Runs for both outcomes, before the delayed finish fires.
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });

    }
}
