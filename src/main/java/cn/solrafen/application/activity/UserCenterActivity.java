/*
 * Deprecated user center screen: all four BaseActivity hooks are empty, so it sets no content
 * view, injects no views and loads nothing.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;

import cn.solrafen.application.base.BaseActivity;

/**
 * 用户中心 Deprecated
 */
@Deprecated
public class UserCenterActivity extends BaseActivity {


    @Override
    protected void setShowContentView(Bundle savedInstanceState) {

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
