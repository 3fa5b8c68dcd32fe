/*
 * Renames a chat group. The group id and current name arrive as Intent extras. The header's "完成"
 * button compares the trimmed input with the old name and, if it has changed and isn't empty,
 * posts groupId and name to the server. On return code 1 it posts the new name on EventBus under
 * "onChangeGroupNameSuccess", renames the matching local ChatGroup row, broadcasts
 * "CustomChatListFragmentReceiver" and closes. The progress dialog is closed in the success
 * callback's finally block and in the error callback.
 */
package cn.solrafen.application.activity.chat;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.solrafen.application.R;
import cn.solrafen.application.base.BaseActivity;
import cn.solrafen.application.domain.ChatGroup;
import cn.solrafen.application.http.INetMethod;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.rongim.db.ChatGroupHelper;
import cn.solrafen.application.utils.ToastUtil;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simple.eventbus.EventBus;

public class EditGroupNameActivity extends BaseActivity {

    /**
     * Filled by ViewUtils.inject in setShowContentView; it is null before that call.
     */
    @ViewInject(R.id.edit_acegn_groupName)
    private EditText editGroupName;
    private String oldGroupName;
    private String groupID;

    @Override
    protected void setShowContentView(Bundle savedInstanceState) {
        setContentView(R.layout.ac_chat_edit_group_name);
        ViewUtils.inject(this);
    }

    @Override
    protected void initHeadView() {
        findViewById(R.id.img_head_back).setOnClickListener(headBackListener);

        ((TextView) findViewById(R.id.txt_head_middle)).setText("群聊名称");
        ((TextView) findViewById(R.id.txt_head_right)).setText("完成");
        findViewById(R.id.txt_head_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newGroupName = editGroupName.getText().toString().trim();
                // Trimming happens first, so "  Team " against an old name "Team" counts as
                // unchanged and simply closes without a request.
                if(newGroupName.equals(oldGroupName)){
                    finish();
                }else{
                    if(TextUtils.isEmpty(newGroupName)){
                        ToastUtil.showShort(mContext,"请输入新的群聊名称");
                    }else{
                        submitNewGroupName2Server(groupID,newGroupName);
                    }
                }
            }
        });

    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        // Both extras are expected. oldGroupName must be non-null, because its length is taken
        // below.
        groupID = intent.getStringExtra("String_id");
        oldGroupName = intent.getStringExtra("String_content");
        editGroupName.setText(oldGroupName);
        // Puts the cursor after the existing name.
        editGroupName.setSelection(oldGroupName.length());
        typefaceManager.setTextViewTypeface(editGroupName);
        typefaceManager.setTextViewTypeface((TextView) findViewById(R.id.txt_acegn_txt1));
    }

    @Override
    protected void bodymethod() {

    }

    /**
     * 修改群聊名称需要请求服务器
     * @param groupID
     * @param newGroupName
     */
    private void submitNewGroupName2Server(final String groupID, final String newGroupName) {
        Map<String, String> params = new HashMap<>();
        params.put("groupId",groupID );
        params.put("name",newGroupName );
        CustomDialog.showProgressDialog(mContext,"正在提交");
        NetworkEngine instance = NetworkEngine.getInstance(mContext, NetworkEngine.NetMethodType.Volley);
        instance.getData4VolleyPost("http://appserver.example/?method=updateGroup", params, new INetMethod.ICallback() {
            @Override
            public void onSuccess(String jsonStr) {
                try {
                    // Only code 1 counts as success; every other code shows the failure toast and
                    // keeps the screen open.
                    int returnCode = getReturnCode(jsonStr);
                    switch (returnCode) {
                        case 1:
                            ToastUtil.showShort(mContext, "修改成功");
                            //通知群名称已修改
                            EventBus.getDefault().post(newGroupName, "onChangeGroupNameSuccess");

                            /**
                             * 修改本地ChatGroup
                             */
                            ChatGroupHelper chatGroupHelper = new ChatGroupHelper(DbUtils.create(mContext));
                            ChatGroup cg = null;
                            try {
                                // A lookup failure leaves cg null, which skips the local rename,
                                // but the broadcast is still sent.
                                cg = chatGroupHelper.findEntityById(groupID);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            if (cg != null) {
                            cg.setName(newGroupName);
                            try {
                                chatGroupHelper.updateEntity(cg);
                            } catch (DbException e) {
                                //更新失败时重建整张表
                                e.printStackTrace();
                                try {
                                    // Fallback path: loads every row, renames in memory the one
                                    // whose id equals the parsed groupID (e.g. "42" matches id
                                    // 42), then drops the ChatGroup table and reinserts all rows.
                                    // A non-numeric groupID makes parseLong throw.
                                    List<ChatGroup> findAll = chatGroupHelper.findAll();
                                    for (ChatGroup chatGroup : findAll) {
                                        if (chatGroup.getId() == Long.parseLong(groupID)) {
                                            chatGroup.setName(newGroupName);
                                        }
                                    }
                                    chatGroupHelper.dropTab(ChatGroup.class);
                                    chatGroupHelper.insertAll(findAll);
                                } catch (DbException e1) {
                                    e1.printStackTrace();
                                    // If the rebuild also fails, this exception leaves onSuccess
                                    // and skips the broadcast and finish. The finally block still
                                    // closes the dialog.
                                    throw new RuntimeException("数据库出错");
                                }
                            }
                            }
                            // The list is asked to refresh after the local row, if there is one,
                            // has been renamed, so it reads the new name.
                            mContext.sendBroadcast(new Intent("CustomChatListFragmentReceiver"));
                            // Reached once the server has accepted the name, even if the local
                            // database was not updated.
                            finish();
                            break;
                        default:
                            ToastUtil.showShort(mContext, "修改失败");
                            break;
                    }
                } finally {
                    CustomDialog.closeProgressDialog();
                }
            }
            @Override
            public void onError(Exception e) {
                // No message is shown here; the user stays on the screen with the input unchanged.
                e.printStackTrace();
                CustomDialog.closeProgressDialog();
            }
        });
    }

    @OnClick(R.id.img_acegn_clear)
    public void clearNameClick(View v) {
        // After clearing, pressing done shows the empty-name toast unless the old name was also
        // empty.
        editGroupName.setText("");
    }

}
