/*
 * Shows a decoration help screen with four picture sections and four category tiles. On creation,
 * bodymethod renders the cached JSON response if there is one; otherwise it shows a progress
 * dialog and fetches from the server. Pull-to-refresh and load-more both clear dataList and fetch
 * again. parserAndShowData turns the response into Picture objects, expands each one's nested JSON
 * into PictureInner lists and fills the four UiStudy views from the first four entries. Each tile
 * reads the cached article categories, keeps those whose pid matches that tile's category field,
 * and opens DecorateNewsListActivity with them and a title.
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
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.CouponWebActivity;
import cn.solrafen.application.activity.DecorateNewsListActivity;
import cn.solrafen.application.activity.SearchArticleActivity;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.ArticleCategory;
import cn.solrafen.application.domain.Picture;
import cn.solrafen.application.domain.PictureInner;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.SpManager;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.ui.UiStudy;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class StudyFragment extends BaseFragment {

    private static final String TAG = "StudyFragment";

    /**
     * Applied to the four tile captions at the end of initHeadView.
     */
    private TypefaceManager typefaceManager = TypefaceManager.getInstance(getActivity());

    @ViewInject(R.id.swipe_container)
    private SwipeRefreshLayout mSwipeLayout;

    @ViewInject(R.id.study_01)
    private UiStudy UiStudy01;

    @ViewInject(R.id.study_02)
    private UiStudy UiStudy02;

    @ViewInject(R.id.study_03)
    private UiStudy UiStudy03;

    @ViewInject(R.id.study_04)
    private UiStudy UiStudy04;

    /**
     * These are the pid values the four tiles filter article categories by, in tile order: the
     * first tile uses 1, the second 6, the third 2 and the fourth 3.
     */
    int category1 = 1, category2 = 6, category3 = 2, category4 = 3;

    /**
     * Holds the parsed pictures. The refresh and load listeners clear it before each fetch.
     * parserAndShowData appends to it and reads indices 0 to 3.
     */
    List<Picture> dataList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, ">>>>>   onCreateView");
        View root = inflater.inflate(R.layout.fm_study, null);
        // Binds the @ViewInject fields and the @OnClick handler to views under root. It must run
        // before initView, which uses mSwipeLayout straight away.
        ViewUtils.inject(this, root);

        initView(root);
        bodymethod();
        return root;
    }

    private void initView(View root) {

        // BOTH turns on pull-down refresh and pull-up load; the two listeners below do the same
        // full reload.
        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
        mSwipeLayout.setLoadNoFull(false);
        mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared first because parserAndShowData appends to dataList instead of replacing
                // it.
                dataList.clear();
                getDataFromServer();
            }
        });

        mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Load does not page. It clears the list and fetches the same full list that
                // refresh does.
                dataList.clear();
                getDataFromServer();
            }
        });

        initHeadView(root);
    }

    private void initHeadView(View root) {

        ((TextView) root.findViewById(R.id.txt_head_middle)).setText("装修帮");
        root.findViewById(R.id.img_head_back).setVisibility(View.INVISIBLE);
        ((TextView) root.findViewById(R.id.txt_head_right)).setText("优惠券");

        root.findViewById(R.id.txt_head_right).setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), CouponWebActivity.class);
            // The coupon page is opened with int_index set to 0.
            intent.putExtra("int_index", 0);
            startActivity(intent);
        });

        //进入装修前
        root.findViewById(R.id.img_fs_img01).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Categories come only from the cached JSON string. When nothing is cached, the
                // tap does nothing.
                String articleCategory = SpManager.getArticleCategory(mSetting);
                Log.e(TAG, "articleCategory >> " + articleCategory);
                if (!TextUtils.isEmpty(articleCategory)) {
                    List<ArticleCategory> parseArray = JSON.parseArray(articleCategory, ArticleCategory.class);
                    // Keeps only the categories whose pid is category1 (1). If none match, the
                    // list screen still opens, with an empty list.
                    ArrayList<ArticleCategory> filterCategory = filterCategory(parseArray, category1);
                    Intent intent = new Intent(getActivity(), DecorateNewsListActivity.class);
                    intent.putExtra("List_domain", filterCategory);
                    intent.putExtra("String_title", "装修前");
                    startActivity(intent);
                }
            }
        });

        //进入设计中
        root.findViewById(R.id.img_fs_img02).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String articleCategory = SpManager.getArticleCategory(mSetting);
                if (!TextUtils.isEmpty(articleCategory)) {
                    List<ArticleCategory> parseArray = JSON.parseArray(articleCategory, ArticleCategory.class);
                    ArrayList<ArticleCategory> filterCategory = filterCategory(parseArray, category2);

                    Intent intent = new Intent(getActivity(), DecorateNewsListActivity.class);
                    intent.putExtra("List_domain", filterCategory);
                    intent.putExtra("String_title", "设计中");
                    startActivity(intent);
                }
            }
        });
        //进入施工中
        root.findViewById(R.id.img_fs_img03).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String articleCategory = SpManager.getArticleCategory(mSetting);
                if (!TextUtils.isEmpty(articleCategory)) {
                    List<ArticleCategory> parseArray = JSON.parseArray(articleCategory, ArticleCategory.class);
                    ArrayList<ArticleCategory> filterCategory = filterCategory(parseArray, category3);

                    Intent intent = new Intent(getActivity(), DecorateNewsListActivity.class);
                    intent.putExtra("List_domain", filterCategory);
                    intent.putExtra("String_title", "施工中");
                    startActivity(intent);
                }
            }
        });
        //进入装修后
        root.findViewById(R.id.img_fs_img04).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String articleCategory = SpManager.getArticleCategory(mSetting);
                if (!TextUtils.isEmpty(articleCategory)) {
                    List<ArticleCategory> parseArray = JSON.parseArray(articleCategory, ArticleCategory.class);
                    ArrayList<ArticleCategory> filterCategory = filterCategory(parseArray, category4);

                    Intent intent = new Intent(getActivity(), DecorateNewsListActivity.class);
                    intent.putExtra("List_domain", filterCategory);
                    intent.putExtra("String_title", "装修后");
                    startActivity(intent);
                }
            }
        });

        // The four tile captions get the typeface held by typefaceManager.
        typefaceManager.setTextViewTypeface((TextView) root.findViewById(R.id.txt_fs_txt01));
        typefaceManager.setTextViewTypeface((TextView) root.findViewById(R.id.txt_fs_txt02));
        typefaceManager.setTextViewTypeface((TextView) root.findViewById(R.id.txt_fs_txt03));
        typefaceManager.setTextViewTypeface((TextView) root.findViewById(R.id.txt_fs_txt04));
    }

    /**
     * Wired to the search view by ViewUtils.inject in onCreateView, not by a listener set in code.
     */
    @OnClick(R.id.search_article)
    public void goSearchArticle(View v) {
        startActivity(new Intent(getActivity(), SearchArticleActivity.class));
    }

    private void bodymethod() {
        // When a cached response exists, it is shown and no request is made here; a fresh copy is
        // fetched only when the user pulls to refresh or load.
        String decorateHelpJson = SpManager.getDecorateHelpJson(mSetting);

        if (TextUtils.isEmpty(decorateHelpJson)) {
            // The dialog is closed in parserAndShowData's finally block on success, or in onError
            // on failure.
            CustomDialog.showProgressDialog(getActivity());
            getDataFromServer();
        } else {
            parserAndShowData(false, decorateHelpJson);
        }
    }

    private void getDataFromServer() {
        NetworkEngine engine = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
        engine.getData4VolleyGet("http://api.decor.example/pictures", null, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                // The raw body goes to the same parser used for the cache, so server and cache
                // must share one shape.
                parserAndShowData(true, jsonStr);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // The error path has to stop the dialog and both swipe indicators itself, because
                // parserAndShowData and its finally block never run here.
                CustomDialog.closeProgressDialog();
                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setLoading(false);
            }
        });
    }

    /**
     * The raw string is written to the cache only when errorCode is 0 and data parses to a
     * list of at least four pictures. A failed or short response therefore never replaces good
     * cached data.
     */
    private void parserAndShowData(boolean isSaveCache, String jsonStr) {
        try {
            // Expects an object with an integer errorCode. A missing key or invalid text throws
            // JSONException, which is caught below and leaves the sections unchanged.
            JSONObject jsonObject = new JSONObject(jsonStr);
            int errorCode = jsonObject.getInt("errorCode");

            if (errorCode == 0) {
                String data = jsonObject.getString("data");
                // data is read as text and parsed a second time by fastjson into Picture objects.
                List<Picture> parseArray = JSON.parseArray(data, Picture.class);
                Log.v(TAG, String.valueOf(parseArray));
                // Fewer than four pictures would leave a section with no data. Such a response is
                // ignored whole: nothing is added, shown or saved.
                if (parseArray != null && parseArray.size() >= 4) {
                    dataList.addAll(parseArray);
                    //解析子集合
                    for (int i = 0; i < dataList.size(); i++) {
                        Picture p = dataList.get(i);
                        String typelist = p.getTypelist();
                        List<PictureInner> parseArray2 = JSON.parseArray(typelist, PictureInner.class);
                        p.setTypeLists(parseArray2);

                        String list = p.getList();
                        List<PictureInner> parseArray3 = JSON.parseArray(list, PictureInner.class);
                        p.setPicLists(parseArray3);
                    }

                    // Only the first four entries are shown, in fixed order with fixed headings.
                    // Any further entries are parsed but not displayed.
                    UiStudy01.setPicture("装修风格", "查看全部风格 >", dataList.get(0));
                    UiStudy02.setPicture("看房间", "查看全部房间 >", dataList.get(1));
                    UiStudy03.setPicture("装修细节", "查看全部细节 >", dataList.get(2));
                    UiStudy04.setPicture("商装设计", "查看全部商装 >", dataList.get(3));

                    SpManager.saveDecorateHelpJson(mSetting, jsonStr);
                }
            } else {
                Log.e(TAG, "errorCode != 0");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every outcome, including a non-zero errorCode, a short list and a parse
            // failure, so the dialog and both spinners stop.
            CustomDialog.closeProgressDialog();
            mSwipeLayout.setRefreshing(false);
            mSwipeLayout.setLoading(false);
        }
    }

    /**
     * Returns a new ArrayList so the result can go into the Intent through putExtra's Serializable
     * overload. Source order is kept: with pids [1, 6, 1] and pid 1, the first and third entries
     * come back.
     */
    private ArrayList<ArticleCategory> filterCategory(List<ArticleCategory> source, int pid) {

        ArrayList<ArticleCategory> result = new ArrayList<>();
        int size = source.size();
        ArticleCategory articleCategory;
        for (int i = 0; i < size; i++) {

            articleCategory = source.get(i);
            if (articleCategory.getPid() == pid) {
                result.add(articleCategory);
            }
        }
        return result;
    }
}
