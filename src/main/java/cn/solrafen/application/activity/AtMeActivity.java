/*
 * Lists the messages in which the current user was mentioned, fetched once from the server when
 * the screen opens. setShowContentView inflates the layout and injects listView, and initView then
 * attaches an adapter that reads straight from dataList. bodymethod starts a POST whose callback
 * parses the reply, appends the items to dataList and refreshes the adapter. Each row shows sender
 * name, title, a time of day and an avatar that is loaded asynchronously. Because row views are
 * recycled, the avatar URL is kept as the ImageView tag so that a late image is not shown in a row
 * that now holds another message.
 */
package cn.solrafen.application.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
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
import cn.solrafen.application.domain.AtMeMessage;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * - @我的
 */
public class AtMeActivity extends BaseActivity {

    /**
     * Filled by ViewUtils.inject in setShowContentView, so it is null until then; initView relies
     * on it being set.
     */
    @ViewInject(R.id.lv_aam)
    private ListView listView;
    private MyAdapter adapter;
    /**
     * Backing list that is shared with the adapter, which reads it by position. It is never
     * cleared, so each successful fetch appends to the rows already present.
     */
    private List<AtMeMessage> dataList = new ArrayList<>();


    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_at_me);
        // Must follow setContentView, because injection looks up the annotated ids in the inflated
        // layout.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("@我的");
    }

    @Override
    protected void initView() {
        // The adapter starts out with no rows; items appear only once the server callback adds
        // them to dataList.
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void bodymethod() {
        getDataFromServer();
    }

    private void getDataFromServer() {
        CustomDialog.showProgressDialog(mContext);
        Map<String, String> params = new HashMap<>();
        // Concatenating with "" turns the numeric user id into its decimal text for the form
        // parameter.
        params.put("uid", UserManager.getUserID(mSetting) + "");
        NetworkEngine netEngine = NetworkEngine.getInstance(appContext, NetworkEngine.NetMethodType.Volley);
        netEngine.getData4VolleyPost("http://appserver.example/?method=getMessageList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                // There are two status levels: the outer code from getReturnCode and the inner one
                // from parserJsonCode. Only when both equal 1 is the list parsed; any other value
                // is just logged.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        try {
                            int jsonCode = parserJsonCode(jsonStr);
                            switch (jsonCode) {
                                case 1:
                                    List<AtMeMessage> atMeList = parserList(jsonStr, AtMeMessage.class, "dataList"); // 解析@列表
                                    // A null or empty list leaves the rows unchanged and skips the
                                    // refresh.
                                    if (atMeList != null && atMeList.size() > 0) {
                                        dataList.addAll(atMeList);
                                        adapter.notifyDataSetChanged();
                                    }
                                    break;
                                default:
                                    Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                                    break;
                            }
                        } catch (JSONException e) {
                            // On a parse failure the trace is printed and control falls through to
                            // close the dialog below.
                            e.printStackTrace();
                        }
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;

                }
                // Reached on every onSuccess path, so the progress dialog closes after success and
                // after a logged failure alike.
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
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
                // The holder is bound and the fonts are applied once per new row view, not on
                // every rebind.
                convertView = View.inflate(appContext, R.layout.item_at_me, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);

                typefaceManager.setTextViewTypeface(holder.txtContent);
                typefaceManager.setTextViewTypeface(holder.txtIdentity);
                typefaceManager.setTextViewTypeface(holder.txtName);
                typefaceManager.setTextViewTypeface(holder.txtTime);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // When a view is recycled, the drawing cache is briefly enabled to see whether the
                // ImageView has drawn content. If it has, the old avatar is cleared so it does not
                // linger while the new one loads.
                holder.imgPic.setDrawingCacheEnabled(true);
                if (holder.imgPic.getDrawingCache() != null) {
                    holder.imgPic.setImageBitmap(null);
                }
                holder.imgPic.setDrawingCacheEnabled(false);
            }
            AtMeMessage atMeMessage = dataList.get(position);
            String image = atMeMessage.getAvatar();
            // Records which URL this row currently wants; onLoadingComplete compares the finished
            // URI against it.
            holder.imgPic.setTag(image);

            holder.txtName.setText(atMeMessage.getFromUserNickname());
            holder.txtContent.setText(atMeMessage.getTitle());
            SimpleDateFormat format = new SimpleDateFormat("HH:mm");
            // createTime is taken as seconds and multiplied by 1000L, which keeps the arithmetic
            // in long. For example, 90 becomes 90000 ms, and only hours and minutes are shown, in
            // the device time zone.
            String timeYHM = format.format(new Date(atMeMessage.getCreateTime() * 1000L));
            holder.txtTime.setText(timeYHM);

            imageLoader.displayImage(image, holder.imgPic, optionsPortrait, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    ImageView img = (ImageView) view;
                    // A failed load leaves a light grey background as the placeholder.
                    img.setBackgroundColor(Color.parseColor("#EEEEEE"));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ImageView img = (ImageView) view;
                    String tagUrl = (String) img.getTag();
                    // A load started for an earlier position of this recycled view may finish
                    // late, so the bitmap is set only when its URI still matches the tag.
                    if (imageUri.equals(tagUrl)) {
                        img.setImageBitmap(loadedImage);
                    }
                }
            });
            return convertView;
        }

        class ViewHolder {
            @ViewInject(R.id.img_am_portrait)
            ImageView imgPic;
            @ViewInject(R.id.txt_am_content)
            TextView txtContent;
            @ViewInject(R.id.txt_am_identity)
            TextView txtIdentity;
            @ViewInject(R.id.txt_am_name)
            TextView txtName;
            @ViewInject(R.id.txt_am_time)
            TextView txtTime;
        }

    }
}
