/*
 * Lists the public accounts the signed-in user subscribes to. bodymethod posts the user id to the
 * server, parsed entries are appended to dataList, and the adapter renders each one with a rounded
 * avatar. Tapping a row opens PublicNumberNewsActivity with that entry's uid as a string extra.
 * dataList is shared by the adapter, the click handler and the network callback.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.graphics.Bitmap;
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
import cn.solrafen.application.domain.PublicNumber;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity 订阅消息列表<br>
 */
public class DingyueMsgListActivity extends BaseActivity {

    private MyAdapter adapter;
    private List<PublicNumber> dataList = new ArrayList<PublicNumber>();

    @ViewInject(R.id.lv_adl)
    private ListView listView;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_dingyue_msg_list);
        ViewUtils.inject(DingyueMsgListActivity.this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("订阅消息");
    }

    @Override
    protected void initView() {
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the dataList entry at that position, so the cast yields the
                // tapped PublicNumber.
                PublicNumber item = (PublicNumber) adapter.getItem(position);
                Intent intent = new Intent(mContext, PublicNumberNewsActivity.class);
                // The uid is turned into a String by concatenation before it is put in the intent.
                intent.putExtra("String_id", "" + item.getUid());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void bodymethod() {
        getDataFromServer();
    }

    private void getDataFromServer() {
        CustomDialog.showProgressDialog(mContext);

        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + UserManager.getUserID(mSetting));

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=getSubscribeList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                // The raw response is logged at error level on every successful request.
                Log.e(TAG, "jsonStr >>> " + jsonStr);
                int returnCode = getReturnCode(jsonStr);
                // Only the outer return code is checked here: 1 parses the "dataList" array, and
                // any other value is only logged.
                switch (returnCode) {
                    case 1:
                        List<PublicNumber> parserList = parserList(jsonStr, PublicNumber.class, "dataList");
                        // A null or empty result leaves the list untouched; otherwise the entries
                        // are appended to what is already shown.
                        if (parserList != null && parserList.size() > 0) {
                            dataList.addAll(parserList);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                // Placed after the switch, the dialog closes whichever branch ran.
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

        private static final String TAG = "MySortAdapter";
        protected ImageLoader imageLoader;
        protected DisplayImageOptions optionsPortrait;

        private List<PublicNumber> appUsers = null;

        /**
         * The image loader and display options are set up once per adapter, and every getView call
         * reuses them.
         */
        public MyAdapter() {
            initUIL();
        }

        private void initUIL() {
            imageLoader = ImageLoader.getInstance();
            // The launcher icon stands in while loading, for an empty URI and on failure. Images
            // are cached in memory and on disk and drawn with corner radius 10, and RGB_565 stores
            // 2 bytes per pixel rather than 4.
            optionsPortrait = new DisplayImageOptions.Builder()
                    .showStubImage(R.drawable.ic_launcher)
                    .showImageForEmptyUri(R.drawable.ic_launcher)
                    .showImageOnFail(R.drawable.ic_launcher)
                    .cacheInMemory() // 缓存到内存
                    .cacheOnDisc() // 缓存到磁盘
                    .displayer(new RoundedBitmapDisplayer(10)) // 圆角，弧度为10
                    .bitmapConfig(Bitmap.Config.RGB_565).build();

        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            return dataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row's position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_dingyue_msg_list, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);

                typefaceManager.setTextViewTypeface(holder.txtName);
                typefaceManager.setTextViewTypeface(holder.txtContent);
                typefaceManager.setTextViewTypeface(holder.txtTime);
            } else {
                // A recycled row reuses the holder stored in its tag, so no view lookups happen
                // again.
                holder = (ViewHolder) convertView.getTag();
            }

            PublicNumber pn = dataList.get(position);
            holder.txtName.setText(pn.getNickname());
            holder.txtContent.setText(pn.getTitle());

            // Name, title and avatar come from the item; txtTime is never set here.
            imageLoader.displayImage(pn.getAvatar(), holder.imgPic, optionsPortrait);

            return convertView;
        }

        /**
         * These fields are injected from the item layout when a row is first inflated.
         */
        class ViewHolder {
            @ViewInject(R.id.img_idml_pic)
            ImageView imgPic;
            @ViewInject(R.id.txt_idml_name)
            TextView txtName;
            @ViewInject(R.id.txt_idml_address)
            TextView txtContent;
            @ViewInject(R.id.txt_idml_time)
            TextView txtTime;

        }

    }

}
