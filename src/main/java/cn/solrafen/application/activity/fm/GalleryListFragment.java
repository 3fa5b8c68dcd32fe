/*
 * Shows one category's gallery pictures as a paged list with a title and cover image per row. The
 * list is fetched as JSON from a remote endpoint. The first load starts when the fragment is
 * visible and attached with an empty list. Pull-to-refresh resets to page 1 and clears the list,
 * while pull-to-load raises the page and appends. The state shared across calls is dataList, page,
 * categoryId and typeId, and initParams must run before the first request so the URL has its
 * category and type.
 */
package cn.solrafen.application.activity.fm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.GalleryDetailActivity;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.PictureInner;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.utils.ADKDisplayUtil;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ResourceAsColor")
public class GalleryListFragment extends BaseFragment {

    final String TAG = "GalleryListFragment";
    @ViewInject(R.id.lv_fgl)
    private ListView listView;

    @ViewInject(R.id.swipe_container)
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Backing list read directly by the adapter and the click handler; responses only append to it
     * and refresh clears it, and its emptiness decides whether becoming visible triggers a first
     * load.
     */
    private List<PictureInner> dataList = new ArrayList<PictureInner>();
    private MyAdapter adapter;
    private String categoryId;
    private String typeId;
    /**
     * One-based page number sent in the URL; it is raised before a load-more request and lowered
     * again when that request fails, so the next pull retries the same page.
     */
    private int page = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fm_gallery_list, null);
        ViewUtils.inject(this, root);
        this.initView();
        // The pager marks its first page visible before the page is attached; it loads once attached.
        setUserVisibleHint(getUserVisibleHint());
        return root;
    }


    private void initView() {
        /** 双向刷新 */
        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
        mSwipeLayout.setLoadNoFull(false);
        mSwipeLayout.setColor(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        mSwipeLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Page and list are reset before the request so page 1's rows replace the
                        // old rows instead of being appended after them.
                        page = 1;
                        dataList.clear();
                        adapter.notifyDataSetChanged();
                        // Restores pull-to-load, which is switched off after an empty load-more
                        // response.
                        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.BOTH);
                        getDataFromServer(true);
                    }
                });
        mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Raised before the request because the URL is built from the current page.
                page++;
                getDataFromServer(false);
            }
        });

        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int poz, long id) {
                // poz indexes dataList directly, since the adapter's getCount is its size and
                // getItem returns nothing.
                PictureInner pictureInner = dataList.get(poz);
                Intent intent = new Intent(getActivity(), GalleryDetailActivity.class);
                intent.putExtra("int_id", pictureInner.getGroup_id());
                startActivity(intent);
            }
        });

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getUserVisibleHint() && getActivity() != null) {
            // An empty list means nothing was loaded yet, so arguments are read and the first page
            // is requested behind a progress dialog; otherwise the rows are only redrawn.
            if (dataList.size() == 0) {
                this.initParams();
                CustomDialog.showProgressDialog(getActivity());
                this.getDataFromServer(true);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }


    private void initParams() {
        Bundle bundle = getArguments();
        // The int argument becomes text for the URL, for example 5 gives "5".
        categoryId = "" + bundle.getInt("int_id");
        String text = bundle.getString("text");
        // Maps the tab label to the type code sent as the type parameter; two labels share code
        // 10.
        if (text.equals("装修风格") || text.equals("看美图")) {
            typeId = "10";
        } else if (text.equals("家装设计")) {
            typeId = "1";
        } else if (text.equals("装修细节")) {
            typeId = "20";
        } else if (text.equals("商装设计")) {
            typeId = "2";
        }
    }

    private void getDataFromServer(final boolean isRefresh) {
        String url = "http://api.gallery.example/pictures/list?categoryid=%s&type=%s&page=%d";
        // For example category "5", type "1" and page 2 give ...categoryid=5&type=1&page=2.
        url = String.format(url, categoryId, typeId, page);
        NetworkEngine nenworkEngine = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
        nenworkEngine.getData4VolleyGet(url, null, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    // A missing errorCode or data field throws JSONException, which is handled
                    // below.
                    int errorCode = jsonObj.getInt("errorCode");
                    if (errorCode == 0) {
                        String data = jsonObj.getString("data");
                        // The rows array sits inside the data object and is parsed by fastjson
                        // into PictureInner objects.
                        String rows = new JSONObject(data).getString("rows");
                        List<PictureInner> list = JSON.parseArray(rows, PictureInner.class);
                        if (null != list && list.size() > 0) {
                            dataList.addAll(list);
                            adapter.notifyDataSetChanged();
                        } else {
                            // An empty load-more page marks the end: the user is told and the
                            // layout is limited to pull-from-start, so no further load-more runs
                            // until a refresh restores both modes; an empty refresh just leaves
                            // the list empty.
                            if (!isRefresh) {
                                ToastUtil.showShort(getActivity(), "已无更多内容");
                                mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
                            }
                        }
                    } else {
                        Log.e(TAG, "errorCode != 0");
                        // A refresh keeps page at 1, so only load-more needs rolling back.
                        if (!isRefresh) {
                            page--;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (!isRefresh) {
                        page--;
                    }
                } finally {
                    // Runs on every branch, so the dialog and both spinners stop whether the
                    // response was used, rejected or unparsable.
                    CustomDialog.closeProgressDialog();
                    mSwipeLayout.setRefreshing(false);
                    mSwipeLayout.setLoading(false);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                if (!isRefresh) {
                    page--;
                }
                // Same cleanup as the success path, since a network error gives no response to
                // parse.
                CustomDialog.closeProgressDialog();
                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setLoading(false);
            }
        });

    }

    private class MyAdapter extends BaseAdapter {

        int imageHeight;

        public MyAdapter() {
            DisplayMetrics dm = ADKDisplayUtil.getDisplayMetrics(getActivity());
            // Images are two thirds of the screen width, divided first in integer arithmetic; a
            // width of 1080 gives 360*2 = 720, and so does 1081.
            imageHeight = (dm.widthPixels / 3) * 2;
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Placeholders only; rows are read from dataList by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // New rows are inflated once, with the holder injected, the image height fixed and the
            // title font set. Recycled rows reuse the stored holder and clear their picture so the
            // previous row's image doesn't show while the new one loads.
            if (convertView == null) {
                holder = new ViewHolder();
                view = View.inflate(getActivity(), R.layout.item_gallery_list, null);
                ViewUtils.inject(holder, view);
                view.setTag(holder);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);
                holder.imgPic.setLayoutParams(layoutParams);
                typefaceManager.setTextViewTypeface(holder.txtTitle);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
                holder.imgPic.setImageDrawable(new BitmapDrawable());
            }


            PictureInner inner = dataList.get(position);
            holder.txtTitle.setText(inner.getTitle());
            // The tag records which URL this row now wants, and is checked when a load completes.
            holder.imgPic.setTag(inner.getCover_img());
            imageLoader.displayImage(inner.getCover_img(), holder.imgPic, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    ImageView imageView = (ImageView) view;
                    String tag = (String) imageView.getTag();
                    // A recycled row may finish loading an image it no longer shows; setting the
                    // bitmap only when the tag still ends with the loaded URI drops such late
                    // results.
                    if (tag.endsWith(imageUri)) {
                        imageView.setImageBitmap(loadedImage);
                    }
                }
            });
            return view;
        }


        /**
         * Fields are filled by ViewUtils from the row layout and kept in the row's tag for reuse.
         */
        class ViewHolder {

            @ViewInject(R.id.img_igl_pic)
            ImageView imgPic;

            @ViewInject(R.id.txt_igl_des)
            TextView txtTitle;

        }
    }
}
