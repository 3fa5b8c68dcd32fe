/*
 * Shows a paged list of articles for the category id passed in under "int_id", fetched from a
 * server endpoint and appended to dataList, which backs the inner adapter. Loading starts the
 * first time the fragment is visible and attached while the list is empty. Pull-down refresh
 * resets to page 1 and clears the list, and pull-up load asks for the next page. Each response
 * either appends items, marks the end of data by switching off pull-up, or rolls the page number
 * back after a failed load-more. Tapping a row opens the detail screen with that article's id and
 * title.
 */
package cn.solrafen.application.activity.fm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.DecorateNewsDetailActivity;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.Article;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 装修动态的列表页
 */
@SuppressLint("ResourceAsColor")
public class DecorateNewsListFragment extends BaseFragment {
    final String TAG = "DecorateNewsList";
    /**
     * Category id from the arguments; it is read in initView and read again just before the first
     * load.
     */
    private int id;
    private MyAdapter adapter;
    @ViewInject(R.id.lv_fdnl_listView)
    private ListView listView;
    private List<Article> dataList = new ArrayList<>();
    /**
     * One-based page number sent with each request. Load-more increments it before the call and
     * steps it back if that call fails.
     */
    private int page = 1;
    @ViewInject(R.id.swipe_container)
    private SwipeRefreshLayout mSwipeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_decorate_news_list, null);
        ViewUtils.inject(this, view);
        initView();
        // The pager marks its first page visible before the page is attached; it loads once attached.
        setUserVisibleHint(getUserVisibleHint());
        return view;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loading needs an attached activity. When the list already holds data, becoming visible
        // only redraws it instead of fetching again.
        if (getUserVisibleHint() && getActivity() != null) {// 加判断，只有用户可见的时候去加载
            if (dataList.size() == 0) {
                id = getArguments().getInt("int_id");
                CustomDialog.showProgressDialog(getActivity());
                getDataFromServer(true);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void initView() {
        id = getArguments().getInt("int_id");

        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
        mSwipeLayout.setLoadNoFull(false);
        // 设置下拉时圈圈的颜色，可以设置多个
        mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 下拉刷新，只能刷新第一页
                page = 1;
                // Clearing before the fetch leaves the list empty until page 1 arrives.
                dataList.clear();
                adapter.notifyDataSetChanged();
                // Restoring BOTH re-enables pull-up after an earlier end of data switched the
                // layout to PULL_FROM_START.
                mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
                getDataFromServer(true);
            }
        });
        mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {

            @Override
            public void onLoad() {
                // 上拉加载
                page++;
                // Load-more appends its page to dataList rather than replacing the list.
                getDataFromServer(false);
            }
        });
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Reads dataList by position directly, since the adapter's getItem returns null.
                Article article = dataList.get(position);
                Intent intent = new Intent(getActivity(), DecorateNewsDetailActivity.class);
                intent.putExtra("int_id", article.getId());
                intent.putExtra("String_title", article.getTitle());
                startActivity(intent);
            }
        });
    }

    private void getDataFromServer(final boolean isRefresh) {
        String url = "http://api.decor-app.example/academy/list/%d?page=%d";
        // Fills the category id and then the page number into the two %d slots; id 5 and page 2
        // put 5 in the path and 2 in the page query.
        url = String.format(url, id, page);
        NetworkEngine networkEngine = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
        networkEngine.getData4VolleyGet(url, null, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // Only errorCode 0 counts as success. Any other value is logged and, on
                    // load-more, steps page back; the list stays as it was, while a missing key
                    // throws and is caught below.
                    int errorCode = jsonObject.getInt("errorCode");
                    if (errorCode == 0) {
                        String data = jsonObject.getString("data");
                        List<Article> tempList = JSON.parseArray(data, Article.class);
                        // A null or empty page means no more data. On a refresh this simply leaves
                        // the list empty, with no message shown.
                        if (tempList != null && tempList.size() > 0) {
                            dataList.addAll(tempList);
                            // 列表更新
                            adapter.notifyDataSetChanged();
                        } else {
                            // 到底了
                            if (!isRefresh) {
                                ToastUtil.showShort(getActivity(), "已无更多内容");
                                // Switching to PULL_FROM_START stops further pull-up loads until a
                                // refresh restores BOTH.
                                mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
                            }
                        }
                    } else {
                        Log.e(TAG, "errorCode != 0");
                        if (!isRefresh) {
                            page--;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                } finally {
                    // This runs after success, a non-zero code or a JSON error alike, so the
                    // dialog and both spinners are always cleared once a response arrives.
                    CustomDialog.closeProgressDialog();
                    mSwipeLayout.setRefreshing(false);
                    mSwipeLayout.setLoading(false);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // Stepping back undoes the increment from onLoad, so the next pull-up asks for the
                // same page again. A failed request for page 3 leaves page at 2, and the next load
                // retries page 3.
                if (!isRefresh) {
                    page--;
                }
                CustomDialog.closeProgressDialog();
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
            ViewHolder vHolder;

            // A newly inflated row gets its holder injected and its fonts set once. Recycled rows
            // reuse the holder stored in the tag.
            if (convertView == null) {
                vHolder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_decorate_news_list, null);
                ViewUtils.inject(vHolder, convertView);
                convertView.setTag(vHolder);

                // 设置字体
                typefaceManager.setTextViewTypeface(vHolder.txtTitle);
                typefaceManager.setTextViewTypeface(vHolder.txtSeeAll);
                typefaceManager.setTextViewTypeface(vHolder.txtContent);

            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }
            Article article = dataList.get(position);

            vHolder.txtTitle.setText(article.getTitle());

            // 解析html标签
            Spanned spanned = Html.fromHtml(article.getDescription());
            // Html.fromHtml parses the description's tags, and toString keeps only the plain text,
            // so styling and links are dropped.
            vHolder.txtContent.setText(spanned.toString());

            return convertView;
        }

        /**
         * The fields are filled by ViewUtils.inject from the row layout's view ids.
         */
        class ViewHolder {
            @ViewInject(R.id.img_idnl_pic)
            ImageView imgPic;
            @ViewInject(R.id.txt_idnl_title)
            TextView txtTitle;
            @ViewInject(R.id.txt_idnl_seeAll)
            TextView txtSeeAll;
            @ViewInject(R.id.txt_idnl_content)
            TextView txtContent;
        }
    }

}
