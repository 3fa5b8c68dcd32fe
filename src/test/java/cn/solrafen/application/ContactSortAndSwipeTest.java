/*
 * Drives the contacts tab of HomeActivity and a user's profile screen under Robolectric. It checks
 * three things: friends grouped under letter sections, the side bar's jump to a section, and
 * paging on pull-up with a reload on pull-down. contactsWithAgreedFriends opens the contacts tab
 * and posts one AppUser per FRIENDS entry on the "onAgreeFriend" tag, then hands its list to
 * rows() and the side-bar test. The paging test creates an account with twelve posts through
 * backendCallOk and reads the rows with posts() and content(), both of which skip the list's
 * header views.
 */
package cn.solrafen.application;

import static cn.solrafen.application.AppRun.backendCallOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.simple.eventbus.EventBus;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.activity.UserInfoCommonActivity;
import cn.solrafen.application.activity.HomeActivity;
import cn.solrafen.application.activity.fm.MailListFragment;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.ui.sortlist.SideBar;

/** The A-Z contact list (pinyin letters, '#' last, the side bar) and the pull-to-refresh/load-more layout on real screens. */
@RunWith(RobolectricTestRunner.class)
public class ContactSortAndSwipeTest {

    /**
     * Names starting with Han characters, a Latin name, a digit and a symbol, so the list has to
     * sort by pinyin letter, file the Latin name under its own letter and put the digit and symbol
     * names under '#'. Each entry becomes a friend with uid 880000 plus its index.
     */
    private static final String[] FRIENDS = {"张三", "123木头人", "阿明", "bob", "王五", "@小明", "白云", "陈晨", "丁一",
            "方芳", "郭靖", "黄蓉", "李雷", "马丽", "孙悟空", "小红", "杨过", "赵四", "安娜"};

    @Test
    public void agreedFriendsAreListedUnderTheirPinyinLettersWithHashLast() {
        ListView list = contactsWithAgreedFriends();
        // Inside a section the names keep the order they were posted in FRIENDS: bob comes before
        // 白云, and 阿明 before 安娜 although 安娜 is posted last. The digit and symbol names come after
        // Z.
        assertEquals("[[A], 阿明, 安娜, [B], bob, 白云, [C], 陈晨, [D], 丁一, [F], 方芳, [G], 郭靖, [H], 黄蓉, [L], 李雷, "
                + "[M], 马丽, [S], 孙悟空, [W], 王五, [X], 小红, [Y], 杨过, [Z], 张三, 赵四, [#], 123木头人, @小明]",
                rows(list, R.id.txt_isc_name).toString());
    }

    /** What each row shows: a letter row as [letter], a contact row as its name. */
    private static List<String> rows(ListView list, int nameId) {
        List<String> rows = new ArrayList<>();
        // The loop starts at getHeaderViewsCount() so that header views are not read as rows.
        // Passing no convertView makes getView build each row afresh rather than reuse an earlier
        // row.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView letter = row.findViewById(R.id.txt_isl_letter);
            // A row counts as a letter row only when it contains the txt_isl_letter view;
            // otherwise its name is read from the view nameId.
            rows.add(letter != null ? "[" + letter.getText() + "]" : ((TextView) row.findViewById(nameId)).getText().toString());
        }
        return rows;
    }

    @Test
    public void touchingALetterOnTheSideBarBringsItsSectionToTheTop() {
        ListView list = contactsWithAgreedFriends();
        // The side bar is looked up from the root view because it lies outside the list. With a
        // height of 0, every touch would map to y 0, so the height is checked first.
        SideBar sideBar = list.getRootView().findViewById(R.id.sidrbar);
        assertTrue(sideBar.getHeight() > 0);

        // Each touch is followed by 100 ms of idling so the list has scrolled before its first
        // visible row is read.
        touch(sideBar, 'L');
        AppRun.idleFor(100);
        // getItemAtPosition gives the AppUser of the topmost visible row, and its sort letter
        // names the section now at the top.
        assertEquals("L", ((AppUser) list.getItemAtPosition(list.getFirstVisiblePosition())).getSortLetters());
        // No friend's name falls under E, so this touch leaves the list where L put it.
        touch(sideBar, 'E');
        AppRun.idleFor(100);
        assertEquals("L", ((AppUser) list.getItemAtPosition(list.getFirstVisiblePosition())).getSortLetters());
        touch(sideBar, 'C');
        AppRun.idleFor(100);
        assertEquals("C", ((AppUser) list.getItemAtPosition(list.getFirstVisiblePosition())).getSortLetters());
    }

    /** The Contacts tab with friends added as MailNewFriendActivity announces an accepted request. */
    private static ListView contactsWithAgreedFriends() {
        AppRun.backend();
        HomeActivity home = AppRun.launch(HomeActivity.class);
        AppRun.click(home, R.id.ll_home_tabhost2);
        AppRun.idleFor(100);
        // If no MailListFragment has been added, contacts stays null and the return statement
        // throws a NullPointerException.
        MailListFragment contacts = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MailListFragment) {
                contacts = (MailListFragment) f;
            }
        }
        for (int i = 0; i < FRIENDS.length; i++) {
            AppUser friend = new AppUser();
            friend.setUid(880000 + i);
            friend.setNickname(FRIENDS[i]);
            EventBus.getDefault().post(friend, "onAgreeFriend");
        }
        // Idling after all nineteen posts lets the list take every friend before it is read.
        AppRun.idleFor(100);
        return contacts.getView().findViewById(R.id.country_lvcountry);
    }

    private static void touch(SideBar sideBar, char letter) {
        // '#' takes slot 26, after the 26 letters, so the bar is split into 27 equal slots.
        int index = letter == '#' ? 26 : letter - 'A';
        // Aims at the middle of the slot. For example, 'C' on a 540-pixel bar has index 2, giving
        // 540 × 2.5 / 27 = 50.
        float y = sideBar.getHeight() * (index + 0.5f) / 27;
        long t = SystemClock.uptimeMillis();
        // DOWN and then UP, 50 ms later, at the same point, with x = 10 inside the bar.
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        sideBar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
    }

    @Test
    public void onAProfilePullingUpAddsTheNextPagesAndPullingDownReloadsTheFirst() throws Exception {
        AppRun.backend();
        // newPhone gives a new account each time, so earlier posts never mix in. Twelve posts fill
        // one page of ten plus two on the next page.
        long uid = AppRun.backendAccount(newPhone(), "123456", "滑动测试");
        for (int i = 1; i <= 12; i++) {
            backendCallOk("saveDynamic", "uid", "" + uid, "content", "主页动态" + i);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserInfoCommonActivity.class);
        intent.putExtra("String_id", "" + uid);
        intent.putExtra("String_title", "滑动测试");
        Activity profile = AppRun.launch(UserInfoCommonActivity.class, intent);
        View swipe = profile.findViewById(R.id.swipe_container);
        ListView list = profile.findViewById(R.id.lv_fufc);
        AppRun.idleUntil("the first page", () -> posts(list) == 10);
        // The newest post is listed first.
        assertEquals("主页动态12", content(list, 0));

        pullUpAtTheEnd(swipe, list);
        AppRun.idleUntil("the second page", () -> posts(list) > 10);
        // The second page holds the two oldest posts after the first ten.
        assertEquals("主页动态2", content(list, 10));
        assertEquals("主页动态1", content(list, 11));
        // Clears earlier toasts so the wait below sees only the toast from this pull.
        ShadowToast.reset();
        pullUpAtTheEnd(swipe, list);
        AppRun.idleUntil("the end of the posts", () -> "已无更多内容".equals(AppRun.toast()));
        assertEquals(12, posts(list));

        // A thirteenth post saved after loading shows whether the pull-down really reloads: it
        // must appear on top, and the list must drop back to one page of ten.
        backendCallOk("saveDynamic", "uid", "" + uid, "content", "主页动态13");
        // Scrolls to the top and lets the list settle, so the downward drag acts as a pull-down
        // rather than a scroll.
        list.setSelection(0);
        AppRun.idleFor(500);
        AppRun.drag(swipe, true);
        AppRun.idleUntil("the reloaded first page", () -> "主页动态13".equals(content(list, 0)));
        assertEquals(10, posts(list));
    }

    private static void pullUpAtTheEnd(View swipe, ListView list) {
        AppRun.idleFor(500);
        // Selecting the last row puts the list at its end, so the upward drag on swipe acts as
        // load-more.
        list.setSelection(list.getCount() - 1);
        AppRun.idleFor(100);
        AppRun.drag(swipe, false);
    }

    private static int posts(ListView list) {
        // The adapter's count includes header views. For example, one header and ten posts give 11
        // from the adapter and 10 here.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static String content(ListView list, int post) {
        int position = post + list.getHeaderViewsCount();
        // Returns null instead of throwing while the wanted post is not loaded yet, so idleUntil
        // can keep polling it.
        if (list.getAdapter().getCount() <= position) {
            return null;
        }
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_ifc_content)).getText().toString();
    }

    private static int phones;

    private static String newPhone() {
        // The time in tens of milliseconds plus the per-run counter phones means two calls within
        // the same 10 ms still differ. % 100000000 keeps eight digits, zero-padded by %08d, after
        // "139"; for example, a value of 42 gives 13900000042.
        return "139" + String.format("%08d", (System.currentTimeMillis() / 10 + phones++) % 100000000L);
    }
}
