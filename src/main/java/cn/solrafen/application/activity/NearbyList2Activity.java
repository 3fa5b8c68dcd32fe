/*
 * Shows a paged list of nearby services for the type passed in the launching Intent, with
 * pull-down refresh and pull-up loading. initHeadView reads the type and title extras, initView
 * wires the swipe listeners, adapter and row clicks, and bodymethod starts the first refresh.
 * getDataFromServer shares the page counter and dataList with the adapter: a refresh resets page
 * to 0 and clears the list, a load appends the next page, and an empty load switches the layout to
 * pull-down only. Tapping a row opens DecorateNewsDetailActivity with the service's id and full
 * URL.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.NearbyService;
import cn.solrafen.application.http.Api;
import cn.solrafen.application.http.response.NearbyServiceResponse;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.utils.ToastUtil;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * 附近服务列表 Activity，支持下拉刷新与上拉加载
 */
public class NearbyList2Activity extends BaseActivity {
    /**
     * Taken from the "String_types" extra and sent as the type argument on every list request.
     */
    private String intentType;
    private MyAdapter adapter;
    @ViewInject(R.id.lv_anl)
    private ListView listView;


    /**
     * Backing list shared by the adapter and the click handler; ListView positions index straight
     * into it.
     */
    private List<NearbyService> dataList = new ArrayList<>();
    /**
     * Zero-based page index sent as a string with the next request; reset to 0 on refresh and
     * incremented after each response.
     */
    private int page = 0;

    @ViewInject(R.id.swipe_container)
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_nearby_list2);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        Intent intent = getIntent();
        intentType = intent.getStringExtra("String_types");
        String intentTitle = intent.getStringExtra("String_title");
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);

        ( (TextView) findViewById(R.id.txt_head_middle)).setText(intentTitle);
    }

    @Override
    protected void initView() {
        //设置刷新方式
        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
        mSwipeLayout.setLoadNoFull(false);

        //设置颜色
        mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Refresh restores BOTH because a load that returned nothing switched the layout to
        // PULL_FROM_START, which would otherwise keep pull-up loading off.
        mSwipeLayout.setOnRefreshListener(()-> {//刷新
            page = 0;
            mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
            getDataFromServer(true);
        });
        // A load reuses the current page value, which already points one past the last page
        // received.
        mSwipeLayout.setOnLoadListener(()->{//加载
            getDataFromServer(false);
        });

        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NearbyService nearbyService = dataList.get(position);
                String news_id = nearbyService.news_id;
                // news_id is a String, so a null or non-numeric value makes parseInt throw
                // NumberFormatException here.
                int newsID = Integer.parseInt(news_id);
                Intent intent = new Intent(mContext, DecorateNewsDetailActivity.class);
                intent.putExtra("int_id", newsID);
                intent.putExtra("isURL", true);//是否是URL类型
                intent.putExtra("isFullURL", true);//是否是完整URL
                intent.putExtra("string_url", nearbyService.url);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void bodymethod() {
        // The spinner is shown by hand because this first fetch is not started by a user pull.
        mSwipeLayout.setRefreshing(true);
        getDataFromServer(true);
    }

    /**
     * 网络获取
     * @param isRefresh 是否是刷新
     */
    private void getDataFromServer(final boolean isRefresh) {
        String city = "襄阳";
        Api.getNearbyServiceList(intentType,city,page+"", new Callback<NearbyServiceResponse>() {
            @Override
            public void onResponse(Response<NearbyServiceResponse> response, Retrofit retrofit) {
                NearbyServiceResponse body = response.body();

                // A null body or a ReturnCode other than 1 leaves dataList untouched and only
                // shows a toast.
                if (null!=body && body.ReturnCode == 1) {
                    if (isRefresh) {
                        dataList.clear();
                    }
                    if (body.dataList != null) {
                        dataList.addAll(body.dataList);
                    }
                    adapter.notifyDataSetChanged();

                    // A load that returns a null or empty page marks the end: PULL_FROM_START
                    // stops further loads until the next refresh restores BOTH.
                    if(!isRefresh && (body.dataList==null || body.dataList.size()==0)){
                        ToastUtil.showShort(mContext,"已无更多");
                        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
                    }
                } else {
                    ToastUtil.showShort(mContext, "获取失败，请稍后再试");
                }

                // The empty-state view wushuju replaces the list whenever dataList is empty after
                // the response, e.g. a refresh that returns zero items.
                if (dataList.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    findViewById(R.id.wushuju).setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.GONE);
                    findViewById(R.id.wushuju).setVisibility(View.VISIBLE);
                }
                //让刷新停止掉
                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setLoading(false);

                // Runs after every response, so after the first refresh page is 1 and the next
                // load asks for page "1".
                page++;
            }

            @Override
            public void onFailure(Throwable t) {
                // page is not advanced on a network failure, so the next load retries the same
                // page.
                ToastUtil.showLong(mContext,"获取失败，请检查网络");
                t.printStackTrace();
                //让刷新停止掉
                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setLoading(false);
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
                convertView = View.inflate(appContext, R.layout.item_nearby_service, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);

                // Typeface is set only when a row is inflated; recycled rows keep it.
                typefaceManager.setTextViewTypeface(holder.txtContent);

            } else {
                holder = (ViewHolder) convertView.getTag();
                // For a recycled row, the drawing cache is briefly enabled to check whether the
                // image view has rendered content, and the old bitmap is cleared before the new
                // URI is set.
                holder.imgPic.setDrawingCacheEnabled(true);
                if(holder.imgPic.getDrawingCache() != null){
                    holder.imgPic.setImageBitmap(null);
                }
                holder.imgPic.setDrawingCacheEnabled(false);
            }

            final NearbyService nearbyService = dataList.get(position);

            holder.txtContent.setText(nearbyService.title);

            //显示图片
            String image = nearbyService.image;
            // The tag records this row's image URL; setImageURI then lets the SimpleDraweeView
            // load it.
            holder.imgPic.setTag(image);
            holder.imgPic.setImageURI(Uri.parse(image));
            return convertView;
        }

        class ViewHolder {
            @ViewInject(R.id.img_ins_pic)
            SimpleDraweeView imgPic;
            @ViewInject(R.id.txt_ins_content)
            TextView txtContent;
        }
    }
}
