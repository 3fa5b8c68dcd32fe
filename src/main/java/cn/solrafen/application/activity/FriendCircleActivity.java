/*
 * Shows the ac_decoration_circle layout and leaves the header, view and body hooks from
 * BaseActivity empty, so the screen adds no behaviour of its own.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;

/**
 * 装修圈
 */
public class FriendCircleActivity extends BaseActivity {


    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_decoration_circle);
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
