/*
 * Shows one user's articles as a list of days, with a profile header above the list, and pages
 * through the days from a server by date. onCreateView injects the views and builds the header,
 * adapter and swipe listeners through initView. When the fragment is already visible, it also
 * starts both the article request and the user-info request. getDataFromServer is the single
 * loader: a refresh asks from today and puts only days not yet held in front, while a load asks
 * from the day before the oldest held day and appends. dataList is the state shared with
 * MyAdapter, which draws each day as an optional picture card followed by a stack of inner article
 * rows.
 */
package cn.solrafen.application.activity.fm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.DecorateNewsDetailActivity;
import cn.solrafen.application.base.UserInfoBaseFragment;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.ZimeitiDay;
import cn.solrafen.application.domain.ZimeitiNews;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.simple.eventbus.EventBus;

/**
 * 用户中心Fragment，显示该用户的文章列表
 */
@SuppressLint("ResourceAsColor")
public class UserinfoArticleFragment extends UserInfoBaseFragment {

    private static final String TAG = "WorksInUserinfoFragment";

    @ViewInject(R.id.swipe_container)
    private SwipeRefreshLayout mSwipeLayout;

    @ViewInject(R.id.lv_faiu)
    private ListView listView;

    /**
     * Days in display order, newest first: a refresh inserts at index 0 and a load appends older
     * days at the end. getView and the load branch both read the first news of a day, so each held
     * day is expected to carry a parsed, non-empty news list.
     */
    private List<ZimeitiDay> dataList = new ArrayList<ZimeitiDay>();

    private View headView;
    private MyAdapter adapter;

    /**
     * userID is sent as the subscription uid of every article request and used for the user-info
     * request; headViewType goes to hideLeftRightView when the header is built.
     */
    private String userID;
    private int headViewType;

    /**
     * Leaves userID null and headViewType 0; only the two-argument constructor sets them.
     */
    public UserinfoArticleFragment() {
    }


    @SuppressLint("ValidFragment")
    public UserinfoArticleFragment(String userID, int headViewType) {
        this.userID = userID;
        this.headViewType = headViewType;
    }


    private AppUser appUser;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fm_article_in_userinfo, null);
        ViewUtils.inject(this, view);

        initView();

        // Data is requested only if the fragment is visible when its view is created. The progress
        // dialog opened here is closed by both the success and the error callbacks of
        // getDataFromServer.
        if (getUserVisibleHint()) {
            CustomDialog.showProgressDialog(getActivity());
            getDataFromServer(true);
            getUserInfoFromServer(getActivity(), userID, new OnGetUserInfoSuccessListener() {
                @Override
                public void OnGetUserInfoSuccess(AppUser appUser) {
                    // The loaded user fills the header built in initHeadView and is then posted
                    // under the EventBus tag getUserinfoSuccessInUserInfo for any subscriber of
                    // that tag.
                    fillHeadData(appUser, headView);
                    EventBus.getDefault().post(appUser, "getUserinfoSuccessInUserInfo");
                }

                @Override
                public void OnGetUserInfoError(Exception e) {
                    e.printStackTrace();
                }
            });
        }

        return view;
    }


    private void initView() {
        // BOTH enables pull-down refresh and pull-up load. An exhausted load narrows this to
        // PULL_FROM_START, which is why onRefresh sets BOTH again.
        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
        mSwipeLayout.setLoadNoFull(false);
        mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // 下拉刷新监听
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
                // A refresh always asks from today, so it can pick up days newer than the first
                // held one.
                getDataFromServer(true);
            }
        });
        // 加载监听器
        mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // With no day loaded yet there is no day to load before, so it asks from today.
                getDataFromServer(dataList.isEmpty());
            }
        });

        //head view
        initHeadView();

        // initHeadView has already added the header by this point; older ListView versions accept
        // addHeaderView only before an adapter is set, so this order must be kept.
        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    /**
     * 头部View
     */
    private void initHeadView() {
        headView = View.inflate(getActivity(), R.layout.part_user_info_head, null);
        // 左右间隔View
        hideLeftRightView(headView, headViewType);

        View friendCircle2 = headView.findViewById(R.id.btn_auh_friendcircle2);
        friendCircle2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping this button only posts to the EventBus tag showRightFragment; the string
                // payload carries nothing this class reads.
                EventBus.getDefault().post("aaa", "showRightFragment");
            }
        });

        listView.addHeaderView(headView);
    }


    /**
     * Requests three days of articles starting at strDate, formatted as yyyyMMdd in the device's
     * time zone. isRefresh chooses both the start day and how the reply is merged. Passing false
     * requires dataList to be non-empty, which the load listener ensures by passing true when it
     * is empty.
     */
    public void getDataFromServer(final boolean isRefresh) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("dingYueUid", userID);
        params.put("days", "3");
        if (isRefresh) {
            //下拉刷新
            long currentTimeMillis = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String strDate = sdf.format(new Date(currentTimeMillis));
            params.put("strDate", strDate);
        } else {
            //上拉加载，从最后一天的前一天开始（createTime单位为秒）
            ZimeitiDay zimeitiDay = dataList.get(dataList.size() - 1);
            ZimeitiNews zimeitiNews = zimeitiDay.getZimeitiNews().get(0);
            // Example: if the first news of the oldest held day has createTime 200000 s, this
            // gives 113600 s, then 113600000 ms for Date. That formats to the calendar day before
            // that news, so the next page starts below the oldest held day.
            long createTime = zimeitiNews.getCreateTime() - 24 * 60 * 60;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // The 1000L keeps the seconds-to-milliseconds multiplication in long arithmetic.
            String strDate = sdf.format(new Date(createTime * 1000L));
            params.put("strDate", strDate);
        }
        NetworkEngine networkEngine = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
        networkEngine.getData4VolleyPost("http://appserver.example/?method=getNewsList", params, new INetMethod.ICallback() {

            @Override
            public void onSuccess(String jsonStr) {
                // Two codes gate the parse: getReturnCode and then parserJsonCode must both be 1.
                // Any other value only logs, and the dialog and spinners below are still cleared.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        try {
                            int code = parserJsonCode(jsonStr);
                            switch (code) {
                                case 1:
                                    // Each day from the dataList array carries its articles as a
                                    // JSON string in its list field. That string is parsed a
                                    // second time into ZimeitiNews and stored on the day, which
                                    // getView and the load branch rely on.
                                    List<ZimeitiDay> parserList = parserList(jsonStr, ZimeitiDay.class, "dataList");
                                    if (parserList != null && parserList.size() > 0) {
                                        for (int i = 0; i < parserList.size(); i++) {
                                            ZimeitiDay zimeitiDay = parserList.get(i);
                                            String listJson = zimeitiDay.getList();
                                            List<ZimeitiNews> parseArray = JSON.parseArray(listJson, ZimeitiNews.class);
                                            zimeitiDay.setZimeitiNews(parseArray);
                                        }
                                    }

                                    if (parserList != null && parserList.size() > 0) {
                                        if (isRefresh) { //下拉刷新
                                            // A refresh keeps only days whose date is not already
                                            // held and puts them in front. A day already on screen
                                            // is therefore not replaced, even if the server now
                                            // returns more articles for it.
                                            List<ZimeitiDay> newData = getNewData(parserList);
                                            dataList.addAll(0, newData);
                                        } else { //上拉加载
                                            dataList.addAll(parserList);
                                        }
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        // An empty refresh changes nothing. An empty load means
                                        // there are no older days, so pull-up is turned off until
                                        // the next refresh restores BOTH.
                                        if (!isRefresh) {
                                            ToastUtil.showShort(getActivity(), "已无更多内容");
                                            mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
                                        }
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
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..Constant.NetURL.get_Works_List");
                        break;
                }
                // Runs after every outcome the success callback handles, including a caught
                // JSONException, so the dialog and both swipe indicators stop.
                CustomDialog.closeProgressDialog();
                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setLoading(false);
            }

            @Override
            public void onError(Exception error) {
                // On a network error, dataList and the swipe mode stay as they were, so the same
                // refresh or load can be repeated.
                error.printStackTrace();
                Log.e(TAG, "请求接口，返回异常..Constant.NetURL.get_Works_List");
                CustomDialog.closeProgressDialog();
                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setLoading(false);
            }

            /**
             * 筛选出新的数据
             */
            private List<ZimeitiDay> getNewData(List<ZimeitiDay> parserList) {
                // Compares each returned day with every held day by getDate string equality and
                // keeps the reply's order. Example: held dates D3, D2, D1 and a reply of D4, D3,
                // D2 return only D4.
                List<ZimeitiDay> newList = new ArrayList<ZimeitiDay>();
                for (int i = 0; i < parserList.size(); i++) {
                    boolean isNew = true;
                    ZimeitiDay newItem = parserList.get(i);
                    for (int j = 0; j < dataList.size(); j++) {
                        ZimeitiDay oldItem = dataList.get(j);
                        String newDate = newItem.getDate();
                        String oldDate = oldItem.getDate();
                        if (newDate.equals(oldDate)) {
                            isNew = false;
                            break;
                        }
                    }
                    if (isNew) {
                        newList.add(newItem);
                    }
                }
                return newList;
            }
        });
    }

    /**
     * Counts only days; the ListView wraps this adapter to put the header first, so the position
     * passed to getView is 0 for the first day. getItem and getItemId return placeholders, and
     * clicks are handled by listeners set inside each row.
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
                // The typeface is applied only when a row is first inflated, since a recycled row
                // keeps it.
                convertView = View.inflate(getActivity(), R.layout.item_public_number, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
                //字体
                typefaceManager.setTextViewTypeface(holder.txtTime);
                typefaceManager.setTextViewTypeface(holder.txtTitle);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ZimeitiDay zimeitiDay = dataList.get(position);

            List<ZimeitiNews> zimeitiNews = zimeitiDay.getZimeitiNews();
            final ZimeitiNews zimeitiNewsFrist = zimeitiNews.get(0);

            // When the first article has an image, it becomes the picture card and the inner list
            // starts from the second article so it is not shown twice. Otherwise the card is
            // hidden and every article goes to the inner list.
            int forechoStartIndex = 0;
            if (!TextUtils.isEmpty(zimeitiNewsFrist.getImage())) {
                holder.rlPicView.setVisibility(View.VISIBLE);
                holder.txtTitle.setText(zimeitiNewsFrist.getTitle());

                // yyyy年MM月dd日 HH:mm
                SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
                String time = format.format(new Date(zimeitiNewsFrist.getCreateTime() * 1000L));
                holder.txtTime.setText(time);

                imageLoader.displayImage(zimeitiNewsFrist.getImage(), holder.imgPic);

                // The listener is replaced on every bind, so a recycled row opens the first
                // article of its current day, not the one it showed before.
                holder.imgPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), DecorateNewsDetailActivity.class);
                        intent.putExtra("int_id", zimeitiNewsFrist.getId());
                        intent.putExtra("isURL", true);
                        startActivity(intent);
                    }
                });

                forechoStartIndex = 1;
            } else {
                holder.rlPicView.setVisibility(View.GONE);
            }

            int len = zimeitiNews.size();
            // A recycled row still holds the inner rows of its previous day; without clearing
            // them, rows would pile up on each reuse.
            holder.linearContainer.removeAllViews();
            for (int i = forechoStartIndex; i < len; i++) {
                final ZimeitiNews itemNews = zimeitiNews.get(i);

                // Reached only when there is no picture card and the loop starts at 0. It writes
                // the first article's time so a recycled row does not keep another day's time.
                if (i == 0) {
                    //设置默认时间
                    // yyyy年MM月dd日 HH:mm
                    SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
                    String time = format.format(new Date(zimeitiNewsFrist.getCreateTime() * 1000L));
                    holder.txtTime.setText(time);
                }

                // Each inner article is preceded by a 0.8 dp divider, converted to pixels for the
                // screen density.
                View line = new View(getActivity());
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        ADKDisplayUtil.dip2px(getActivity(), 0.8f));
                line.setLayoutParams(lp);
                line.setBackgroundColor(getResources().getColor(R.color.app_txt_blue_light));
                holder.linearContainer.addView(line);

                // Inner rows are inflated fresh on every bind, so hiding the image for an empty
                // URL never needs to be undone on reuse.
                View innerView = View.inflate(getActivity(), R.layout.item_public_number_inner, null);
                TextView txtTitle = (TextView) innerView.findViewById(R.id.txt_ipni_title);
                ImageView imageView = (ImageView) innerView.findViewById(R.id.img_ipni_pic);

                txtTitle.setText(itemNews.getTitle());
                String image = itemNews.getImage();
                if (TextUtils.isEmpty(image)) {
                    imageView.setVisibility(View.GONE);
                } else {
                    imageLoader.displayImage(image, imageView);
                }

                holder.linearContainer.addView(innerView);

                // Each inner row opens the detail screen with the id of its own article, captured
                // in the final itemNews.
                innerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 跳转到文章内页
                        Intent intent = new Intent(getActivity(), DecorateNewsDetailActivity.class);
                        intent.putExtra("int_id", itemNews.getId());
                        intent.putExtra("isURL", true);
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }

        /**
         * Filled by ViewUtils.inject from the ViewInject ids and stored as the row's tag, so a
         * recycled row skips the lookups.
         */
        class ViewHolder {
            @ViewInject(R.id.ll_ipn_container)
            LinearLayout linearContainer;
            @ViewInject(R.id.rl_ipn_picView)
            RelativeLayout rlPicView;
            @ViewInject(R.id.img_ipn_pic)
            ImageView imgPic;
            @ViewInject(R.id.txt_ipn_title)
            TextView txtTitle;
            @ViewInject(R.id.txt_ipn_time)
            TextView txtTime;

        }

    }
}
