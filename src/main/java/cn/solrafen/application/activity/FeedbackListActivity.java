/*
 * Shows the user's feedback entries in a ListView backed by the shared dataList. The list starts
 * from a Serializable List passed in the intent extra "list". It grows at the front when a
 * FeedBack arrives on the EventBus tag onSubmitFeedbackSuccess, and at the end from
 * getDataFromServer. Every change to dataList is followed by notifyDataSetChanged so MyAdapter,
 * which reads dataList directly, redraws. The header's right text opens FeedbackActivity, which
 * produces those EventBus posts.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.FeedBack;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.Subscriber;

/**
 * 用户意见反馈列表
 *
 */
public class FeedbackListActivity extends BaseActivity {

    @ViewInject(R.id.lv_afl_feedback)
    private ListView listView;

    /**
     * Created in initView. bodymethod calls notifyDataSetChanged on it, so it must exist before
     * bodymethod runs.
     */
    private MyAdapter adapter;
    // 数据源
    private List<FeedBack> dataList = new ArrayList<FeedBack>();

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_feedback_list);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        ((TextView)findViewById(R.id.txt_head_middle)).setText("意见反馈");
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView)findViewById(R.id.txt_head_right)).setText("添加");
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转到 FeedbackActivity
                startActivity(new Intent(mContext,FeedbackActivity.class));
            }
        });
    }

    @Override
    protected void initView() {
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void bodymethod() {
        // 获取传递过来的 List
        List<FeedBack> feedbackList = (List<FeedBack>) getIntent().getSerializableExtra("list");
        dataList.addAll(feedbackList);
        adapter.notifyDataSetChanged();
    }

    /**
     * 从 FeedbackActivity 传递过来的数据
     */
    @Subscriber(tag = "onSubmitFeedbackSuccess")
    private void onSubmitFeedbackSuccess(FeedBack feedBack){
        // Index 0 puts the newest entry first: [A, B] becomes [F, A, B].
        dataList.add(0,feedBack);
        adapter.notifyDataSetChanged();
    }

    /**
     * 从服务器上获取数据
     */
    private void getDataFromServer(){
        CustomDialog.showProgressDialog(mContext);
        Map<String,String> params = new HashMap<>();
        // 用户id
        params.put("uid", "" + UserManager.getUserID(mSetting));
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=getSuggestList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                // Only return code 1 is parsed; any other code just logs.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode){
                    case 1:
                        // The base-class parser reads the array under the "dataList" key into
                        // FeedBack objects.
                        List<FeedBack> parserList = parserList(jsonStr, FeedBack.class, "dataList");
                        // A null or empty result leaves the list as it is and skips the refresh.
                        if(parserList != null && parserList.size() > 0){
                            // Entries are appended without clearing, so each call adds the fetched
                            // items after whatever is already shown.
                            dataList.addAll(parserList);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    default:
                        Log.e(TAG,"!!!!!!..请求接口，返回异常..!!!!!!");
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


    /**
     * ListView 数据适配器
     */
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
            // Recycled rows reuse the holder kept in the view tag. Typefaces are set only when a
            // row is inflated, since the recycled TextViews keep them.
            ViewHolder holder = null;
            if(convertView == null){
                convertView = View.inflate(mContext,R.layout.item_feedback_listview,null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                // Fills the holder's annotated fields from the inflated row.
                ViewUtils.inject(holder, convertView);
                // 设置字体
                typefaceManager.setTextViewTypeface(holder.txtNickname);
                typefaceManager.setTextViewTypeface(holder.txtTime);
                typefaceManager.setTextViewTypeface(holder.txtContent);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            FeedBack feedBack = dataList.get(position);
            // The user is read for each row, and every row shows the current user's avatar and
            // nickname rather than anything stored in the FeedBack.
            AppUser user = UserManager.getUser(mSetting);
            // 设置头像
            imageLoader.displayImage(user.getAvatar(), holder.imgPortrait, optionsPortrait);
            holder.txtNickname.setText(user.getNickname());
            // 日期转换
            SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
            // createTime is treated as seconds, and the 1000L makes the multiply run in long. For
            // example, 1500000000 × 1000 would overflow int but fits in long as 1500000000000 ms.
            String time = format.format(new Date(feedBack.getCreateTime() * 1000L));
            holder.txtTime.setText(time);
            // 设置内容
            holder.txtContent.setText(feedBack.getContent());
            return convertView;
        }

        /** 优化 */
        class ViewHolder{
            @ViewInject(R.id.txt_ifl_nickname)
            TextView txtNickname;
            @ViewInject(R.id.txt_ifl_time)
            TextView txtTime;
            @ViewInject(R.id.txt_ifl_content)
            TextView txtContent;
            @ViewInject(R.id.img_ifl_portrait)
            ImageView imgPortrait;
        }
    }
}
