/*
 * Runs the app's chat features end to end under Robolectric. Each test registers new accounts on
 * the backend through AppRun, logs one of them in, and clicks its way through the chat, contacts,
 * settings and group screens. It then checks what the screens show and what RongIMClient and the
 * backend hold afterwards. Other users are simulated in two ways: backend calls (friendship,
 * groups, posts, comments) and sendFrom, which connects RongIMClient as the other user, sends a
 * message, and disconnects before the app under test logs in. Screen helpers start from chatTab,
 * which logs in and waits for RongIM to connect; most other helpers take the HomeActivity it
 * returns.
 */
package cn.solrafen.application.jobs;

import static cn.solrafen.application.AppRun.backendCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;

import cn.solrafen.application.AppRun;
import cn.solrafen.application.R;
import cn.solrafen.application.RongCloudEvent;
import cn.solrafen.application.activity.AtMeActivity;
import cn.solrafen.application.activity.ContactsMultiselectActivity;
import cn.solrafen.application.activity.HomeActivity;
import cn.solrafen.application.activity.chat.ChatSettingActivity;
import cn.solrafen.application.activity.chat.ConversationActivity;
import cn.solrafen.application.activity.chat.EditGroupNameActivity;
import cn.solrafen.application.activity.chat.GroupListActivity;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.rongim.db.ChatGroupHelper;
import cn.solrafen.application.rongim.db.DBHelper;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;

/** Conversations, chats, groups and their settings. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * register gives every account this password and chatTab logs in with it, so any account a
     * test made can be logged into.
     */
    private static final String PWD = "123456";
    /**
     * One generator supplies both the mobile numbers and the nickname suffixes, so accounts made
     * by different tests rarely clash on the backend; a clash is not checked for.
     */
    private static final Random RANDOM = new Random();

    /** An account made through the backend's API, as another phone would. */
    static final class Account {
        /**
         * The login name that chatTab passes to AppRun.login.
         */
        String mobile;
        /**
         * Name plus a random suffix; screens are searched for it with contains, so the suffix
         * keeps one test's rows apart from another's.
         */
        String nickname;
        /**
         * Used both as the backend uid and, turned into a string, as the RongIM target id for
         * private chats and message sending.
         */
        long uid;
    }

    /**
     * Runs before each test; every account a test uses is registered after this, by the test
     * itself.
     */
    @Before
    public void setUp() {
        AppRun.backend();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void conversationsListedOnceNewestFirstAndOneOpens() throws Exception {
        Account a = register("Amy");
        Account b = register("Bob");
        Account c = register("Cy");
        // Taken before either message goes out, so the row time checked by showsMinuteOf can only
        // be this minute or the next.
        long sent = System.currentTimeMillis();
        sendFrom(b, a, "你好Amy");
        // Gives the second message a strictly later timestamp, so newest-first ordering puts Cy's
        // row above Bob's.
        Thread.sleep(5);   // Cy writes a moment later
        sendFrom(c, a, "在吗Amy");
        HomeActivity home = chatTab(a);
        ListView list = chatList(home);
        AppRun.idleUntil("both conversations", () -> AppRun.screenText(list).contains(b.nickname)
                && AppRun.screenText(list).contains(c.nickname));
        settle();   // the list reloads for each message delivered on connect; every user lookup has answered
        // Two senders give exactly two rows, even though the list reloaded once for each delivered
        // message.
        assertEquals(2, list.getAdapter().getCount());
        String rows = AppRun.screenText(list);
        // Newest first: Cy's text comes earlier in the rendered list text than Bob's.
        assertTrue(rows, rows.indexOf("在吗Amy") < rows.indexOf("你好Amy"));
        assertTrue(rows, showsMinuteOf(rows, sent));

        // Row 1 is Bob's older conversation, given the order checked above, so the chat must show
        // Bob's text.
        shadowOf(list).performItemClick(1);
        Activity chat = AppRun.next(home);
        assertTrue(chat instanceof ConversationActivity);
        AppRun.idleUntil("the message", () -> AppRun.screenText(chat.findViewById(R.id.conversation)).contains("你好Amy"));
    }

    @Test
    public void receivedMessageRefreshesTheShownList() {
        Account a = register("Ann");
        HomeActivity home = chatTab(a);
        ListView list = chatList(home);
        // Lets the list load; nobody has written to this new account, so it must be empty.
        AppRun.idleFor(100);
        assertEquals(0, list.getAdapter().getCount());
        // A note to himself from his other phone: RongCloud hands it to this phone's receive listener.
        Message m = Message.obtain(String.valueOf(a.uid), Conversation.ConversationType.PRIVATE, TextMessage.obtain("在吗"));
        // The target is the user's own uid, so the message is delivered back to this phone and the
        // shown list must pick it up.
        RongIMClient.getInstance().sendMessage(m);
        AppRun.idleUntil("the new message", () -> AppRun.screenText(list).contains("在吗"));
    }

    @Test
    public void deleteConversation() {
        Account a = register("Cat");
        Account b = register("Dan");
        sendFrom(b, a, "删我");
        HomeActivity home = chatTab(a);
        ListView list = chatList(home);
        AppRun.idleUntil("the conversation", () -> AppRun.screenText(list).contains("删我"));
        settle();
        // Calls the long-click listener directly with row 0 and no view; this opens the options
        // dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the dialog deletes the conversation.
        dialog.getListView().performItemClick(null, 0, 0);
        AppRun.idleUntil("the row removed", () -> list.getAdapter().getCount() == 0);
        // Deletion must also reach RongIM's stored conversations, not just the adapter.
        assertTrue(RongIMClient.getInstance().getConversationList().isEmpty());
    }

    @Test
    public void pickOneFriendChatAndTheSentTextReachesTheList() {
        Account a = register("Eva");
        Account b = register("Fay");
        // The picker lists only friends, so Fay must be accepted before the picker opens.
        befriend(a, b);
        HomeActivity home = chatTab(a);
        ContactsMultiselectActivity pick = openPicker(home);
        // With one nickname picked, confirming opens a private ConversationActivity instead of
        // creating a group.
        Activity chat = pickAndConfirm(pick, b.nickname);
        assertTrue(chat instanceof ConversationActivity);
        // Null text matches the first EditText in the conversation's view tree, which is the
        // message input.
        EditText input = find(chat.findViewById(R.id.conversation), EditText.class, null);
        input.setText("周末来看房");
        long sent = System.currentTimeMillis();
        find(chat.findViewById(R.id.conversation), Button.class, "发送").performClick();
        AppRun.idleUntil("the sent text", () -> AppRun.screenText(chat.findViewById(R.id.conversation)).contains("周末来看房"));

        // The home screen stays alive behind the chat, so its list must already show the sent
        // text, the peer's nickname and the send minute.
        ListView list = chatList(home);
        AppRun.idleUntil("the sent text in the list", () -> AppRun.screenText(list).contains("周末来看房"));
        String row = AppRun.screenText(list);
        assertTrue(row, row.contains(b.nickname) && showsMinuteOf(row, sent));
    }

    @Test
    public void groupFromTwoFriends_andNoneAsksToPick() {
        Account a = register("Gus");
        Account b = register("Hal");
        Account c = register("Ivy");
        befriend(a, b);
        befriend(a, c);
        HomeActivity home = chatTab(a);
        ContactsMultiselectActivity pick = openPicker(home);
        AppRun.idleUntil("the friends", () -> AppRun.screenText(pick.findViewById(R.id.lv_afm_listView)).contains(c.nickname));
        // Confirming with nobody picked only shows a toast; the picker stays open and is reused
        // below.
        AppRun.click(pick, R.id.txt_head_right);
        assertEquals("请选择群组人员", AppRun.toast());

        Activity chat = pickAndConfirm(pick, b.nickname, c.nickname);
        assertEquals("群组创建成功", AppRun.toast());
        // An unnamed group is titled with the creator's nickname followed by the picked nicknames
        // in pick order, comma separated, for example "Gus12,Hal7,Ivy903".
        String name = a.nickname + "," + b.nickname + "," + c.nickname;
        assertEquals(name, ((TextView) chat.findViewById(R.id.txt_head_middle)).getText().toString());
        // Asked as member Ivy: the group must be on her server-side list too, as her first and
        // only group, since her account is new.
        JSONArray groups = backendCall("getGroupList", "uid", "" + c.uid).getJSONArray("dataList");
        assertEquals(name, groups.getJSONObject(0).getString("name"));
    }

    @Test
    public void atMeListsCommentsToMe() {
        Account a = register("Jim");
        Account b = register("Kim");
        // saveDynamic answers with the saved post in a "dynamic" array; its first element's id is
        // the post Kim then comments on.
        long dynamicId = backendCall("saveDynamic", "uid", "" + a.uid, "content", "新房开工")
                .getJSONArray("dynamic").getJSONObject(0).getLongValue("id");
        backendCall("comment", "uid", "" + b.uid, "dynamicId", "" + dynamicId, "targetId", "0", "content", "恭喜恭喜");
        HomeActivity home = chatTab(a);
        // The header-right menu on the chat tab offers the "@我的" entry, which opens AtMeActivity.
        home.findViewById(R.id.img_fcml_headRight).performClick();
        AppRun.windowView("@我的").performClick();
        Activity atMe = AppRun.next(home);
        assertTrue(atMe instanceof AtMeActivity);
        ListView list = (ListView) atMe.findViewById(R.id.lv_aam);
        AppRun.idleUntil("the comment", () -> AppRun.screenText(list).contains("恭喜恭喜"));
        assertTrue(AppRun.screenText(list).contains(b.nickname));
    }

    @Test
    public void privateChatDetailsShowThePeerAndMute() {
        Account a = register("Lee");
        Account b = register("Max");
        befriend(a, b);
        sendFrom(b, a, "看看我的资料");
        HomeActivity home = chatTab(a);
        ListView list = chatList(home);
        AppRun.idleUntil("the conversation", () -> AppRun.screenText(list).contains("看看我的资料"));
        // Row 0 is the only conversation, the one with Max.
        shadowOf(list).performItemClick(0);
        Activity chat = AppRun.next(home);
        AppRun.idleUntil("the peer's message", () -> AppRun.screenText(chat.findViewById(R.id.conversation)).contains(b.nickname));
        // Settings are opened only after Max's user record is in the local DB; a lookup that
        // throws before then counts as not yet.
        AppRun.idleUntil("the peer's profile fetched", () -> {
            try {
                return DBHelper.getInstance(chat).getUserHelper().findEntityById(b.uid) != null;
            } catch (Exception e) {
                return false;
            }
        });
        ChatSettingActivity settings = openSettings(chat);
        assertEquals(b.nickname, ((TextView) settings.findViewById(R.id.txt_acs_username)).getText().toString());
        // A private chat hides the member grid that group settings fill.
        assertEquals(View.GONE, settings.findViewById(R.id.gv_acs_gridView).getVisibility());

        // Muting is saved on the backend as isQuiet 1 on Lee's friend record for Max.
        settings.findViewById(R.id.toggleBtn_acs_msgQuiet).performClick();
        AppRun.idleUntil("the mute saved", () -> backendCall("getFriendInfo", "uid", "" + a.uid, "friendId", "" + b.uid)
                .getJSONObject("user").getIntValue("isQuiet") == 1);
    }

    @Test
    public void groupDetailsPinAndClearHistory() {
        Account a = register("Ned");
        Account b = register("Oli");
        Account c = register("Pat");
        long groupId = createGroup(a, b, c);
        HomeActivity home = chatTab(a);
        Activity chat = groupChat(home, "群里第一句");
        // Sent by Ned to Pat through RongIM, so the chat list then holds two conversations: the
        // group and this private chat.
        io.rong.imkit.RongIM.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "" + c.uid, TextMessage.obtain("私聊最新"));
        ListView list = chatList(home);
        AppRun.idleUntil("both conversations", () -> list.getAdapter().getCount() == 2
                && AppRun.screenText(list).contains("私聊最新"));
        // A second private message makes the private chat the newest, so it sits above the group
        // before pinning.
        io.rong.imkit.RongIM.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, "" + c.uid, TextMessage.obtain("再来一句"));
        AppRun.idleUntil("the newest private chat first", () -> AppRun.screenText(list).contains("再来一句")
                && AppRun.screenText(list).indexOf("再来一句") < AppRun.screenText(list).indexOf("群里第一句"));

        ChatSettingActivity settings = openSettings(chat);
        GridView members = (GridView) settings.findViewById(R.id.gv_acs_gridView);
        // Ned, Oli and Pat make three members, and the empty group name is shown as their
        // nicknames joined by commas.
        AppRun.idleUntil("the members", () -> members.getAdapter() != null && members.getAdapter().getCount() == 3);
        assertEquals(a.nickname + "," + b.nickname + "," + c.nickname,
                ((TextView) settings.findViewById(R.id.txt_acs_groupName)).getText().toString());

        // Pinning must lift the group above the newer private chat in the home list and set isTop
        // in RongIM.
        settings.findViewById(R.id.toggleBtn_acs_topChatBtn).performClick();
        AppRun.idleUntil("the pinned group first", () -> AppRun.screenText(list).indexOf("群里第一句") >= 0
                && AppRun.screenText(list).indexOf("群里第一句") < AppRun.screenText(list).indexOf("再来一句"));
        assertTrue(RongIMClient.getInstance().getConversation(Conversation.ConversationType.GROUP, "" + groupId).isTop());

        // Clearing history must empty the group's latest messages in RongIM.
        settings.findViewById(R.id.ll_acs_clearMessageContent).performClick();
        AppRun.idleUntil("cleared", () -> "清除成功".equals(AppRun.toast()));
        assertTrue(RongIMClient.getInstance().getLatestMessages(Conversation.ConversationType.GROUP, "" + groupId).isEmpty());
    }

    @Test
    public void renameGroup_blankAndUnchanged() {
        Account a = register("Quin");
        Account b = register("Rex");
        long groupId = createGroup(a, b);
        ChatSettingActivity settings = groupSettings(a);
        TextView name = (TextView) settings.findViewById(R.id.txt_acs_groupName);
        AppRun.idleUntil("the group name", () -> name.getText().length() > 0);
        // Confirming the editor with the name left unchanged finishes it at once.
        settings.findViewById(R.id.ll_acs_editGroupName).performClick();
        EditGroupNameActivity edit = (EditGroupNameActivity) AppRun.next(settings);
        AppRun.click(edit, R.id.txt_head_right);
        assertTrue(edit.isFinishing());

        // Starts the editor again directly, with the group id and the current name as extras.
        edit = (EditGroupNameActivity) AppRun.start(new Intent(settings, EditGroupNameActivity.class)
                .putExtra("String_id", "" + groupId).putExtra("String_content", name.getText().toString()));
        // Clearing the field and confirming gives a toast asking for a new name.
        AppRun.click(edit, R.id.img_acegn_clear);
        AppRun.click(edit, R.id.txt_head_right);
        assertEquals("请输入新的群聊名称", AppRun.toast());

        AppRun.type(edit, R.id.edit_acegn_groupName, "装修交流群");
        AppRun.click(edit, R.id.txt_head_right);
        // Holds the second editor, which must finish once the rename is saved.
        EditGroupNameActivity e = edit;
        AppRun.idleUntil("renamed", e::isFinishing);
        assertEquals("修改成功", AppRun.toast());
        // A rename updates the settings screen's name, the toast and the backend group record.
        assertEquals("装修交流群", name.getText().toString());
        assertEquals("装修交流群", backendCall("getGroup", "groupId", "" + groupId).getJSONObject("group").getString("name"));
    }

    @Test
    public void changeGroupAvatarFromAlbum() throws Exception {
        Account a = register("Sam");
        Account b = register("Tom");
        long groupId = createGroup(a, b);
        ChatSettingActivity settings = groupSettings(a);
        settings.findViewById(R.id.ll_acs_groupPic).performClick();
        AppRun.windowView("从相册选取").performClick();
        // The album choice starts a GET_CONTENT request for a result; receiving an image Uri for
        // it makes the app start a crop request.
        Intent album = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        shadowOf(settings).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Intent crop = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result is returned as a 30×30 blue bitmap in the "data" extra, and that image
        // is uploaded.
        Bitmap photo = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // Settings finish after the upload, and the backend's new avatar URL must download with a
        // non-empty body.
        AppRun.idleUntil("uploaded", settings::isFinishing);
        assertEquals("修改成功", AppRun.toast());
        String avatar = backendCall("getGroup", "groupId", "" + groupId).getJSONObject("group").getString("avatar");
        assertTrue(avatar, avatar.startsWith("http://cdn.example/group/"));
        assertTrue(get(avatar).length > 0);
        // The local group table must store the same avatar URL that the backend holds.
        assertEquals(avatar, new ChatGroupHelper(DbUtils.create(settings)).findEntityById("" + groupId).getAvatar());
    }

    /** A group that the local DB lacks is fetched from the server by its id and stored. */
    @Test
    public void groupInfoFromTheServerIsStored() {
        long groupId = createGroup(register("Sam"), register("Tom"));
        // The group exists only on the backend, so RongCloudEvent has no local record until it
        // fetches one by id.
        assertNull(RongCloudEvent.getInstance().getGroupInfo("" + groupId));
        RongCloudEvent.getInstance().getGroupInfoFromServer("" + groupId);
        AppRun.idleUntil("the stored group", () -> RongCloudEvent.getInstance().getGroupInfo("" + groupId) != null);
    }

    @Test
    public void myGroupChatsOpenOneAndWhatISayReachesTheMembers() {
        Account a = register("Uma");
        Account b = register("Vic");
        createGroup(a, b);
        HomeActivity home = chatTab(a);
        GroupListActivity groups = groupList(home);
        ListView gl = (ListView) groups.findViewById(R.id.lv_gl_listView);
        AppRun.idleUntil("the group", () -> AppRun.screenText(gl).contains(a.nickname + "," + b.nickname));
        shadowOf(gl).performItemClick(0);
        Activity chat = AppRun.next(groups);
        assertTrue(chat instanceof ConversationActivity);
        // Opened from the group list, the chat's title is "群聊" rather than the group's name.
        assertEquals("群聊", ((TextView) chat.findViewById(R.id.txt_head_middle)).getText().toString());
        // The app caches the conversation type under "ConversationType"; a group chat opened here
        // records 2.
        assertEquals(2, MyApp.getInstance().getCache4Key("ConversationType"));
        find(chat.findViewById(R.id.conversation), EditText.class, null).setText("周六一起去建材城");
        find(chat.findViewById(R.id.conversation), Button.class, "发送").performClick();

        // Disconnects Uma so that Vic can log in and connect on the same device.
        RongIMClient.getInstance().disconnect();   // the member's phone
        ListView list = chatList(chatTab(b));
        AppRun.idleUntil("the group message", () -> AppRun.screenText(list).contains("周六一起去建材城"));
        // Vic's row for the group is titled with the members' nicknames.
        assertTrue(AppRun.screenText(list).contains(a.nickname + "," + b.nickname));
    }

    // ------------------------------------------------------------------ the app's screens

    private static HomeActivity chatTab(Account me) {
        // Tab 1 is the chat tab. Every test needs RongIM CONNECTED before it sends messages or
        // waits on rows.
        HomeActivity home = (HomeActivity) AppRun.login(me.mobile, PWD);
        AppRun.click(home, R.id.ll_home_tabhost1);
        AppRun.idleUntil("RongIM connected", () -> RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        return home;
    }

    /** Lets the chat list's reloads and their user lookups all answer. */
    private static void settle() {
        // Runs for a fixed 1500 ms of wall-clock time, in 50 ms idle steps, whatever state the
        // list is in.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            AppRun.idleFor(50);
        }
    }

    /** A row's time (HH:mm) is the minute the message went in {@code sent}, or the next one. */
    private static boolean showsMinuteOf(String text, long sent) {
        // Uses the default time zone, as the row does. For example, sent at 10:59:59 passes if the
        // text contains "10:59" or "11:00".
        SimpleDateFormat f = new SimpleDateFormat("HH:mm");
        return text.contains(f.format(new Date(sent))) || text.contains(f.format(new Date(sent + 60000)));
    }

    private static ListView chatList(HomeActivity home) {
        return (ListView) home.findViewById(R.id.lv_fccl_listView);
    }

    private static ContactsMultiselectActivity openPicker(HomeActivity home) {
        // The header-right menu's "发起群聊" entry opens the friend picker.
        home.findViewById(R.id.img_fcml_headRight).performClick();
        AppRun.windowView("发起群聊").performClick();
        return (ContactsMultiselectActivity) AppRun.next(home);
    }

    private static Activity pickAndConfirm(ContactsMultiselectActivity pick, String... nicknames) {
        ListView lv = (ListView) pick.findViewById(R.id.lv_afm_listView);
        // Waits only for the last nickname, so all the others are assumed to be loaded by then.
        AppRun.idleUntil("the friends", () -> AppRun.screenText(lv).contains(nicknames[nicknames.length - 1]));
        for (String n : nicknames) {
            // Each row is built fresh with getView and must render exactly the nickname; a
            // nickname given twice clicks its row twice.
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                View row = lv.getAdapter().getView(i, null, lv);
                if (AppRun.screenText(row).equals(n)) {
                    shadowOf(lv).performItemClick(i);
                }
            }
        }
        AppRun.click(pick, R.id.txt_head_right);
        // A one-element array, so the lambda below can record the intent it finds.
        Intent[] started = new Intent[1];
        AppRun.idleUntil("the chat", () -> {
            Intent next = shadowOf(pick).getNextStartedActivity();   // the queue is the app's: skip others
            // Only an intent with an explicit component or a rong scheme counts; reading the queue
            // consumes every other intent.
            if (next != null && (next.getComponent() != null || "rong".equals(next.getScheme()))) {
                started[0] = next;
            }
            return started[0] != null;
        });
        if (started[0].getComponent() == null) { // the rong:// intent, as Android resolves it
            // Points the rong intent at ConversationActivity so AppRun.start can launch it.
            started[0].setClassName(pick, ConversationActivity.class.getName());
        }
        return AppRun.start(started[0]);
    }

    private static ChatSettingActivity openSettings(Activity chat) {
        // The header-right image in a conversation opens its ChatSettingActivity.
        AppRun.click(chat, R.id.img_head_right);
        return (ChatSettingActivity) AppRun.next(chat);
    }

    /** Chat tab, then Contacts → 群聊 → the group; says something in it and waits for it in the chat list. */
    private static Activity groupChat(HomeActivity home, String text) {
        GroupListActivity groups = groupList(home);
        ListView gl = (ListView) groups.findViewById(R.id.lv_gl_listView);
        // Expects exactly one group, so callers must have created only one for this account.
        AppRun.idleUntil("the group", () -> gl.getAdapter().getCount() == 1);
        shadowOf(gl).performItemClick(0);
        Activity chat = AppRun.next(groups);
        find(chat.findViewById(R.id.conversation), EditText.class, null).setText(text);
        find(chat.findViewById(R.id.conversation), Button.class, "发送").performClick();
        // Goes back to the chat tab on home, with the chat still open behind it, and returns the
        // chat once the group's row shows the text.
        AppRun.click(home, R.id.ll_home_tabhost1);
        AppRun.idleUntil("the group in the chat list", () -> AppRun.screenText(chatList(home)).contains(text));
        return chat;
    }

    /** Contacts tab, its pinned row 群聊. */
    private static GroupListActivity groupList(HomeActivity home) {
        AppRun.click(home, R.id.ll_home_tabhost2);
        // Lets the contacts tab lay out. The tag is the Long -2L; findViewWithTag compares with
        // equals, so an Integer -2 would not match.
        AppRun.idleFor(100);
        home.getWindow().getDecorView().findViewWithTag(-2L).performClick();
        return (GroupListActivity) AppRun.next(home);
    }

    private static ChatSettingActivity groupSettings(Account me) {
        // Enters the group through the group list, says "大家好" so the group has a conversation,
        // then opens its settings.
        Activity chat = groupChat(chatTab(me), "大家好");
        return openSettings(chat);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first, parent before children, returning the first match; a non-null text requires
        // the type to be a TextView kind, because of the cast.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view in the tree matches.
        return null;
    }

    // ------------------------------------------------------------------ the other phones and the backend

    /** The sender's phone sends a text through RongCloud (the stand-in relay), as that user. */
    private static void sendFrom(Account from, Account to, String text) {
        // Connects RongIM with a token built from the sender's uid, so the message is sent as that
        // user.
        RongIMClient.connect(from.uid + ":other-phone", null);
        AppRun.idleUntil("the other phone connected", () -> RongIMClient.getInstance().getCurrentConnectionStatus()
                == RongIMClient.ConnectionStatusListener.ConnectionStatus.CONNECTED);
        RongIMClient.getInstance().sendMessage(Message.obtain("" + to.uid, Conversation.ConversationType.PRIVATE, TextMessage.obtain(text)));
        // Idles briefly so the send goes out before the connection drops.
        AppRun.idleFor(10);
        // Disconnects so that the app's own login connects afresh as the receiver.
        RongIMClient.getInstance().disconnect();
    }

    private static Account register(String name) {
        Account acc = new Account();
        // Always 11 digits: for example, nextInt giving 42 yields "14700000042".
        acc.mobile = "147" + String.format("%08d", RANDOM.nextInt(100000000));
        // A suffix from 0 to 999, for example "Amy417".
        acc.nickname = name + RANDOM.nextInt(1000);
        // The backend creates the account and returns its uid.
        acc.uid = AppRun.backendAccount(acc.mobile, PWD, acc.nickname);
        return acc;
    }

    private static void befriend(Account a, Account b) {
        // Bob accepts Amy's request; each call must answer ReturnCode 1, so a failed step stops
        // the test here.
        assertEquals(1, backendCall("addFriend", "uid", "" + a.uid, "friendId", "" + b.uid).getIntValue("ReturnCode"));
        assertEquals(1, backendCall("acceptFriend", "uid", "" + b.uid, "friendId", "" + a.uid).getIntValue("ReturnCode"));
    }

    private static long createGroup(Account creator, Account... others) {
        StringBuilder ids = new StringBuilder();
        for (Account o : others) {
            // Comma-joined uids with no leading comma: uids 7 and 9 give "7,9"; no others gives an
            // empty string.
            ids.append(ids.length() == 0 ? "" : ",").append(o.uid);
        }
        // The group name is left empty; the tests expect the members' nicknames to be shown in its
        // place.
        JSONObject o = backendCall("groupCreate", "creator", "" + creator.uid, "userIds", ids.toString(), "groupName", "");
        return o.getJSONObject("group").getLongValue("id");
    }

    private static byte[] get(String url) throws Exception {
        // A plain GET that reads the whole body into a byte array; getInputStream throws on an
        // error status.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
