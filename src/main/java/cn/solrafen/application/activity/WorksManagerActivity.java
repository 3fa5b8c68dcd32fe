/*
 * Lists the designer's works, supports deleting a row and opening its detail, and links to
 * creating a new work. getDataFromServer posts the user id and appends the parsed works to
 * dataList, which MyAdapter renders; deleteWork removes an entry only after the server confirms.
 * Both requests accept a response only when getReturnCode and parserJsonCode both give 1, and
 * close the progress dialog on success or error. A Works object delivered under the
 * "onIssuedWorksSuccess" event tag is inserted at the top without refetching.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.Works;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.DelSlideListView;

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
import org.simple.eventbus.Subscriber;

/**
 * @Description:作品管理
 */
public class WorksManagerActivity extends BaseActivity {

    @ViewInject(R.id.lv_awm)
    private DelSlideListView listView;
    /**
     * Single source of rows: the adapter, item clicks and deletion all index or search this list.
     */
    private List<Works> dataList = new ArrayList<>();
    private MyAdapter adapter;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_works_manager);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("作品列表");
        ((TextView) findViewById(R.id.txt_head_right)).setText("新建");
        // Opens the creation screen; this list learns of a new work only through the
        // onIssuedWorksSuccess event.
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, WorksManagerIssuedActivity.class));
            }
        });
    }

    @Override
    protected void initView() {

        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads dataList directly by position, so it does not depend on the adapter's
                // getItem or getItemId; the id goes out as a string extra, e.g. 42 becomes "42".
                int workId = dataList.get(position).getWorkId();
                Intent intent = new Intent(mContext, WorksManagerDetailActivity.class);
                intent.putExtra("String_id", workId + "");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void bodymethod() {

        getDataFromServer();
    }


    /**
     * Prepends so the newest work shows first, e.g. a list [A, B] becomes [new, A, B].
     */
    @Subscriber(tag = "onIssuedWorksSuccess")
    private void onIssuedWorksSuccess(Works works) {

        dataList.add(0, works);
        adapter.notifyDataSetChanged();
    }

    private void getDataFromServer() {

        // The dialog opened here is closed in both onSuccess and onError.
        CustomDialog.showProgressDialog(mContext);
        Map<String, String> params = new HashMap<>();
        // The request carries only designerUid, the logged-in user's id as a string.
        params.put("designerUid", UserManager.getUserID(mSetting) + "");

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://api.example/?method=getWorksList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        try {
                            int code = parserJsonCode(jsonStr);
                            switch (code) {
                                case 1:

                                    // Rows are read from the "dataList" key and appended to the
                                    // existing list rather than replacing it.
                                    List<Works> works = parserList(jsonStr, Works.class, "dataList");
                                    // A null or empty result leaves the list and adapter
                                    // untouched.
                                    if (works != null && works.size() > 0) {
                                        dataList.addAll(works);
                                        adapter.notifyDataSetChanged();
                                    }

                                    break;
                                default:
                                    Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                                    break;
                            }

                        } catch (JSONException e) {
                            // A malformed body is only logged; control still reaches the dialog
                            // close below.
                            e.printStackTrace();
                        }
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                // Runs after every branch of the outer switch, including the JSON error path, so a
                // response closes the dialog whichever branch it took.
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
     * position is the index bound when the row was drawn. The entry with workID is removed from
     * dataList only after the server reports both codes as 1.
     */
    private void deleteWork(final int workID, final int position) {

        CustomDialog.showProgressDialog(mContext, "正在删除");
        Map<String, String> params = new HashMap<>();
        params.put("workId", workID + "");


        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://api.example/?method=deleteWorks", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        try {
                            int code = parserJsonCode(jsonStr);
                            switch (code) {
                                case 1:
                                    // Matches by id rather than by the row position, so the
                                    // removal hits the right work even if positions changed while
                                    // the request was pending; only the first match is removed.
                                    for (int i = 0; i < dataList.size(); i++) {
                                        if (dataList.get(i).getWorkId() == workID) {
                                            dataList.remove(i);
                                            break;
                                        }
                                    }
                                    adapter.notifyDataSetChanged();
                                    listView.reset(true);
                                    break;
                                default:
                                    Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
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

    /**
     * Renders dataList rows; getCount tracks the list, while getItem and getItemId return fixed
     * values that the shown code never reads.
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Inflates and injects a holder only for new row views; recycled views reuse the
            // tagged holder and keep the typefaces set here.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_works_manager, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
                typefaceManager.setTextViewTypeface(holder.txtContent);
                typefaceManager.setTextViewTypeface(holder.txtTime);
                typefaceManager.setTextViewTypeface(holder.txtTitle);
                typefaceManager.setTextViewTypeface(holder.txtDelete);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // For a recycled row, the old bitmap is cleared when a drawing cache is available,
                // so the previous row's picture is not shown while the new one loads.
                holder.imgPic.setDrawingCacheEnabled(true);
                if (holder.imgPic.getDrawingCache() != null) {
                    holder.imgPic.setImageBitmap(null);
                }
                holder.imgPic.setDrawingCacheEnabled(false);
            }


            final Works works = dataList.get(position);
            String image = works.getImage();
            final String[] images;
            // Only the first URL of a comma-separated image list is shown, e.g. "a.jpg,b.jpg"
            // shows a.jpg.
            if (image.contains(",")) {
                images = image.split(",");
            } else {
                images = new String[]{image};
            }

            // The tag records which URL this view now expects; onLoadingComplete checks it.
            holder.imgPic.setTag(images[0]);
            holder.txtTitle.setText(works.getTitle());
            holder.txtContent.setText(works.getContent());
            // The pattern prints the month without a leading zero and the day with two digits, in
            // the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("M月dd日");
            // createTime is in seconds; multiplying by 1000L yields milliseconds as a long, e.g.
            // 1500000000 gives 1500000000000 without int overflow.
            String time = sdf.format(new Date(works.getCreateTime() * 1000L));
            holder.txtTime.setText(time);


            imageLoader.displayImage(images[0], holder.imgPic, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    ImageView img = (ImageView) view;
                    // A failed load leaves a light grey background instead of an empty area.
                    img.setBackgroundColor(Color.parseColor("#EEEEEE"));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {


                    ImageView img = (ImageView) view;
                    String tagUrl = (String) img.getTag();
                    // A recycled view may be rebound to another row before this load finishes: if
                    // row 0 started URL A and the view now shows row 7 with tag B, A's bitmap is
                    // dropped.
                    if (imageUri.equals(tagUrl)) {
                        img.setImageBitmap(bitmap);
                    }

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });


            // The listener captures this row's Works, so the id sent is the one drawn in this row.
            holder.txtDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteWork(works.getWorkId(), position);
                }
            });


            return convertView;
        }


        //@formatter:off
        class ViewHolder {
            /**
             * These fields are filled by ViewUtils.inject(holder, convertView) from the row
             * layout's ids.
             */
            @ViewInject(R.id.txt_iwm_time) TextView txtTime;
            @ViewInject(R.id.txt_iwm_title) TextView txtTitle;
            @ViewInject(R.id.txt_iwm_content) TextView txtContent;
            @ViewInject(R.id.img_iwm_pic) ImageView imgPic;
            @ViewInject(R.id.delete_action) TextView txtDelete;
        }//@formatter:on
    }
}
