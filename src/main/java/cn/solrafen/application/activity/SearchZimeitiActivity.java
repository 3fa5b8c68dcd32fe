/*
 * Searches the self-media accounts ("zimeiti") by keyword and lists their names, opening a
 * user-info screen when a row is tapped. The keyboard's search action empties searchList, hides
 * the keyboard and calls searchZimeiti. searchZimeiti POSTs the user's id and the keyword and
 * appends the returned AppUser entries. The clear control also empties the results. searchList
 * backs MyAdapter and the click handler alike, so positions in the list match rows on screen.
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
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.sortlist.ClearEditText;
import cn.solrafen.application.utils.ADKSystemUtils;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索自媒体
 */
public class SearchZimeitiActivity extends BaseActivity {
    /**
     * Bound by ViewUtils.inject; initView attaches both the search-action handler and the clear
     * handler to it.
     */
    @ViewInject(R.id.filter_edit)
    private ClearEditText mClearEditText;
    @ViewInject(R.id.lv_asz_listView)
    private ListView listView;

    private MyAdapter adapter;
    /**
     * Cleared when a search starts and when the input is cleared, and appended to only by a
     * successful response.
     */
    private List<AppUser> searchList = new ArrayList<AppUser>();

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_search_zimeiti);
        // xUtils injection needs the layout that setContentView has already inflated.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("自媒体");
    }

    @Override
    protected void initView() {
        typefaceManager.setTextViewTypeface(mClearEditText);

        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        mClearEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String searchKey = v.getText().toString().trim();
                        // Whitespace-only input is ignored, so no request is made and the existing
                        // rows stay.
                        if (!TextUtils.isEmpty(searchKey)) {
                            searchList.clear();
                            adapter.notifyDataSetChanged();
                            ADKSystemUtils.hideKeyboard(thisActivity);
                            searchZimeiti(searchKey);
                        }
                        break;
                }
                // Every editor action is consumed, whatever its id.
                return true;
            }
        });
        // When the user clears the text, the old results are removed and the keyboard is hidden.
        mClearEditText.setOnTextClearListener(new ClearEditText.OnTextClearListener() {
            @Override
            public void onTextClear() {
                searchList.clear();
                adapter.notifyDataSetChanged();
                ADKSystemUtils.hideKeyboard(thisActivity);
            }
        });

    }

    @Override
    protected void bodymethod() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This guard skips the tap when the list is empty. Otherwise position is used
                // directly as the index into searchList.
                if (searchList.size() > 0) {
                    AppUser item = searchList.get(position);

                    // Opens the account screen with the uid converted to a String and the nickname
                    // as the title.
                    Intent intent = new Intent(mContext, UserInfoZimeitiActivity.class);
                    intent.putExtra("String_id", "" + item.getUid());
                    intent.putExtra("String_title", item.getNickname());
                    startActivity(intent);
                }
            }
        });
    }


    private void searchZimeiti(String searchKey) {
        CustomDialog.showProgressDialog(mContext, "正在搜索");

        Map<String, String> params = new HashMap<>();
        // The current user's id, read through UserManager from mSetting, is sent with every query.
        params.put("uid", "" + UserManager.getUserID(mSetting));
        params.put("keyWord", searchKey);

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.decoration.example/?method=findDinYueHaoList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                Log.e(TAG, "jsonStr >>> " + jsonStr);

                // Success is signalled by a return code of 1 from the base class's getReturnCode;
                // any other value is only logged.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        // The accounts are read as AppUser objects from the "dataList" key.
                        List<AppUser> list = parserList(jsonStr, AppUser.class, "dataList");
                        if (list != null && list.size() > 0) {
                            searchList.addAll(list);
                            // Notifying is needed only when rows were added, because the emptied
                            // state was drawn before the request went out.
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                // Closes the dialog opened by this search on both success paths. onError closes it
                // too.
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
            return searchList.size();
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
            // Rows are inflated only when there is nothing to recycle; reused rows fetch their
            // ViewHolder from the tag.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_sortlist_contact, null);

                viewHolder = new ViewHolder();
                ViewUtils.inject(viewHolder, convertView);
                convertView.setTag(viewHolder);

                // Setting the typeface once per inflated row is enough, because a recycled row
                // keeps its typeface.
                typefaceManager.setTextViewTypeface(viewHolder.txtName);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            AppUser appUser = searchList.get(position);
            // Each row binds the account's nickname to txtName.
            viewHolder.txtName.setText(appUser.getNickname());

            return convertView;
        }

        class ViewHolder {
            @ViewInject(R.id.img_isc_portrait)
            ImageView imgPortrait;
            @ViewInject(R.id.txt_isc_nickname)
            TextView txtNickname;
            @ViewInject(R.id.txt_isc_name)
            TextView txtName;
            @ViewInject(R.id.txt_isc_add)
            TextView txtAdd;
            @ViewInject(R.id.txt_isc_alreadyAdd)
            TextView txtAlreadyAdd;
        }
    }
}
