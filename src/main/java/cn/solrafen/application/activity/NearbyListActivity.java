/*
 * Lists nearby users from a single request. getDataFromServer posts the stored latitude and
 * longitude, the current user id and an optional user type through the Volley NetworkEngine,
 * asking for page 0 with up to 500 entries. The parsed AppUser list is appended to dataList, which
 * MyAdapter renders as rows with avatar, nickname, signature and type label. initHeadView reads
 * the user type and title from the launching Intent, initView wires the adapter and row clicks,
 * and bodymethod triggers the fetch. Tapping a row opens the user-info screen that
 * UserManager.jumpUserInfo picks for that user's type.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 列表，附近用户
 */
public class NearbyListActivity extends BaseActivity {
    /**
     * Taken from the "String_content" extra; sent as userType unless it equals "-1".
     */
    private String paramUserType;
    private MyAdapter adapter;
    @ViewInject(R.id.lv_anl)
    private ListView listView;

    /**
     * Filled only by appending in getDataFromServer and never cleared, so each call adds its rows
     * after the existing ones.
     */
    private List<AppUser> dataList = new ArrayList<>();


    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_nearby_list);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        Intent intent = getIntent();
        paramUserType = intent.getStringExtra("String_content");
        String intentTitle = intent.getStringExtra("String_title");
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ( (TextView) findViewById(R.id.txt_head_middle)).setText(intentTitle);

    }

    @Override
    protected void initView() {
        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUser appUser = dataList.get(position);
                // The destination activity depends on the user's type; the uid is passed as a
                // String extra.
                Class<?> cls = UserManager.jumpUserInfo(appUser.getType());
                Intent intent = new Intent(mContext, cls);
                intent.putExtra("String_title", appUser.getNickname());
                intent.putExtra("String_id", appUser.getUid() + "");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void bodymethod() {
        getDataFromServer();
    }

    private void getDataFromServer() {
        // The dialog is closed on every path: at the end of onSuccess for any return code, and in
        // onError.
        CustomDialog.showProgressDialog(mContext);

        // Coordinates come from stored settings under "lat" and "lng"; when absent, empty strings
        // are sent.
        String latitude = mSetting.getString("lat", "");
        String longitude = mSetting.getString("lng", "");

        Map<String, String> params = new HashMap<>();
        params.put("uid", UserManager.getUserID(mSetting) + "");
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        // PageNum 500 on page 0 fetches everything in one request; this screen has no further
        // paging.
        params.put("Page", "0");
        params.put("PageNum", "500");
        // "-1" 表示不按用户类型筛选
        if("-1".equals(paramUserType)){
        }else {
            params.put("userType", paramUserType);
        }
        NetworkEngine networkEngine = NetworkEngine.getInstance(appContext, NetworkEngine.NetMethodType.Volley);
        networkEngine.getData4VolleyPost("http://api.example/?method=getNearUserList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                // The outer check uses getReturnCode on the raw JSON; the inner check and the list
                // parsing sit inside the try because the parsers there can throw JSONException.
                switch (getReturnCode(jsonStr)) {
                    case 1:
                        try {
                            int codeReturn = parserJsonCode(jsonStr);
                            switch (codeReturn) {
                                case 1:
                                    List<AppUser> listData = parserList(jsonStr, AppUser.class, "dataList");
                                    // A null or empty list hides the ListView but leaves any
                                    // earlier rows in dataList.
                                    if (null != listData && listData.size() > 0) {
                                        dataList.addAll(listData);
                                        adapter.notifyDataSetChanged();
                                        listView.setVisibility(View.VISIBLE);
                                    } else {
                                         listView.setVisibility(View.GONE);
                                    }
                                    break;
                                default:
                                    Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                                    break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The empty-state view follows dataList rather than this response, so it
                        // is still updated after a parse error.
                        if (dataList.size() > 0) {
                            findViewById(R.id.wushuju).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.wushuju).setVisibility(View.VISIBLE);
                        }
                        break;
                    // Other return codes only log; the list and the empty-state view keep their
                    // previous visibility.
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });

    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(appContext, R.layout.item_at_me, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);

                // Typefaces are applied only when a row is inflated; recycled rows keep them.
                typefaceManager.setTextViewTypeface(holder.txtContent);
                typefaceManager.setTextViewTypeface(holder.txtIdentity);
                typefaceManager.setTextViewTypeface(holder.txtName);
                typefaceManager.setTextViewTypeface(holder.txtTime);

            } else {
                holder = (ViewHolder) convertView.getTag();
                // For a recycled row, the drawing cache is briefly enabled to check for rendered
                // content, and the old bitmap is cleared before the new avatar loads.
                holder.imgPic.setDrawingCacheEnabled(true);
                if(holder.imgPic.getDrawingCache() != null){
                    holder.imgPic.setImageBitmap(null);
                }
                holder.imgPic.setDrawingCacheEnabled(false);
            }

            AppUser appUser = dataList.get(position);

            //显示图片
            String image = appUser.getAvatar();
            holder.imgPic.setTag(image);
            holder.txtName.setText(appUser.getNickname());
            holder.txtContent.setText(appUser.getSignNote());
            holder.txtIdentity.setText(AppUser.getStringFromType2(appUser.getType()));

            // imageLoader loads the avatar into the row asynchronously with optionsPortrait; the
            // tag set above records the URL for this row.
            imageLoader.displayImage(image, holder.imgPic, optionsPortrait);


            return convertView;
        }

        /**
         * txtTime is styled when the row is inflated but getView never sets its text.
         */
        class ViewHolder {
            @ViewInject(R.id.img_am_portrait)
            ImageView imgPic;
            @ViewInject(R.id.txt_am_name)
            TextView txtName;
            @ViewInject(R.id.txt_am_content)
            TextView txtContent;
            @ViewInject(R.id.txt_am_time)
            TextView txtTime;
            @ViewInject(R.id.txt_am_identity)
            TextView txtIdentity;
        }
    }
}
