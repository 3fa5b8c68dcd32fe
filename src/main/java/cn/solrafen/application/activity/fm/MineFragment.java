/*
 * Builds the "mine" tab. It inflates the layout and binds views through xUtils injection, shows
 * the locally cached AppUser at once, then asks the server for fresh user info and repaints with
 * it. fillData is the single place that writes a user into the views and the appUser field. It is
 * reached from onCreateView, from the network callback, and from event-bus posts tagged
 * ChangeUserInfoSuccess. The click handlers open other screens; only the identity entry checks
 * appUser's type before acting.
 */
package cn.solrafen.application.activity.fm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.CouponWebActivity;
import cn.solrafen.application.activity.DecorateProgressListActivity;
import cn.solrafen.application.activity.EditUserInfoActivity;
import cn.solrafen.application.activity.HouseInfoListActivity;
import cn.solrafen.application.activity.IdentitySelectActivity;
import cn.solrafen.application.activity.SettingActivity;
import cn.solrafen.application.activity.StoreUpActivity;
import cn.solrafen.application.activity.UserInfoDesignerActivity;
import cn.solrafen.application.activity.WorksManagerActivity;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.MineTitle;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.Subscriber;

public class MineFragment extends BaseFragment {

    private static final String TAG = "MineFragment";
    @ViewInject(R.id.img_fm_portrait)
    private ImageView imgPortrait;
    @ViewInject(R.id.txt_fm_nickname)
    private TextView txtNickname;
    @ViewInject(R.id.txt_fm_occupation)
    private TextView txtOccupation;

    @ViewInject(R.id.minetitle_goIdentitySelect)
    private MineTitle mineTitleIdentity;
    @ViewInject(R.id.minetitle_workManager)
    private MineTitle mineTitleWorkManager;
    /**
     * Holds the last user shown by fillData; goIdentitySelectClick reads its type, so fillData
     * must have run before that row is tapped.
     */
    private AppUser appUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = View.inflate(getActivity(), R.layout.fm_mine, null);
        // Injection must run before initView and fillData, because they use the annotated fields,
        // which are null until it runs.
        ViewUtils.inject(this, root);
        initView(root);
        initHeadView(root);
        // The cached user is shown first so the screen has content before the network reply;
        // getDataFromServer may later replace it.
        AppUser user = UserManager.getUser(mSetting);
        fillData(user);
        getDataFromServer();
        return root;
    }

    private void initHeadView(View root) {
        root.findViewById(R.id.img_head_back).setVisibility(View.GONE);
        ((TextView) root.findViewById(R.id.txt_head_middle)).setText("我的");
        ((TextView) root.findViewById(R.id.txt_head_right)).setText("");
    }

    private void initView(View root) {

        typefaceManager.setTextViewTypeface(txtNickname);
        typefaceManager.setTextViewTypeface(txtOccupation);

    }

    private void getDataFromServer() {
        Map<String, String> params = new HashMap<>();
        // The uid is turned into text by string concatenation because the params map holds only
        // strings.
        params.put("uid", UserManager.getUserID(mSetting) + "");
        NetworkEngine instance = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=getUserInfo", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {

                // Only return code 1 counts as success; any other code just logs an error and
                // leaves the previously shown user on screen.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(jsonStr);
                            // The user object is nested under a "user" field, and getString takes
                            // its JSON text for fastjson to map onto AppUser. A missing field
                            // makes getString throw JSONException, which is caught below, so the
                            // view keeps its old data.
                            String userStr = jsonObject.getString("user");
                            appUser = JSON.parseObject(userStr, AppUser.class);
                            UserManager.saveUser4Mine(mSetting, appUser);
                            fillData(appUser);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }


                // The progress dialog is closed whatever the return code, and onError closes it
                // too, so neither outcome leaves it open.
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });
    }

    @Subscriber(tag = "ChangeUserInfoSuccess")
    private void fillData(AppUser user) {
        this.appUser = user;
        imageLoader.displayImage(user.getAvatar(), imgPortrait, optionsPortrait);
        txtNickname.setText(user.getNickname());
        // The same type text fills both the occupation label and the identity row's description,
        // and that row's arrow icon is hidden.
        txtOccupation.setText(AppUser.getStringFromType2(user.getType()));

        mineTitleIdentity.setArrowDes(AppUser.getStringFromType2(user.getType()));
        mineTitleIdentity.setArrowDesIconVisibility(View.INVISIBLE);

        //类型在 1~9 之间才展示作品管理
        int type = user.getType();
        // For example, type 0 (the value goIdentitySelectClick treats as not yet chosen) and type
        // 10 both hide Work Management, while type 3 shows it.
        if (type > 0 && type < 10) {
            mineTitleWorkManager.setVisibility(View.VISIBLE);
        } else {
            mineTitleWorkManager.setVisibility(View.GONE);
        }

        Log.e(TAG, "user.getType() >>> " + user.getType());

    }

    /**
     * 点击头像
     *
     * @param v
     */
    public void portraitClick(View v) {
        startActivity(new Intent(getContext(), UserInfoDesignerActivity.class));
    }


    @OnClick(R.id.txt_fm_edit)
    public void editInfoClick(View v) {
        Intent intent = new Intent(getContext(), EditUserInfoActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.minetitle_goHouseInfo)
    public void goHouseInfoClick(View v) {
        startActivity(new Intent(getContext(), HouseInfoListActivity.class));
    }

    @OnClick(R.id.minetitle_goDecorateProgress)
    public void goDecorateProgressClick(View v) {
        startActivity(new Intent(getContext(), DecorateProgressListActivity.class));
    }

    @OnClick(R.id.minetitle_workManager)
    public void goWorksManagerClick(View v) {
        startActivity(new Intent(getContext(), WorksManagerActivity.class));
    }

    @OnClick(R.id.minetitle_goStoreUp)
    public void goStoreUpClick(View v) {
        startActivity(new Intent(getContext(), StoreUpActivity.class));
    }

    @OnClick(R.id.minetitle_goIdentitySelect)
    public void goIdentitySelectClick(View v) {
        // Only a type of 0 opens identity selection, passing that 0 as the "type" extra. Any other
        // type shows a toast saying the identity cannot be changed once chosen.
        if (this.appUser.getType() == 0) {
            Intent intent = new Intent(getContext(), IdentitySelectActivity.class);
            intent.putExtra("type", appUser.getType());
            startActivity(intent);
        } else {
            ToastUtil.showShort(getActivity(), "身份一经选择，不能更改");
        }

    }

    @OnClick(R.id.minetitle_coupon)
    public void couponClick(View v) {
        Intent intent = new Intent(getContext(), CouponWebActivity.class);
        intent.putExtra("int_index", 1);
        startActivity(intent);
    }

    @OnClick(R.id.txt_goSetting)
    public void goSettingClick(View v) {
        startActivity(new Intent(getContext(), SettingActivity.class));
    }
}
