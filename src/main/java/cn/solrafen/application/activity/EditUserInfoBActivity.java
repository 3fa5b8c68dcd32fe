/*
 * A deprecated profile screen. It sets its layout, injects views and fills the header, and its
 * submit button calls validate. validate, initGridViewData and bodymethod all have empty bodies,
 * so the screen loads no data and submit has no effect.
 */
package cn.solrafen.application.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.TxtBoolean;

import com.lidroid.xutils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 废弃
 * 该类作用：管理个人资料
 */
@Deprecated
public class EditUserInfoBActivity extends BaseActivity {


    /**
     * The lists start empty; nothing in this class fills them.
     */
    private List<TxtBoolean> listMember = new ArrayList<>();

    private List<TxtBoolean> listStyle = new ArrayList<>();
    private List<TxtBoolean> listFuStyle = new ArrayList<>();

    /**
     * Fixed option labels for household size, decoration style and furniture style; arrFuStyle
     * repeats 雅致 several times.
     */
    private String[] arrMember = new String[]{"三口之家","四口之家","五口之家"};
    private String[] arrStyle = new String[]{"现代","欧式","美式"};
    private String[] arrFuStyle = new String[]{"时尚","艺术","雅致","稳重","雅致","雅致","雅致","雅致"};



    @Override
    protected void setShowContentView(Bundle savedInstanceState){
        // The layout must be set before ViewUtils.inject, which binds views from it.
        setContentView(R.layout.ac_edit_user_info_b);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView)findViewById(R.id.txt_head_middle)).setText("个人资料");
        ((TextView)findViewById(R.id.txt_head_right)).setText("提交");
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
    }

    @Override
    protected void initView() {
        initGridViewData();
    }

    @Override
    protected void bodymethod() {

    }

    private void initGridViewData(){

    }




    private void validate(){

    }

}
