/*
 * Searches articles by keyword and lists the results, opening an article's detail screen when a
 * row is tapped. Pressing the keyboard's search action empties dataList, hides the keyboard and
 * sends a GET request with the URL-encoded keyword. The callback parses the JSON and appends the
 * articles to dataList. MyAdapter renders rows straight from that same list. dataList is the only
 * store: the adapter, the item-click handler and the network callback all read or write it, so its
 * order is the row order.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.Article;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.ui.sortlist.ClearEditText;
import cn.solrafen.application.utils.ADKSystemUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索文章
 */
public class SearchArticleActivity extends BaseActivity {
    /**
     * Filled in by ViewUtils.inject from the content view's ids, so it is null until
     * setShowContentView has run.
     */
    @ViewInject(R.id.filter_edit)
    private ClearEditText mClearEditText;
    @ViewInject(R.id.lv_asa)
    private ListView listView;

    private MyAdapter adapter;
    /**
     * Emptied before each new search and appended to only on a successful response, so it holds
     * the results of the most recent search.
     */
    private List<Article> dataList = new ArrayList<Article>();

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_search_article);
        // Must follow setContentView, because xUtils resolves the @ViewInject ids against the view
        // hierarchy that is already inflated.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("搜索文章");
    }

    @Override
    protected void initView() {
        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        mClearEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; with any other action id the text is left
                // alone.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String searchKey = v.getText().toString().trim();
                        if (!TextUtils.isEmpty(searchKey)) {
                            // Emptying the list and notifying before the request is sent stops old
                            // results from staying on screen while the new search is in flight.
                            dataList.clear();
                            adapter.notifyDataSetChanged();
                            ADKSystemUtils.hideKeyboard(thisActivity);
                            searchArticle(searchKey);
                        }
                        break;
                }
                // Returning true for every action id consumes the event, so the editor does not
                // run its default handling for any action.
                return true;
            }
        });

    }

    @Override
    protected void bodymethod() {
        typefaceManager.setTextViewTypeface(mClearEditText);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position maps directly onto dataList because getCount and getView read the same
                // list in the same order.
                Article article = dataList.get(position);

                Intent intent = new Intent(mContext, DecorateNewsDetailActivity.class);
                // The detail screen receives the article's id and title under these extra keys.
                intent.putExtra("int_id", article.getId());
                intent.putExtra("String_title", article.getTitle());
                startActivity(intent);
            }
        });

    }

    private void searchArticle(String searchKey) {
        CustomDialog.showProgressDialog(mContext, "正在搜索");


        String url = "http://api.decoration.example/search?keyword=%s";
        // 关键字需编码后再拼入URL
        String encodedKey = searchKey;
        // On failure encodedKey keeps the raw keyword. For example, "a b" is encoded as "a+b", so
        // spaces and non-ASCII characters cannot break the query string.
        try {
            encodedKey = URLEncoder.encode(searchKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The encoded keyword replaces the single %s placeholder in the template.
        url = String.format(url, encodedKey);

        Log.v(TAG, "url >> " + url);

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyGet(url, null, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                Log.e(TAG, "jsonStr >>> " + jsonStr);

                // Stays -1 when the body is not valid JSON or has no errorCode, which sends the
                // response to the default branch.
                int errorCode = -1;
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    errorCode = jsonObject.getInt("errorCode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                switch (errorCode) {
                    case 0:
                        // A code of 0 means success, and the article array is read from the "data"
                        // key.
                        List<Article> list = parserList(jsonStr, Article.class, "data");
                        if (list != null && list.size() > 0) {
                            dataList.addAll(list);
                        }
                        // The adapter is notified even when no articles came back, so the emptied
                        // list is redrawn.
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                // The dialog is closed on every success path, and onError closes it as well, so it
                // never stays open after a reply.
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
     * 适配器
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
            ViewHolder viewHolder;
            // A new row is inflated only when there is no recycled view; otherwise the holder
            // stored in the view's tag is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(mContext, R.layout.item_search_article, null);
                ViewUtils.inject(viewHolder, convertView);
                convertView.setTag(viewHolder);

                // The typeface is applied once, when the row is created, because recycled rows
                // keep it.
                typefaceManager.setTextViewTypeface(viewHolder.txtTitle);
                typefaceManager.setTextViewTypeface(viewHolder.txtContent);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                // On a recycled row, the picture left from its previous article is cleared when a
                // drawing cache exists, before the new thumbnail loads.
                viewHolder.imgPic.setDrawingCacheEnabled(true);
                if (viewHolder.imgPic.getDrawingCache() != null) {
                    viewHolder.imgPic.setImageBitmap(null);
                }
                viewHolder.imgPic.setDrawingCacheEnabled(false);
            }
            Article article = dataList.get(position);

            String thumb = article.getThumb();
            // An empty thumb collapses the image so that text-only articles leave no blank space.
            if (TextUtils.isEmpty(thumb)) {
                viewHolder.imgPic.setVisibility(View.GONE);
            } else {
                viewHolder.imgPic.setVisibility(View.VISIBLE);
            }
            viewHolder.txtTitle.setText(article.getTitle());
            viewHolder.txtContent.setText(article.getDescription());
            // Loading is handed to the shared imageLoader with the thumb value, whether or not the
            // image is visible.
            imageLoader.displayImage(thumb, viewHolder.imgPic);

            return convertView;
        }

        class ViewHolder {
            @ViewInject(R.id.txt_isa_title)
            TextView txtTitle;
            @ViewInject(R.id.img_isa_pic)
            ImageView imgPic;
            @ViewInject(R.id.txt_isa_content)
            TextView txtContent;
        }
    }
}
