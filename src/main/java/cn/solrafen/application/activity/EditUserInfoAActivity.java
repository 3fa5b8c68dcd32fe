/*
 * Shows a profile-editing screen that only inflates its layout and sets the header's back handler,
 * title and right-hand label. That label gets no click handler, and initView and bodymethod do
 * nothing.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;

import com.lidroid.xutils.ViewUtils;

/**
 * AC 编辑个人资料
 */
@Deprecated
public class EditUserInfoAActivity extends BaseActivity {

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_edit_user_info_a);
        ViewUtils.inject(EditUserInfoAActivity.this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView)findViewById(R.id.txt_head_middle)).setText("个人资料");
        ((TextView)findViewById(R.id.txt_head_right)).setText("下一步");
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void bodymethod() {

    }


}
