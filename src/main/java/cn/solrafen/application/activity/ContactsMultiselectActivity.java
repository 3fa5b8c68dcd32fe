/*
 * Loads the current user's friends, shows them in a list grouped under pinned letter headers with
 * a checkbox on each contact, and starts a chat with the contacts the user picks. bodymethod calls
 * getDataFromServer. That method sorts the friends, inserts a header row at each change of initial
 * through addLetterInList, and passes the result to MyAdapter, whose update() creates one false
 * flag per row. A tap on a row flips the flag at that index, and the confirm button collects every
 * flagged row. One pick opens a private chat; two or more go through createGroup, which posts the
 * group, stores it locally, starts syncGroup and opens the group chat. The flag list and the
 * adapter's row list are both read by position, so they must keep the same length and order.
 */
package cn.solrafen.application.activity;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.base.SortListBaseActivity;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.ChatGroup;
import cn.solrafen.application.http.BaseAsyncTask;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.rongim.db.ChatGroupHelper;
import cn.solrafen.application.ui.PinnedSectionListView;
import cn.solrafen.application.utils.ToastUtil;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Group;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: ContactsMultiselectActivity
 * @Description: 通讯录 联系人
 */
public class ContactsMultiselectActivity extends SortListBaseActivity {

    /**
     * Filled by ViewUtils.inject(this) in setShowContentView, so it stays null until that call has
     * run.
     */
    @ViewInject(R.id.lv_afm_listView)
    private ListView listView;

    /**
     * Created in initView. The confirm listener and the load callback both reach the list data
     * only through this adapter.
     */
    private MyAdapter adapter;

    /**
     * Holds only real contacts, with no header rows. Each successful load appends to it and
     * re-sorts the whole list.
     */
    private List<AppUser> dataList = new ArrayList<>();


    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_friend_multiselect);
        // Injection looks up views inside the layout set on the line above, so the order of these
        // two lines matters.
        ViewUtils.inject(this);
        initTAG("FriendMultiselectActivity");
    }


    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("选择联系人");
        ((TextView) findViewById(R.id.txt_head_right)).setText("确定");
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row list and the flag list share indices, and header rows also have flags.
                // Taps on headers return early, so their flags stay false and only contacts end up
                // in paramList.
                List<Boolean> booList = adapter.getBooList();
                List<AppUser> list = adapter.getList();
                List<AppUser> paramList = new ArrayList<>();
                for (int i = 0; i < booList.size(); i++) {
                    if (booList.get(i)) {
                        AppUser appUser = list.get(i);
                        paramList.add(appUser);
                    }
                }

                // With no rows loaded yet, both lists are empty and the loop adds nothing, so this
                // branch shows the toast.
                if (paramList.size() == 0) {
                    ToastUtil.showShort(mContext, "请选择群组人员");
                } else if (paramList.size() == 1) {
                    // The cached ConversationType is 1 for a private chat and 2 for a group chat,
                    // set before the group chat opens in createGroup.
                    MyApp.getInstance().setCache("ConversationType", 1);
                    RongIM.getInstance().startPrivateChat(mContext, "" + paramList.get(0).getUid(), "聊天详情");
                    finish();
                } else {
                    // Reached only with two or more selected contacts, so createGroup always gets
                    // a non-empty list.
                    createGroup(paramList);
                }
            }
        });
    }


    @Override
    protected void initView() {
        initSingle();

        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        // 多选人员
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows ignore taps, which keeps their flags false and keeps them out of the
                // selection.
                if (adapter.isItemViewTypePinned(adapter.getItemViewType(position))) {
                    return;
                }
                List<Boolean> booList = adapter.getBooList();
                // Removing the flag and inserting its negation at the same index flips it without
                // changing the list's size. For example, tapping position 1 turns
                // [false,false,true] into [false,true,true].
                Boolean boo = booList.remove(position);
                booList.add(position, !boo);
                adapter.notifyDataSetChanged();
            }
        });

    }


    @Override
    protected void bodymethod() {
        getDataFromServer();
    }


    /**
     * 创建群组
     */
    private void createGroup(List<AppUser> paramList) {
        StringBuffer uidBuffer = new StringBuffer();
        for (int i = 0; i < paramList.size(); i++) {
            uidBuffer.append(paramList.get(i).getUid()).append(",");
        }

        // The group name starts with the current user's nickname, followed by each selected
        // nickname, e.g. "Me,Ann,Bo". The current user appears only as creator, not in userIds.
        StringBuffer nameBuffer = new StringBuffer();
        nameBuffer.append(UserManager.getUserNickname(mSetting));
        for (int i = 0; i < paramList.size(); i++) {
            nameBuffer.append(",").append(paramList.get(i).getNickname());
        }

        // The dialog is closed in both callbacks below.
        CustomDialog.showProgressDialog(mContext, "创建群组中...");
        Map<String, String> params = new HashMap<>();
        params.put("creator", "" + UserManager.getUserID(mSetting));
        params.put("userIds", uidBuffer.toString().substring(0, uidBuffer.toString().length() - 1));
        params.put("groupName", nameBuffer.toString());

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        String requestUrl = "http://appserver.example/?method=groupCreate";
        instance.getData4VolleyPost(requestUrl, params, new INetMethod.ICallback() {

            @Override
            public void onSuccess(String jsonStr) {
                // Only return code 1 is treated as success; any other code is logged.
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        try {
                            String group = new JSONObject(jsonStr).getString("group");
                            ChatGroup chatGroup = JSON.parseObject(group, ChatGroup.class);

                            // 群组
                            ArrayList<Group> groups = new ArrayList<>();
                            try {
                                // A database failure is only printed, and the code still goes on
                                // to sync and open the chat.
                                DbUtils db = DbUtils.create(mContext);
                                ChatGroupHelper helper = new ChatGroupHelper(db);
                                // 插入群
                                helper.insertItem(chatGroup);
                                // 查总群
                                List<ChatGroup> findAll = helper.findAll();
                                // 转化群
                                for (ChatGroup cg : findAll) {
                                    // Every stored group, not just the new one, is converted to a
                                    // Rong Group with its id, name and avatar URI.
                                    groups.add(new Group("" + cg.getId(), cg.getName(), Uri.parse(cg.getAvatar())));
                                }
                            } catch (DbException e) {
                                e.printStackTrace();
                            }

                            // 同步群
                            syncGroup();

                            // 进入聊天
                            MyApp.getInstance().setCache("ConversationType", 2);
                            RongIM.getInstance().startGroupChat(mContext, "" + chatGroup.getId(), chatGroup.getName());
                            finish();
                        } catch (JSONException e) {
                            // A missing or malformed "group" field skips the chat and finish(),
                            // but the toast and dialog closing below still run.
                            e.printStackTrace();
                        }

                        break;

                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                // This runs after the switch, so the server's message is shown and the dialog
                // closed for every return code.
                ToastUtil.showShort(mContext, getReturnInfo(jsonStr));
                CustomDialog.closeProgressDialog();
            }


            @Override
            public void onError(Exception e) {
                // A network failure only closes the dialog; the user sees no message.
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });
    }


    /**
     * 同步群组
     */
    private void syncGroup() {

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("uid", "" + UserManager.getUserID(mSetting));

        // The request parameters go into the constructor, and the target URL is passed to
        // execute() below.
        BaseAsyncTask baseAsyncTask = new BaseAsyncTask(mContext, requestParams, "", true) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                Log.v(ContactsMultiselectActivity.this.TAG, "请求用户信息 json >> " + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The result is only logged; success or failure does not change the screen.
                    if (jsonObject.getInt("ReturnCode") == 1) {
                        Log.v(ContactsMultiselectActivity.this.TAG, "!!!!!!..群同步成功..!!!!!!");
                    } else {
                        Log.v(ContactsMultiselectActivity.this.TAG, "!!!!!!..群同步失败..!!!!!!");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        baseAsyncTask.execute(new String[]{"http://appserver.example/?method=groupSync"});
    }


    /**
     * listview
     */
    private class MyAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {

        /**
         * The display rows, including header rows. This is null until the first successful load,
         * which is why getCount returns 0 until then.
         */
        private List<AppUser> list;

        /**
         * Holds one flag per entry of list, header rows included, at the same index.
         */
        private List<Boolean> booList = new ArrayList<>();


        public void setList(List<AppUser> list) {
            this.list = list;
        }


        public List<Boolean> getBooList() {
            return booList;
        }


        public void setBooList(List<Boolean> booList) {
            this.booList = booList;
        }


        public List<AppUser> getList() {
            return list;
        }


        /* 更新 */
        public void update() {
            // Rebuilds every flag as false, so each reload clears the current selection. It must
            // run after setList so the flag count matches the new row count.
            booList.clear();
            for (int i = 0; i < list.size(); i++) {
                booList.add(false);
            }
            adapter.notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }


        @Override
        public Object getItem(int position) {
            return null;
        }


        @Override
        public long getItemId(int position) {
            return 0;
        }


        /**
         * Type 0 is a header and type 1 is a contact. The list recycles views only within one
         * type, so a convertView's tag always matches the holder expected in the switch below.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            ViewHolderPinned holderPinned = null;
            int itemViewType = getItemViewType(position);// 根据位置决定创建什么类型的view

            switch (itemViewType) {
                case 0:// 容器 pinned
                    if (convertView == null) {
                        convertView = View.inflate(mContext, R.layout.item_sortlist_pinned_letter, null);
                        holderPinned = new ViewHolderPinned();
                        ViewUtils.inject(holderPinned, convertView);
                        convertView.setTag(holderPinned);
                    } else {
                        holderPinned = (ViewHolderPinned) convertView.getTag();
                    }

                    break;
                case 1:
                    if (convertView == null) {
                        convertView = View.inflate(mContext, R.layout.item_multiselect_contact, null);
                        holder = new ViewHolder();
                        ViewUtils.inject(holder, convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    break;
            }

            // Header rows show only their sort letter. Contact rows use the nickname, the avatar
            // and the selection flag at the same position.
            AppUser appUser = list.get(position);

            switch (itemViewType) {
                case 0:// 容器

                    holderPinned.txtLetter.setText(appUser.getSortLetters());

                    break;
                case 1:
                    TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
                    typefaceManager.setTextViewTypeface(holder.txtName);

                    holder.txtName.setText(appUser.getNickname());
                    imageLoader.displayImage(appUser.getAvatar(), holder.imgPortrait, optionsPortrait);// 显示头像

                    if (booList.get(position)) {
                        holder.imgCheckbox.setImageResource(R.drawable.ic_select);
                    } else {
                        holder.imgCheckbox.setImageResource(R.drawable.ic_unselect);
                    }

                    break;
            }

            return convertView;
        }


        @Override
        public int getItemViewType(int position) {// 根据位置决定创建什么类型的view
            // Header rows are recognised only by the marker nickname "a~b~c" set in
            // addLetterInList, so a contact with exactly that nickname would render as a header.
            // Positions past the end of the list count as contacts.
            if (position < list.size()) {
                AppUser appUser = list.get(position);
                if (appUser.getNickname().equals("a~b~c")) {
                    // 导航栏（容器）
                    return 0;
                } else {
                    // 内容
                    return 1;
                }
            } else {
                return 1;
            }
        }


        @Override
        public boolean isItemViewTypePinned(int viewType) {// 判断当前类型是不是容器
            return viewType == 0;
        }


        /**
         * Expects input already sorted so that equal initials are adjacent, and inserts a header
         * row each time the initial differs from the previous one. For example, initials A, A, B
         * give [header A, A1, A2, header B, B1].
         */
        private List<AppUser> addLetterInList(List<AppUser> sourceDateList) {
            // 返回的集合
            List<AppUser> newList = new ArrayList<>();

            String preSortLetter = "";// 前一个元素的拼音首字母
            for (AppUser sm : sourceDateList) {
                String sortLetters = sm.getSortLetters();// 当前元素的拼音首字母
                if (!sortLetters.equals(preSortLetter)) {// 增多一个容器
                    newList.add(new AppUser("a~b~c", sortLetters));// 容器
                    newList.add(sm);// 联系人
                    preSortLetter = sortLetters;
                } else {// 不需要增多容器
                    newList.add(sm);// 联系人
                }
            }
            return newList;
        }


        class ViewHolderPinned {

            @ViewInject(R.id.txt_isl_letter)
            TextView txtLetter;

        }


        class ViewHolder {

            @ViewInject(R.id.img_imc_portrait)
            ImageView imgPortrait;
            @ViewInject(R.id.txt_imc_name)
            TextView txtName;
            @ViewInject(R.id.img_imc_checkbox)
            ImageView imgCheckbox;

        }

    }


    /**
     * 从服务器获取数据
     */
    private void getDataFromServer() {
        // The dialog is closed in both callbacks.
        CustomDialog.showProgressDialog(mContext);

        Map<String, String> params = new HashMap<>();
        params.put("uid", "" + UserManager.getUserID(mSetting));

        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        String requestUrl = "http://appserver.example/?method=getFriends";
        instance.getData4VolleyPost(requestUrl, params, new INetMethod.ICallback() {

            @Override
            public void onSuccess(String jsonStr) {
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        // An empty or unparsable list leaves the adapter and the current selection
                        // untouched.
                        List<AppUser> parserList = parserList(jsonStr, AppUser.class, "dataList");
                        if (parserList != null && parserList.size() > 0) {
                            parserList = upperCaseLetter(parserList);
                            dataList.addAll(parserList);
                            // Sorting has to happen before addLetterInList, because that method
                            // only groups adjacent equal initials.
                            Collections.sort(dataList, pinyinComparator);// 按照拼音首字母排序
                            List<AppUser> list = adapter.addLetterInList(dataList);
                            // setList comes before update so that update sizes the flags to the
                            // new rows.
                            adapter.setList(list);
                            adapter.update();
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
                // A failed load leaves the list as it was; only the dialog is closed.
                CustomDialog.closeProgressDialog();
            }
        });
    }

}
