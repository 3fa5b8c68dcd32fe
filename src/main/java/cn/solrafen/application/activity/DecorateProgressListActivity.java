/*
 * Lists the logged-in user's decoration sites in two groups, the user's own sites and the sites
 * they manage, each under a pinned text header. Every onStart clears the list and refetches it by
 * posting the user id, so the list is rebuilt whenever the screen comes back into view. dataList
 * mixes header Strings and DecorateProgress records; the adapter picks the row type by class and
 * the click listener skips headers. Tapping a record caches its progress id app-wide and opens the
 * details screen with the record.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.DecorateProgress;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.service.QiniuTokenService;
import cn.solrafen.application.ui.PinnedSectionListView;
import cn.solrafen.application.utils.ADKDisplayUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecorateProgressListActivity extends BaseActivity {

    @ViewInject(R.id.lv_adpl_listView)
    private ListView listView;

    private MyAdapter adapter;
    /**
     * Raw list holding section titles as String and records as DecorateProgress, in display order;
     * getItemViewType and onItemClick tell them apart with instanceof String.
     */
    private List dataList = new ArrayList();

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_decorate_progress_list);

        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("工地列表");
    }

    @Override
    protected void initView() {
        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads dataList directly, because the adapter's getItem returns null.
                Object object = dataList.get(position);
                if (!(object instanceof String)) {
                    DecorateProgress dp = (DecorateProgress) object;

                    // The progress id is also cached app-wide under the key progressID, besides
                    // being sent with the record in the intent.
                    MyApp.getInstance().setCache("progressID", dp.getProgressId());
                    Intent intent = new Intent(mContext, DecorateProgressDetaisActivity.class);
                    intent.putExtra("DecorateProgress", dp);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void bodymethod() {
        // 开启 七牛token service
        startService(new Intent(getApplicationContext(), QiniuTokenService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clearing before the request stops stale rows from showing while it runs, and stops rows
        // from being appended twice, since the success path only adds to the list.
        dataList.clear();
        adapter.notifyDataSetChanged();
        getDataFromServer();
    }

    /**
     * 请求进度列表
     */
    private void getDataFromServer() {
        CustomDialog.showProgressDialog(mContext);

        Map<String, String> params = new HashMap<>();
        params.put("uid", UserManager.getUserID(mSetting) + "");

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=progressList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                Log.e(TAG, "jsonStr >>> " + jsonStr);

                // Only code 1 fills the list; any other code is logged and leaves the list empty.
                int returnCode = getReturnCode(jsonStr);

                switch (returnCode) {
                    case 1:// 正常
                        List<DecorateProgress> list = parserList(jsonStr, DecorateProgress.class, "dataList");
                        // A null or empty result leaves the screen empty, with no message.
                        if (null != list && list.size() > 0) {
                            List<DecorateProgress> dataListMine = new ArrayList<DecorateProgress>();
                            List<DecorateProgress> dataListOther = new ArrayList<DecorateProgress>();

                            long userID = UserManager.getUserID(mSetting);
                            // Splits the records by owner; for example, user 7 with records owned
                            // by 7, 7 and 9 gets two in the own group and one in the managed
                            // group.
                            for (int i = 0; i < list.size(); i++) {
                                DecorateProgress dp = list.get(i);
                                long owerUid = dp.getOwerUid();

                                if (owerUid == userID) {
                                    dataListMine.add(dp);
                                } else {
                                    dataListOther.add(dp);
                                }
                            }

                            // A title is added only when its group is non-empty, so 2 own and 3
                            // managed sites give 7 rows: title, 2 records, title, 3 records.
                            if (dataListMine.size() > 0) {
                                dataList.add("我的工地");
                                dataList.addAll(dataListMine);
                            }
                            if (dataListOther.size() > 0) {
                                dataList.add("我管理的工地");
                                dataList.addAll(dataListOther);
                            }

                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                // Closes the dialog for every return code, including the ones that fill nothing.
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onError(Exception e) {
                // On a network error the list stays as onStart cleared it.
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });
    }

    private class MyAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * With two row types, ListView hands back header views only for headers and record views
         * only for records, so the casts on convertView in getView match.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * 判断是否为组类型：组标题为 0，工地条目为 1
         */
        @Override
        public int getItemViewType(int position) {
            Object object = dataList.get(position);
            if (object instanceof String) {
                return 0;
            }
            return 1;
        }

        /**
         * 是否为组类型
         */
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only type 0, the header rows, is reported as pinned to PinnedSectionListView.
            return viewType == 0;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Fixed null and 0; this activity reads rows from dataList instead of through these
            // methods.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            int itemViewType = getItemViewType(position);
            switch (itemViewType) {
                case 0: // 组类型
                    TextView textView;
                    if (convertView == null) {
                        // Header views are built in code: full width, 28dp high converted to
                        // pixels, text centered vertically with a 10px left padding.
                        view = textView = new TextView(mContext);

                        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ADKDisplayUtil.dip2px(mContext, 28));

                        textView.setLayoutParams(params);
                        textView.setGravity(Gravity.CENTER_VERTICAL);
                        textView.setPadding(10, 0, 0, 0);
                        textView.setTextColor(getResources().getColor(R.color.app_txt_blue_dark));
                        textView.setBackgroundColor(getResources().getColor(R.color.app_bg));
                        typefaceManager.setTextViewTypeface(textView);
                    } else {
                        view = textView = (TextView) convertView;
                    }

                    String title = (String) dataList.get(position);
                    textView.setText(title);
                    break;
                case 1:
                    if (convertView == null) { // 没有可复用的视图，新建
                        view = View.inflate(mContext, R.layout.item_decorate_progress_list, null);

                        // The holder is created once for each inflated view and kept as its tag,
                        // so recycled views skip the view lookups.
                        holder = new ViewHolder();

                        ViewUtils.inject(holder, view);

                        view.setTag(holder);

                        typefaceManager.setTextViewTypeface(holder.txtName);
                        typefaceManager.setTextViewTypeface(holder.txtAddress);
                        typefaceManager.setTextViewTypeface(holder.txtTime);
                    } else {
                        view = convertView;
                        holder = (ViewHolder) view.getTag();
                    }

                    DecorateProgress dp = (DecorateProgress) dataList.get(position);

                    holder.txtName.setText(dp.getNickname());
                    holder.txtAddress.setText(dp.getNickname() + "的家");

                    // powerTime is taken as seconds and multiplied by 1000 for Date; 0 means no
                    // time and shows blank, which also clears text left on a recycled view.
                    if (dp.getPowerTime() != 0) {
                        holder.txtTime.setText(new SimpleDateFormat("MM月dd日").format(new Date(dp.getPowerTime() * 1000)));
                    } else {
                        holder.txtTime.setText("");
                    }

                    // The image is loaded on every bind, including recycled views, so a reused row
                    // shows this record's picture.
                    imageLoader.displayImage(dp.getImage(), holder.imgPic, optionsPortrait);
                    break;
            }
            return view;
        }

        class ViewHolder {
            @ViewInject(R.id.img_idpl_pic)
            ImageView imgPic;
            @ViewInject(R.id.txt_idpl_name)
            TextView txtName;
            @ViewInject(R.id.txt_idpl_address)
            TextView txtAddress;
            @ViewInject(R.id.txt_idpl_time)
            TextView txtTime;
        }
    }
}
