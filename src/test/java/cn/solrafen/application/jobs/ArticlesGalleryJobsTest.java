/*
 * Drives the Study tab's picture, article, coupon and sharing flows end to end under Robolectric,
 * against the backend that AppRun.backend() prepares before each test. Tests that need a user
 * first create and log in a fresh random account through loginNew. They click real views, wait
 * with AppRun.idleUntil for asynchronous loads, then check screen text, started intents, shared
 * preferences and the backend's own HTTP pages. The static helpers below share the default
 * SharedPreferences and the Robolectric queues of started activities and services, so drain or a
 * loop over those queues clears old entries before a test checks for a new one.
 */
package cn.solrafen.application.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.AppRun;
import cn.solrafen.application.R;
import cn.solrafen.application.activity.CouponWebActivity;
import cn.solrafen.application.activity.DecorateNewsDetailActivity;
import cn.solrafen.application.activity.DecorateNewsListActivity;
import cn.solrafen.application.activity.GalleryDetailActivity;
import cn.solrafen.application.activity.GalleryListActivity;
import cn.solrafen.application.activity.HomeActivity;
import cn.solrafen.application.activity.SearchArticleActivity;
import cn.solrafen.application.activity.ViewPagerGalleryActivity;
import cn.solrafen.application.activity.ViewPagerGalleryTitleTypeActivity;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.SpManager;
import cn.solrafen.application.manager.UserManager;

/** The Study tab's picture sections, academy articles, gallery, coupon pages, sharing. */
@RunWith(RobolectricTestRunner.class)
public class ArticlesGalleryJobsTest {

    /**
     * Shared generator for the phone numbers in loginNew, so repeated runs register different
     * accounts.
     */
    private static final Random RANDOM = new Random();

    @Before
    public void setUp() {
        AppRun.backend();
        // Clears recorded toasts so that AppRun.toast() checks in this test cannot match a toast
        // left over from an earlier test.
        ShadowToast.reset();
    }

    @Test
    public void studyTabShowsPictureSectionsAndOpensGalleryWithTabsAndPaging() {
        HomeActivity home = loginNew();
        View study = studyView(home);
        AppRun.idleUntil("the picture sections", () -> AppRun.screenText(study).contains("简约三居室"));
        String text = AppRun.screenText(study);
        for (String s : new String[] { "装修风格", "看房间", "装修细节", "商装设计", "查看全部商装 >", "明亮客厅" }) {
            assertTrue(s, text.contains(s));
        }
        // A fifth picture title from the same section must not appear, because each section
        // previews only four items.
        assertFalse("four previews per section", text.contains("极简一居"));
        // The section data is also cached in preferences under this key.
        assertTrue(prefs().getString("DecorateHelpJson", "").contains("装修风格"));

        AppRun.windowView("查看全部风格 >").performClick();
        GalleryListActivity gallery = (GalleryListActivity) AppRun.next(home);
        assertEquals("装修风格", text(gallery, R.id.txt_head_middle));
        String tabs = AppRun.screenText(gallery.findViewById(R.id.mRadioGroup_content));
        assertEquals("现代简约\n中式", tabs);
        ListView list = gallery.findViewById(R.id.lv_fgl);
        // Paging trace: page 1 fills 4 rows, a load-more appends a fifth row, and a second
        // load-more finds nothing and shows the end-of-list toast.
        AppRun.idleUntil("page 1", () -> list.getAdapter().getCount() == 4);
        View swipe = gallery.findViewById(R.id.swipe_container);
        pull(swipe, list, false);
        AppRun.idleUntil("page 2", () -> list.getAdapter().getCount() == 5);
        pull(swipe, list, false);
        AppRun.idleUntil("the end of the list", () -> "已无更多内容".equals(AppRun.toast()));
        pull(swipe, list, true);
        // A pull-down refresh replaces the rows with page 1 again, so the count drops back from 5
        // to 4 instead of growing.
        AppRun.idleUntil("a refresh from page 1", () -> list.getAdapter().getCount() == 4);

        ((ViewPager) gallery.findViewById(R.id.vp_adsl_viewPager)).setCurrentItem(1);
        AppRun.idleUntil("the second tab", () -> AppRun.screenText(gallery.getWindow().getDecorView()).contains("新中式客厅"));
        shadowOf(list).performItemClick(0);
        // The first row of the second tab opens the picture-set detail and passes that set's id,
        // 1, as int_id.
        Intent detail = shadowOf(gallery).getNextStartedActivity();
        assertEquals(GalleryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("int_id", 0));
    }

    @Test
    public void stageImageOpensItsArticleCategoriesWithPaging() {
        HomeActivity home = loginNew();
        View study = studyView(home);
        // Empties the queue of started activities so that the check below sees only what this tap
        // starts.
        drain(home);
        study.findViewById(R.id.img_fs_img02).performClick();
        // The image only opens a list once categories are stored, so this early tap must start
        // nothing.
        assertNull("no categories loaded yet: the tap does nothing", shadowOf(home).getNextStartedActivity());

        // Robolectric records started services without running them, so this loop discards queued
        // services until it reaches the category service and then starts it by hand.
        Intent service;
        while ((service = shadowOf(home).getNextStartedService()) != null
                && !service.getComponent().getClassName().endsWith("ArticleCategoryService")) {
        }
        AppRun.startService(service);
        // The categories count as loaded once the article_category preference is non-empty.
        AppRun.idleUntil("the article categories", () -> !prefs().getString("article_category", "").isEmpty());
        study.findViewById(R.id.img_fs_img02).performClick();
        DecorateNewsListActivity news = (DecorateNewsListActivity) AppRun.next(home);
        assertEquals("设计中", text(news, R.id.txt_head_middle));
        assertEquals("户型设计", AppRun.screenText(news.findViewById(R.id.mRadioGroup_content)));
        ListView list = news.findViewById(R.id.lv_fdnl_listView);
        AppRun.idleUntil("page 1", () -> list.getAdapter().getCount() == 5);
        pull(news.findViewById(R.id.swipe_container), list, false);
        AppRun.idleUntil("page 2", () -> list.getAdapter().getCount() == 6);
        // After page 2 is appended, the first row's title line, taken from the row view's text
        // before the first newline, still belongs to page 1.
        assertEquals("一篇文章教会你看CAD图", AppRun.screenText(list.getAdapter().getView(0, null, list)).split("\n")[0]);
        shadowOf(list).performItemClick(4);
        Intent detail = shadowOf(news).getNextStartedActivity();
        assertEquals(DecorateNewsDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1111, detail.getIntExtra("int_id", 0));
        // The detail intent carries both the article id and the same title line that the tapped
        // row shows.
        assertEquals(AppRun.screenText(list.getAdapter().getView(4, null, list)).split("\n")[0], detail.getStringExtra("String_title"));
    }

    @Test
    public void searchArticlesByKeywordWithNoResultAndEmptyKeyword() {
        HomeActivity home = loginNew();
        studyView(home).findViewById(R.id.search_article).performClick();
        SearchArticleActivity search = (SearchArticleActivity) AppRun.next(home);
        ListView list = search.findViewById(R.id.lv_asa);
        TextView key = search.findViewById(R.id.filter_edit);

        key.setText("施工图");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search counts as done only once both rows exist and each row's image view holds a
        // drawable, since the pictures load after the rows.
        AppRun.idleUntil("two rows with their pictures", () -> list.getChildCount() == 2 && IntStream.range(0, 2)
                .allMatch(i -> ((ImageView) list.getChildAt(i).findViewById(R.id.img_isa_pic)).getDrawable() != null));
        AppRun.idleFor(100);   // the layout pass the pictures asked for
        assertTrue(AppRun.screenText(list).contains("教你看施工图"));

        key.setText("   ");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // With a blank keyword no wait dialog appears, which the test takes as proof that no
        // request was sent, and the earlier two results remain.
        assertNull("an empty keyword sends nothing", CustomDialog.waitDialog);
        assertEquals(2, list.getAdapter().getCount());

        key.setText("没有这个词");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The wait dialog going back to null marks the end of the request.
        AppRun.idleUntil("the answer", () -> CustomDialog.waitDialog == null);
        assertEquals(0, list.getAdapter().getCount());
        AppRun.idleFor(100);
        // A search with no hits must clear the old rows from the screen as well as from the
        // adapter.
        assertFalse("the earlier result is gone", AppRun.screenText(list).contains("教你看施工图"));

        key.setText("橱柜");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.idleUntil("one result", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(search).getNextStartedActivity();
        assertEquals(1111, detail.getIntExtra("int_id", 0));
    }

    @Test
    public void couponAndUserPagesOpenWithTheSessionToken() throws Exception {
        HomeActivity home = loginNew();
        String token = UserManager.getUser(prefs()).getToken();
        View study = studyView(home);
        study.findViewById(R.id.txt_head_right).performClick();
        CouponWebActivity coupon = (CouponWebActivity) AppRun.next(home);
        String url = shadowOf((WebView) coupon.findViewById(R.id.webView)).getLastLoadedUrl();
        // The coupon page URL carries the session token as its t parameter.
        assertEquals("https://appadmin.example/Mobile/Coupon/index.html?t=" + token, url);
        String page = get(url);
        assertTrue(page, page.contains("品牌瓷砖八折券"));

        AppRun.click(home, R.id.ll_home_tabhost5);
        AppRun.idleFor(100);
        // Switching to the fifth tab may queue activities, so they are drained before the coupon
        // entry is tapped.
        drain(home);
        home.findViewById(R.id.minetitle_coupon).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        // This entry opens the same web activity with int_index 1, which loads the user page
        // instead of the coupon page.
        assertEquals(1, started.getIntExtra("int_index", 0));
        CouponWebActivity user = (CouponWebActivity) AppRun.start(started);
        url = shadowOf((WebView) user.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("https://appadmin.example/Mobile/User/index.html?t=" + token, url);
        assertTrue(get(url).contains("收藏: 0"));
        // A wrong token gets the backend's login prompt instead of user data.
        assertTrue(get("http://appadmin.example/Mobile/User/index.html?t=wrong").contains("请先登录"));
    }

    @Test
    public void readFavouriteUnfavouriteAndShareAnArticle() throws Exception {
        loginNew();
        long uid = prefs().getLong("userID", 0);
        DecorateNewsDetailActivity detail = article(1111);
        WebView web = detail.findViewById(R.id.webview_adnd);
        // Before the page loads, getLastLoadData is null; String.valueOf turns that into a string,
        // so the check just fails and polling goes on instead of throwing.
        AppRun.idleUntil("the article", () -> String.valueOf(shadowOf(web).getLastLoadData() == null ? null : shadowOf(web).getLastLoadData().data).contains("橱柜小常识"));

        AppRun.click(detail, R.id.img_head_right2);
        AppRun.idleUntil("the favourite", () -> "收藏成功".equals(AppRun.toast()));
        // The favourite is checked both on the server's list for this user and in the phone's
        // local flag.
        assertTrue(get("http://api.homedecor.example/academy/myfav/" + uid).contains("橱柜小常识"));
        assertTrue("remembered on the phone", SpManager.getNewsIsStoreUp(prefs(), 1111));

        AppRun.click(detail, R.id.img_head_right2);
        // The second tap toggles the favourite off, so the server list loses the article id.
        AppRun.idleUntil("the favourite removed", () -> !get("http://api.homedecor.example/academy/myfav/" + uid).contains("1111"));

        AppRun.click(detail, R.id.img_head_right);
        AppRun.windowView("微信").performClick();
        AppRun.idleUntil("the share", () -> "WEIXIN平台分享成功".equals(AppRun.toast()));
    }

    @Test
    public void favouriteFailsWithoutAccountAndUnknownArticleShowsNothing() {
        // A userID of 0 stands for no logged-in account, and the favourite request is refused.
        prefs().edit().putLong("userID", 0).commit();
        DecorateNewsDetailActivity detail = article(1111);
        AppRun.click(detail, R.id.img_head_right2);
        AppRun.idleUntil("the refusal", () -> "收藏失败".equals(AppRun.toast()));

        DecorateNewsDetailActivity none = article(99999);
        AppRun.idleUntil("the answer", () -> CustomDialog.waitDialog == null);
        // An unknown article id leaves the web view with no loaded data.
        assertNull(shadowOf((WebView) none.findViewById(R.id.webview_adnd)).getLastLoadData());
        // Only checks that tapping share with nothing loaded does not throw.
        AppRun.click(none, R.id.img_head_right);   // nothing to share
    }

    @Test
    public void pictureSetShowsFavouritesSharesAndOpensFullScreen() throws Exception {
        loginNew();
        long uid = prefs().getLong("userID", 0);
        GalleryDetailActivity detail = AppRun.launch(GalleryDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryDetailActivity.class).putExtra("int_id", 1));
        AppRun.idleUntil("the picture set", () -> "简约三居室".equals(text(detail, R.id.txt_adsd_title)));
        // The indicator is the 1-based position over the picture count, so the first of three
        // pictures reads 1/3.
        assertEquals("1/3", text(detail, R.id.txt_adsd_viewPagerIndicator));
        assertEquals("设计师小王", text(detail, R.id.news_nickname));
        assertEquals("2015-10-09", text(detail, R.id.txt_adsd_time));
        assertEquals("现代\n三居", AppRun.screenText(detail.findViewById(R.id.linear_adsd_tagContainer)));

        AppRun.click(detail, R.id.img_head_right2);
        String myfav = "http://api.homedecor.example/pictures/myfav/" + uid;
        AppRun.idleUntil("the favourite", () -> get(myfav).contains("简约三居室"));
        // Besides the server list, the set must be marked as a favourite in local preferences.
        AppRun.idleUntil("the starred icon", () -> SpManager.getPicIsStoreUp(prefs(), 1));
        AppRun.click(detail, R.id.img_head_right2);
        AppRun.idleUntil("the favourite removed", () -> !get(myfav).contains("简约三居室"));

        GalleryDetailActivity none = AppRun.launch(GalleryDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GalleryDetailActivity.class).putExtra("int_id", 99999));
        AppRun.idleUntil("the answer", () -> CustomDialog.waitDialog == null);
        AppRun.click(none, R.id.img_head_right);   // nothing to share

        AppRun.click(detail, R.id.img_head_right);
        AppRun.windowView("QQ").performClick();
        AppRun.idleUntil("the share", () -> "QQ平台分享成功".equals(AppRun.toast()));

        ViewPager pager = detail.findViewById(R.id.vp_adsd_viewPager);
        pager.setCurrentItem(1);
        AppRun.idleFor(10);
        // Page index 1 is shown 1-based, as 2/3.
        assertEquals("2/3", text(detail, R.id.txt_adsd_viewPagerIndicator));
        pager.getChildAt(1).performClick();
        ViewPagerGalleryActivity full = (ViewPagerGalleryActivity) AppRun.next(detail);
        // The full-screen view opens at the tapped picture and keeps its position text.
        assertEquals("2/3", text(full, R.id.txt_head_middle));
        AppRun.click(full, R.id.txt_head_right);
        AppRun.idleUntil("the saved picture", () -> "保存成功,请在相册中查看".equals(AppRun.toast()));
        File saved = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DCIM), "Camera/1-2.png");
        byte[] png = Files.readAllBytes(saved.toPath());
        // A PNG file starts with a fixed signature whose second byte is the letter P, so this
        // checks that real PNG bytes were written.
        assertEquals('P', png[1]);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void savingAPictureThatIsGoneSaysSo() {
        ViewPagerGalleryActivity full = AppRun.launch(ViewPagerGalleryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPagerGalleryActivity.class)
                        .putExtra("String_images", "http://cdn.example/seed/gallery/gone.png"));
        assertEquals("1/1", text(full, R.id.txt_head_middle));
        AppRun.click(full, R.id.txt_head_right);
        // String.valueOf makes the check safe while no toast has appeared yet; only the message
        // prefix is fixed.
        AppRun.idleUntil("the failure", () -> String.valueOf(AppRun.toast()).startsWith("保存失败:"));
    }

    @Test
    public void photosShowTheirTypeCaptions() {
        ViewPagerGalleryTitleTypeActivity photos = AppRun.launch(ViewPagerGalleryTitleTypeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ViewPagerGalleryTitleTypeActivity.class)
                        .putExtra("String_images", "http://cdn.example/seed/gallery/7-1.png,http://cdn.example/seed/gallery/7-2.png")
                        .putExtra("String_types", "客厅,卧室").putExtra("int_index", 1));
        assertTrue(AppRun.screenText(photos.getWindow().getDecorView()).contains("卧室"));
        ((ViewPager) findPager(photos.getWindow().getDecorView())).setCurrentItem(0);
        AppRun.idleFor(10);
        assertTrue(AppRun.screenText(photos.getWindow().getDecorView()).contains("客厅"));
    }

    // ------------------------------------------------------------------ helpers

    static View findPager(View v) {
        // Depth-first search of the view tree that returns the first ViewPager in child order, or
        // null when the tree has none.
        if (v instanceof ViewPager) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findPager(((android.view.ViewGroup) v).getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Pulls the list down from its top (refresh) or up from its bottom (load more). */
    static void pull(View swipe, ListView list, boolean down) {
        // Scrolls to row 0 for a refresh or to the last row for load-more, because the swipe
        // container acts on the edge the list is at.
        list.setSelection(down ? 0 : list.getAdapter().getCount() - 1);
        // Lets the scroll settle before the drag starts.
        AppRun.idleFor(100);
        AppRun.drag(swipe, down);
    }

    static void drain(Activity a) {
        // Empties the activity's queue of started activities so that later getNextStartedActivity
        // calls see only new starts.
        while (shadowOf(a).getNextStartedActivity() != null) {
        }
    }

    private static DecorateNewsDetailActivity article(int id) {
        return AppRun.launch(DecorateNewsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DecorateNewsDetailActivity.class).putExtra("int_id", id));
    }

    private static View studyView(HomeActivity home) {
        // Finds the window view showing the tab title and returns the root of its view tree, which
        // holds the whole Study tab.
        return AppRun.windowView("装修帮").getRootView();
    }

    static HomeActivity loginNew() {
        // nextInt(89999999) gives 0 to 89999998, and adding 10000000 always yields 8 digits, so
        // the phone has 11 digits; for example 2345678 becomes 13712345678.
        String phone = "137" + (10000000 + RANDOM.nextInt(89999999));
        // The display name ends with the last four digits of the phone, 5678 in the example above.
        AppRun.backendAccount(phone, "123456", "读者" + phone.substring(7));
        // Clears activities queued on the application so the login flow starts from an empty
        // queue.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return (HomeActivity) AppRun.login(phone, "123456");
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String get(String url) {
        try {
            return read((HttpURLConnection) new URL(url).openConnection());
        } catch (Exception e) {
            // Wraps checked exceptions in an AssertionError so that get can be called inside
            // idleUntil lambdas and a network error fails the test.
            throw new AssertionError(e);
        }
    }

    private static String read(HttpURLConnection c) throws Exception {
        // For status 400 and above the body comes from the error stream, so error pages are
        // returned as text instead of throwing.
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        // The body is decoded as UTF-8 so the Chinese page text compares correctly.
        return out.toString("UTF-8");
    }
}
