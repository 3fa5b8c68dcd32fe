/*
 * Builds the screen for finding new friends: a single ListView shows either incoming friend
 * applications plus recommended users, or keyword search results. On start, the recommendation
 * request fills applyList and dataList. MyAdapter then lays them out as application rows, one
 * pinned header row, and recommendation rows. A search swaps in MySearchAdapter over searchList,
 * and clearing the search box swaps the recommendation adapter back. The showSearchResult flag
 * records which adapter is active, so item clicks index the matching list. The accept and
 * add-friend requests update entries in these shared lists in place and then notify the affected
 * adapter.
 */
package cn.solrafen.application.activity;

import android.content.Context;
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
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.PinnedSectionListView;
import cn.solrafen.application.ui.sortlist.ClearEditText;
import cn.solrafen.application.ui.sortlist.PinyinComparator4AppUser;
import cn.solrafen.application.utils.ADKSystemUtils;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;

/**
 * 新朋友
 */
public class MailNewFriendActivity extends BaseActivity {
    private static final String TAG = "MailNewFriendActivity";

    /**
     * The one list view shared by both adapters; setAdapter swaps between recommendation and
     * search content.
     */
    @ViewInject(R.id.country_lvcountry)
    private ListView listView;

    //过滤框
    @ViewInject(R.id.filter_edit)
    protected ClearEditText mClearEditText;
    protected PinyinComparator4AppUser pinyinComparator;

    //数据
    private List<AppUser> dataList = new ArrayList<AppUser>();
    /**
     * Incoming friend applications; they fill the first rows of MyAdapter, so their count sets
     * where the header and recommendation rows begin.
     */
    private List<AppUser> applyList = new ArrayList<AppUser>();
    /**
     * Filled only by searchUser; MySearchAdapter and the search branch of the item click both
     * index it by row position.
     */
    private List<AppUser> searchList = new ArrayList<>();

    /**
     * Created on each successful recommendation response; acceptFriend and applyAddFriend notify
     * it after changing list entries.
     */
    private MyAdapter adapter;
    /**
     * A new instance is created for each non-empty search result; the editor listener notifies the
     * previous one after clearing searchList.
     */
    private MySearchAdapter searchAdapter;
    /**
     * Set true when search results are shown and false when the box is cleared; the item click
     * uses it to decide which list a position refers to.
     */
    private boolean showSearchResult; //是否正在显示搜索结果

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_mail_new_friend);
        // Runs after setContentView so the @ViewInject fields and @OnClick methods are bound to
        // views of the inflated layout.
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("添加好友");
        // INVISIBLE rather than GONE keeps the right header slot's space while hiding it.
        findViewById(R.id.img_head_right).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initView() {
        // Maps a clicked row back to a user. In the recommendation layout, application rows come
        // first, then the header, then dataList. For example, with 2 applications, rows 0–1 are
        // applyList, row 2 is the header (ignored), and row 4 gives dataList.get(4 - 1 - 2) =
        // dataList.get(1).
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (showSearchResult) {
                    //搜索界面
                    AppUser appUser = searchList.get(position);
                    // The user's type selects the profile screen class, and the uid is passed as a
                    // string extra.
                    Class<?> jumpCls = UserManager.jumpUserInfo(appUser.getType()); //点击联系人，则跳转到个人或者团队界面
                    Intent intent = new Intent(mContext, jumpCls);
                    intent.putExtra("String_id", "" + appUser.getUid());
                    startActivity(intent);
                } else {
                    //正在显示数据列表
                    if (position == applyList.size()) {
                        //组头，不是用户
                        return;
                    }
                    AppUser user = null;
                    // With no applications the header is row 0, so row 1 maps to dataList.get(0);
                    // this is the general formula with applyList.size() equal to 0.
                    if (applyList.size() == 0) {
                        user = dataList.get(position - 1);
                    } else if (position < applyList.size()) {
                        user = applyList.get(position);
                    } else if (position > applyList.size()) {
                        user = dataList.get(position - 1 - applyList.size());
                    }

                    Class<?> jumpCls = UserManager.jumpUserInfo(user.getType()); //点击联系人，则跳转到个人或者团队界面
                    Intent intent = new Intent(mContext, jumpCls);
                    intent.putExtra("String_id", "" + user.getUid());
                    startActivity(intent);
                }
            }
        });

        //字体
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_fml_txt01));
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_fml_txt02));
        typefaceManager.setTextViewTypeface(mClearEditText);

        //搜索框
        mClearEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action with non-blank trimmed text starts a search; returning
                // true consumes every editor action, including the ignored ones.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        String searchKey = v.getText().toString().trim();
                        if (!TextUtils.isEmpty(searchKey)) {
                            // Emptying searchList and notifying the current search adapter first
                            // stops stale results from showing while the new request runs, since
                            // the callback appends to searchList.
                            searchList.clear();
                            if (searchAdapter != null) {
                                searchAdapter.notifyDataSetChanged();
                            }
                            ADKSystemUtils.hideKeyboard(thisActivity);
                            searchUser(searchKey);
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // Clearing the box puts the recommendation adapter back and resets the flag, so clicks
        // index applyList and dataList again.
        mClearEditText.setOnTextClearListener(new ClearEditText.OnTextClearListener() {
            @Override
            public void onTextClear() {
                //清空文字
                showSearchResult = false;
                listView.setAdapter(adapter);
                ADKSystemUtils.hideKeyboard(thisActivity);
            }
        });

    }

    @Override
    protected void bodymethod() {
        // Loads recommendations and applications once when the activity body starts.
        getDataFromServer();
    }

    /**
     * 按关键字搜索用户
     */
    private void searchUser(String searchKey) {
        // Posts the current uid and keyword. On return code 1 with at least one user, it appends
        // the users to searchList and switches the list to a new search adapter. Empty results,
        // other codes and errors leave the displayed adapter unchanged. The progress dialog is
        // closed on both success and error.
        CustomDialog.showProgressDialog(mContext, "正在搜索");

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + UserManager.getUserID(mSetting));
        params.put("keyWord", searchKey);

        NetworkEngine networkEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        networkEngine.getData4VolleyPost("http://appserver.example/?method=findUserList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String result) {
                // Only code 1 counts as success; every other code is just logged.
                int code = getReturnCode(result);
                switch (code) {
                    case 1: {
                        List<AppUser> products = parserList(result, AppUser.class, "dataList");

                        if (products != null && products.size() > 0) {
                            searchList.addAll(products);
                            searchAdapter = new MySearchAdapter();
                            listView.setAdapter(searchAdapter);
                            showSearchResult = true;
                        }
                        break;
                    }
                    default: {
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                    }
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
     * 点击"手机联系人"
     */
    @OnClick(R.id.txt_fml_phone)
    public void goPhoneContactsClick(View view) {
        // The click binding comes from @OnClick, which ViewUtils.inject wires up in
        // setShowContentView.
        Intent intentPhoneContacts = new Intent(mContext, ContactsPhoneActivity.class);
        startActivity(intentPhoneContacts);
    }

    /**
     * 点击"附近的装修人脉"
     */
    @OnClick(R.id.txt_fml_companyContacts)
    public void goCompanyContactsClick(View view) {
        Intent intentNearby = new Intent(mContext, NearbyListActivity.class);
        // Opens the nearby list with a title extra and a content extra of "-1".
        intentNearby.putExtra("String_title", "附近的装修人脉");
        intentNearby.putExtra("String_content", "-1");
        startActivity(intentNearby);
    }

    /**
     * 从服务器获取推荐和好友申请列表
     */
    private void getDataFromServer() {
        // Reads both the "dataList" and "applyList" arrays from one response. Each is appended to
        // the existing lists rather than replacing them, and the adapter is built only after both
        // are filled. Failures leave the list without the recommendation adapter, and the dialog
        // is closed in every path.
        CustomDialog.showProgressDialog(mContext);

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + UserManager.getUserID(mSetting));

        NetworkEngine networkEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        networkEngine.getData4VolleyPost("http://appserver.example/?method=getRecommend", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String result) {
                int code = getReturnCode(result);
                switch (code) {
                    case 1: {
                        List<AppUser> products = parserList(result, AppUser.class, "dataList");
                        List<AppUser> addApply = parserList(result, AppUser.class, "applyList");

                        if (products != null && products.size() > 0) {
                            dataList.addAll(products);
                        }
                        if (addApply != null && addApply.size() > 0) {
                            applyList.addAll(addApply);
                        }
                        // The adapter is created after both lists are filled because its row count
                        // and row types depend on both sizes.
                        adapter = new MyAdapter(mContext);
                        listView.setAdapter(adapter);

                        break;
                    }
                    default: {
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                    }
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
     * 接受别人发来的申请
     */
    private void acceptFriend(final AppUser appUser) {
        // Accepts the given applicant. On code 1, the matching applyList entry is set to state 1,
        // which makes its row show the already-added view instead of the accept controls.
        CustomDialog.showProgressDialog(mContext, "请稍等...");

        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + UserManager.getUserID(mSetting));
        params.put("friendId", "" + appUser.getUid());

        NetworkEngine networkEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        networkEngine.getData4VolleyPost("http://appserver.example/?method=acceptFriend", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String result) {
                int code = getReturnCode(result);
                switch (code) {
                    case 1: {
                        // Matches by uid rather than by reference, so the list entry is updated
                        // even if the passed object is a different instance.
                        for (AppUser user : applyList) {
                            if (user.getUid() == appUser.getUid()) {
                                user.setState(1);

                                // Publishes the accepted user under the "onAgreeFriend" tag for
                                // subscribers elsewhere, once for each matching entry.
                                EventBus.getDefault().post(appUser, "onAgreeFriend");
                            }
                        }
                        adapter.notifyDataSetChanged();

                        break;
                    }
                    default: {
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                    }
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
     * 申请成为好友
     */
    private void applyAddFriend(final AppUser appUser, final boolean isSearch) {
        // Sends a friend request for appUser. isSearch picks whether searchList or dataList gets
        // the pending flag and which adapter is refreshed.
        CustomDialog.showProgressDialog(mContext, "正在发送验证消息，请稍等...");
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid", "" + UserManager.getUserID(mSetting)); //申请人自己的id
        params.put("friendId", "" + appUser.getUid()); //对方的id

        NetworkEngine networkEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        networkEngine.getData4VolleyPost("http://appserver.example/?method=addFriend", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String result) {
                int code = getReturnCode(result);
                switch (code) {
                    case 1: {
                        long uid = appUser.getUid();
                        if (isSearch) {
                            // Setting applyFriend makes the row render "等待验证". The add-button
                            // listeners check for that text and skip sending again.
                            for (int i = 0; i < searchList.size(); i++) { //设置状态为"等待验证"
                                if (searchList.get(i).getUid() == uid) {
                                    searchList.get(i).setApplyFriend(true);
                                }
                            }
                            searchAdapter.notifyDataSetChanged();

                        } else {
                            for (int i = 0; i < dataList.size(); i++) { //设置状态为"等待验证"
                                if (dataList.get(i).getUid() == uid) {
                                    dataList.get(i).setApplyFriend(true);
                                }
                            }
                            adapter.notifyDataSetChanged();
                        }
                        ToastUtil.showShort(mContext, "好友申请已发送，请等待对方同意");
                        break;
                    }
                    default: {
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                    }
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
     * 搜索结果的ListView适配器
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.item_sortlist_newfriend_apply, null);

                holder = new ViewHolder();
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
                typefaceManager.setTextViewTypeface(holder.txtName);
                typefaceManager.setTextViewTypeface(holder.txtAdd);
                typefaceManager.setTextViewTypeface(holder.txtAlreadyAdd);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final AppUser appUser = searchList.get(position);

            holder.txtName.setText(appUser.getNickname());
            // State 2 shows "邀请" and state 1 shows "好友", both hiding the add button. Any other
            // state shows the add button labelled by the pending flag.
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

            // The listener is reattached on every bind because recycled rows would otherwise keep
            // another user's handler. The label check blocks a second request while one is
            // pending.
            holder.txtAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView tvClick = (TextView) view;
                    if (!tvClick.getText().equals("等待验证")) {
                        //申请添加用户为好友
                        applyAddFriend(appUser, true);
                    }
                }
            });

            // Uses the base class's image loader and portrait options for the avatar.
            imageLoader.displayImage(appUser.getAvatar(), holder.imgPortrait, optionsPortrait);

            return convertView;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            return false;
        }

        class ViewHolder {
            /**
             * Filled by ViewUtils.inject from the inflated row; the views are cached in the row's
             * tag for reuse.
             */
            @ViewInject(R.id.img_isc_portrait)
            ImageView imgPortrait;
            @ViewInject(R.id.txt_isc_name)
            TextView txtName;
            @ViewInject(R.id.txt_isc_add)
            TextView txtAdd;
            @ViewInject(R.id.txt_isc_alreadyAdd)
            TextView txtAlreadyAdd;
            @ViewInject(R.id.ll_isc_nofriend)
            LinearLayout ViewLinearNofriend;
            @ViewInject(R.id.txt_isc_yesAddFriend)
            TextView txtYesAddFriend;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }

    /**
     * 推荐好友的ListView适配器
     */
    private class MyAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private static final String TAG = "SortAdapter";

        /**
         * A context passed in by the activity and used to inflate the row layouts.
         */
        private Context mContext;

        public MyAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return dataList.size() + 1 + applyList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            ViewHolderPinned holderPinned = null;

            // The row type picks the layout. Because getViewTypeCount returns 3, the ListView only
            // hands back a convertView of the same type, so the tag cast matches.
            int itemViewType = getItemViewType(position);
            switch (itemViewType) {
                case 0: { //组头
                    if (convertView == null) {
                        convertView = View.inflate(mContext, R.layout.item_sortlist_pinned_txt, null);
                        holderPinned = new ViewHolderPinned();
                        ViewUtils.inject(holderPinned, convertView);
                        convertView.setTag(holderPinned);
                        typefaceManager.setTextViewTypeface(holderPinned.txtLetter);
                    } else {
                        holderPinned = (ViewHolderPinned) convertView.getTag();
                    }

                    break;
                }
                case 1: { //好友申请列表
                    if (convertView == null) {
                        // Application rows inflate the recommend-named layout, which holds the
                        // accept controls and the already-added label.
                        convertView = View.inflate(mContext, R.layout.item_sortlist_newfriend_recommend, null);

                        holder = new ViewHolder();
                        ViewUtils.inject(holder, convertView);
                        convertView.setTag(holder);
                        typefaceManager.setTextViewTypeface(holder.txtName);
                        typefaceManager.setTextViewTypeface(holder.txtAlreadyAdd);
                        typefaceManager.setTextViewTypeface(holder.txtYesAddFriend);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    break;
                }
                case 2: { //推荐列表
                    if (convertView == null) {
                        convertView = View.inflate(mContext, R.layout.item_sortlist_newfriend_apply, null);

                        holder = new ViewHolder();
                        ViewUtils.inject(holder, convertView);
                        convertView.setTag(holder);
                        typefaceManager.setTextViewTypeface(holder.txtAdd);
                        typefaceManager.setTextViewTypeface(holder.txtName);
                        typefaceManager.setTextViewTypeface(holder.txtAlreadyAdd);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    break;
                }
            }

            // Uses the same position mapping as getItemViewType. The header row leaves appUser
            // null, and the header case below does not read it.
            AppUser appUser = null;
            if (position < applyList.size()) { //申请列表
                appUser = applyList.get(position);
            } else if (position == applyList.size()) { //组头
            } else {
                appUser = dataList.get(position - applyList.size() - 1);
            }

            switch (itemViewType) {
                case 0: { //组头
                    break;
                }
                case 1: { //好友申请列表
                    holder.txtName.setText(appUser.getNickname());
                    if (appUser.getState() == 2) {
                        //暂时不写
                    } else if (appUser.getState() == 1) {
                        holder.txtAlreadyAdd.setVisibility(View.VISIBLE);
                        holder.ViewLinearNofriend.setVisibility(View.GONE);
                    } else {
                        holder.txtAlreadyAdd.setVisibility(View.GONE);
                        holder.ViewLinearNofriend.setVisibility(View.VISIBLE);
                    }

                    // Looks up applyList at click time by the captured position, so the accepted
                    // user is whatever occupies that row then.
                    holder.txtYesAddFriend.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //接受申请
                            acceptFriend(applyList.get(position));
                        }
                    });

                    imageLoader.displayImage(appUser.getAvatar(), holder.imgPortrait, optionsPortrait);

                    break;
                }
                case 2: { //推荐列表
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

                    // The listener is reattached on every bind for recycled rows. The user is
                    // looked up again from dataList with the same offset, position -
                    // applyList.size() - 1.
                    holder.txtAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            TextView tvClick = (TextView) view;
                            if (!tvClick.getText().equals("等待验证")) {
                                //申请添加用户为好友
                                AppUser user = dataList.get(position - applyList.size() - 1);
                                applyAddFriend(user, false);
                            }
                        }
                    });

                    imageLoader.displayImage(appUser.getAvatar(), holder.imgPortrait, optionsPortrait);

                    break;
                }
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            // For example, with 2 applications, positions 0 and 1 give type 1, position 2 is the
            // header (type 0), and position 3 and after give type 2.
            return position < applyList.size() ? 1 : (position == applyList.size() ? 0 : 2);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only the header type is pinned, so the section header sticks at the top while
            // recommendation rows scroll.
            return viewType == 0;
        }

        class ViewHolder {
            @ViewInject(R.id.img_isc_portrait)
            ImageView imgPortrait;
            @ViewInject(R.id.txt_isc_name)
            TextView txtName;
            @ViewInject(R.id.txt_isc_add)
            TextView txtAdd;
            @ViewInject(R.id.txt_isc_alreadyAdd)
            TextView txtAlreadyAdd;
            @ViewInject(R.id.ll_isc_nofriend)
            LinearLayout ViewLinearNofriend;
            @ViewInject(R.id.txt_isc_yesAddFriend)
            TextView txtYesAddFriend;
        }

        /**
         * Holder for the header row; only a typeface is applied to its text view, and no text is
         * set here.
         */
        class ViewHolderPinned {
            @ViewInject(R.id.txt_isl_letter)
            TextView txtLetter;
        }
    }
}
