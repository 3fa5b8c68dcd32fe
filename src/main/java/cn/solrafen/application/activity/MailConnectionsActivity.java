/*
 * Shows the phone-book contacts who are registered on the server and can still be added as
 * friends, plus a keyword search over server users, and lets each row send a friend request. On
 * load, a background thread reads the contacts and joins their numbers into one comma list. On the
 * UI thread that list is posted to the server, and the reply is matched back to contacts by number
 * and filtered into dataList for MyAdapter. A search submitted from the edit box fills searchList
 * and swaps in MySearchAdapter, and clearing the box swaps MyAdapter back. Both adapters send
 * requests through applyAddFriend, which flags the matching rows so they show as awaiting
 * verification.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.PhoneContact;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.PinnedSectionListView;
import cn.solrafen.application.ui.sortlist.ClearEditText;
import cn.solrafen.application.ui.sortlist.PinyinComparator4AppUser;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.ContactUtils;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description:装修人脉(通讯录)
 */
public class MailConnectionsActivity extends BaseActivity {
    /**
     * Tag for the error logs written by the network callbacks below.
     */
    private static final String TAG = "MailNewFriendActivity";
    @ViewInject(R.id.country_lvcountry)
    private ListView listView;
    @ViewInject(R.id.filter_edit)
    protected ClearEditText mClearEditText;
    private MyAdapter adapter;
    private MySearchAdapter searchAdapter;
    /**
     * Written by the background thread in getPhoneContacts and read later on the UI thread by
     * mergedData, which uses it to map server users back to contact names.
     */
    private List<PhoneContact> phoneContacts;
    /**
     * Backs MyAdapter. It only grows, through filterRegist, and applyAddFriend flags its rows in
     * place.
     */
    private List<AppUser> dataList = new ArrayList<>();//手机现有用户
    /**
     * Backs MySearchAdapter. It is emptied when a search is submitted and filled when that
     * search's reply arrives.
     */
    private List<AppUser> searchList = new ArrayList<>();//搜索结果
    /**
     * Set true when a search is submitted and false when the text is cleared.
     */
    private boolean showSearchResult;//是否显示搜索结果
    /**
     * 根据拼音来排列ListView里面的数据类
     */
    protected PinyinComparator4AppUser pinyinComparator;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_mail_connections);
        // Binds the @ViewInject fields and @OnClick methods. It must run after setContentView so
        // the ids resolve against the inflated layout.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("装修人脉");
        findViewById(R.id.img_head_right).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initView() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUser friend;
                // Both checks are needed because a search with no results leaves MyAdapter
                // attached while the flag is already true. In that case positions must index
                // dataList, not searchList.
                if (showSearchResult && listView.getAdapter() == searchAdapter) {
                    friend = searchList.get(position);
                    // Picks the profile screen class from the user's type and passes the uid to it
                    // as a string extra.
                    Class<?> targetClass = UserManager.jumpUserInfo(friend.getType());
                    Intent intent = new Intent(mContext, targetClass);
                    intent.putExtra("String_id", "" + friend.getUid());
                    startActivity(intent);
                } else {
                    AppUser u = dataList.get(position);
                    Class<?> targetClass = UserManager.jumpUserInfo(u.getType());
                    Intent intent = new Intent(mContext, targetClass);
                    intent.putExtra("String_id", "" + u.getUid());
                    startActivity(intent);
                }

            }
        });

        //设置字体
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_fml_txt01));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_fml_txt02));
        typefaceManager.setTextViewTypeface(mClearEditText);

        mClearEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String searchKey = v.getText().toString().trim();
                        // Blank or whitespace-only input is ignored, so whichever list is showing
                        // stays as it is.
                        if (!TextUtils.isEmpty(searchKey)) {
                            showSearchResult = true;//显示搜索结果
                            // Emptying the list and notifying any existing search adapter stops
                            // old results from showing while the new request runs.
                            searchList.clear();
                            if (searchAdapter != null) {
                                searchAdapter.notifyDataSetChanged();
                            }
                            ADKSystemUtils.hideKeyboard(thisActivity);
                            searchUser(searchKey);//搜索用户
                        }
                        break;
                    default:
                        break;
                }
                // Returning true consumes every editor action, search or not, so the keyboard's
                // default handling never runs.
                return true;
            }
        });
        mClearEditText.setOnTextClearListener(new ClearEditText.OnTextClearListener() {
            @Override
            public void onTextClear() {
                showSearchResult = false;
                // Restores the contact list. searchList keeps its rows until the next search is
                // submitted.
                listView.setAdapter(adapter);
                ADKSystemUtils.hideKeyboard(thisActivity);
            }
        });

        // Attached while dataList is still empty. Rows appear when getDataFromServer's reply is
        // merged and the adapter is notified.
        adapter = new MyAdapter();
        listView.setAdapter(adapter);

    }

    @Override
    protected void bodymethod() {
        // Starts the chain contacts → number list → server request → merged list.
        getPhoneContacts();
    }

    //获取手机联系人
    private void getPhoneContacts() {
        // The phone book is read off the UI thread. The request and toast are then posted back
        // through runOnUiThread because the dialogs and views must be touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                phoneContacts = ContactUtils.getPhoneContacts(mContext);
                //拼接号码
                final String phones = appendPhone(phoneContacts);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The string is empty when no contact is left after skipping the own
                        // account, which includes a phone book with no contacts.
                        if (!TextUtils.isEmpty(phones)) {
                            getDataFromServer(phones);//访问服务器，获取数据
                        } else {
                            ToastUtil.showShort(mContext, "获取手机联系人失败!");
                        }
                    }
                });
            }
        }).start();
    }

    //拼接手机号
    private String appendPhone(List<PhoneContact> list) {
        String mimeAccount = UserManager.getAccount(mSetting);
        StringBuffer buffer = new StringBuffer();
        for (PhoneContact phoneContact : list) {
            // The own account is compared against the raw number, before spaces and the +86 prefix
            // are removed.
            if (!phoneContact.getPhone().equals(mimeAccount)) {
                // Example: contacts "12 34" and "+8656" append "1234," and then "56,", so the
                // result is "1234,56,". getDataFromServer strips the trailing comma.
                String phone = phoneContact.getPhone().replaceAll(" ", "").replaceAll("\\+86", "");
                buffer.append(phone).append(",");
            }
        }
        return buffer.toString();
    }

    /**
     * 搜索用户
     * @param searchKey 关键词
     */
    private void searchUser(String searchKey) {
        // The dialog is closed on success, whatever the return code, and on error.
        CustomDialog.showProgressDialog(mContext, "正在搜索");
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + UserManager.getUserID(mSetting));
        params.put("keyWord", searchKey);
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=findUserList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        // Results are shown only when the list is non-empty. A new MySearchAdapter
                        // is attached each time, which replaces MyAdapter on screen.
                        List<AppUser> parserList = parserList(jsonStr, AppUser.class, "dataList");
                        if (parserList != null && parserList.size() > 0) {
                            searchList.addAll(parserList);
                            searchAdapter = new MySearchAdapter();
                            listView.setAdapter(searchAdapter);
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
     * Bound by ViewUtils.inject in setShowContentView. Opens the full phone contacts screen.
     */
    @OnClick(R.id.compary_contact_call)
    public void goPhoneContactsClick(View view) {
        Intent intent = new Intent(mContext, ContactsPhoneActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.compary_nearbylist)
    public void goCompanyContactsClick(View view) {
        Intent intent = new Intent(mContext, NearbyListActivity.class);
        //用intent传值
        intent.putExtra("String_title", "附近的装修人脉");
        intent.putExtra("String_content", "-1");
        startActivity(intent);
    }

    /**
     * 访问网络，获取数据
     */
    private void getDataFromServer(String phones) {
        CustomDialog.showProgressDialog(mContext, "正在加载");
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + UserManager.getUserID(mSetting));
        // Every non-empty appendPhone result ends with a comma, so cutting the last character
        // turns "1234,56," into "1234,56".
        params.put("mobiles", phones.substring(0, phones.length() - 1));
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("https://appserver.example/?method=getRegister", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int parserJsonCode = getReturnCode(jsonStr);
                switch (parserJsonCode) {
                    case 1:
                        List<AppUser> parserList = parserList(jsonStr, AppUser.class, "dataList");

                        // The reply is first matched to contacts to pick up their names, then
                        // filtered, and then the attached MyAdapter is refreshed. New rows are
                        // appended without clearing dataList.
                        List<AppUser> mergedData = mergedData(parserList);
                        filterRegist(mergedData);
                        adapter.notifyDataSetChanged();
                        // The dialog is closed in every branch, including error.
                        CustomDialog.closeProgressDialog();
                        break;
                    default:
                        CustomDialog.closeProgressDialog();
                        break;
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });
    }

    /**
     * 合并手机联系人和通过服务器返回的通讯录
     */
    private List<AppUser> mergedData(List<AppUser> parserList) {
        List<AppUser> list = new ArrayList<>();
        // For each server user, this scans the contacts for the first whose number, normalised the
        // same way as in appendPhone, equals the user's mobile. The contact's name then replaces
        // the username, and the user is added once. Server users with no matching contact are
        // dropped, and the result keeps the server's order.
        for (AppUser parserUser : parserList) {
            for (PhoneContact sourceUser : phoneContacts) {
                String phone = sourceUser.getPhone().replaceAll(" ", "").replaceAll("\\+86", "");
                if (parserUser.getMobile().equals(phone)) {
                    parserUser.setUsername(sourceUser.getName());
                    list.add(parserUser);
                    break;
                }
            }
        }
        return list;
    }

    /**
     * 过滤已注册而又没有添加为我对好友的用户
     */
    private void filterRegist(List<AppUser> parserList) {
        int len = parserList.size();
        for (int i = 0; i < len; i++) {
            AppUser appUser = parserList.get(i);
            // Keeps only users with a non-zero uid and state 0. Only that state makes the adapters
            // show the add button.
            if (appUser.getUid() != 0 && appUser.getState() == 0) {
                dataList.add(appUser);
            }
        }
    }

    /**
     * 向用户发送好友请求
     *
     * @param appUser  对方用户对象
     * @param isSearch true 是跟新搜索结果列表，flase是跟新主列表
     */
    private void applyAddFriend(final AppUser appUser, final boolean isSearch) {
        // isSearch chooses which list and adapter are refreshed after a successful reply. The
        // dialog is closed on every path.
        CustomDialog.showProgressDialog(mContext, "正在发送验证消息，请稍等...");
        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + UserManager.getUserID(mSetting));
        params.put("friendId", "" + appUser.getUid());
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=addFriend", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        // Every row with this uid in the chosen list is flagged. The adapter then
                        // redraws those rows with the awaiting label, and the click handlers check
                        // that label to block a second request.
                        long uid = appUser.getUid();
                        //更新UI
                        if (isSearch) {
                            for (int i = 0; i < searchList.size(); i++) {
                                if (searchList.get(i).getUid() == uid) {
                                    searchList.get(i).setApplyFriend(true);
                                }
                            }
                            searchAdapter.notifyDataSetChanged();
                        } else {
                            for (int i = 0; i < dataList.size(); i++) {
                                if (dataList.get(i).getUid() == uid) {
                                    dataList.get(i).setApplyFriend(true);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        ToastUtil.showShort(mContext, "好友申请已发送，请等待对方同意");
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
     * Holds the row views of item_sortlist_newfriend_apply, bound by ViewUtils.inject. MyAdapter
     * uses this class, while MySearchAdapter declares its own class with the same ids.
     */
    class ViewHolder {
        @ViewInject(R.id.img_isc_portrait)
        ImageView imgPortrait;
        @ViewInject(R.id.txt_isc_name)
        TextView txtName;
        @ViewInject(R.id.ll_isc_nofriend)
        LinearLayout ViewLinearNofriend;
        @ViewInject(R.id.txt_isc_yesAddFriend)
        TextView txtYesAddFriend;
        @ViewInject(R.id.txt_isc_alreadyAdd)
        TextView txtAlreadyAdd;
        @ViewInject(R.id.txt_isc_add)
        TextView txtAdd;
    }

    /**
     * Renders dataList. The click handlers read rows from the lists directly, not through getItem.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // A row is inflated and bound only when no recycled view is given. Recycled rows
                // reuse the holder stored as their tag, so the typefaces are set once per row
                // view.
                convertView = View.inflate(mContext, R.layout.item_sortlist_newfriend_apply, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
                //设置字体
                typefaceManager.setTextViewTypeface(holder.txtName);
                typefaceManager.setTextViewTypeface(holder.txtAdd);
                typefaceManager.setTextViewTypeface(holder.txtAlreadyAdd);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AppUser appUser = dataList.get(position);
            holder.txtName.setText(appUser.getNickname());
            // State 2 shows the label "邀请" and state 1 shows "好友", and both hide the add button.
            // Any other state shows the button as "添加", or as "等待验证" once a request has been sent.
            if (appUser.getState() == 2) {
                holder.txtAlreadyAdd.setText("邀请");
                holder.txtAdd.setVisibility(View.GONE);
            } else if (appUser.getState() == 1) {
                holder.txtAlreadyAdd.setText("好友");
                holder.txtAdd.setVisibility(View.GONE);
            } else {
                holder.txtAlreadyAdd.setText("");
                holder.txtAdd.setVisibility(View.VISIBLE);
                if (appUser.isApplyFriend()) {
                    holder.txtAdd.setText("等待验证");
                } else {
                    holder.txtAdd.setText("添加");
                }
            }

            // The listener is set again on every bind because a recycled view still carries the
            // previous row's listener. At click time it reads dataList by position and skips rows
            // whose button already shows "等待验证".
            holder.txtAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView t = (TextView) v;
                    if (!t.getText().equals("等待验证")) {
                        AppUser u = dataList.get(position);
                        //向用户发送好友请求
                        applyAddFriend(u, false);
                    }
                }
            });

            // Loads the avatar through the shared image loader with the portrait display options.
            imageLoader.displayImage(appUser.getAvatar(), holder.imgPortrait, optionsPortrait);

            return convertView;
        }

    }


    /**
     * Renders searchList with the same row layout and state rules as MyAdapter, and implements the
     * pinned-section adapter interface.
     */
    private class MySearchAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_sortlist_newfriend_apply, null);
                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
                //设置字体
                typefaceManager.setTextViewTypeface(holder.txtName);
                typefaceManager.setTextViewTypeface(holder.txtAdd);
                typefaceManager.setTextViewTypeface(holder.txtAlreadyAdd);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reads from searchList, which is replaced only when a new search is submitted.
            final AppUser appUser = searchList.get(position);
            holder.txtName.setText(appUser.getNickname());
            if (appUser.getState() == 2) {
                holder.txtAlreadyAdd.setText("邀请");
                holder.txtAdd.setVisibility(View.GONE);
            } else if (appUser.getState() == 1) {
                holder.txtAlreadyAdd.setText("好友");
                holder.txtAdd.setVisibility(View.GONE);
            } else {
                holder.txtAlreadyAdd.setText("");
                holder.txtAdd.setVisibility(View.VISIBLE);
                if (appUser.isApplyFriend()) {
                    holder.txtAdd.setText("等待验证");
                } else {
                    holder.txtAdd.setText("添加");
                }
            }

            // Unlike MyAdapter, this sends the AppUser captured at bind time and passes true, so
            // searchList and this adapter are the ones refreshed.
            holder.txtAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView t = (TextView) v;
                    if (!t.getText().equals("等待验证")) {
                        //向用户发送好友请求
                        applyAddFriend(appUser, true);
                    }
                }
            });

            imageLoader.displayImage(appUser.getAvatar(), holder.imgPortrait, optionsPortrait);

            return convertView;
        }

        /**
         * No view type is reported as pinned, so no row is treated as a section header.
         */
        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // Every row reports view type 0.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Shadows the outer ViewHolder inside this adapter, with the same fields and view ids.
         */
        class ViewHolder {
            @ViewInject(R.id.img_isc_portrait)
            ImageView imgPortrait;
            @ViewInject(R.id.txt_isc_name)
            TextView txtName;
            @ViewInject(R.id.ll_isc_nofriend)
            LinearLayout ViewLinearNofriend;
            @ViewInject(R.id.txt_isc_yesAddFriend)
            TextView txtYesAddFriend;
            @ViewInject(R.id.txt_isc_alreadyAdd)
            TextView txtAlreadyAdd;
            @ViewInject(R.id.txt_isc_add)
            TextView txtAdd;
        }
    }

}
