/*
 * Checks the app's local storage and one screen result. It covers SystemMessageManager and
 * SystemMessageDbHelper on an xUtils DbUtils database, the user table of DBHelper across two
 * logins, and the sign typed on EditTextActivity appearing on EditUserInfoActivity. The message
 * test runs one database through first read, two saves, lookup, update and delete in order, and
 * each step relies on the rows the steps before it left.
 */
package cn.solrafen.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;

import cn.solrafen.application.activity.EditUserInfoActivity;
import cn.solrafen.application.activity.EditTextActivity;
import cn.solrafen.application.activity.chat.manager.SystemMessageDbHelper;
import cn.solrafen.application.activity.chat.manager.SystemMessageManager;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.ChatSystemMessage;
import cn.solrafen.application.manager.UserManager;
import cn.solrafen.application.rongim.db.AppUserHelper;
import cn.solrafen.application.rongim.db.DBHelper;

/** The local database (xUtils DbUtils) and the tagged events as the app's own classes use them. */
@RunWith(RobolectricTestRunner.class)
public class StorageAndEventsTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void systemMessagesAreKeptByTargetIdAndReplacedOnEachSave() throws Exception {
        SystemMessageManager manager = new SystemMessageManager();
        // Before any save, the list comes back null while the count is 0.
        assertNull("no table yet", manager.getSystemMessageListInLocalDB(app));
        assertEquals(0, manager.getSystemMessagesCount(app));

        // Message 101 is saved only in this first call, while 102 is saved in both.
        manager.saveSystemMessage(app, Arrays.asList(
                manager.messageContent2ChatSystemMessage("101", "{\"msgType\":\"addFriend\",\"nickname\":\"张三\",\"targetId\":\"9\"}"),
                manager.messageContent2ChatSystemMessage("102", "{\"msgType\":\"addFriend\",\"nickname\":\"李四\"}")));
        manager.saveSystemMessage(app, Arrays.asList(
                manager.messageContent2ChatSystemMessage("102", "{\"msgType\":\"addFriend\",\"nickname\":\"李四\",\"title\":\"请求加为好友\"}"),
                manager.messageContent2ChatSystemMessage("103", "{\"msgType\":\"DingYueHao\",\"nickname\":\"装修号\"}")));
        // Two rows, not three: after the second save, 101 is gone and 102 holds the second
        // version. Each save replaces the stored set rather than adding to it.
        assertEquals(2, manager.getSystemMessagesCount(app));

        // This helper finds the rows the manager wrote, so both read the same database.
        SystemMessageDbHelper helper = new SystemMessageDbHelper(DbUtils.create(app));
        assertNull(helper.findEntityById("101"));
        ChatSystemMessage found = helper.findEntityById("102");
        // The title comes from the JSON of the second save.
        assertEquals("请求加为好友", found.getTitle());
        found.setNickname("李四四");
        helper.updateEntity(found);
        assertEquals("李四四", helper.findEntityById("102").getNickname());
        assertEquals("装修号", helper.findEntityById("103").getNickname());

        // deteleEntityById is the helper's own method name.
        helper.deteleEntityById("103");
        assertNull(helper.findEntityById("103"));
        List<ChatSystemMessage> left = manager.getSystemMessageListInLocalDB(app);
        // Only 102 is left.
        assertEquals(1, left.size());

        manager.removeSystemMessage(app, left);
        // The table exists by now, so an empty table gives an empty list rather than null.
        assertEquals(0, manager.getSystemMessageListInLocalDB(app).size());
    }

    @Test
    public void signTypedOnTheSignScreenIsShownOnTheProfileScreen() {
        AppRun.backend();
        AppRun.login("13800138000", "123456");
        Activity profile = AppRun.launch(EditUserInfoActivity.class);
        AppRun.click(profile, R.id.rl_aeui_editSign);
        Activity sign = AppRun.next(profile);
        assertTrue(sign instanceof EditTextActivity);

        // The text is typed with leading and trailing spaces; the profile shows it trimmed.
        AppRun.type(sign, R.id.edit_aet_content, "  爱装修，爱生活 ");
        AppRun.click(sign, R.id.txt_head_right);
        // Waits until the sign screen is finishing before the profile's label is read.
        AppRun.idleUntil("the sign screen closed", sign::isFinishing);
        assertEquals("爱装修，爱生活", ((TextView) profile.findViewById(R.id.txt_aeui_sign)).getText().toString());
    }

    @Test
    public void aSecondLoginReplacesTheSavedUserAndKeepsTheOthers() throws Exception {
        AppRun.backend();
        AppUserHelper users = DBHelper.getInstance(app).getUserHelper();
        AppRun.login("13800138000", "123456");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long uid = UserManager.getUserID(prefs);
        AppUser peer = new AppUser();
        // The peer's uid is the logged-in uid plus 1000, so it cannot clash with the logged-in
        // user's row.
        peer.setUid(uid + 1000);
        peer.setNickname("聊天对象");
        peer.setAvatar("http://cdn.example/peer.jpg");
        users.insertItem(peer);

        AppRun.login("13800138000", "123456");
        List<AppUser> saved = users.findAll();
        // Two rows: the second login replaces the logged-in user's row rather than adding one,
        // that row stays first, and the peer is kept.
        assertEquals(2, saved.size());
        assertEquals(uid, saved.get(0).getUid());
        assertEquals("聊天对象", users.findEntityById(uid + 1000).getNickname());

        // RongCloudEvent answers for the logged-in uid with the nickname saved in the preferences.
        assertEquals(UserManager.getUserNickname(prefs), RongCloudEvent.getInstance().getUserInfo("" + uid).getName());
    }
}
