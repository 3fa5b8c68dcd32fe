/*
 * Shows the decoration-style screen: it sets the layout, binds the annotated views, wires the back
 * button and title, and sets the log tag; bodymethod has no body, so the screen loads no data.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;

import com.lidroid.xutils.ViewUtils;

public class DecorateStyleListActivity extends BaseActivity {

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_decorate_style_list);

        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("装修风格");
    }

    @Override
    protected void initView() {
        initTAG("DecorateStyleListActivity");
    }

    @Override
    protected void bodymethod() {

    }
}
