/*
 * Bare screen that only inflates ac_test and runs xUtils view injection; its other BaseActivity
 * hooks are empty.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;

import com.lidroid.xutils.ViewUtils;

public class TestActivity extends BaseActivity {


    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_test);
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
