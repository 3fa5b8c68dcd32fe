/*
 * Drives the Find tab's nearby lists, the nearby coupon list, following and reading a self-media
 * account, and company contacts and search, each against the AppRun backend. Every test logs in a
 * new user through ArticlesGalleryJobsTest.loginNew and borrows that class's drain, get, prefs,
 * pull and text helpers. Most waits end when CustomDialog.waitDialog is null or when an adapter
 * reaches an expected count, and opened screens are checked through the intents Robolectric
 * records. The nearby helper turns one Find-tab row into a title followed by the sorted names, so
 * results compare the same whatever order the server returns.
 */
package cn.solrafen.application.jobs;

import static cn.solrafen.application.jobs.ArticlesGalleryJobsTest.drain;
import static cn.solrafen.application.jobs.ArticlesGalleryJobsTest.get;
import static cn.solrafen.application.jobs.ArticlesGalleryJobsTest.prefs;
import static cn.solrafen.application.jobs.ArticlesGalleryJobsTest.pull;
import static cn.solrafen.application.jobs.ArticlesGalleryJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cn.solrafen.application.AppRun;
import cn.solrafen.application.R;
import cn.solrafen.application.activity.ContactsCompanyActivity;
import cn.solrafen.application.activity.DecorateNewsDetailActivity;
import cn.solrafen.application.activity.DingyueMsgListActivity;
import cn.solrafen.application.activity.HomeActivity;
import cn.solrafen.application.activity.NearbyList2Activity;
import cn.solrafen.application.activity.NearbyListActivity;
import cn.solrafen.application.activity.PublicNumberActivity;
import cn.solrafen.application.activity.PublicNumberNewsActivity;
import cn.solrafen.application.activity.SearchCompanyActivity;
import cn.solrafen.application.activity.SearchZimeitiActivity;
import cn.solrafen.application.activity.UserInfoDesignerActivity;
import cn.solrafen.application.activity.UserInfoZimeitiActivity;
import cn.solrafen.application.domain.PublicNumber;
import cn.solrafen.application.http.tips.CustomDialog;

/** Nearby people and services, decoration / self-media accounts, companies. */
@RunWith(RobolectricTestRunner.class)
public class NearbyAccountsJobsTest {

    @Before
    public void setUp() {
        AppRun.backend();
        // Clears recorded toasts before each test, so no earlier toast can satisfy a wait here.
        ShadowToast.reset();
    }

    @Test
    public void findTabFindsNearbyPeopleByRole() {
        HomeActivity home = ArticlesGalleryJobsTest.loginNew();
        // Location is taken from the lat and lng preferences; this point yields one designer, one
        // foreman and two companies, while nobodyNearbyShowsTheEmptyView uses a point with nobody
        // nearby.
        prefs().edit().putString("lat", "32.012").putString("lng", "112.125").commit();
        AppRun.click(home, R.id.ll_home_tabhost4);
        AppRun.idleFor(100);
        // drain is the shared helper from ArticlesGalleryJobsTest, run after the tab switch and a
        // short idle.
        drain(home);
        // Each nearby call opens one row, reads the title and sorted names, and closes the list
        // again.
        assertEquals("附近的设计师 襄阳王设计", nearby(home, "找设计师"));
        assertEquals("附近的工长 刘工长", nearby(home, "找工长"));
        assertEquals("附近的装修公司 古隆中装饰 汉江装饰公司", nearby(home, "找装修公司"));

        // The designer row is opened once more, and a tap on its single entry starts
        // UserInfoDesignerActivity titled with the designer's name.
        AppRun.windowView("找设计师").performClick();
        NearbyListActivity list = (NearbyListActivity) AppRun.next(home);
        ListView rows = list.findViewById(R.id.lv_anl);
        AppRun.idleUntil("the designers", () -> rows.getAdapter().getCount() == 1);
        shadowOf(rows).performItemClick(0);
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals(UserInfoDesignerActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("襄阳王设计", profile.getStringExtra("String_title"));
    }

    @Test
    public void nobodyNearbyShowsTheEmptyView() {
        HomeActivity home = ArticlesGalleryJobsTest.loginNew();
        prefs().edit().putString("lat", "40.0").putString("lng", "100.0").commit();
        // The list is started directly, with String_content 1 and the designer title as extras.
        NearbyListActivity list = AppRun.launch(NearbyListActivity.class, new Intent(home, NearbyListActivity.class)
                .putExtra("String_content", "1").putExtra("String_title", "附近的设计师"));
        // With an empty answer, the wushuju view becomes visible and the adapter holds no rows.
        AppRun.idleUntil("the empty view", () -> list.findViewById(R.id.wushuju).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) list.findViewById(R.id.lv_anl)).getAdapter().getCount());
    }

    @Test
    public void nearbyCouponsPageAndOpenTheirPage() {
        HomeActivity home = ArticlesGalleryJobsTest.loginNew();
        AppRun.click(home, R.id.ll_home_tabhost4);
        AppRun.idleFor(100);
        drain(home);
        // The coupon row opens NearbyList2Activity, and its single row's text is checked through
        // AppRun.screenText.
        AppRun.windowView("找建材优惠券").performClick();
        NearbyList2Activity coupons = (NearbyList2Activity) AppRun.next(home);
        ListView list = coupons.findViewById(R.id.lv_anl);
        AppRun.idleUntil("the coupons", () -> list.getAdapter().getCount() == 1);
        assertTrue(AppRun.screenText(list.getAdapter().getView(0, null, list)).contains("品牌瓷砖八折券"));

        shadowOf(list).performItemClick(0);
        DecorateNewsDetailActivity page = (DecorateNewsDetailActivity) AppRun.next(coupons);
        // The detail screen loads the coupon's news page in its WebView; the test fetches the same
        // URL to confirm the content.
        String url = shadowOf((WebView) page.findViewById(R.id.webview_adnd)).getLastLoadedUrl();
        assertEquals("http://appserver.example/?method=getNews&newsId=5102", url);
        assertTrue(get(url).contains("品牌瓷砖八折券"));
        // The header's right image opens the share sheet.
        AppRun.click(page, R.id.img_head_right);
        AppRun.windowView("QQ").performClick();
        AppRun.idleUntil("the share", () -> "QQ平台分享成功".equals(AppRun.toast()));
    }

    @Test
    public void searchFollowAndReadAnAccountDayByDay() {
        ArticlesGalleryJobsTest.loginNew();
        PublicNumberActivity mine = AppRun.launch(PublicNumberActivity.class);
        // With no followed accounts, the list keeps a null adapter once the wait dialog is gone.
        AppRun.idleUntil("the answer", () -> CustomDialog.waitDialog == null);
        assertEquals(null, ((ListView) mine.findViewById(R.id.country_lvcountry)).getAdapter());

        AppRun.click(mine, R.id.img_head_right);
        SearchZimeitiActivity search = (SearchZimeitiActivity) AppRun.next(mine);
        ListView found = search.findViewById(R.id.lv_asz_listView);
        TextView key = search.findViewById(R.id.filter_edit);
        // A search is started through the editor's IME search action; an unknown name yields an
        // empty list.
        key.setText("没有的号");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.idleUntil("the answer", () -> CustomDialog.waitDialog == null);
        assertEquals(0, found.getAdapter().getCount());
        key.setText("达人");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.idleUntil("one account", () -> found.getAdapter().getCount() == 1);
        shadowOf(found).performItemClick(0);
        UserInfoZimeitiActivity account = (UserInfoZimeitiActivity) AppRun.next(search);
        // The same button reads 加关注 before the follow and 看文章 after it.
        TextView follow = account.findViewById(R.id.btn_aui_sendHi);
        AppRun.idleUntil("the profile", () -> "加关注".equals(follow.getText().toString()));
        follow.performClick();
        AppRun.idleUntil("the follow", () -> "看文章".equals(follow.getText().toString()));

        // Relaunched so the list loads with the new follow; rowOf finds the account by nickname
        // because its position is not asserted.
        PublicNumberActivity followed = AppRun.launch(PublicNumberActivity.class);
        ListView list = followed.findViewById(R.id.country_lvcountry);
        AppRun.idleUntil("the followed account", () -> list.getAdapter() != null);
        int row = rowOf(list, "装修达人说");
        shadowOf(list).performItemClick(row);
        PublicNumberNewsActivity news = (PublicNumberNewsActivity) AppRun.next(followed);
        ListView days = news.findViewById(R.id.lv_apn_listView);
        // The account's news comes grouped by day, five days at first; each pull adds one more day
        // until none are left, and then 已无更多内容 is toasted.
        AppRun.idleUntil("five days", () -> days.getAdapter().getCount() == 5);
        View today = days.getAdapter().getView(0, null, days);
        assertTrue(AppRun.screenText(today).contains("瓷砖怎么选不踩坑"));
        pull(news.findViewById(R.id.swipe_container), days, false);
        AppRun.idleUntil("the sixth day", () -> days.getAdapter().getCount() == 6);
        pull(news.findViewById(R.id.swipe_container), days, false);
        AppRun.idleUntil("the end", () -> "已无更多内容".equals(AppRun.toast()));

        // The row view built before the pulls still opens that day's lead article when its picture
        // area is tapped.
        today.findViewById(R.id.rl_ipn_picView).performClick();
        DecorateNewsDetailActivity article = (DecorateNewsDetailActivity) AppRun.next(news);
        String url = shadowOf((WebView) article.findViewById(R.id.webview_adnd)).getLastLoadedUrl();
        assertEquals("http://appserver.example/?method=getNews&newsId=5001", url);
        AppRun.click(article, R.id.img_head_right);
        AppRun.windowView("微信").performClick();
        AppRun.idleUntil("the share", () -> "WEIXIN平台分享成功".equals(AppRun.toast()));

        // Subscription messages show the followed account's latest article as the nickname and
        // title on two lines.
        DingyueMsgListActivity messages = AppRun.launch(DingyueMsgListActivity.class);
        ListView msgs = messages.findViewById(R.id.lv_adl);
        AppRun.idleUntil("the subscription messages", () -> msgs.getAdapter().getCount() == 1);
        // Cleared before the row is built, so the image loader starts a load for the avatar view,
        // whose URI is then read back.
        ImageLoader.getInstance().clearMemoryCache();
        View msg = msgs.getAdapter().getView(0, null, msgs);
        assertEquals("装修达人说\n小户型收纳的十个妙招", AppRun.screenText(msg));
        String avatar = ImageLoader.getInstance().getLoadingUriForView((ImageView) msg.findViewById(R.id.img_idml_pic));
        assertTrue("the account's own avatar: " + avatar, avatar.startsWith("http://cdn.example/seed/avatar/"));
        shadowOf(msgs).performItemClick(0);
        assertEquals(PublicNumberNewsActivity.class.getName(),
                shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void companyContactsAndCompanySearchStartedDirectly() throws Exception {
        ArticlesGalleryJobsTest.loginNew();
        // Before any follow, the company contacts list is empty once the wait dialog closes.
        ContactsCompanyActivity contacts = AppRun.launch(ContactsCompanyActivity.class);
        ListView rows = contacts.findViewById(R.id.country_lvcountry);
        AppRun.idleUntil("the answer", () -> CustomDialog.waitDialog == null);
        assertEquals("no company contacts yet", 0, rows.getAdapter().getCount());
        AppRun.click(contacts, R.id.img_head_right);
        SearchCompanyActivity search = (SearchCompanyActivity) AppRun.next(contacts);
        ListView found = search.findViewById(R.id.lv_asz_listView);
        TextView key = search.findViewById(R.id.filter_edit);
        key.setText("装饰");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search 装饰 matches three companies, and row 1 is 古隆中装饰.
        AppRun.idleUntil("three companies", () -> found.getAdapter().getCount() == 3);
        shadowOf(found).performItemClick(1);
        Intent profile = shadowOf(search).getNextStartedActivity();
        assertEquals(UserInfoDesignerActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("古隆中装饰", profile.getStringExtra("String_title"));

        // Follows the company on the server as the logged-in user, whose id the app keeps under
        // userID in preferences.
        AppRun.backendCall("fans", "fansUid", "" + prefs().getLong("userID", 0), "uid", profile.getStringExtra("String_id"));
        ContactsCompanyActivity again = AppRun.launch(ContactsCompanyActivity.class);
        ListView list = again.findViewById(R.id.country_lvcountry);
        // After the relaunch the list holds two rows with the company at position 1, and tapping
        // it passes the same String_id.
        AppRun.idleUntil("the followed company", () -> list.getAdapter().getCount() == 2);
        assertTrue(AppRun.screenText(list.getAdapter().getView(1, null, list)).contains("古隆中装饰"));
        shadowOf(list).performItemClick(1);
        assertEquals(profile.getStringExtra("String_id"), shadowOf(again).getNextStartedActivity().getStringExtra("String_id"));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens a Find-tab row and gives the list's title and names. */
    private static String nearby(HomeActivity home, String row) {
        // Find-tab rows are found by their visible text through AppRun.windowView.
        AppRun.windowView(row).performClick();
        Activity list = AppRun.next(home);
        ListView rows = list.findViewById(R.id.lv_anl);
        // Waits for the dialog to close and for at least one row, so an empty answer makes this
        // helper time out.
        AppRun.idleUntil("the answer", () -> CustomDialog.waitDialog == null && rows.getAdapter().getCount() > 0);
        StringBuilder b = new StringBuilder(text(list, R.id.txt_head_middle));
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            names.add(((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.txt_am_name)).getText().toString());
        }
        // Names are sorted so the result does not depend on the server's order; for the companies
        // it reads 附近的装修公司 古隆中装饰 汉江装饰公司.
        java.util.Collections.sort(names);
        for (String n : names) {
            b.append(' ').append(n);
        }
        // Finishing the list brings the Find tab back to the front for the next row.
        list.finish();
        return b.toString();
    }

    private static int rowOf(ListView list, String nickname) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are cast to PublicNumber; when no row has the nickname, an AssertionError
            // names it.
            if (nickname.equals(((PublicNumber) list.getAdapter().getItem(i)).getNickname())) {
                return i;
            }
        }
        throw new AssertionError("no row " + nickname);
    }
}
