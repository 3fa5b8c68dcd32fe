/*
 * Lists the chat groups of the signed-in user. bodymethod requests them from the server with the
 * user id, parses the reply's "dataList" into ChatGroup objects, appends them to dataList and
 * refreshes the adapter. Tapping a row stores 2 under "ConversationType" in MyApp's cache, which
 * ConversationActivity reads for its header icon, then opens a Rong group chat by the group's id.
 * The adapter tags each avatar view with its address, so a late image load lands only on the row
 * that still shows that group. An EventBus subscriber tagged "onChangeGroupPicSuccess" swaps a
 * group's avatar in place.
 */
package cn.solrafen.application.activity.chat;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.ChatGroup;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.Subscriber;

public class GroupListActivity extends BaseActivity {

    @ViewInject(R.id.lv_gl_listView)
    private ListView listView;

    private MyAdapter adapter;
    /**
     * Shared by the adapter, the click handler and the subscriber. Server results are only
     * appended to it, never cleared.
     */
    private List<ChatGroup> dataList = new ArrayList<ChatGroup>();

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_group_list);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);
        ((TextView) findViewById(R.id.txt_head_middle)).setText("群聊");
    }

    @Override
    protected void initView() {
        adapter = new MyAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatGroup chatGroup = dataList.get(position);
                // Any value other than 1 makes ConversationActivity show the multi-member icon.
                MyApp.getInstance().setCache("ConversationType",2);
                // The numeric id becomes the target id string by concatenation; the title is
                // always "群聊".
                RongIM.getInstance().startGroupChat(mContext,chatGroup.getId()+"","群聊");
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });
    }

    @Override
    protected void bodymethod() {
        getGroupListFromServer();
    }

    /**
     * 获取RongIM连接状态并提示
     */
    private void getRongIMConnStat() {
        // Each of the five handled states maps to its own toast; any other status shows nothing.
        RongIMClient.ConnectionStatusListener.ConnectionStatus status = RongIMClient.getInstance().getCurrentConnectionStatus();
        switch (status) {
            case CONNECTED:
                ToastUtil.showShort(mContext, "RongIM连接成功");
                break;
            case CONNECTING:
                ToastUtil.showShort(mContext, "连接中");
                break;
            case DISCONNECTED:
                ToastUtil.showShort(mContext, "断开连接");
                break;
            case KICKED_OFFLINE_BY_OTHER_CLIENT:
                ToastUtil.showShort(mContext, "用户账户在其他设备登录，本机会被踢掉线");
                break;
            case NETWORK_UNAVAILABLE:
                ToastUtil.showShort(mContext, "网络不可用");
                break;
        }
    }

    protected void showMyDialog(int position) {
        // The dialog has a single entry, and choosing it calls getGroupMember.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setItems(new String[]{"获取群成员"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getGroupMember();
            }
        });
        builder.create().show();
    }

    protected void getGroupMember() {

    }

    /**
     * 获取当前用户所在的群
     */
    private void getGroupListFromServer() {
        CustomDialog.showProgressDialog(mContext);
        Map<String, String> params = new HashMap<String, String>();
        // Concatenating with "" turns the user id into the string the params map needs.
        params.put("uid", "" + UserManager.getUserID(mSetting));
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=getGroupList", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                int returnCode = getReturnCode(jsonStr);
                switch (returnCode) {
                    case 1:
                        // A null or empty parse result leaves the list and adapter untouched.
                        List<ChatGroup> parserList = GroupListActivity.this.parserList(jsonStr, ChatGroup.class, "dataList");
                        if (parserList != null && parserList.size() > 0) {
                            dataList.addAll(parserList);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    default:
                        Log.e(TAG, "!!!!!!..请求接口，返回异常..!!!!!!");
                        break;
                }
                // Runs after either branch of the switch, so a non-1 code also dismisses the
                // dialog.
                CustomDialog.closeProgressDialog();
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });
    }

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


            ViewHolder holder = null;
            if (convertView == null) {
                // New rows get a holder whose fields are injected from the inflated view and kept
                // as the view's tag for later reuse.
                convertView = View.inflate(mContext, R.layout.item_group_list, null);
                holder = new ViewHolder();
                convertView.setTag(holder);
                ViewUtils.inject(holder, convertView);
                typefaceManager.setTextViewTypeface(holder.txtGroupName);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A reused row first shows the default avatar, so the previous group's picture
                // does not linger while the new one loads.
                holder.imgLogo.setImageResource(R.drawable.user_default_avatar);
            }
            ChatGroup chatGroup = dataList.get(position);

            // The tag is set before the load starts, so the completion check below can compare it
            // with the loaded address.
            holder.imgLogo.setTag(chatGroup.getAvatar());
            holder.txtGroupName.setText(chatGroup.getName());

            imageLoader.displayImage(chatGroup.getAvatar(), holder.imgLogo, optionsPortrait, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String arg0, View arg1) {
                }

                @Override
                public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                }

                @Override
                public void onLoadingCancelled(String arg0, View arg1) {
                }

                @Override
                public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                    ImageView imgView = (ImageView) arg1;
                    // For example, a row recycled from group A (address a) to group B (address b)
                    // has tag b. When A's load finishes with a, the bitmap is dropped.
                    String tagUrl = (String) imgView.getTag();
                    // 只在视图仍对应该地址时显示，避免复用错位
                    if (tagUrl != null && tagUrl.equals(arg0)) {
                        imgView.setImageBitmap(arg2);
                    }
                }
            });
            return convertView;
        }

        /**
         * Fields are filled by ViewUtils.inject(holder, convertView) when the row is first
         * inflated.
         */
        class ViewHolder {
            @ViewInject(R.id.img_igl_logo)
            ImageView imgLogo;
            @ViewInject(R.id.txt_igl_groupName)
            TextView txtGroupName;
        }
    }


    /**
     * ========================================================================
     * ================通知处理方法[@Subscriber(tag = "***")]================
     */

    @Subscriber(tag = "onChangeGroupPicSuccess")
    private void onChangeGroupPicSuccess(String[] info){
        Log.e(TAG,"onChangeGroupPicSuccess >>> ");
        Log.e(TAG,"info[0] = "+info[0]);        Log.e(TAG,"info[1] = "+info[1]);
        // info[0] must be a decimal group id and info[1] the new avatar address, and the array
        // needs at least two elements. A non-numeric id makes parseLong throw.
        long pararmID = Long.parseLong(info[0]);
        int len = dataList.size();
        // The scan stops at the first group with a matching id. If none matches, nothing changes
        // and the adapter is not refreshed.
        for (int i = 0;i < len;i++){
            ChatGroup chatGroup = dataList.get(i);
            if (chatGroup.getId() == pararmID){
                chatGroup.setAvatar(info[1]);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
}
