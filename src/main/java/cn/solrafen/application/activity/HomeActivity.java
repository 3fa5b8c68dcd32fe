package cn.solrafen.application.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.chat.CustomChatListFragment;
import cn.solrafen.application.activity.chat.manager.SystemMessageManager;
import cn.solrafen.application.activity.fm.FindFragment;
import cn.solrafen.application.activity.fm.MailListFragment;
import cn.solrafen.application.activity.fm.MineFragment;
import cn.solrafen.application.activity.fm.StudyFragment;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.ChatSystemMessage;
import cn.solrafen.application.domain.ServerResponse;
import cn.solrafen.application.domain.Version;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.service.ArticleCategoryService;
import cn.solrafen.application.service.LocationService;
import cn.solrafen.application.utils.ADKSystemUtils;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

public class HomeActivity extends BaseActivity {
    private static final String TAG = "HomeActivity";

    private FragmentManager fragmentManager;
    private List<Fragment> fragmentList= new ArrayList<>();
    private int tabHostPreIndex = 2;
    private int tabHostCurrIndex = 2;

    // 底部选中项图片
    private int[] resourceNormal = { R.drawable.home_tab_a_nor, R.drawable.home_tab_b_nor, R.drawable.home_tab_c_nor, R.drawable.home_tab_d_nor, R.drawable.home_tab_e_nor };
    private int[] resourceSelect = { R.drawable.home_tab_a_select, R.drawable.home_tab_b_select, R.drawable.home_tab_c_select, R.drawable.home_tab_d_select, R.drawable.home_tab_e_select };

    private TextView[] textViews;
    private ImageView[] imageViews;

    @ViewInject(R.id.txt_ah_chatMsgNumber)
    private TextView txtChatMsgNumber;
    @ViewInject(R.id.txt_ah_mailMsgNumber)
    private TextView txtMailMsgNumber;


    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        Log.e(TAG,">>>>>   setShowContentView");

        setContentView(R.layout.ac_home);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        // 注册好友请求的广播
        registerReceiver(receiver, new IntentFilter(receive_action));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    protected void initView() {
        initTabPicAndTextResource();
        initFragment();

        // 启动栏目更新service
        Intent categoryIntent = new Intent(mContext,ArticleCategoryService.class);
        startService(categoryIntent);
    }

    @Override
    protected void bodymethod() {

        initkeyboard();

        SystemMessageManager manager = new SystemMessageManager();
        showMailListTips(manager); // 消息提示

        // 检查软件升级
        getAppUpdate();

        // 请求权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermission();
        }else{
            Intent intent = new Intent(mContext,LocationService.class);
            startService(intent);
        }
    }

    private int request_permission_code = 1;

    private void requestPermission(){

        List<String> mPermissionList = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.INTERNET);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.CAMERA);
        }


        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this , Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        }
        if (ContextCompat.checkSelfPermission(this , Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            mPermissionList.add(Manifest.permission.ACCESS_WIFI_STATE);
        }

        if(mPermissionList.size() > 0 ){
            ActivityCompat.requestPermissions(this,mPermissionList.toArray(new String[mPermissionList.size()]), request_permission_code);
            return;
        }

        // 开启定位service
        Intent intent = new Intent(mContext,LocationService.class);
        startService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == request_permission_code) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("权限提示");
                    builder.setMessage("权限不足将会导致部分功能无法使用，严重影响体验效果，是否重新授予权限?");
                    builder.setNegativeButton("取消",null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // 重新授权
                            requestPermission();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();


                    return;
                }
            }

            // 开启定位service
           Intent intent = new Intent(mContext,LocationService.class);
           startService(intent);

        }
    }

    /***
     * 检查软件升级
     *
     */

    private void getAppUpdate() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", "2");

        // request Host
        NetworkEngine engine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Xutils);
        engine.getData4XutilGet("https://appserver.example/?method=getApp", params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> response) {
                String jsonStr = response.result;

                ServerResponse serverResponse = JSON.parseObject(jsonStr, ServerResponse.class);

                // android 当前app版本号
                int versionCode = ADKSystemUtils.getVersionCode(mContext);

                final Version version = serverResponse != null ? serverResponse.getVersion() : null;
                if (serverResponse != null && version != null) { Log.e(TAG, "服务器版本号为 >> " + version.getNum());

                    int serviceCode = Integer.parseInt(version.getNum());
                    if (serviceCode > versionCode) { Log.e(TAG, "需要更新版本");

                        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(mContext);
                        mAlertDialog.setTitle("版本更新:" + version.getName());
                        mAlertDialog.setMessage(version.getComment());
                        mAlertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Uri uri = Uri.parse(version.getAppurl());
                                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(it);
                                dialog.dismiss();
                            }
                        });

                        mAlertDialog.setNegativeButton("取消", null);
                        mAlertDialog.create().show();
                    }else{
                        Log.e(TAG, "没有新版本，不用更新");
                    }
                }
            }

            @Override
            public void onFailure(HttpException e, String err) {
                e.printStackTrace();
                Log.e(TAG, "服务器版本号为 >> onError ");
            }
        });
    }


    /***
     * 消息通知提示
     *
     * @param manager
     */
    private void showMailListTips(SystemMessageManager manager) {
        int systemMessagesCount = manager.getSystemMessagesCount(mContext);

        // 系统通知消息
        if (systemMessagesCount == 0) {
            txtMailMsgNumber.setText("");

            txtMailMsgNumber.setVisibility(View.INVISIBLE);
        } else {
            txtMailMsgNumber.setText(systemMessagesCount + "");

            txtMailMsgNumber.setVisibility(View.VISIBLE);
        }
    }

    /***
     * 销毁 通讯录 添加好友提示
     *
     * @param value
     */
    @Subscriber(tag = "onBreakMailNewFriendActivity")
    private void onBreakMailNewFriendActivity(int value) {
        // 通讯录 添加好友提示
        txtMailMsgNumber.setText("");
        txtMailMsgNumber.setVisibility(View.INVISIBLE);
    }

    /***
     * 接受未读消息
     *
     * @param unread
     */
    @Subscriber(tag = "unreadMessageCount")
    private void onChatMsgTip(int unread) {

        // 聊天新未读消息数量
        if (unread > 0) {
            txtChatMsgNumber.setText(unread + "");
            txtChatMsgNumber.setVisibility(View.VISIBLE);
        } else {
            txtChatMsgNumber.setText("");
            txtChatMsgNumber.setVisibility(View.INVISIBLE);
        }
    }

    /****
     *
     * 初始化底部图标和文字,统一文字字体
     *
     */
    private void initTabPicAndTextResource() {
        textViews = new TextView[] { (TextView) findViewById(R.id.txt_tb_des1), (TextView) findViewById(R.id.txt_tb_des2), (TextView) findViewById(R.id.txt_tb_des3), (TextView) findViewById(R.id.txt_tb_des4), (TextView) findViewById(R.id.txt_tb_des5) };
        imageViews = new ImageView[] { (ImageView) findViewById(R.id.img_tb_pic1), (ImageView) findViewById(R.id.img_tb_pic2), (ImageView) findViewById(R.id.img_tb_pic3), (ImageView) findViewById(R.id.img_tb_pic4), (ImageView) findViewById(R.id.img_tb_pic5) };

        // 统一规范字体样式
        TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);

        int length = textViews.length;
        for(int i=0; i< length; i++){
            typefaceManager.setTextViewTypeface(textViews[i]);
        }
    }

    /****
     *
     * 初始化onFragment的显示
     *
     */
    private void initFragment() {
        fragmentList.add(new CustomChatListFragment());
        fragmentList.add(new MailListFragment());
        fragmentList.add(new StudyFragment());
        fragmentList.add(new FindFragment());
        fragmentList.add(new MineFragment());

        // 系统启动默认显示学习
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment ld = fragmentList.get(tabHostCurrIndex);
        if (ld.isAdded()) {
            fragmentTransaction.show(ld);
        } else {
            fragmentTransaction.add(R.id.home_container, ld);
        }
        fragmentTransaction.commit();

        imageViews[tabHostCurrIndex].setImageResource(resourceSelect[tabHostCurrIndex]);
        textViews[tabHostCurrIndex].setTextColor(Color.parseColor("#38DFA7"));
    }


    private boolean initKeyBoardHeightDefault;
    private int keyBoardHeightDefault;
    private int keyBoardHeightInput;
    private int keyBoardHeightShow;

    private void initkeyboard() {
        final RelativeLayout rootView = (RelativeLayout) findViewById(R.id.rl_ah_root);
        ViewTreeObserver viewTreeObserver = rootView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!initKeyBoardHeightDefault) {
                    //首次布局时记录默认高度
                    keyBoardHeightDefault = ADKSystemUtils.getKeyboardHeight(rootView);
                    initKeyBoardHeightDefault = true;
                }else{
                    int rounAmberHeight = ADKSystemUtils.getKeyboardHeight(rootView);
                    if(rounAmberHeight != keyBoardHeightDefault){
                        keyBoardHeightShow = rounAmberHeight;
                    }
                }

                if (initKeyBoardHeightDefault && ADKSystemUtils.getKeyboardHeight(rootView) == keyBoardHeightDefault) { //当前的键盘高度等于默认的键盘高度认为软键盘已经被隐藏
                    EventBus.getDefault().post(50, "keyBoardHide");
                }else if(keyBoardHeightShow == ADKSystemUtils.getKeyboardHeight(rootView)){

                    EventBus.getDefault().post(keyBoardHeightShow, "keyBoardShow");
                }
            }
        });
    }

    /***
     * 底部点击事件
     *
     * @param v
     */
    @OnClick({R.id.ll_home_tabhost1, R.id.ll_home_tabhost2, R.id.ll_home_tabhost3, R.id.ll_home_tabhost4, R.id.ll_home_tabhost5})
    public void tabHostClick(View v) {

        tabHostPreIndex = tabHostCurrIndex;
        switch (v.getId()) {

            // 聊天单击事件
            case R.id.ll_home_tabhost1:
                tabHostCurrIndex = 0;
                if (tabHostCurrIndex != tabHostPreIndex) {
                    replaceFragment(tabHostPreIndex, fragmentList.get(tabHostCurrIndex));
                }
                break;

            // 通讯录单击事件
            case R.id.ll_home_tabhost2:
                tabHostCurrIndex = 1;
                if (tabHostCurrIndex != tabHostPreIndex) {
                    replaceFragment(tabHostPreIndex, fragmentList.get(tabHostCurrIndex));
                }
                break;

            // 学习单击事件
            case R.id.ll_home_tabhost3:
                tabHostCurrIndex = 2;
                if (tabHostCurrIndex != tabHostPreIndex) {
                    replaceFragment(tabHostPreIndex, fragmentList.get(tabHostCurrIndex));
                }
                break;

            // 发现单击事件
            case R.id.ll_home_tabhost4:
                tabHostCurrIndex = 3;
                if (tabHostCurrIndex != tabHostPreIndex) {
                    replaceFragment(tabHostPreIndex, fragmentList.get(tabHostCurrIndex));
                }
                break;

            // 我的单击事件
            case R.id.ll_home_tabhost5:
                tabHostCurrIndex = 4;
                if (tabHostCurrIndex != tabHostPreIndex) {
                    replaceFragment(tabHostPreIndex, fragmentList.get(tabHostCurrIndex));
                }
                break;
        }
    }

    /****
     *
     * 替换对应的Fragment
     *
     * @param bottomPreSelect
     * @param showFragment
     */
    private void replaceFragment(int bottomPreSelect, Fragment showFragment) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // 隐藏之前的
        Fragment ld = fragmentList.get(bottomPreSelect);
        fragmentTransaction.hide(ld);

        // 显示新的
        Fragment lm = showFragment;
        if (lm.isAdded()) {
            fragmentTransaction.show(lm);
        } else {
            fragmentTransaction.add(R.id.home_container, lm);
        }
        fragmentTransaction.commit();

        imageViews[bottomPreSelect].setImageResource(resourceNormal[bottomPreSelect]);
        textViews[bottomPreSelect].setTextColor(Color.BLACK);

        imageViews[tabHostCurrIndex].setImageResource(resourceSelect[tabHostCurrIndex]);
        textViews[tabHostCurrIndex].setTextColor(Color.parseColor("#38DFA7"));
    }

    // 好友添加请求广播
    public static final String receive_action = "receive_add_new_friend_message";
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 消息分类 0=添加好友  1=装修号消息
            int type = intent.getIntExtra("int_type", 0);

            switch (type){

                // 添加好友的请求信息
                case 0:
                    Log.e(TAG,"接收到好友请求");
                    onAddFriendMessage();
                    break;

                // 装修号通知消息
                case 1:
                    Log.e(TAG,"接收到装修号消息");

                    ChatSystemMessage bean = (ChatSystemMessage) intent.getSerializableExtra("Domain_ChatSystemMessage");
                    break;
            }
        }

        /***
         * 读取云通讯的系统消息,保存并刷新通讯录提示
         */
        private void onAddFriendMessage() {
            SystemMessageManager manager = new SystemMessageManager();

            List<ChatSystemMessage> csmList = new ArrayList<>();
            List<Conversation> msgType = manager.getSystemMessagesFromRongIM();
            if(msgType != null && msgType.size() != 0){

                for(Conversation conver : msgType){
                    Conversation.ConversationType conversationType = conver.getConversationType();
                    MessageContent messageContent = conver.getLatestMessage();
                    TextMessage textMessage = (TextMessage)messageContent;
                    textMessage.getContent();
                    ChatSystemMessage csm = manager.messageContent2ChatSystemMessage(conver.getTargetId(),textMessage.getExtra());
                    csmList.add(csm);
                }

                // 批量写入
                if(csmList.size() > 0){
                    manager.saveSystemMessage(mContext,csmList);
                }

                // 刷新通信录列表,添加朋友
                MailListFragment mailListFragment = (MailListFragment) fragmentList.get(1);
                mailListFragment.onReceiveNewFriendMessage();

                // 显示通讯录消息提示
                showMailListTips(manager);
            }

        }
    };

}
