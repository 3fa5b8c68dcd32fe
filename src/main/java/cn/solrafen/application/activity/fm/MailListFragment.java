/*
 * Shows a contacts screen: a ListView whose header holds fixed shortcut rows and friend-request
 * notices, followed by friends fetched from a server and sorted by the first pinyin letter of each
 * nickname. onCreateView builds the title bar, the pull-to-refresh layout, the header and the
 * list, then posts a request whose success handler assigns sort letters, sorts, and installs a new
 * SortAdapter. appUsers is the shared source list: search filtering, the letter side bar and the
 * EventBus handlers for deleted and accepted friends all read it and replace the adapter.
 * Friend-request notices come from locally stored system messages and are reloaded after each
 * successful fetch.
 */
package cn.solrafen.application.activity.fm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.activity.ContactsCompanyActivity;
import cn.solrafen.application.activity.ContactsPhoneActivity;
import cn.solrafen.application.activity.MailConnectionsActivity;
import cn.solrafen.application.activity.MailNewFriendActivity;
import cn.solrafen.application.activity.PublicNumberActivity;
import cn.solrafen.application.activity.chat.GroupListActivity;
import cn.solrafen.application.activity.chat.manager.SystemMessageManager;
import cn.solrafen.application.base.BaseFragment;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.ChatSystemMessage;
import cn.solrafen.application.domain.PhoneContact;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.sortlist.CharacterParser;
import cn.solrafen.application.ui.sortlist.ClearEditText;
import cn.solrafen.application.ui.sortlist.PinyinComparator4AppUser;
import cn.solrafen.application.ui.sortlist.SideBar;
import cn.solrafen.application.ui.sortlist.SortAdapter;
import cn.solrafen.application.ui.sortlist.SortModel;
import cn.solrafen.application.ui.swiperefreshandload.SwipeRefreshLayout;
import cn.solrafen.application.utils.ADKDisplayUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

@SuppressLint("ResourceAsColor")
public class MailListFragment extends BaseFragment {

    private static final String TAG = "MailListFragment";

    /**
     * Search box; every text change rebuilds the adapter through filterData.
     */
    private ClearEditText mClearEditText;

    /**
     * Set by ViewUtils.inject in onCreateView, so it is null until injection has run; initView
     * depends on it.
     */
    @ViewInject(R.id.swipe_container)
    private SwipeRefreshLayout mSwipeLayout;

    private ListView listView;
    private TextView dialog;
    private SideBar sideBar;
    private SortAdapter adapter;
    private CharacterParser characterParser;
    private PinyinComparator4AppUser pinyinComparator;

    private LinearLayout headerView;
    /**
     * Source list of friends from the server. The refresh and load listeners clear it before
     * refetching, because the success handler appends to it. It is reassigned, not mutated,
     * whenever sort letters are recomputed.
     */
    private List<AppUser> appUsers = new ArrayList<AppUser>();
    /**
     * Fixed shortcut entries with negative uids; each becomes one header row whose click handler
     * switches on that uid.
     */
    private List<AppUser> pinnedList = new ArrayList<AppUser>();

    /**
     * Notice view for a single pending friend request, inserted at index 0 of headerView; set back
     * to null once it is clicked and removed.
     */
    private View friendMessageViewOne;
    /**
     * Notice view for several pending requests. It is created once and reused while attached, and
     * set to null after it is clicked.
     */
    private View friendMessageViewMore;
    /**
     * System messages read from the local database, replaced on each onReceiveNewFriendMessage
     * call and passed whole to removeSystemMessage when a notice is clicked.
     */
    private List<ChatSystemMessage> sysMsgList;

    /**
     * Builds the view and starts the first load; the order of the init calls matters, as noted
     * below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fm_mail_list, null);
        // Injection must come before initView, which calls methods on the injected mSwipeLayout.
        ViewUtils.inject(this, view);

        // initView creates headerView, and initSortViews then adds it to the ListView, so swapping
        // those two calls would pass a null header.
        initHead(view);
        initView(view);
        initSortViews(view);

        // The dialog is closed in both the success and error callbacks of getDataFromServer.
        CustomDialog.showProgressDialog(getActivity());
        getDataFromServer();

        return view;
    }

    /**
     * Hides the back button, sets the title and makes the right-hand icon open
     * MailNewFriendActivity.
     */
    private void initHead(View view) {

        view.findViewById(R.id.img_head_back).setVisibility(View.GONE);

        TextView txtHeadMiddle = (TextView) view.findViewById(R.id.txt_head_middle);
        txtHeadMiddle.setText("通讯录");

        ImageView imgHeadRight = (ImageView) view.findViewById(R.id.img_head_right);
        imgHeadRight.setImageResource(R.drawable.contacts_add_cx);
        view.findViewById(R.id.img_head_right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MailNewFriendActivity.class));
            }
        });

    }

    private void initView(View view) {

        // Only the pull-from-start gesture is enabled.
        mSwipeLayout.setMode(SwipeRefreshLayout.Mode.PULL_FROM_START);
        mSwipeLayout.setLoadNoFull(false);
        mSwipeLayout.setColor(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared first because the success handler uses addAll; without this, each
                // refresh would duplicate every friend.
                appUsers.clear();
                getDataFromServer();
            }
        });
        mSwipeLayout.setOnLoadListener(new SwipeRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // Same reset as on refresh, so a load also replaces the list instead of appending
                // to it.
                appUsers.clear();
                getDataFromServer();
            }
        });

        initListViewPinnedData();
    }

    /**
     * Registers shortcuts with uids -1, -2, -3 and -6, then builds the header from them, so the
     * header rows follow this order.
     */
    private void initListViewPinnedData() {

        // The -1 row ends up at header index 0, which showAddNewFriendView hides and shows again.
        pinnedList.add(new AppUser(-1, "新的好友", R.drawable.mail_newfriend));
        pinnedList.add(new AppUser(-2, "群聊", R.drawable.mail_groupchat));
        pinnedList.add(new AppUser(-3, "装修号", R.drawable.mail_gongzonghao));

        pinnedList.add(new AppUser(-6, "装修人脉", R.drawable.mail_company));

        headerView = createListViewHeader();
    }

    ;

    /**
     * 从本地数据库读取系统消息并显示好友消息
     */
    public void onReceiveNewFriendMessage() {

        // Reads every stored system message; showAddNewFriendView then decides between the single
        // and multiple notice.
        SystemMessageManager systemMessageManager = new SystemMessageManager();
        sysMsgList = systemMessageManager.getSystemMessageListInLocalDB(getActivity());

        showAddNewFriendView();
    }

    ;

    /**
     * 根据 sysMsgList 显示 好友消息
     *
     * @see #onReceiveNewFriendMessage()
     */
    private void showAddNewFriendView() {

        // With no messages it returns early, so any notice already attached stays as it is.
        if (sysMsgList == null || sysMsgList.size() == 0)
            return;

        // headerView is null until initView has run.
        if (headerView == null)
            return;

        // A single request rebuilds its notice on every call: the old view is removed and a new
        // one is inflated.
        if (sysMsgList.size() == 1) {

            if (friendMessageViewOne != null)
                headerView.removeView(friendMessageViewOne);

            friendMessageViewOne = View.inflate(getActivity(), R.layout.item_chat_new_friend_message, null);
            friendMessageViewOne.setTag(-10l);

            ImageView imgPic = (ImageView) friendMessageViewOne.findViewById(R.id.img_icnfm_portrait);
            TextView txtNickname = (TextView) friendMessageViewOne.findViewById(R.id.txt_icnfm_name);
            TextView txtIdentity = (TextView) friendMessageViewOne.findViewById(R.id.txt_icnfm_identity);
            TextView txtContent = (TextView) friendMessageViewOne.findViewById(R.id.txt_icnfm_content);
            TextView txtNumber = (TextView) friendMessageViewOne.findViewById(R.id.txt_icnfm_msgNumber);

            typefaceManager.setTextViewTypeface(txtNickname);
            typefaceManager.setTextViewTypeface(txtIdentity);
            typefaceManager.setTextViewTypeface(txtContent);
            typefaceManager.setTextViewTypeface(txtNumber);

            // Only the first message is shown: its nickname, its user type turned into text by
            // getStringFromType2, and its avatar.
            ChatSystemMessage csm = sysMsgList.get(0);
            txtNickname.setText(csm.getNickname());
            txtIdentity.setText(AppUser.getStringFromType2(csm.getUserType()));
            txtContent.setText(csm.getNickname() + "请求添加您为好友");

            imageLoader.displayImage(csm.getAvatar(), imgPic, optionsPortrait);

            // The click opens MailNewFriendActivity, deletes all messages in sysMsgList, removes
            // the notice, shows the first pinned row again and posts 0 with tag
            // onBreakMailNewFriendActivity.
            friendMessageViewOne.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), MailNewFriendActivity.class));

                    SystemMessageManager systemMessageManager = new SystemMessageManager();
                    systemMessageManager.removeSystemMessage(getActivity(), sysMsgList);

                    // Assumes the notice sits at index 0. Removing it shifts the hidden "new
                    // friends" row back to index 0, which the next line shows again.
                    headerView.removeViewAt(0);
                    friendMessageViewOne = null;

                    headerView.getChildAt(0).setVisibility(View.VISIBLE);

                    EventBus.getDefault().post(0, "onBreakMailNewFriendActivity");
                }
            });


            // The first pinned row is hidden and the notice is inserted above it, so the notice
            // takes its place. For example, a header with 8 children (4 rows plus 4 dividers)
            // grows to 9.
            headerView.getChildAt(0).setVisibility(View.GONE);
            headerView.addView(friendMessageViewOne, 0);

        } else {

            // The multi-request view is inflated and inserted only when absent. On later calls
            // just the count and avatars are refreshed.
            if (friendMessageViewMore == null) {

                friendMessageViewMore = View.inflate(getActivity(), R.layout.item_chat_new_friends_message, null);
                friendMessageViewMore.setTag(-11l);

                // A single-request notice is removed before the multi-request one takes index 0.
                if (friendMessageViewOne != null) {
                    headerView.removeView(friendMessageViewOne);
                    friendMessageViewOne = null;
                }

                headerView.getChildAt(0).setVisibility(View.GONE);
                headerView.addView(friendMessageViewMore, 0);

            }

            LinearLayout llPicContainer = (LinearLayout) friendMessageViewMore.findViewById(R.id.ll_icnfm_picContainer);
            TextView txtMsgNumber = (TextView) friendMessageViewMore.findViewById(R.id.txt_icnfm_msgNumber);

            typefaceManager.setTextViewTypeface(txtMsgNumber);
            txtMsgNumber.setText("" + sysMsgList.size());
            // Old avatars are cleared so that repeated calls do not stack duplicates.
            llPicContainer.removeAllViews();

            int size = sysMsgList.size();
            for (int i = 0; i < size; i++) {

                ImageView imageView = new ImageView(getActivity());
                // Each avatar is 40dp square with a 10px right margin; one ImageView is added per
                // message.
                int picSize = ADKDisplayUtil.dip2px(getActivity(), 40);
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(picSize, picSize);
                linearParams.setMargins(0, 0, 10, 0);
                imageView.setLayoutParams(linearParams);
                llPicContainer.addView(imageView);

                imageLoader.displayImage(sysMsgList.get(i).getAvatar(), imageView, optionsPortrait);
                // Every avatar shares the same listener, so tapping any of them clears all pending
                // messages.
                imageView.setOnClickListener(imgAddFriendClick);
            }
        }
    }

    ;

    /**
     * Does the same as the single-notice click handler, but for the multi-request view: it removes
     * index 0 and resets friendMessageViewMore.
     */
    private View.OnClickListener imgAddFriendClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            startActivity(new Intent(getActivity(), MailNewFriendActivity.class));

            SystemMessageManager systemMessageManager = new SystemMessageManager();
            systemMessageManager.removeSystemMessage(getActivity(), sysMsgList);

            headerView.removeViewAt(0);
            friendMessageViewMore = null;
            headerView.getChildAt(0).setVisibility(View.VISIBLE);


            EventBus.getDefault().post(0, "onBreakMailNewFriendActivity");
        }
    };

    /**
     * The layout gets AbsListView layout params because it is used as a ListView header. Each
     * pinned entry adds one row and one divider, so 4 entries give 8 children and the -1 row lands
     * at index 0.
     */
    private LinearLayout createListViewHeader() {

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));


        for (final AppUser appUser : pinnedList) {
            View child = View.inflate(getActivity(), R.layout.item_sortlist_contact, null);
            // Each row is tagged with the uid of its entry.
            child.setTag(appUser.getUid());

            ImageView imgPortrait = (ImageView) child.findViewById(R.id.img_isc_portrait);
            TextView txtName = (TextView) child.findViewById(R.id.txt_isc_name);

            txtName.setText(appUser.getNickname());
            imageLoader.displayImage("drawable://" + appUser.drawableResource, imgPortrait);

            typefaceManager.setTextViewTypeface(txtName);

            child.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The uid is cast to int for the switch. Cases -4 and -5 start their
                    // activities only if such uids appear in pinnedList.
                    switch ((int) appUser.getUid()) {

                        // 新的好友
                        case -1:
                            startActivity(new Intent(getActivity(), MailNewFriendActivity.class));
                            break;

                        // 群聊
                        case -2:
                            startActivity(new Intent(getActivity(), GroupListActivity.class));
                            break;

                        // 装修号
                        case -3:
                            startActivity(new Intent(getContext(), PublicNumberActivity.class));
                            break;

                        // 手机联系人
                        case -4:
                            startActivity(new Intent(getContext(), ContactsPhoneActivity.class));
                            break;

                        // 企业联系人
                        case -5:
                            startActivity(new Intent(getContext(), ContactsCompanyActivity.class));
                            break;

                        // 装修人脉
                        case -6:
                            startActivity(new Intent(getContext(), MailConnectionsActivity.class));
                            break;

                        default:
                            break;
                    }
                }
            });
            linearLayout.addView(child);

            // A 0.5dp-high divider follows every row, the last one included.
            View view = new View(getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ADKDisplayUtil.dip2px(getActivity(), 0.5f));
            view.setLayoutParams(layoutParams);
            linearLayout.addView(view);

        }

        return linearLayout;
    }

    /**
     * Wires the letter side bar, the item click handler and the search box, then adds headerView
     * to the list.
     */
    private void initSortViews(View view) {

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator4AppUser();

        sideBar = (SideBar) view.findViewById(R.id.sidrbar);
        dialog = (TextView) view.findViewById(R.id.dialog);
        // While a letter is touched, the side bar shows it in this TextView.
        sideBar.setTextView(dialog);

        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // The adapter is null until the first successful fetch, so touches before then are
                // ignored.
                if (adapter == null)
                    return;
                //该字母首次出现的位置
                int position = adapter.getPositionForSection(s.charAt(0));
                if (position != -1) {
                    // The section position counts only adapter items, so the header count is added
                    // to reach the right row in the ListView.
                    listView.setSelection(position + listView.getHeaderViewsCount());//有头header
                }

            }
        });

        listView = (ListView) view.findViewById(R.id.country_lvcountry);
        listView.addHeaderView(headerView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //这里要利用adapter.getItem(position)来获取当前position所对应的对象
                AppUser appUser = (AppUser) adapter.getItem(position - 1); //因为有头header

                // Entries whose nickname equals the literal "a~b~c" do not respond to clicks;
                // filterData also skips them when a query is given.
                if (appUser.getNickname().equals("a~b~c"))
                    return;

                // UserManager picks the target activity from the user type. The uid is passed as a
                // string extra and the nickname as the title.
                Class<?> jumpUserInfoClass = UserManager.jumpUserInfo(appUser.getType());
                Intent intent = new Intent(getActivity(), jumpUserInfoClass);
                intent.putExtra("String_id", appUser.getUid() + "");
                intent.putExtra("String_title", appUser.getNickname());
                startActivity(intent);
            }
        });

        mClearEditText = (ClearEditText) view.findViewById(R.id.filter_edit);
        typefaceManager.setTextViewTypeface(mClearEditText);

        //根据输入框输入值的改变来过滤搜索
        mClearEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(TAG, " ------>   onTextChanged().... ");
                //当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * POSTs the uid read from settings. On return code 1 the parsed users are appended to
     * appUsers, given sort letters, sorted and shown through a new adapter, and the friend-request
     * notices are refreshed.
     */
    private void getDataFromServer() {

        Map<String, String> params = new HashMap<String, String>();

        params.put("uid", UserManager.getUserID(mSetting) + "");

        final NetworkEngine instance = NetworkEngine.getInstance(getActivity(), NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=getFriends", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String str) {

                // Any return code other than 1 only logs, so after a refresh the list stays
                // cleared.
                int returnCode = getReturnCode(str);

                switch (returnCode) {

                    case 1:

                        List<AppUser> userList = parserList(str, AppUser.class);
                        // A null or empty parse result adds nothing, but the sort and the adapter
                        // rebuild still run.
                        if (userList != null && userList.size() > 0) {
                            appUsers.addAll(userList);
                        }

                        // Sort letters are set before sorting and before the adapter is built from
                        // the list.
                        appUsers = upperCaseLetter(appUsers);
                        Collections.sort(appUsers, pinyinComparator);
                        adapter = new SortAdapter(getActivity(), appUsers);
                        listView.setAdapter(adapter);

                        // Notices are reloaded after every successful fetch.
                        onReceiveNewFriendMessage();
                        break;

                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }

                // Both callbacks close the dialog and stop both indicators; otherwise the spinner
                // would remain visible.
                CustomDialog.closeProgressDialog();

                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setLoading(false);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                CustomDialog.closeProgressDialog();

                mSwipeLayout.setRefreshing(false);
                mSwipeLayout.setLoading(false);
            }
        });

    }

    /**
     * 将联系人列表转换为带排序字母的 SortModel 列表
     */
    protected List<SortModel> filledData(List<PhoneContact> date) {
        // Builds one SortModel per contact. Its letter is the upper-cased first pinyin character
        // when that is A to Z, otherwise "#". For example, a name whose pinyin starts with "li"
        // gets "L".
        List<SortModel> mSortList = new ArrayList<SortModel>();

        for (int i = 0; i < date.size(); i++) {
            SortModel sortModel = new SortModel();
            sortModel.setName(date.get(i).getName());
            //汉字转换成拼音
            String pinyin = characterParser.getSelling(date.get(i).getName());
            String sortString = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }

            mSortList.add(sortModel);
        }
        return mSortList;

    }

    /**
     * 为User实体类的提供排序字段，例如sortLetters字段
     */
    protected List<AppUser> upperCaseLetter(List<AppUser> date) {
        // Updates each AppUser in place and returns a new list holding the same objects in the
        // same order.
        List<AppUser> sortList = new ArrayList<AppUser>();

        for (int i = 0; i < date.size(); i++) {
            AppUser appUser = date.get(i);

            //汉字转换成拼音
            String pinyin = characterParser.getSelling(appUser.getNickname());
            // An empty pinyin string falls back to "#" instead of calling substring on it.
            String sortString = TextUtils.isEmpty(pinyin) ? "#" : pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                appUser.setSortLetters(sortString.toUpperCase());
            } else {
                appUser.setSortLetters("#");
            }

            sortList.add(appUser);
        }
        return sortList;

    }

    /**
     * 将字符串数组转换为带排序字母的 SortModel 列表
     */
    protected List<SortModel> filledData(String[] array) {
        // Builds one SortModel per array entry, using the same letter rule as the contact
        // overload.
        List<SortModel> mSortList = new ArrayList<SortModel>();

        for (int i = 0; i < array.length; i++) {
            SortModel sortModel = new SortModel();
            sortModel.setName(array[i]);
            //汉字转换成拼音
            String pinyin = characterParser.getSelling(array[i]);
            String sortString = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }

            mSortList.add(sortModel);
        }
        return mSortList;

    }


    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    protected void filterData(String filterStr) {
        // Rebuilds the adapter on every call; the source list itself is filtered but not copied
        // when the query is empty.
        List<AppUser> filterDateList = new ArrayList<AppUser>();

        // An empty query uses appUsers itself, so the sort that follows also reorders the source
        // list.
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList = this.appUsers;
        } else {

            filterDateList.clear();
            for (AppUser user : this.appUsers) {

                if (user.getNickname().equals("a~b~c"))
                    continue;

                String name = user.getNickname();
                // A user matches when the nickname contains the query or the nickname's pinyin
                // starts with it. Both checks are case-sensitive. For example, "zh" matches a name
                // whose pinyin begins with "zh".
                if (name.indexOf(filterStr.toString()) != -1 ||
                        characterParser.getSelling(name).startsWith(filterStr.toString())) {
                    filterDateList.add(user);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filterDateList, pinyinComparator);

        Log.e(TAG, "filterDateList >>> " + filterDateList.size() + "...." + filterDateList.toString());

        // A new adapter on the filtered list replaces the old one, and the side bar then searches
        // that filtered adapter.
        adapter = new SortAdapter(getActivity(), filterDateList);
        listView.setAdapter(adapter);

    }

    /**
     * Receives the deleted friend's uid as a decimal string; parseLong throws
     * NumberFormatException if it is not numeric.
     */
    @Subscriber(tag = "onDeleteFriendSuccess")
    private void onDeleteFriendSuccess(String uid) {

        long uuid = Long.parseLong(uid);
        // Stays -1 unless a user with that uid is found; the loop stops at the first match.
        int deleteIndex = -1;
        for (int i = 0; i < this.appUsers.size(); i++) {
            AppUser user = appUsers.get(i);
            if (user.getUid() == uuid) {
                deleteIndex = i;
                break;
            }
        }

        Log.e(TAG, "onDeleteFriendSuccess..... deleteIndex = " + deleteIndex);

        // A uid that is not in the list raises a RuntimeException instead of being ignored.
        if (deleteIndex == -1)
            throw new RuntimeException("删除好友的uid有误，没有发现符合条件的uid");

        // The user is removed from the source list and the list is shown through a new adapter.
        appUsers.remove(deleteIndex);
        adapter = new SortAdapter(getActivity(), appUsers);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

    }

    /**
     * Adds the accepted friend only if no user with the same uid is already listed; for a
     * duplicate the list and adapter stay unchanged.
     */
    @Subscriber(tag = "onAgreeFriend")
    private void onAgreeFriend(AppUser u) {
        boolean isExist = false;

        for (int i = 0; i < appUsers.size(); i++) {
            AppUser user = appUsers.get(i);
            if (user.getUid() == u.getUid()) {
                isExist = true;
            }
        }

        if (!isExist) {
            appUsers.add(u);

            // Letters are recomputed for the whole list, the new friend included, before sorting
            // and rebuilding the adapter.
            appUsers = upperCaseLetter(appUsers);
            // 根据a-z进行排序源数据
            Collections.sort(appUsers, pinyinComparator);

            // 用新的列表重建适配器
            adapter = new SortAdapter(getActivity(), appUsers);
            listView.setAdapter(adapter);
        }
    }
}
