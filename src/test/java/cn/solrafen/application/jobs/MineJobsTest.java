/*
 * Drives the app's Mine tab end to end under Robolectric against the backend that AppRun reaches.
 * It covers profile display and editing, the one-time identity choice, the settings actions
 * (update check, cache, share, feedback), the three favourites tabs, and a login screen that no
 * other screen starts. Each test gets a fresh account from setUp and reaches its screen through
 * openMine, openSettings, openFavourites or openSavedPosts, which chain the login, tab and button
 * clicks. Server state is seeded and read back through backendCall wrappers such as savePost,
 * collected, suggests and user, while send and get call HTTP endpoints directly. Waits use
 * AppRun.idleUntil with a predicate on a toast, an adapter count or a text, because the screens
 * fill in asynchronously.
 */
package cn.solrafen.application.jobs;

import static cn.solrafen.application.AppRun.backendCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.RequestQueue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.solrafen.application.AppRun;
import cn.solrafen.application.R;
import cn.solrafen.application.activity.DecorateNewsDetailActivity;
import cn.solrafen.application.activity.EditTextActivity;
import cn.solrafen.application.activity.EditUserInfoActivity;
import cn.solrafen.application.activity.FeedbackActivity;
import cn.solrafen.application.activity.FeedbackListActivity;
import cn.solrafen.application.activity.GalleryDetailActivity;
import cn.solrafen.application.activity.HomeActivity;
import cn.solrafen.application.activity.IdentitySelectActivity;
import cn.solrafen.application.activity.LoginTestActivity;
import cn.solrafen.application.activity.SettingActivity;
import cn.solrafen.application.activity.StoreUpActivity;
import cn.solrafen.application.activity.TestActivity;
import cn.solrafen.application.http.VolleyRequestQueueFactory;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.SpManager;
import kankan.wheel.widget.WheelView;

/** My profile, identity, settings, feedback and favourites, and a screen nothing opens. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    /**
     * Base address of the picture and academy favourite endpoints, which
     * favouritesShowInTheirThreeTabs calls directly with send rather than through backendCall.
     */
    private static final String FAV_HOST = "http://api.homedecor.example";
    /**
     * Shared by every test in the class; it is used only to pick phone numbers in setUp.
     */
    private static final Random RANDOM = new Random();

    /**
     * Set fresh for each test; its last four characters also end the account's nickname, which
     * openMine waits for.
     */
    private String phone;
    /**
     * The account id returned by AppRun.backendAccount; every backendCall here that names a user
     * passes it as the uid string.
     */
    private long uid;

    @Before
    public void setUp() throws Exception {
        AppRun.backend();
        // The suffix is 10000000 plus a value from 0 to 89999998, so it always has eight digits
        // and the phone always has eleven characters; for example, nextInt 23456789 gives
        // 13933456789, whose substring(7) is 6789, so the nickname is 我的6789.
        phone = "139" + (10000000 + RANDOM.nextInt(89999999));
        // The password 123456 is the one every login in this class uses, and the nickname prefix
        // 我的 is what openMine and the feedback list assertions check.
        uid = AppRun.backendAccount(phone, "123456", "我的" + phone.substring(7));
    }

    @Test
    public void mineTabShowsProfileFromServer() throws Exception {
        // The login comes before the server-side rename, so the new nickname can only reach the
        // screen through a fresh fetch on the tab; the last assertion shows that the fetch also
        // writes it back to preferences.
        AppRun.login(phone, "123456");
        backendCall("updateUserInfo", "uid", "" + uid, "nickname", "改过的昵称");   // changed elsewhere since the login
        Activity home = AppRun.launch(HomeActivity.class);   // the next start of the app, logged in
        AppRun.click(home, R.id.ll_home_tabhost5);
        AppRun.idleUntil("the profile", () -> "改过的昵称".equals(text(home, R.id.txt_fm_nickname)));
        // A user with no chosen identity shows 装友 and the work-management row stays hidden;
        // identityIsChosenOnce shows both change once 设计师 is picked.
        assertEquals("装友", text(home, R.id.txt_fm_occupation));
        assertEquals(View.GONE, home.findViewById(R.id.minetitle_workManager).getVisibility());
        assertEquals("改过的昵称", prefs().getString("nickname", ""));
    }

    @Test
    public void editProfileWithAvatarGenderAreaAndSignature() throws Exception {
        Activity home = openMine();
        AppRun.click(home, R.id.txt_fm_edit);
        Activity edit = AppRun.next(home);
        assertTrue(edit instanceof EditUserInfoActivity);

        // An empty nickname is refused on save with a toast, before any other field is touched.
        AppRun.type(edit, R.id.edit_aeui_nickname, "");
        AppRun.click(edit, R.id.txt_head_right);
        assertEquals("昵称不能为空", AppRun.toast());

        // Choosing 拍照 must start a camera intent for result; no camera runs under Robolectric, so
        // the test writes a JPEG to the file named by EXTRA_OUTPUT before returning RESULT_OK.
        AppRun.click(edit, R.id.rl_aeui_editPortrait);
        AppRun.windowView("拍照").performClick();
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        AppRun.writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 0x884422);
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        // Only after the camera result does the screen start the crop action; its result carries a
        // 30x30 bitmap in the data extra.
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap cropped = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));

        AppRun.type(edit, R.id.edit_aeui_nickname, "新昵称");
        AppRun.click(edit, R.id.rl_aeui_editGender);
        AppRun.windowView("男").performClick();
        AppRun.click(edit, R.id.rl_aeui_editLocation);
        // The area picker opens as a popup window whose wheels are set directly; province index 2
        // and city index 1 give the address asserted below once confirmed.
        View wheels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((WheelView) wheels.findViewById(R.id.id_province)).setCurrentItem(2);
        ((WheelView) wheels.findViewById(R.id.id_city)).setCurrentItem(1);
        wheels.findViewById(R.id.btn_lp_confirm).performClick();
        assertEquals("广东省 深圳市 罗湖区", text(edit, R.id.txt_aeui_address));
        // The signature is edited on a separate screen, and saving there hands the text back to
        // this edit screen.
        AppRun.click(edit, R.id.rl_aeui_editSign);
        Activity sign = AppRun.next(edit);
        AppRun.type(sign, R.id.edit_aet_content, "天天向上");
        AppRun.click(sign, R.id.txt_head_right);

        // A single save sends nickname, gender, area, signature and the avatar together, and the
        // server record is then checked field by field; 男 is stored as gender 1.
        AppRun.click(edit, R.id.txt_head_right);
        AppRun.idleUntil("saved", () -> "修改成功".equals(AppRun.toast()));
        JSONObject user = user(uid);
        assertEquals("新昵称", user.getString("nickname"));
        assertEquals(1, user.getIntValue("gender"));
        assertEquals("广东省 深圳市 罗湖区", user.getString("appArea"));
        assertEquals("天天向上", user.getString("signNote"));
        // The avatar URL carries the uid in its path, the stored preference must equal it, and the
        // URL must serve bytes that ImageIO can decode.
        assertTrue(user.getString("avatar").startsWith("http://cdn.example/avatar/" + uid + "/"));
        assertEquals(user.getString("avatar"), prefs().getString("avatar", ""));
        assertEquals("the Mine tab follows", "新昵称", text(home, R.id.txt_fm_nickname));
        try (InputStream in = new URL(user.getString("avatar")).openStream()) {
            assertNotNull("the uploaded avatar is an image", javax.imageio.ImageIO.read(in));
        }
        // The edit screen finishes only after a delay following the success toast, so the clock is
        // run past that delay before the check.
        AppRun.idleFor(1100);
        assertTrue(edit.isFinishing());

        AppRun.click(home, R.id.txt_fm_edit);   // a second edit, of the nickname alone, keeps the gender
        Activity again = AppRun.next(home);
        AppRun.type(again, R.id.edit_aeui_nickname, "再改昵称");
        AppRun.click(again, R.id.txt_head_right);
        AppRun.idleUntil("saved again", () -> "再改昵称".equals(text(home, R.id.txt_fm_nickname)));
        // The gender saved as 1 by the first edit must survive a save that changed only the
        // nickname.
        assertEquals(1, user(uid).getIntValue("gender"));
    }

    @Test
    public void noSignatureStaysUnsetWhenTheNicknameIsEdited() throws Exception {
        Activity home = openMine();
        AppRun.click(home, R.id.txt_fm_edit);
        Activity edit = AppRun.next(home);
        // A user with no signature sees 未填写, and that placeholder must not be saved; the server
        // keeps an empty string.
        assertEquals("未填写", text(edit, R.id.txt_aeui_sign));
        AppRun.type(edit, R.id.edit_aeui_nickname, "只改昵称");
        AppRun.click(edit, R.id.txt_head_right);
        AppRun.idleUntil("saved", () -> "只改昵称".equals(text(home, R.id.txt_fm_nickname)));
        assertEquals("", user(uid).getString("signNote"));
    }

    @Test
    public void signatureIsCutAt50AndHandedBackUnsaved() throws Exception {
        // The signature is set on the server before login, so the edit screen opened afterwards
        // already has it.
        backendCall("updateUserInfo", "uid", "" + uid, "signNote", "旧签名");
        AppRun.login(phone, "123456");
        Activity edit = AppRun.launch(EditUserInfoActivity.class);
        AppRun.click(edit, R.id.rl_aeui_editSign);
        // The intent is taken from the shadow instead of through AppRun.next, so that its
        // String_content extra (the current signature) can be checked before the screen is
        // started.
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals("旧签名", intent.getStringExtra("String_content"));
        Activity sign = AppRun.start(intent);
        assertTrue(sign instanceof EditTextActivity);
        // Builds 60 characters cycling from a to z (i = 26 gives a again), which exceeds the
        // 50-character cap.
        StringBuilder longText = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            longText.append((char) ('a' + i % 26));
        }
        AppRun.type(sign, R.id.edit_aet_content, longText.toString());
        // The field keeps only the first 50 characters, and the remaining-count label drops to 0.
        assertEquals(50, text(sign, R.id.edit_aet_content).length());
        assertEquals("0", text(sign, R.id.txt_aet_maxNumber));
        AppRun.click(sign, R.id.txt_head_right);
        assertTrue(sign.isFinishing());
        // Confirming closes the signature screen and copies the cut text into the edit screen's
        // label.
        assertEquals(longText.substring(0, 50), text(edit, R.id.txt_aeui_sign));
        assertEquals("saved only with the profile", "旧签名", user(uid).getString("signNote"));
    }

    @Test
    public void identityIsChosenOnce() throws Exception {
        Activity home = openMine();
        AppRun.click(home, R.id.minetitle_goIdentitySelect);
        Activity select = AppRun.next(home);
        assertTrue(select instanceof IdentitySelectActivity);
        // Saving with nothing picked is refused with 请选择身份.
        AppRun.click(select, R.id.txt_head_right);
        assertEquals("请选择身份", AppRun.toast());
        ((ViewGroup) select.findViewById(R.id.linear_ais_container)).getChildAt(0).performClick();   // 设计师
        AppRun.click(select, R.id.txt_head_right);
        // Saving asks for confirmation with 继续 before the success toast appears.
        AppRun.windowView("继续").performClick();
        AppRun.idleUntil("saved", () -> "修改成功".equals(AppRun.toast()));
        // The server and preferences both record type 1 for 设计师, and the Mine tab relabels the
        // occupation and shows the work-management row.
        assertEquals(1, user(uid).getIntValue("type"));
        assertEquals(1, prefs().getInt("type", 0));
        assertEquals("设计师", text(home, R.id.txt_fm_occupation));
        assertEquals(View.VISIBLE, home.findViewById(R.id.minetitle_workManager).getVisibility());

        // Cleared so that the toast read next can only come from the second tap.
        ShadowToast.reset();
        AppRun.click(home, R.id.minetitle_goIdentitySelect);
        assertEquals("身份一经选择，不能更改", AppRun.toast());
    }

    @Test
    public void updateCheckSaysNewestOrOffersNewerVersion() {
        Activity setting = openSettings();
        AppRun.click(setting, R.id.img_as_versionUpdate);
        AppRun.idleUntil("the answer", () -> "已是最新版本".equals(AppRun.toast()));
        assertTrue("the update comes over https", AppRun.sent("https://appserver.shop.example/?method=getApp"));

        // Setting the installed versionCode to 0 makes the same check find a newer version, so it
        // shows an update dialog with the release notes instead of a toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(setting.getPackageName()).versionCode = 0;
        AppRun.click(setting, R.id.img_as_versionUpdate);
        AppRun.idleUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("首个版本", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button opens the download page; the started intent's data string is that
        // page's address, read after a short idle.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleFor(10);
        assertEquals("http://www.example/special/appdown/", shadowOf(setting).getNextStartedActivity().getDataString());
    }

    @Test
    public void clearCacheOnlyToasts() {
        Activity setting = openSettings();
        // The toast is checked straight after the click, with no wait.
        AppRun.click(setting, R.id.img_as_clearCache);
        assertEquals("清除成功", AppRun.toast());
    }

    @Test
    public void shareTheAppsDownloadPage() throws Exception {
        Activity setting = openSettings();
        AppRun.click(setting, R.id.img_as_share);
        // The 朋友圈 entry in the share sheet shares to the WEIXIN_CIRCLE platform, and the success
        // toast names that platform.
        AppRun.windowView("朋友圈").performClick();
        AppRun.idleUntil("shared", () -> "WEIXIN_CIRCLE平台分享成功".equals(AppRun.toast()));
        // The shared page itself must link to the same download address that the update dialog
        // opens.
        String page = get("http://www.shop.example/appyemian/anzuoxiazai.html");
        assertTrue(page.contains("http://www.example/special/appdown/"));
    }

    @Test
    public void feedbackEmptyIsRefusedSentOneShowsInList() throws Exception {
        Activity setting = openSettings();
        AppRun.click(setting, R.id.img_as_feedback);
        Activity feedback = AppRun.next(setting);
        // With no past feedback, Settings opens the form itself; feedbackList covers the other
        // case.
        assertTrue("no feedback yet: the form", feedback instanceof FeedbackActivity);
        // Submitting empty content is refused with 请填写意见.
        AppRun.click(feedback, R.id.btn_af_submit);
        assertEquals("请填写意见", AppRun.toast());
        AppRun.type(feedback, R.id.edit_af_content, "希望增加夜间模式");
        AppRun.type(feedback, R.id.edit_af_phone, phone);
        AppRun.click(feedback, R.id.btn_af_submit);
        AppRun.idleUntil("sent", () -> "感谢您的宝贵意见!".equals(AppRun.toast()));
        // The form closes only after a short delay following the thanks toast.
        AppRun.idleFor(600);
        assertTrue(feedback.isFinishing());
        assertEquals("希望增加夜间模式", suggests().getJSONObject(0).getString("content"));

        // Now that one entry exists, Settings opens the list screen instead of the form.
        ListView list = feedbackList(setting).findViewById(R.id.lv_afl_feedback);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("希望增加夜间模式", text(list.getAdapter().getView(0, null, list), R.id.txt_ifl_content));
    }

    @Test
    public void pastFeedbackListedNewestFirstAndAddedOneOnTop() throws Exception {
        // Two entries are saved on the server beforehand, 第二条 last, so newest-first ordering puts
        // it at row 0.
        backendCall("saveSuggest", "uid", "" + uid, "content", "第一条", "contact", "");
        backendCall("saveSuggest", "uid", "" + uid, "content", "第二条", "contact", "");
        Activity setting = openSettings();
        Activity listScreen = feedbackList(setting);
        ListView list = listScreen.findViewById(R.id.lv_afl_feedback);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("第二条", text(first, R.id.txt_ifl_content));
        // Each row shows the author's nickname (set in setUp as 我的 plus the phone's last four
        // digits) and today's date in MM月dd日 form.
        assertEquals("我的" + phone.substring(7), text(first, R.id.txt_ifl_nickname));
        assertEquals(new java.text.SimpleDateFormat("MM月dd日").format(new java.util.Date()), text(first, R.id.txt_ifl_time));
        assertEquals("第一条", text(list.getAdapter().getView(1, null, list), R.id.txt_ifl_content));

        // The header's right button on the list screen opens the form; the contact field is left
        // empty here.
        AppRun.click(listScreen, R.id.txt_head_right);
        Activity feedback = AppRun.next(listScreen);
        AppRun.type(feedback, R.id.edit_af_content, "第三条");
        AppRun.click(feedback, R.id.btn_af_submit);
        // The list screen refreshes once the form is submitted, and the new entry takes row 0.
        AppRun.idleUntil("added on top", () -> list.getAdapter().getCount() == 3);
        assertEquals("第三条", text(list.getAdapter().getView(0, null, list), R.id.txt_ifl_content));
    }

    /** Taps 意见反馈 until Settings has fetched the list and so opens it (with none it opens the form). */
    private static Activity feedbackList(Activity setting) {
        // A one-element array, so the lambda can record the intent started by each attempt.
        Intent[] opened = new Intent[1];
        // Each attempt taps 意见反馈 and takes the started intent; until the list has been fetched the
        // tap opens the form, so the loop repeats until the list screen's class appears.
        AppRun.idleUntil("the feedback list fetched", () -> {
            AppRun.click(setting, R.id.img_as_feedback);
            opened[0] = shadowOf(setting).getNextStartedActivity();
            return opened[0].getComponent().getClassName().equals(FeedbackListActivity.class.getName());
        });
        // The intent is started by hand because the taps only recorded it.
        return AppRun.start(opened[0]);
    }

    @Test
    public void favouritesShowInTheirThreeTabs() throws Exception {
        // Favourites on the picture and academy sides are made by direct HTTP calls: the picture
        // one as a form POST and the article one as a GET with query parameters.
        send("POST", FAV_HOST + "/pictures/fav", "id=1&uid=" + uid);
        send("GET", FAV_HOST + "/academy/fav?id=1100&uid=" + uid, null);
        long post = savePost("收藏的装修动态");
        Activity store = openFavourites();

        ListView pictures = store.findViewById(R.id.lv_fgl);
        AppRun.idleUntil("the picture sets", () -> pictures.getAdapter().getCount() == 1);
        assertEquals("简约三居室", text(pictures.getAdapter().getView(0, null, pictures), R.id.txt_igl_des));
        // Loading the tab also marks picture 1 as favourited in SpManager's preference record.
        assertTrue(SpManager.getPicIsStoreUp(prefs(), 1));
        shadowOf(pictures).performItemClick(0);
        Intent detail = shadowOf(store).getNextStartedActivity();
        assertEquals(GalleryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("int_id", 0));

        AppRun.click(store, R.id.txt_asu_rightFragment);   // straight to the third tab
        // The pager switch needs a short idle before the shown page's list can be found.
        AppRun.idleFor(100);
        ListView articles = visibleList(store, R.id.lv_fdnl_listView);
        AppRun.idleUntil("the articles", () -> articles.getAdapter().getCount() == 1);
        assertEquals("验房注意事项", text(articles.getAdapter().getView(0, null, articles), R.id.txt_idnl_title));
        assertTrue(SpManager.getNewsIsStoreUp(prefs(), 1100));
        shadowOf(articles).performItemClick(0);
        Intent article = shadowOf(store).getNextStartedActivity();
        assertEquals(DecorateNewsDetailActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(1100, article.getIntExtra("int_id", 0));

        AppRun.click(store, R.id.txt_asu_dynamicFragment);
        AppRun.idleFor(100);
        ListView posts = visibleList(store, R.id.lv_fdnl_listView);
        AppRun.idleUntil("the posts", () -> posts.getAdapter().getCount() == 1);
        assertEquals("收藏的装修动态", text(posts.getAdapter().getView(0, null, posts), R.id.txt_ifc_content));
        // The posts tab shows the favourite made by savePost, with the same id the server lists.
        assertEquals(post, collected().getJSONObject(0).getLongValue("id"));
    }

    @Test
    public void removeSavedPostAndRefusalWhenAlreadyGone() throws Exception {
        long first = savePost("先收藏的");
        savePost("后收藏的");
        ListView posts = openSavedPosts(2);
        // Row 0 is the post saved later, so removing it leaves 先收藏的.
        longPress(posts, 0);
        AppRun.windowView("取消收藏").performClick();
        AppRun.idleUntil("removed", () -> "取消收藏成功".equals(AppRun.toast()));
        assertEquals(1, posts.getAdapter().getCount());
        assertEquals("先收藏的", text(posts.getAdapter().getView(0, null, posts), R.id.txt_ifc_content));
        assertEquals(1, collected().size());
        assertEquals(first, collected().getJSONObject(0).getLongValue("id"));

        backendCall("cancelCollectDynamic", "uid", "" + uid, "dynamicId", "" + first);   // removed on another phone
        // The row is still shown, so this second attempt is refused with 取消收藏失败 and the list keeps
        // its one row.
        longPress(posts, 0);
        AppRun.windowView("取消收藏").performClick();
        AppRun.idleUntil("refused", () -> "取消收藏失败".equals(AppRun.toast()));
        assertEquals(1, posts.getAdapter().getCount());
    }

    @Test
    public void shareSavedPost() throws Exception {
        long id = savePost("值得分享的动态");
        ListView posts = openSavedPosts(1);
        longPress(posts, 0);
        AppRun.windowView("分享").performClick();
        // After 分享 the platform sheet offers QQ; the shareUrl the server gives for the saved post
        // must serve a page that contains the post's text.
        AppRun.windowView("QQ").performClick();
        AppRun.idleUntil("shared", () -> "QQ平台分享成功".equals(AppRun.toast()));
        assertTrue(get(collected().getJSONObject(0).getString("shareUrl")).contains("值得分享的动态"));
        assertEquals(id, collected().getJSONObject(0).getLongValue("id"));
    }

    // ------------------------------------------------------------------ a screen nothing opens

    @Test
    public void testLoginRefusesAWrongPasswordThenConnectsAndOpensTheTestScreen() {
        Activity login = AppRun.launch(LoginTestActivity.class);
        AppRun.type(login, R.id.edit_al_account, phone);
        AppRun.type(login, R.id.edit_al_password, "654321");
        AppRun.click(login, R.id.button_al_login);
        // A wrong password is answered with the toast token未null, and the same screen is reused
        // for the retry.
        AppRun.idleUntil("refused", () -> "token未null".equals(AppRun.toast()));
        AppRun.type(login, R.id.edit_al_password, "123456");
        AppRun.click(login, R.id.button_al_login);
        // The right password starts TestActivity, shows 连接成功 and finishes the login screen.
        assertTrue(AppRun.next(login) instanceof TestActivity);
        assertEquals("连接成功", AppRun.toast());
        assertTrue(login.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private Activity openMine() {
        // AppRun.login returns the home activity that the Mine tab belongs to.
        Activity home = AppRun.login(phone, "123456");
        AppRun.click(home, R.id.ll_home_tabhost5);
        // Waits for the 我的 nickname prefix set in setUp, so a test that renames the user before
        // calling this helper would time out here.
        AppRun.idleUntil("the profile", () -> text(home, R.id.txt_fm_nickname).startsWith("我的"));
        return home;
    }

    private Activity openSettings() {
        Activity home = openMine();
        AppRun.click(home, R.id.txt_goSetting);
        Activity setting = AppRun.next(home);
        assertTrue(setting instanceof SettingActivity);
        return setting;
    }

    private Activity openFavourites() {
        Activity home = openMine();
        AppRun.click(home, R.id.minetitle_goStoreUp);
        Activity store = AppRun.next(home);
        assertTrue(store instanceof StoreUpActivity);
        return store;
    }

    /**
     * count is the number of saved posts expected; the wait fails if the tab never shows exactly
     * that many.
     */
    private ListView openSavedPosts(int count) {
        Activity store = openFavourites();
        AppRun.click(store, R.id.txt_asu_dynamicFragment);
        // A short idle lets the pager switch to the posts page before visibleList looks for it.
        AppRun.idleFor(100);
        ListView posts = visibleList(store, R.id.lv_fdnl_listView);
        AppRun.idleUntil("the posts", () -> posts.getAdapter().getCount() == count);
        return posts;
    }

    /** The list of the pager's shown page (the post and article pages share a list id). */
    private static ListView visibleList(Activity store, int id) {
        // Takes the first fragment that has a view and a true user-visible hint, skipping null
        // entries; if no page is shown, an AssertionError names the failure.
        return ((StoreUpActivity) store).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f != null && f.getView() != null && f.getUserVisibleHint())
                .map(f -> (ListView) f.getView().findViewById(id)).findFirst()
                .orElseThrow(() -> new AssertionError("no page shown"));
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-click listener directly, with a row view freshly built from the adapter
        // and id 0; a list without such a listener fails with a NullPointerException.
        AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
        l.onItemLongClick(list, list.getAdapter().getView(position, null, list), position, 0);
    }

    /** A post of mine, saved as a favourite. */
    private long savePost(String content) throws Exception {
        // saveDynamic answers with a dynamic array whose first element is the new post; its id is
        // then favourited, and ReturnCode 1 marks success.
        long id = backendCall("saveDynamic", "uid", "" + uid, "content", content, "local", "")
                .getJSONArray("dynamic").getJSONObject(0).getLongValue("id");
        assertEquals(1, backendCall("collectDynamic", "uid", "" + uid, "dynamicId", "" + id).getIntValue("ReturnCode"));
        return id;
    }

    private JSONArray collected() throws Exception {
        // The favourites held on the server, read back to compare with what the posts tab shows.
        return backendCall("getCollectDynamicList", "uid", "" + uid).getJSONArray("dataList");
    }

    private JSONArray suggests() throws Exception {
        return backendCall("getSuggestList", "uid", "" + uid).getJSONArray("dataList");
    }

    private static JSONObject user(long uid) throws Exception {
        // Reads the server's record rather than preferences, so the assertions see what was
        // actually saved.
        return backendCall("getUserInfo", "uid", "" + uid).getJSONObject("user");
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String text(Activity activity, int id) {
        // Fails with ClassCastException if the view is not a TextView, and with
        // NullPointerException if no view has that id.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String send(String verb, String url, String form) throws Exception {
        // Opens a plain HttpURLConnection; a body is written only when form is non-null, which
        // turns on output and sets a UTF-8 url-encoded content type.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(verb);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reads the whole body as UTF-8; an error status makes getInputStream throw, which fails
        // the calling test.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String get(String url) throws Exception {
        return send("GET", url, null);
    }
}
