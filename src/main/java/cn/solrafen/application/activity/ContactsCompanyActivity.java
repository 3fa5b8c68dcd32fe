/*
 * Shows the user's decoration companies in a list with sections: one section for companies already
 * added and one for companies entered for the user, each led by a pinned title row. The server
 * reply fills dataList, a raw list mixing section title Strings with Company objects, and the
 * adapter picks the row layout by checking each element's class. Typing in the filter box builds a
 * new adapter over only the companies whose nickname contains the text, so the titles drop out;
 * clearing the box puts back an adapter over the full dataList. Tapping a company opens its detail
 * screen, and the header button opens company search.
 */
package cn.solrafen.application.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.Company;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.ui.PinnedSectionListView;
import cn.solrafen.application.ui.sortlist.ClearEditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * - 装修公司通讯录
 */
@Deprecated
public class ContactsCompanyActivity extends BaseActivity {

    /**
     * Injected by ViewUtils, then assigned again from the same id in initSortViews.
     */
    @ViewInject(R.id.country_lvcountry)
    private ListView listView;
    private MyAdapter adapter;
    private ClearEditText mClearEditText;

    /**
     * Raw list holding title Strings and Company entries in display order. The adapter's view type
     * and the click handling both depend on each element's class.
     */
    private List dataList = new ArrayList();

    private List<Company> friendDataList = new ArrayList<>();
    private List<Company> inputMeDataList = new ArrayList<>();

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_contacts_company);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("装修公司");
        ((ImageView) findViewById(R.id.img_head_right)).setImageResource(R.drawable.icon_add_c);
        findViewById(R.id.img_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the search screen; this list is not refreshed on return.
                startActivity(new Intent(mContext, SearchCompanyActivity.class));
            }
        });
    }

    @Override
    protected void initView() {
        // initSortViews has to run first because it assigns mClearEditText.
        initSortViews();
        typefaceManager.setTextViewTypeface(mClearEditText);
    }

    @Override
    protected void bodymethod() {
        getDataFromServer();
    }


    /**
     * 初始化搜索/排序View
     */
    private void initSortViews() {
        listView = (ListView) findViewById(R.id.country_lvcountry);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to whichever adapter is set at the moment, either the full
                // list or a filtered one.
                Object item = adapter.getItem(position);
                // 分组标题不是公司条目
                if (!(item instanceof Company)) {
                    return;
                }
                Company company = (Company) item;
                // An entry whose nickname is the literal a~b~c opens nothing. Any other company
                // opens the detail screen with its uid as a string and its nickname as the title.
                if (!company.getNickname().equals("a~b~c")) {
                    Intent itnt = new Intent(mContext, UserInfoDesignerActivity.class);
                    itnt.putExtra("String_id", company.getUid()+"");
                    itnt.putExtra("String_title", company.getNickname());
                    startActivity(itnt);
                }
            }
        });

        // Wraps dataList itself, not a copy, so items appended after the fetch appear once
        // notifyDataSetChanged is called.
        adapter = new MyAdapter(dataList);
        listView.setAdapter(adapter);

        mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
        /**
         * 根据输入框输入值的改变来过滤搜索
         */
        mClearEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.e(TAG, " ------>   onTextChanged().... ");
                // Every text change rebuilds and resets the adapter.
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // 监听文本删除
        mClearEditText.setOnTextClearListener(new ClearEditText.OnTextClearListener() {
            @Override
            public void onTextClear() {
                // Has the same effect as filterData with empty input: the full sectioned list
                // comes back.
                adapter = new MyAdapter(dataList);
                listView.setAdapter(adapter);
            }
        });
    }


    /**
     * 获取数据
     */
    private void getDataFromServer() {
        CustomDialog.showProgressDialog(mContext);
        Map<String, String> params = new HashMap<>();
        params.put("uid", UserManager.getUserID(mSetting) + "");
        NetworkEngine netEngine = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        netEngine.getData4VolleyPost("http://appserver.example/?method=getCompanyList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                Log.e(TAG, "jsonStr >>> " + jsonStr);
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:

                        // Two arrays are parsed from separate keys. Each non-empty one is preceded
                        // by its title string, and an empty or missing one adds neither title nor
                        // rows. For example, 2 friends and 0 companies give 3 items: one title and
                        // two companies.
                        List<Company> companyList = parserList(jsonStr, Company.class, "friendList");  // 解析列表
                        List<Company> companyList2 = parserList(jsonStr, Company.class, "companyList");
                        if (companyList != null && companyList.size() > 0) {
                            dataList.add("已添加的装修公司");
                            dataList.addAll(companyList);
                        }
                        if (companyList2 != null && companyList2.size() > 0) {
                            dataList.add("录入我的装修公司");
                            dataList.addAll(companyList2);
                        }
                        // Called even when nothing was added.
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });
    }


    /**
     * 输入非空时只显示公司条目
     *
     * @param filterStr 筛选字符
     */
    private void filterData(String filterStr) {
        List<Company> filterDateList = new ArrayList<>();
        // For non-empty input, a case-sensitive substring match on the nickname keeps only Company
        // entries, so filtered results have no pinned title rows.
        if (!TextUtils.isEmpty(filterStr)) {
            filterDateList.clear();
            for (Object obj : dataList) {
                if (obj instanceof Company) {
                    Company company = (Company) obj;
                    if (company.getNickname().contains(filterStr)) {
                        filterDateList.add(company);
                    }
                }
            }
            Log.e(TAG, "filterDateList >>> " + filterDateList.size() + "...." + filterDateList.toString());
            // A new adapter is set instead of the list being updated, which also resets the scroll
            // position.
            adapter = new MyAdapter(filterDateList);
            listView.setAdapter(adapter);
        } else {
            adapter = new MyAdapter(dataList);
            listView.setAdapter(adapter);
        }
    }


    private class MyAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        /**
         * The initial value is replaced in the constructor; the adapter keeps a reference to the
         * list it is given.
         */
        private List adapterList = new ArrayList();

        public MyAdapter(List adapterList) {
            this.adapterList = adapterList;
        }

        @Override
        public int getCount() {
            return adapterList.size();
        }

        @Override
        public Object getItem(int position) {
            return adapterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            ViewHolderPinned holderPinned = null;
            // Type 0 is a title row and type 1 is a company. ListView recycles views per type, so
            // a convertView passed in already has the matching holder tag.
            int itemType = getItemViewType(position);
            switch (itemType) {
                case 0:     //   txt   type=0
                    if (convertView == null) {
                        view = View.inflate(mContext, R.layout.item_sortlist_pinned_txt, null);
                        holderPinned = new ViewHolderPinned();
                        ViewUtils.inject(holderPinned, view);
                        view.setTag(holderPinned);

                        typefaceManager.setTextViewTypeface(holderPinned.txtLetter);
                    } else {
                        view = convertView;
                        holderPinned = (ViewHolderPinned) view.getTag();
                    }
                    break;
                case 1:     //   item type=1
                    if (convertView == null) {
                        view = View.inflate(mContext, R.layout.item_sortlist_contact, null);
                        holder = new ViewHolder();
                        ViewUtils.inject(holder, view);
                        view.setTag(holder);

                        typefaceManager.setTextViewTypeface(holder.txtAlreadyAdd);
                        typefaceManager.setTextViewTypeface(holder.txtName);
                        typefaceManager.setTextViewTypeface(holder.txtNickname);
                    } else {
                        view = convertView;
                        holder = (ViewHolder) view.getTag();
                    }
                    break;
            }


            switch (itemType) {
                case 0:
                    String pinnedStr = (String) adapterList.get(position);
                    holderPinned.txtLetter.setText(pinnedStr);
                    break;

                case 1:
                    Company company = (Company) adapterList.get(position);
                    // The fonts for name and added-label are applied again on every bind, on top
                    // of the ones set when the view was created.
                    TypefaceManager typefaceManager = TypefaceManager.getInstance(mContext);
                    typefaceManager.setTextViewTypeface(holder.txtName);
                    typefaceManager.setTextViewTypeface(holder.txtAlreadyAdd);

                    holder.txtName.setText(company.getNickname());
                    // The avatar is loaded with optionsPortrait; this row keeps no URL tag for
                    // checking late results.
                    imageLoader.displayImage(company.getAvatar(), holder.imgPortrait, optionsPortrait);

                    break;
            }
            return view;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // Only title rows, type 0, stay pinned at the top while scrolling.
            return viewType == 0;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = adapterList.get(position);
            // Any element that is not a Company, in practice the title Strings, gets type 0, and
            // getView casts those to String.
            if (obj instanceof Company) {       // 返回item的Type（从0开始，不能越过）
                return 1;
            } else {
                return 0;
            }
        }

        /**
         * 返回view Type 的总数量
         */
        @Override
        public int getViewTypeCount() {
            // Must cover both types 0 and 1, because ListView requires every type value to be
            // below this count.
            return 2;
        }


        class ViewHolderPinned {
            @ViewInject(R.id.txt_isl_letter)
            TextView txtLetter;
        }

        class ViewHolder {
            // 头像部分
            @ViewInject(R.id.img_isc_portrait)
            ImageView imgPortrait;
            @ViewInject(R.id.txt_isc_name)
            TextView txtName;
            @ViewInject(R.id.txt_isc_nickname)
            TextView txtNickname;

            // 添加部分
            @ViewInject(R.id.txt_isc_add)
            TextView txtAdd;
            @ViewInject(R.id.txt_isc_alreadyAdd)
            TextView txtAlreadyAdd;

        }
    }
}
