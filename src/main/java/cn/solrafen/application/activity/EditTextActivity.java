/*
 * Edits a personal signature of at most 50 characters. initView fills the field from the
 * String_content extra and watches edits, cutting over-long text and showing how many characters
 * remain. The header's done button posts the trimmed text on the event bus under the tag
 * onEditSignFinish, then finishes the screen.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.simple.eventbus.EventBus;

/**
 * AC 个性签名
 * 说明：<br>
 *     1.发送onEditSignFinish广播<br>
 */
public class EditTextActivity extends BaseActivity {

    @ViewInject(R.id.edit_aet_content)
    private EditText editContent;//内容
    @ViewInject(R.id.txt_aet_maxNumber)
    private TextView txtMaxNumber;//剩余字数


    private int maxNumber = 50;
    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_edit_text);
        ViewUtils.inject(EditTextActivity.this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView)findViewById(R.id.txt_head_middle)).setText("个性签名");
        ((TextView)findViewById(R.id.txt_head_right)).setText("完成");
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 将内容回传给上一级，然后关闭
                String content = editContent.getText().toString().trim();
                // The text is posted as a plain String with a tag, so any subscriber registered
                // for that tag receives it.
                EventBus.getDefault().post(content, "onEditSignFinish");
                EditTextActivity.this.finish();
            }
        });
    }

    @Override
    protected void initView() {

        //设定EditText内容
        String content = getIntent().getStringExtra("String_content");

        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString().trim();
                // Length is counted on the trimmed text. For example, 53 characters are cut to the
                // first 50, and setText fires this watcher again. That second pass sees length 50
                // and shows 0.
                if(content.length() > 50)
                {
                    content = content.substring(0,50);
                    editContent.setText(content);
                    // Moving the cursor to the end keeps typing from resuming mid-text after the
                    // setText.
                    editContent.setSelection(content.length());
                }else
                {
                    // For example, 12 characters leave 50 − 12 = 38 shown.
                    int i = maxNumber - content.length();
                    txtMaxNumber.setText("" + i);
                }

            }
        });

        // The text is filled in after the watcher is registered, so the counter updates for it. A
        // null or empty extra leaves the field blank and the counter at its layout value.
        if (!TextUtils.isEmpty(content)) {
            editContent.setText(content);
            editContent.setSelection(editContent.getText().length());
        }

    }

    @Override
    protected void bodymethod() {

    }


}
