/*
 * Shows the signed-in designer's measured-house records in a swipe-to-delete list. bodymethod
 * loads them from the server, a row tap opens the detail screen by progressHouseId, and each row's
 * delete action posts a removal request. dataList is the one store shared by the adapter, the
 * click handler, the event-bus handlers and the network callbacks, so each change to it is
 * followed by notifyDataSetChanged. After a non-empty load and after each successful delete, the
 * list size is written to preferences under MEASURE_HOUSE_COUNT.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.content.SharedPreferences;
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
import cn.solrafen.application.domain.MeasureHouse;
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
 * AC 设计师--实测清单列表
 * 说　明：<br>
 *         1.应用到添加实测清单成功广播<br>
 *         2.应用到编辑实测清单成功广播<br>
 */
public class DesignerMeasureHouseListActivity extends BaseActivity {

    /**
     * Backing list for the adapter; a row's ListView position is its index here, and the click
     * handler relies on that.
     */
    private MyAdapter adapter;
    private List<MeasureHouse> dataList = new ArrayList<MeasureHouse>();

    @ViewInject(R.id.lv_designerMeasureHouse)
    private DelSlideListView listView;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_designer_measure_house_list);
        // ViewUtils.inject looks the @ViewInject ids up in the view set just above, so it has to
        // run after setContentView; listView is null until it does.
        ViewUtils.inject(DesignerMeasureHouseListActivity.this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("量房列表");
        ((TextView) findViewById(R.id.txt_head_right)).setText("添加新量房");

        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result comes back from this launch; the list only changes through the
                // event-bus handlers further down.
                startActivity(new Intent(mContext, AddDesignerMeasureHouseActivity.class));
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
                // The tap position indexes dataList directly rather than going through the
                // adapter's getItem. That works because getCount is dataList.size(), so rows and
                // list entries line up one to one.
                String progressHouseId = dataList.get(position).getProgressHouseId();
                Intent intent = new Intent(mContext, DesignerMeasureHouseDetailActivity.class);
                intent.putExtra("String_id", progressHouseId);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void bodymethod() {
        getDataFromServer();
    }

    @Subscriber(tag = "onSubmitMeasureHouseSuccess")
    public void onSubmitMeasureHouseSuccess(MeasureHouse item) {
        // Inserting at index 0 puts the new record first, ahead of the rows loaded from the
        // server.
        dataList.add(0, item);
        adapter.notifyDataSetChanged();
    }

    @Subscriber(tag = "onEditMeasureHouseSuccess")
    public void onEditMeasureHouseSuccess(MeasureHouse item) {
        // 编辑实测清单成功后，刷新列表,在原列表中置换成最新的item对象
        int replaceIndex = -1;
        // This is a linear scan where the first matching progressHouseId wins. equals is called on
        // the stored item's id, so every stored record needs a non-null id.
        for (int i = 0; i < dataList.size(); i++) {
            MeasureHouse measureHouse = dataList.get(i);
            if (measureHouse.getProgressHouseId().equals(item.getProgressHouseId())) {
                replaceIndex = i;
                break;
            }
        }

        // If no row has that id, the RuntimeException propagates out of the subscriber. Otherwise
        // remove then add at the same index keeps the row in place: an edited item at index 2
        // stays at index 2.
        if (replaceIndex == -1) {
            throw new RuntimeException("再次编辑时，列表中没有符合的数据");
        } else {
            dataList.remove(replaceIndex);
            dataList.add(replaceIndex, item);
            adapter.notifyDataSetChanged();
        }
    }

    private void getDataFromServer() {
        // The dialog opened here is closed by both callbacks, whichever one the request ends in.
        CustomDialog.showProgressDialog(mContext);

        Map<String, String> params = new HashMap<>();
        // Concatenating with an empty string turns the user id into the String the params map
        // needs.
        params.put("uid", "" + UserManager.getUserID(mSetting));

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=getProgressHouseList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                // Two checks must both yield 1 before the list is used: the outer return code and
                // the inner code from parserJsonCode. Any other value of either is only logged.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        try {
                            int code = parserJsonCode(jsonStr);
                            switch (code) {
                                case 1:
                                    List<MeasureHouse> parserList = parserList(jsonStr, MeasureHouse.class, "dataList");
                                    // A null or empty result leaves both the list and the stored
                                    // count as they were. Non-empty results are appended to
                                    // whatever dataList already holds.
                                    if (parserList != null && parserList.size() > 0) {
                                        dataList.addAll(parserList);
                                        adapter.notifyDataSetChanged();
                                        SharedPreferences.Editor edit = mSetting.edit();
                                        edit.putInt(UserManager.MEASURE_HOUSE_COUNT, dataList.size());
                                        edit.commit();
                                    }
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
                // Sitting after the outer switch, this close runs on every success path, including
                // the one where a JSONException was caught and printed.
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
     * position is the index captured when the row was bound; the row is removed by id, since the
     * index may have shifted before the server replies.
     */
    private void delete(final String id, final int position) {
        CustomDialog.showProgressDialog(mContext, "正在删除");

        Map<String, String> params = new HashMap<>();
        // Only the id is sent to the server; the row is found again by that id once the reply
        // arrives.
        params.put("progressHouseId", id);

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=delProgressHouse", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        try {
                            int code = parserJsonCode(jsonStr);
                            switch (code) {
                                case 1:
                                    // Only the first row whose id matches is removed. If none
                                    // matches, the list is left as it was, but the count below is
                                    // still rewritten.
                                    for (int i = 0; i < dataList.size(); i++) {
                                        if (id.equals(dataList.get(i).getProgressHouseId())) {
                                            dataList.remove(i);
                                            break;
                                        }
                                    }
                                    adapter.notifyDataSetChanged();

                                    listView.reset(true);

                                    // The stored count is the size after the removal, so it tracks
                                    // what the list shows.
                                    SharedPreferences.Editor edit = mSetting.edit();
                                    edit.putInt(UserManager.MEASURE_HOUSE_COUNT, dataList.size());
                                    edit.commit();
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
     * The adapter reads dataList directly. getItem and getItemId return fixed values, so callers
     * must index dataList themselves.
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
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_measure_house, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);

                typefaceManager.setTextViewTypeface(holder.txtContent);
                typefaceManager.setTextViewTypeface(holder.txtTime);
                typefaceManager.setTextViewTypeface(holder.txtTitle);
                typefaceManager.setTextViewTypeface(holder.txtDelete);

            } else {
                holder = (ViewHolder) convertView.getTag();
                // For a recycled row, the drawing cache is switched on briefly to test whether the
                // ImageView has drawn content. If it has, the bitmap is cleared so the previous
                // row's picture does not show while the new one loads.
                holder.imgPic.setDrawingCacheEnabled(true);
                if (holder.imgPic.getDrawingCache() != null) {
                    holder.imgPic.setImageBitmap(null);
                }
                holder.imgPic.setDrawingCacheEnabled(false);
            }

            final MeasureHouse item = dataList.get(position);
            String image = item.getImage();
            String[] images;
            // The image field may hold several comma-separated URLs, and only the first is shown.
            // For example, "a.jpg,b.jpg" gives "a.jpg", and a value with no comma is used whole.
            if (image.contains(",")) {
                images = image.split(",");
            } else {
                images = new String[]{image};
            }
            // The tag records which URL this ImageView is meant to show now; onLoadingComplete
            // compares against it.
            holder.imgPic.setTag(images[0]);
            holder.txtTitle.setText(item.getUnit());
            holder.txtContent.setText(item.getAddress());

            SimpleDateFormat format = new SimpleDateFormat("M月dd日");
            // createTime is parsed as seconds and multiplied by 1000 to get the milliseconds Date
            // expects. A non-numeric value makes Long.parseLong throw NumberFormatException.
            String time = format.format(new Date(Long.parseLong(item.getCreateTime()) * 1000));
            holder.txtTime.setText(time);
            imageLoader.displayImage(images[0], holder.imgPic, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    ImageView img = (ImageView) view;
                    // On a failed load the view gets a light grey background in place of a
                    // picture.
                    img.setBackgroundColor(Color.parseColor("#EEEEEE"));
                }

                @Override
                public void onLoadingComplete(String imageUri, View view,
                                              Bitmap loadedImage) {
                    ImageView img = (ImageView) view;
                    String tagUrl = (String) img.getTag();
                    // A recycled ImageView may still have an earlier load running for another row.
                    // Only a bitmap whose URI matches the current tag is applied, so a late, stale
                    // result cannot overwrite the right image.
                    if (imageUri.equals(tagUrl)) {
                        img.setImageBitmap(loadedImage);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            holder.txtDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The id and position captured at bind time are passed on, and delete matches
                    // the row by id.
                    DesignerMeasureHouseListActivity.this.delete(item.getProgressHouseId(), position);
                }
            });

            return convertView;
        }


        /**
         * ViewUtils.inject(holder, convertView) fills these fields from the item layout, once per
         * inflated row.
         */
        class ViewHolder {
            @ViewInject(R.id.img_iwm_pic)
            ImageView imgPic;
            @ViewInject(R.id.txt_iwm_title)
            TextView txtTitle;
            @ViewInject(R.id.txt_iwm_content)
            TextView txtContent;
            @ViewInject(R.id.txt_iwm_time)
            TextView txtTime;
            @ViewInject(R.id.delete_action)
            TextView txtDelete;
        }

    }

}
