/*
 * Robolectric tests that drive the contacts, new-friend, phone-book and profile screens end to
 * end. Each test first builds its users and friendships straight through backendCall, as other
 * phones would, then logs the `me` account in through AppRun and works the real screens. Each test
 * then checks both what the rows show and what the backend now holds. setUp resets the backend and
 * makes a fresh `me` before every test. login, openContacts and profile set the shared `home` and
 * `contacts` fields, so screen lookups come after one of them. The nested PhoneBook provider
 * serves the device's contacts from a static list that fill replaces.
 */
package cn.solrafen.application.jobs;

import static cn.solrafen.application.AppRun.backendCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simple.eventbus.EventBus;

import cn.solrafen.application.AppRun;
import cn.solrafen.application.R;
import cn.solrafen.application.activity.ContactsPhoneActivity;
import cn.solrafen.application.activity.HomeActivity;
import cn.solrafen.application.activity.MailConnectionsActivity;
import cn.solrafen.application.activity.MailNewFriendActivity;
import cn.solrafen.application.activity.PublicNumberNewsActivity;
import cn.solrafen.application.activity.UserInfoCommonActivity;
import cn.solrafen.application.activity.UserInfoDesignerActivity;
import cn.solrafen.application.activity.UserInfoDingyuehaoActivity;
import cn.solrafen.application.activity.UserInfoZimeitiActivity;
import cn.solrafen.application.activity.chat.manager.SystemMessageManager;
import cn.solrafen.application.activity.fm.MailListFragment;
import cn.solrafen.application.http.tips.CustomDialog;

/** Contacts, friends and profiles. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /**
     * Random suffixes keep nicknames and phone numbers apart between accounts made in one run, so
     * a search by nickname or number is meant to hit just the intended user.
     */
    private static final Random RANDOM = new Random();
    /** Seeded accounts (stubs/backend/seed.json) of the types a profile page depends on. */
    private static final String DESIGNER = "13800138101", ZIMEITI = "13800138102", DINGYUEHAO = "13800138103";

    /**
     * A backend user the test knows by phone and uid; accounts made by seeded() carry no nickname,
     * so their names are read back with find().
     */
    private static final class Account {
        String phone;
        long uid;
        String nickname;
    }

    /**
     * The account that logs into the app; setUp replaces it before each test.
     */
    private Account me;
    /**
     * Set by login(); profile() logs in only while it is still null, so one test reuses a single
     * login.
     */
    private HomeActivity home;
    /**
     * The contacts fragment found by openContacts(), null until that runs.
     */
    private MailListFragment contacts;

    @Before
    public void setUp() throws Exception {
        // Runs before account() below, which registers users on the same backend the app then
        // talks to.
        AppRun.backend();
        me = account("我" + RANDOM.nextInt(10000));
    }

    // ------------------------------------------------------------------ the contacts tab

    @Test
    public void contactsSortedFilteredAndOpenAProfile() throws Exception {
        // The nickname carries a random number, so later checks build the expected text from
        // wang.nickname rather than a literal.
        Account wang = account("王五" + RANDOM.nextInt(100));
        befriend(me, account("陈晨"));
        befriend(me, wang);
        befriend(me, account("安安"));
        ListView list = openContacts();
        // Each group is preceded by a row holding its initial letter, and each friend row reads
        // nickname then "装友" on a second line; groups come in A, C, W order and the header view is
        // skipped by rows().
        assertEquals(Arrays.asList("A", "安安\n装友", "C", "陈晨\n装友", "W", wang.nickname + "\n装友"), rows(list));

        // Seen through `home`, because the fragment's views sit in the activity's window.
        View sideBar = home.findViewById(R.id.sidrbar);
        // The side bar is split into 27 equal slots for A–Z plus "#", and index 22 is W; taking
        // 22.5/27 of the height lands mid-slot, e.g. a 270 px bar gives y = 225, inside 220–230.
        float y = sideBar.getHeight() * (22 + 0.5f) / 27;   // "W", the 23rd of A-Z#
        // A press on the bar shows the touched letter in the R.id.dialog overlay, which is what
        // the next assertion reads.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals("W", ((TextView) home.findViewById(R.id.dialog)).getText().toString());
        // Releasing the touch leaves the bar and overlay in their idle state for the filter steps
        // below.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));

        ((EditText) home.findViewById(R.id.filter_edit)).setText("chen");
        // The filter matches the romanised "chen" against 陈晨 and keeps that friend's letter row
        // with it.
        assertEquals(Arrays.asList("C", "陈晨\n装友"), rows(list));
        ((EditText) home.findViewById(R.id.filter_edit)).setText("王");
        // A Chinese character filter narrows to the W group just as the romanised one did.
        assertEquals(Arrays.asList("W", wang.nickname + "\n装友"), rows(list));
        // tapRow finds the row by its text, so the position holds wherever the filter left the
        // row.
        tapRow(list, wang.nickname + "\n装友");
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(UserInfoCommonActivity.class.getName(), profile.getComponent().getClassName());
        // Profile screens take the uid as a String extra, hence the "" + uid comparison.
        assertEquals("" + wang.uid, profile.getStringExtra("String_id"));
    }

    @Test
    public void aFriendRequestShowsTheBannerThatOpensNewFriends() throws Exception {
        // The random suffix keeps this asker's banner text distinct from any other request.
        Account asker = account("求加好友" + RANDOM.nextInt(100));
        // Sent from the asker's side directly on the backend; the app under test learns of it only
        // through its own connections.
        backendCall("addFriend", "uid", "" + asker.uid, "friendId", "" + me.uid);   // from the asker's phone
        ListView list = openContacts();
        AppRun.click(home, R.id.ll_home_tabhost1);   // 聊天 connects to RongCloud, which hands the request on
        // Returning to the contacts tab after the chat tab makes the list header show what arrived
        // meanwhile.
        AppRun.click(home, R.id.ll_home_tabhost2);
        // The captured header ViewGroup is polled below, so the banner must be added to this same
        // view.
        android.view.ViewGroup header = header(list);
        // The header gains children past 8 once the request banner is in place; the wait ends
        // there.
        AppRun.idleUntil("the banner", () -> header.getChildCount() > 8);
        assertTrue(AppRun.screenText(header.getChildAt(0)).contains(asker.nickname + "请求添加您为好友"));
        // With a banner showing, child 1 is hidden.
        assertEquals(View.GONE, header.getChildAt(1).getVisibility());

        // Tapping the banner opens the new-friends screen, turns child 0 back into the plain
        // "新的好友" entry and empties the locally stored system messages.
        header.getChildAt(0).performClick();
        assertEquals(MailNewFriendActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, header.getChildAt(0).getVisibility());
        assertEquals("新的好友", AppRun.screenText(header.getChildAt(0)));
        assertTrue(new SystemMessageManager().getSystemMessageListInLocalDB(RuntimeEnvironment.getApplication()).isEmpty());
    }

    // ------------------------------------------------------------------ 添加好友

    @Test
    public void newFriendsShowsApplicationsAndRecommended() throws Exception {
        Account friend = account("老朋友");
        Account theirFriend = account("朋友的朋友" + RANDOM.nextInt(100));
        Account asker = account("申请人" + RANDOM.nextInt(100));
        // `friend` is already a friend, so the recommendations below must leave them out.
        befriend(me, friend);
        // Makes theirFriend a friend of a friend of `me`, the kind of user that heads the
        // recommended list.
        befriend(friend, theirFriend);
        // The pending request from `asker` fills the applications section at the top.
        backendCall("addFriend", "uid", "" + asker.uid, "friendId", "" + me.uid);
        openContacts();
        AppRun.click(home, R.id.img_head_right);
        // AppRun.next returns the activity that the tap started.
        Activity newFriends = AppRun.next(home);
        ListView list = newFriends.findViewById(R.id.country_lvcountry);
        // The adapter is set only once both lists have arrived, so its presence is the signal to
        // read rows.
        AppRun.idleUntil("the lists", () -> list.getAdapter() != null);
        List<String> rows = rows(list);
        // The applicant's row shows the nickname, then the action or state on the next line.
        assertTrue(rows.get(0), rows.get(0).startsWith(asker.nickname + "\n"));
        // Index 1 is left unchecked; index 2 is the first recommended user, shown with an "添加"
        // action.
        assertEquals(theirFriend.nickname + "\n添加", rows.get(2));   // friends of friends first
        assertFalse(String.join("|", rows).contains(friend.nickname));

        // Position 2 is the recommended friend of a friend read above, and a tap opens their
        // common profile.
        list.performItemClick(null, 2, 0);
        Intent profile = shadowOf(newFriends).getNextStartedActivity();
        assertEquals(UserInfoCommonActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("" + theirFriend.uid, profile.getStringExtra("String_id"));
    }

    @Test
    public void acceptRequestMakesBothFriends() throws Exception {
        Account asker = account("申请人" + RANDOM.nextInt(100));
        backendCall("addFriend", "uid", "" + asker.uid, "friendId", "" + me.uid);
        ListView contacts = openContacts();
        // Child 0 of the contacts header is the "新的好友" entry that opens the new-friends screen.
        header(contacts).getChildAt(0).performClick();   // 新的好友
        Activity newFriends = AppRun.next(home);
        ListView list = newFriends.findViewById(R.id.country_lvcountry);
        AppRun.idleUntil("the lists", () -> list.getAdapter() != null);
        // The row view is built once so the click reaches this row's accept button; after that the
        // row is rebuilt each time so fresh adapter data is read.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.txt_isc_yesAddFriend).performClick();
        // Polls freshly built rows, because the captured view does not change when the adapter's
        // data does.
        AppRun.idleUntil("accepted", () -> row(list, 0).findViewById(R.id.txt_isc_alreadyAdd).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.ll_isc_nofriend).getVisibility());
        // rows(contacts) rebuilds the contacts list, so the new friend appears without reopening
        // the tab.
        assertTrue(rows(contacts).contains(asker.nickname + "\n装友"));
        // Both sides' friend lists on the backend show the other, the asker's and mine.
        assertEquals(me.uid, friends(asker).getJSONObject(0).getLongValue("uid"));
        assertEquals(asker.uid, friends(me).getJSONObject(0).getLongValue("uid"));
    }

    @Test
    public void searchUsersAndSendARequest() throws Exception {
        Account target = account("搜索目标" + RANDOM.nextInt(1000));
        // Opened directly with login()'s intent rather than through the contacts tab.
        Activity newFriends = AppRun.launch(MailNewFriendActivity.class, login());
        ListView list = newFriends.findViewById(R.id.country_lvcountry);
        AppRun.idleUntil("the lists", () -> list.getAdapter() != null);
        // The recommended list's adapter is kept so a later change of adapter object can tell that
        // search results arrived.
        Adapter recommend = list.getAdapter();
        search(newFriends, "没有这个人的名字");
        // A search with no match keeps the recommended list's adapter in place instead of showing
        // an empty result.
        assertEquals(recommend, list.getAdapter());
        // Position 1 is a recommended user's row; a tap on it still starts an activity after the
        // empty search.
        list.performItemClick(null, 1, 1);   // a recommended user, still shown after the empty search
        assertNotNull(shadowOf(newFriends).getNextStartedActivity());

        search(newFriends, target.nickname);
        // Results arrive as a new adapter object, so an identity check on the adapter shows they
        // are in.
        AppRun.idleUntil("the results", () -> list.getAdapter() != recommend);
        assertEquals(Collections.singletonList(target.nickname + "\n添加"), rows(list));
        // The add button on the single result sends a friend request for that user.
        row(list, 0).findViewById(R.id.txt_isc_add).performClick();
        AppRun.idleUntil("the request", () -> "好友申请已发送，请等待对方同意".equals(AppRun.toast()));
        // The result row switches from "添加" to "等待验证" once the request is accepted by the server.
        assertEquals(target.nickname + "\n等待验证", rows(list).get(0));
        // The target's applyList shows the request came from `me`, with state 0 for not yet
        // answered.
        JSONArray applies = backendCall("getRecommend", "uid", "" + target.uid).getJSONArray("applyList");
        assertEquals(me.uid, applies.getJSONObject(0).getLongValue("uid"));
        assertEquals(0, applies.getJSONObject(0).getIntValue("state"));
    }

    // ------------------------------------------------------------------ the phone book

    @Test
    public void phoneContactsAddOrInvite() throws Exception {
        Account known = account("老同学");
        // nextInt(89999999) plus 10000000 gives 10000000–99999998, so the number is always "136"
        // plus eight digits.
        String stranger = "136" + (10000000 + RANDOM.nextInt(89999999));
        // Pairs of name and number; known's number is stored as "+86 137 xxxxxxxx" so the app must
        // match it despite prefix and spaces, and my own number is included but expected to be
        // left out of the rows.
        PhoneBook.fill("张同学", "+86 " + known.phone.substring(0, 3) + " " + known.phone.substring(3), "李邻居", stranger, "我自己", me.phone);
        Activity newFriends = AppRun.launch(MailNewFriendActivity.class, login());
        AppRun.click(newFriends, R.id.txt_fml_phone);
        Activity phone = AppRun.next(newFriends);
        ListView list = phone.findViewById(R.id.country_lvcountry);
        AppRun.idleUntil("the phone book", () -> list.getAdapter() != null);
        // Registered contacts come first under "☆", with the name, then 安居 and the account's
        // nickname, then "添加"; unregistered ones follow under their letter with "邀请".
        assertEquals(Arrays.asList("☆", "张同学\n安居:老同学\n添加", "L", "李邻居\n邀请"), rows(list));
        // The numbers read from the phone book are sent to the getRegister method over https.
        assertTrue("the phone book goes over https", AppRun.sent("https://appserver.example/?method=getRegister"));

        // Row 1 is the registered contact's row, whose menu button sends a friend request.
        row(list, 1).findViewById(R.id.txt_isc_menu).performClick();
        AppRun.idleUntil("the request", () -> "好友申请已发送，请等待对方同意".equals(AppRun.toast()));
        assertEquals(me.uid, backendCall("getRecommend", "uid", "" + known.uid).getJSONArray("applyList").getJSONObject(0).getLongValue("uid"));
        // Row 3 is the unregistered contact, whose menu button starts an SMS invitation instead.
        row(list, 3).findViewById(R.id.txt_isc_menu).performClick();
        Intent sms = shadowOf(phone).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:" + stranger, sms.getDataString());
        // The invitation text opens with my nickname.
        assertTrue(sms.getStringExtra("sms_body").startsWith(me.nickname + "邀请您使用工地管理APP"));
    }

    @Test
    public void emptyPhoneBookSaysSo() throws Exception {
        // With no arguments the phone book is left empty, which the screen reports with a toast
        // instead of a list.
        PhoneBook.fill();
        login();
        AppRun.launch(ContactsPhoneActivity.class);
        AppRun.idleUntil("the toast", () -> "获取手机联系人失败!".equals(AppRun.toast()));
    }

    @Test
    public void decorationContactsAreRegisteredNonFriends() throws Exception {
        Account friend = account("已是好友");
        Account other = account("装修人脉" + RANDOM.nextInt(100));
        befriend(me, friend);
        // A friend, a registered non-friend and an unregistered number, so only the middle one
        // qualifies as a connection.
        PhoneBook.fill("好友", friend.phone, "同事", other.phone, "陌生人", "135" + (10000000 + RANDOM.nextInt(89999999)));
        ListView contacts = openContacts();
        // Child 6 of the contacts header is the 装修人脉 entry.
        header(contacts).getChildAt(6).performClick();   // 装修人脉
        Activity connections = AppRun.next(home);
        assertTrue(connections instanceof MailConnectionsActivity);
        ListView list = connections.findViewById(R.id.country_lvcountry);
        // The wait uses the adapter count, since this list's adapter exists before its data
        // arrives.
        AppRun.idleUntil("the connections", () -> list.getAdapter().getCount() > 0);
        // Friends and unregistered numbers are both left out, leaving just the registered
        // non-friend.
        assertEquals(Collections.singletonList(other.nickname + "\n添加"), rows(list));
        assertTrue("the phone book goes over https", AppRun.sent("https://appserver.example/?method=getRegister"));
        row(list, 0).findViewById(R.id.txt_isc_add).performClick();
        AppRun.idleUntil("the request", () -> "好友申请已发送，请等待对方同意".equals(AppRun.toast()));
        assertEquals(other.nickname + "\n等待验证", rows(list).get(0));
        // A tap on the row opens that user's profile with the uid as "String_id".
        list.performItemClick(null, 0, 0);
        assertEquals("" + other.uid, shadowOf(connections).getNextStartedActivity().getStringExtra("String_id"));
    }

    // ------------------------------------------------------------------ a user's profile

    @Test
    public void profilePageByUserType() throws Exception {
        Account common = account("装友" + RANDOM.nextInt(100));
        befriend(me, common);
        // Each entry gives a user's phone, the profile activity expected for that user type, and
        // the label shown after the nickname in the contacts row.
        String[][] expected = {
                { common.phone, UserInfoCommonActivity.class.getName(), "装友" },
                { DESIGNER, UserInfoDesignerActivity.class.getName(), "设计师" },
                { ZIMEITI, UserInfoZimeitiActivity.class.getName(), "自媒体" },
                { DINGYUEHAO, UserInfoDingyuehaoActivity.class.getName(), "装修号" } };
        // Starts at 1 because `common` was befriended above; the seeded accounts are befriended
        // here.
        for (int i = 1; i < expected.length; i++) {
            befriend(me, seeded(expected[i][0]));
        }
        ListView list = openContacts();
        for (String[] e : expected) {
            // Looked up by phone, because seeded accounts have no nickname stored in Account.
            JSONObject user = find(e[0]);
            tapRow(list, user.getString("nickname") + "\n" + e[2]);
            Activity profile = AppRun.next(home);
            assertEquals(e[1], profile.getClass().getName());
            View root = profile.getWindow().getDecorView();
            // The profile page repeats the nickname and the type label, so their screen text shows
            // it has loaded.
            AppRun.idleUntil("the profile", () -> AppRun.screenText(root).contains(user.getString("nickname") + "\n" + e[2]));
        }
    }

    @Test
    public void messageAUserFromTheProfile() throws Exception {
        Account friend = account("聊天对象");
        befriend(me, friend);
        // The helper waits until the bottom bar is shown, so the button checks below see the final
        // state.
        Activity profile = profile(UserInfoCommonActivity.class, friend.uid);
        // For a friend the add-friend button is hidden and only send-message remains.
        assertEquals(View.GONE, profile.findViewById(R.id.btn_aui_addFriend).getVisibility());
        AppRun.click(profile, R.id.btn_aui_sendMessage);
        Intent chat = shadowOf(profile).getNextStartedActivity();
        // The chat is opened by a URI whose path starts with /conversation/private and whose
        // targetId is the friend's uid.
        assertTrue(chat.getDataString(), chat.getData().getPath().startsWith("/conversation/private"));
        assertEquals("" + friend.uid, chat.getData().getQueryParameter("targetId"));
    }

    @Test
    public void sendAFriendRequestFromTheProfile() throws Exception {
        Account stranger = account("陌生装友");
        Activity profile = profile(UserInfoCommonActivity.class, stranger.uid);
        // For a stranger the send-message button is hidden and only add-friend remains.
        assertEquals(View.GONE, profile.findViewById(R.id.btn_aui_sendMessage).getVisibility());
        AppRun.click(profile, R.id.btn_aui_addFriend);
        AppRun.idleUntil("the request", () -> "好友申请已发送，请等待对方同意".equals(AppRun.toast()));
        assertEquals(me.uid, backendCall("getRecommend", "uid", "" + stranger.uid).getJSONArray("applyList").getJSONObject(0).getLongValue("uid"));
    }

    @Test
    public void grantAndRevokeHouseInfo() throws Exception {
        // seededFriend sends a request only when `me` and the seeded user are not already friends.
        Account designer = seededFriend(DESIGNER);
        Activity profile = profile(UserInfoDesignerActivity.class, designer.uid);
        // menu() runs "更多", the item and "继续", then waits for the named toast.
        menu(profile, "户型资料授权", "授权成功");
        // Granting adds a house entry owned by `me` to the designer's house list.
        assertTrue(houseOwners(designer).contains(me.uid));
        menu(profile, "取消户型资料授权", "取消授权成功");
        assertFalse(houseOwners(designer).contains(me.uid));

        Account friend = account("看户型的人");
        befriend(me, friend);
        Activity common = profile(UserInfoCommonActivity.class, friend.uid);
        // The friendship is ended on the backend while this profile is still open on my phone.
        backendCall("deleteFriend", "uid", "" + friend.uid, "friendId", "" + me.uid);   // meanwhile, on the friend's phone
        AppRun.click(common, R.id.txt_head_right);
        AppRun.windowView("户型资料授权").performClick();
        AppRun.windowView("继续").performClick();
        // There is no toast to wait for, so a fixed idle lets the request start before waiting for
        // the wait dialog to close.
        AppRun.idleFor(300);
        AppRun.idleUntil("the answer", ContactsJobsTest::idle);
        // The last toast is still the revoke message from earlier in this test, so the refused
        // grant showed no toast of its own.
        assertEquals("no new toast", "取消授权成功", AppRun.toast());
        // The former friend's house list holds just their own entry, so no grant was recorded.
        assertEquals(Collections.singletonList(friend.uid), houseOwners(friend));
    }

    @Test
    public void grantAndRevokeSiteManagement() throws Exception {
        Account friend = account("监工");
        befriend(me, friend);
        Activity profile = profile(UserInfoCommonActivity.class, friend.uid);
        menu(profile, "工地管理授权", "授权成功");
        JSONArray sites = backendCall("progressList", "uid", "" + friend.uid).getJSONArray("dataList");
        // A grant adds a site to the friend's list; the last entry's owerUid is mine.
        assertEquals(me.uid, sites.getJSONObject(sites.size() - 1).getLongValue("owerUid"));
        menu(profile, "取消工地管理授权", "取消授权成功");
        // Revoking removes it again, leaving the friend's single site.
        assertEquals(1, backendCall("progressList", "uid", "" + friend.uid).getJSONArray("dataList").size());
    }

    @Test
    public void deleteAFriend() throws Exception {
        Account friend = account("绝交" + RANDOM.nextInt(100));
        befriend(me, friend);
        // The friend is granted my house info before the deletion, to show that deleting the
        // friend takes the grant away too.
        backendCall("powerHouse", "uid", "" + me.uid, "targetUid", "" + friend.uid);
        ListView list = openContacts();
        tapRow(list, friend.nickname + "\n装友");
        Activity profile = AppRun.next(home);
        // The bottom bar appears once the profile has loaded, after which the menu acts on
        // complete data.
        AppRun.idleUntil("the profile", () -> profile.findViewById(R.id.ll_aui_bottom).getVisibility() == View.VISIBLE);
        AppRun.click(profile, R.id.txt_head_right);
        AppRun.windowView("解除好友关系").performClick();
        AppRun.windowView("继续").performClick();
        // The profile closes itself once the deletion succeeds.
        AppRun.idleUntil("the deletion", profile::isFinishing);
        // The contacts list, rebuilt from its adapter, is now empty apart from header views.
        assertEquals(Collections.emptyList(), rows(list));
        assertTrue(friends(me).isEmpty());
        assertTrue(friends(friend).isEmpty());
        // The friend's house list is back to their own entry, so the grant went with the
        // friendship.
        assertEquals(Collections.singletonList(friend.uid), houseOwners(friend));
    }

    @Test
    public void followAndUnfollowASelfMediaAccount() throws Exception {
        // The uid is found by phone through find().
        long zimeiti = find(ZIMEITI).getLongValue("uid");
        Activity profile = profile(UserInfoZimeitiActivity.class, zimeiti);
        // btn_aui_sendHi is the follow button on this profile type.
        TextView follow = profile.findViewById(R.id.btn_aui_sendHi);
        assertEquals("加关注", follow.getText().toString());
        assertEquals("加好友", ((TextView) profile.findViewById(R.id.btn_aui_addFriend)).getText().toString());
        follow.performClick();
        // After following, the same button reads "看文章", and the next tap opens the articles
        // screen.
        AppRun.idleUntil("following", () -> "看文章".equals(follow.getText().toString()));
        // isFans on the friend info reads 1 once `me` follows.
        assertEquals(1, backendCall("getFriendInfo", "uid", "" + me.uid, "friendId", "" + zimeiti).getJSONObject("user").getIntValue("isFans"));

        follow.performClick();
        Intent articles = shadowOf(profile).getNextStartedActivity();
        assertEquals(PublicNumberNewsActivity.class.getName(), articles.getComponent().getClassName());
        assertEquals("" + zimeiti, articles.getStringExtra("String_id"));

        // Unfollowing goes through the "更多" menu and the "继续" confirmation, not the follow button.
        AppRun.click(profile, R.id.txt_head_right);
        AppRun.windowView("取消关注").performClick();
        AppRun.windowView("继续").performClick();
        AppRun.idleUntil("unfollowed", () -> "加关注".equals(follow.getText().toString()));
        assertEquals(0, backendCall("getFriendInfo", "uid", "" + me.uid, "friendId", "" + zimeiti).getJSONObject("user").getIntValue("isFans"));
    }

    // ------------------------------------------------------------------ the screens

    /** Logs me in and gives the intent extras' base for a screen opened straight away. */
    private Intent login() {
        // The cast holds because login lands on HomeActivity, which later helpers read from
        // `home`.
        home = (HomeActivity) AppRun.login(me.phone, "123456");
        // Only launch-based callers use this intent; openContacts ignores it.
        return new Intent(RuntimeEnvironment.getApplication(), MailNewFriendActivity.class);
    }

    /** Logs me in, Home → 通讯录, and waits for the friends. */
    private ListView openContacts() {
        login();
        // Tab 2 is the contacts tab.
        AppRun.click(home, R.id.ll_home_tabhost2);
        // A short idle lets the fragment transaction complete before the fragments are listed.
        AppRun.idleFor(100);
        contacts = null;
        // The fragment is looked up by type among the support fragments; if several match, the
        // last one wins.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MailListFragment) {
                contacts = (MailListFragment) f;
            }
        }
        assertNotNull(contacts);
        // The list lives in the fragment's view, so it is found there rather than through the
        // activity.
        ListView list = contacts.getView().findViewById(R.id.country_lvcountry);
        AppRun.idleUntil("the friends", () -> list.getAdapter() != null);
        return list;
    }

    /** Opens the profile page of uid as jumpUserInfo's callers do, and waits for it to fill in. */
    private Activity profile(Class<? extends Activity> page, long uid) {
        // Logs in only once per test; `home` stays set for later calls.
        if (home == null) {
            login();
        }
        // The page class is given by the caller, since the user type decides which profile
        // activity is right.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), page);
        intent.putExtra("String_id", "" + uid);
        Activity profile = AppRun.launch(page, intent);
        // The bottom bar becomes visible once the profile data has loaded, the same signal
        // deleteAFriend waits on.
        AppRun.idleUntil("the profile", () -> profile.findViewById(R.id.ll_aui_bottom).getVisibility() == View.VISIBLE);
        return profile;
    }

    /** "更多" → item → "继续", then the toast. */
    private static void menu(Activity profile, String item, String toast) {
        // txt_head_right is the "更多" button that opens the menu window.
        AppRun.click(profile, R.id.txt_head_right);
        AppRun.windowView(item).performClick();
        AppRun.windowView("继续").performClick();
        // A toast named after the expected text shows the action went through on the server.
        AppRun.idleUntil(toast, () -> toast.equals(AppRun.toast()));
        // The extra idle lets work that follows the toast settle before the caller asks the
        // backend.
        AppRun.idleFor(100);
    }

    /**
     * True when no wait dialog exists or it is hidden, the sign that a request has finished.
     */
    private static boolean idle() {
        return CustomDialog.waitDialog == null || !CustomDialog.waitDialog.isShowing();
    }

    /**
     * Position 0 of the adapter is the list's header view, built fresh on each call.
     */
    private static android.view.ViewGroup header(ListView list) {
        return (android.view.ViewGroup) list.getAdapter().getView(0, null, list);
    }

    private static void search(Activity screen, String keyWord) {
        EditText box = screen.findViewById(R.id.filter_edit);
        box.setText(keyWord);
        // The search runs on the IME search action, not on text change.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A fixed idle gives the request time to start and show the wait dialog before idle() is
        // polled.
        AppRun.idleFor(300);
        AppRun.idleUntil("the search", ContactsJobsTest::idle);
    }

    /** What each row of the list shows (headers of the ListView left out). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // The adapter count includes header views, so positions start past them; if the list has
        // only headers the result is empty.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so its text reflects the current data.
            rows.add(AppRun.screenText(row(list, i)));
        }
        return rows;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void tapRow(ListView list, String name) {
        List<String> rows = rows(list);
        // indexOf gives -1 for a missing name, which puts position below the header count and
        // fails the assertion that follows with the list's text, e.g. one header and no match
        // gives 0 < 1.
        int position = rows.indexOf(name) + list.getHeaderViewsCount();
        assertTrue(name + " in " + rows, position >= list.getHeaderViewsCount());
        // The position also serves as id; the item-click listener gets the freshly built row.
        list.performItemClick(row(list, position), position, position);
    }

    /** The host's phone book, filled through the ContentResolver as the phone's contacts app does. */
    public static final class PhoneBook extends ContentProvider {
        /**
         * Static, so fill and whichever provider instance the resolver uses share the same rows,
         * kept in insertion order as name and number pairs.
         */
        private static final List<String[]> ROWS = new ArrayList<>();

        /**
         * Arguments are taken two at a time as a name then its number, so the count must be even.
         */
        static void fill(String... nameAndNumber) {
            // Clears first, so each call sets the whole phone book.
            ROWS.clear();
            // Registers this class under the contacts authority, so Phone.CONTENT_URI queries from
            // the app reach query below.
            Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
            for (int i = 0; i < nameAndNumber.length; i += 2) {
                ContentValues values = new ContentValues();
                values.put(Phone.DISPLAY_NAME, nameAndNumber[i]);
                values.put(Phone.NUMBER, nameAndNumber[i + 1]);
                // Goes through the ContentResolver so each pair lands in insert() below.
                RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ROWS.add(new String[] { values.getAsString(Phone.DISPLAY_NAME), values.getAsString(Phone.NUMBER) });
            // Returns the URI with the 1-based row count, e.g. the second insert gives ".../2".
            return Uri.withAppendedPath(uri, "" + ROWS.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Columns follow whatever projection the app asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : ROWS) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // The NUMBER column gets the number and every other column, whatever it is,
                    // gets the name.
                    values[i] = Phone.NUMBER.equals(projection[i]) ? row[1] : row[0];
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Reports the Phone directory type for any URI.
            return Phone.CONTENT_TYPE;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Rows cannot be deleted; reports 0 rows changed.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Rows cannot be changed; reports 0 rows changed.
            return 0;
        }
    }

    // ------------------------------------------------------------------ the backend, as other phones use it

    private static Account account(String nickname) throws Exception {
        Account a = new Account();
        // "137" plus 10000000–99999998, an 11-digit number.
        a.phone = "137" + (10000000 + RANDOM.nextInt(89999999));
        a.nickname = nickname;
        // The password matches the one login() uses, and the returned uid is kept for backend
        // calls.
        a.uid = AppRun.backendAccount(a.phone, "123456", nickname);
        return a;
    }

    /**
     * Wraps an account already on the backend; its nickname stays null.
     */
    private Account seeded(String mobile) throws Exception {
        Account a = new Account();
        a.phone = mobile;
        a.uid = find(mobile).getLongValue("uid");
        return a;
    }

    private Account seededFriend(String mobile) throws Exception {
        Account a = seeded(mobile);
        // isFriend 0 means not yet friends, so a request is sent only then.
        if (backendCall("getFriendInfo", "uid", "" + me.uid, "friendId", "" + a.uid).getJSONObject("user").getIntValue("isFriend") == 0) {
            befriend(me, a);
        }
        return a;
    }

    private JSONObject find(String mobile) throws Exception {
        // Takes the first match of a keyword search, so the keyword should match one user only.
        return backendCall("findUserList", "uid", "" + me.uid, "keyWord", mobile).getJSONArray("dataList").getJSONObject(0);
    }

    private static void befriend(Account a, Account b) throws Exception {
        // a asks, b accepts; both are needed before either side lists the other as a friend.
        backendCall("addFriend", "uid", "" + a.uid, "friendId", "" + b.uid);
        // ReturnCode 1 from acceptFriend shows the friendship went through.
        assertEquals(1, backendCall("acceptFriend", "uid", "" + b.uid, "friendId", "" + a.uid).getIntValue("ReturnCode"));
    }

    private static JSONArray friends(Account a) throws Exception {
        return backendCall("getFriends", "uid", "" + a.uid).getJSONArray("dataList");
    }

    /**
     * The uid of every entry in a's house list, in the order the backend returns them.
     */
    private static List<Long> houseOwners(Account a) throws Exception {
        List<Long> owners = new ArrayList<>();
        for (Object h : backendCall("getHouseList", "uid", "" + a.uid).getJSONArray("dataList")) {
            owners.add(((JSONObject) h).getLongValue("uid"));
        }
        return owners;
    }
}
