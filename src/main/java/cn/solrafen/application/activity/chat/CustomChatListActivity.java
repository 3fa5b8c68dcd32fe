/*
 * Inflates the custom chat list layout and injects its annotated views. The header, view setup and
 * body hooks are left empty, so the layout alone defines the screen.
 */
package cn.solrafen.application.activity.chat;

import android.os.Bundle;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;

import com.lidroid.xutils.ViewUtils;

public class CustomChatListActivity extends BaseActivity {

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_custom_chat_list);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {

    }

    @Override
    protected void initView() {

    }

    @Override
    protected void bodymethod() {

    }


}
