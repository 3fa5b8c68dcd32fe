/*
 * Moves system messages between the RongIM client and a local table of ChatSystemMessage rows.
 * Remote conversations are filtered to the SYSTEM type, incoming JSON extras become
 * ChatSystemMessage objects, and saved lists replace the table contents. Every database path
 * creates a fresh SystemMessageDbHelper over DbUtils.create(context) and swallows DbException by
 * printing it, so callers get 0, null or no effect rather than an exception. Removal marks each
 * remote conversation read and removes it, then empties the local table.
 */
package cn.solrafen.application.activity.chat.manager;

import android.content.Context;
import android.util.Log;

import cn.solrafen.application.domain.ChatSystemMessage;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 类名: SystemMessageManager
 * 功能 : 系统消息管理，从本地或者从融云获取系统消息
 */
public class SystemMessageManager {
    private static final String TAG = "SystemMessageManager";

    //==========================获取系统消息===============================
    /**
     * 从融云获取系统消息
     * @return
     */
    public List<Conversation> getSystemMessagesFromRongIM(){
        // Stays null when the client returns no conversation list. Otherwise an empty list means
        // no conversation is of SYSTEM type.
        List<Conversation> returnList=null;
        List<Conversation> all_conv = RongIM.getInstance().getRongIMClient().getConversationList();
        if (all_conv == null) {
        } else {
            returnList = new ArrayList<Conversation>();
            int len = all_conv.size();
            for (int i = 0; i < len; i++) {
                Conversation c = all_conv.get(i);
                Conversation.ConversationType conversationType = c.getConversationType();
                // Only SYSTEM conversations are kept; every other type falls through the switch
                // and is skipped.
                switch (conversationType){
                    case SYSTEM:
                        returnList.add(c);
                        break;
                }
            }
        }
        return returnList;
    }

    //===========================融云系统消息处理==================================================

    /**
     * 获取本地系统消息的条数
     *
     * @param context
     * @return
     */
    public int getSystemMessagesCount(Context context) {
        SystemMessageDbHelper sysDbHelper = new SystemMessageDbHelper(DbUtils.create(context));
        int count = 0;
        try {
            // A DbException leaves count at 0, so a failed read looks the same as an empty table.
            count = sysDbHelper.getCount();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return count;
    }

    public void removeSystemMessage(Context context, List<ChatSystemMessage> sysMsgList) {
        // Both RongIM calls for each message report only through their callbacks, which just log.
        // Nothing here waits on their results or reacts to them.
        for (ChatSystemMessage csm : sysMsgList) {
            //将服务器上的系统消息设置为已读
            RongIM.getInstance().getRongIMClient().clearMessagesUnreadStatus(Conversation.ConversationType.SYSTEM, csm.getTargetId(), new RongIMClient.ResultCallback<Boolean>() {
                @Override
                public void onError(RongIMClient.ErrorCode arg0) {
                    Log.e(TAG, "系统消息设置已读错误， arg0 = " + arg0);
                }

                @Override
                public void onSuccess(Boolean arg0) {
                    if (arg0) {
                        Log.e(TAG, "系统消息设置已读成功");
                    } else {
                        Log.e(TAG, "系统消息设置已读失败");
                    }
                }

            });

            //清楚融云服务器上对应的会话消息
            RongIM.getInstance().getRongIMClient().removeConversation(Conversation.ConversationType.SYSTEM, csm.getTargetId(), new RongIMClient.ResultCallback<Boolean>() {
                @Override
                public void onError(RongIMClient.ErrorCode code) {
                    Log.e(TAG, "系统消息清除错误， code = " + code);
                }

                @Override
                public void onSuccess(Boolean arg0) {
                    if (arg0) {
                        Log.e(TAG, "系统消息清除成功");

                    } else {
                        Log.e(TAG, "系统消息清除失败");
                    }
                }
            });
        }
        //将本地记录也删除
        SystemMessageDbHelper sysDbHelper = new SystemMessageDbHelper(DbUtils.create(context));
        try {
            // Local rows are cleared whatever the callbacks report, and every row goes, not only
            // those in sysMsgList.
            sysDbHelper.deteleAll();
        } catch (DbException e) {
            e.printStackTrace();
            try {
                // If the delete fails, the whole table is dropped instead; a failure there is only
                // printed.
                sysDbHelper.dropTab(ChatSystemMessage.class);
            } catch (DbException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * ==========================================================系统消息来源：融云=============
     * 将发过来的系统消息内容转换成对象
     */
    public ChatSystemMessage messageContent2ChatSystemMessage(String targetID, String extra) {
        // The sender's JSON supplies the fields, then targetId is overwritten with the
        // conversation id passed in.
        ChatSystemMessage csm = JSON.parseObject(extra, ChatSystemMessage.class);
        csm.setTargetId(targetID);
        return csm;
    }

    /**
     * ==========================================================系统消息来源：本地数据库=============
     * 获取本地数据库中所有的系统消息
     *
     * @param context
     * @return
     */
    public List<ChatSystemMessage> getSystemMessageListInLocalDB(Context context) {
        List<ChatSystemMessage> list = null;
        // A null context returns null without touching the database; a DbException also leaves the
        // result null.
        if (context != null) {
            SystemMessageDbHelper sysDbHelper = new SystemMessageDbHelper(DbUtils.create(context));
            try {
                list = sysDbHelper.findAll();
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * 保存新的系统消息在本地
     *
     * @param context
     * @param list
     */
    public void saveSystemMessage(Context context, List<ChatSystemMessage> list) {
        // The merge keeps every incoming message. A match on targetId adds it once per matching
        // local row, and no match adds it once. Local rows absent from the incoming list are not
        // carried over: local [A, B] with incoming [A, C] yields [A, C].
        List<ChatSystemMessage> sysMsgListInLocalDB = getSystemMessageListInLocalDB(context);
        List<ChatSystemMessage> newList = new ArrayList<ChatSystemMessage>();
        if (sysMsgListInLocalDB != null) {
            for (ChatSystemMessage out : list) {
                boolean isSame = false;
                for (ChatSystemMessage in : sysMsgListInLocalDB) {
                    if (out.getTargetId().equals(in.getTargetId())) {
                        isSame = true;
                        newList.add(out);
                    }
                }
                if (!isSame) {
                    newList.add(out);
                }
            }
        } else {
            newList.addAll(list);
        }
        if (newList.size() == 0) {
            Log.e(TAG, "没有需要本地保存的系统消息!!!");
            return;
        } else {
            SystemMessageDbHelper sysDbHelper = new SystemMessageDbHelper(DbUtils.create(context));
            try {
                // The table is cleared and refilled with newList, so afterwards it holds exactly
                // the merged list. If the delete throws, the insert is skipped.
                sysDbHelper.deteleAll();
                sysDbHelper.insertAll(newList);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }
}
