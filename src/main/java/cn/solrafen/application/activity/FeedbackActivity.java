/*
 * Lets the user send a piece of feedback and closes the screen once the server accepts it.
 * setShowContentView inflates the layout and binds the two input fields and the submit click
 * handler, so the other hooks rely on that binding having happened. On submit, the trimmed text,
 * the user id and the contact field are posted to the server. A reply with return code 1 and a
 * suggestId becomes a FeedBack object, which is broadcast on the EventBus tag
 * onSubmitFeedbackSuccess. The form is then cleared and the activity finishes shortly afterwards.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.FeedBack;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

/**
 * 用户意见反馈
 *
 */
public class FeedbackActivity extends BaseActivity {

    /**
     * Stays null until ViewUtils.inject runs in setShowContentView.
     */
    @ViewInject(R.id.edit_af_content)
    private EditText editContent;
    @ViewInject(R.id.edit_af_phone)
    private EditText editPhone;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_feedback);
        // Fills the @ViewInject fields and wires submitFeedback to the submit button through its
        // @OnClick annotation. Without it the fields stay null and the button does nothing.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        ((TextView)findViewById(R.id.txt_head_middle)).setText("意见反馈");
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void bodymethod() {
        // 设置字体
        typefaceManager.setTextViewTypeface(editContent);
        typefaceManager.setTextViewTypeface(editPhone);
        typefaceManager.setTextViewTypeface((TextView)findViewById(R.id.btn_af_submit));
    }

    @OnClick(R.id.btn_af_submit)
    public void submitFeedback(View v) {
        // Trimming makes input that is only spaces count as empty, so it gets the toast and is
        // never posted.
        final String content = editContent.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            Toast.makeText(mContext, "请填写意见", Toast.LENGTH_SHORT).show();
        } else {
            // 隐藏软键盘
            ADKSystemUtils.hideKeyboard(thisActivity);
            // Closed again in both callbacks, and on the success path whatever branch the switch
            // takes.
            CustomDialog.showProgressDialog(mContext, "正在提交");
            Map<String,String> params = new HashMap<>();
            // 用户id
            params.put("uid", "" + UserManager.getUserID(mSetting));
            // 内容
            params.put("content", content);
            // 联系方式
            params.put("contact", editPhone.getText().toString().trim());
            NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
            instance.getData4VolleyPost("http://appserver.example/?method=saveSuggest", params, new INetMethod.ICallback() {
                @Override
                public void onSuccess(String jsonStr) {
                    // Only return code 1 counts as success. Any other code just logs, and the user
                    // stays on the filled form.
                    int returnCode = getReturnCode(jsonStr);
                    switch (returnCode){
                        case 1:
                            try {
                                JSONObject obj = new JSONObject(jsonStr);
                                // getInt throws JSONException when suggestId is missing. The catch
                                // then skips the event, the clearing and the finish, but the
                                // dialog is still closed after the switch.
                                int suggestId = obj.getInt("suggestId");
                                FeedBack feedBack = new FeedBack();
                                feedBack.setId(suggestId);
                                feedBack.setContent(content);
                                // Only id, content and uid are set here, so a receiver sees
                                // whatever createTime the FeedBack defaults to.
                                feedBack.setUid(UserManager.getUserID(mSetting));
                                // 发送事件 FeedbackListActivity 接收
                                EventBus.getDefault().post(feedBack, "onSubmitFeedbackSuccess");
                                ToastUtil.showShort(mContext,"感谢您的宝贵意见!");
                                editContent.setText("");
                                // 完成
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 500);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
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
    }

}
