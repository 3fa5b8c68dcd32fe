/*
 * Drives launch routing, password and QQ login, registration, password reset and change, logout,
 * and Home's tabs, update dialog, permission request and services under Robolectric. setUp starts
 * the backend before each test. Most tests go through the helpers at the end of the class.
 * register() creates an account whose SMS code requestCode reads from Backend.lastCheckNum.
 * login() and launchApp() first drain earlier started activities so that none of them is taken for
 * the new screen. Results are read from the default SharedPreferences (userID, nickname,
 * RongIM_token and others), from toasts, and from AppRun.sent for requests that went out.
 */
package cn.solrafen.application.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.alibaba.fastjson.JSON;
import com.android.volley.RequestQueue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import backend.Backend;
import backend.HomeArea;
import cn.solrafen.application.AppRun;
import cn.solrafen.application.R;
import cn.solrafen.application.activity.ChangePasswordActivity;
import cn.solrafen.application.activity.ForgetPasswordActivity;
import cn.solrafen.application.activity.HomeActivity;
import cn.solrafen.application.activity.LoginActivity;
import cn.solrafen.application.activity.RegistActivity;
import cn.solrafen.application.activity.ServiceTermsActivity;
import cn.solrafen.application.activity.SettingActivity;
import cn.solrafen.application.activity.WelcomeViewPagerActivity;
import cn.solrafen.application.activity.chat.CustomChatListFragment;
import cn.solrafen.application.activity.fm.FindFragment;
import cn.solrafen.application.activity.fm.MailListFragment;
import cn.solrafen.application.activity.fm.MineFragment;
import cn.solrafen.application.activity.fm.StudyFragment;
import cn.solrafen.application.domain.ArticleCategory;
import cn.solrafen.application.http.VolleyRequestQueueFactory;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.service.ArticleCategoryService;
import cn.solrafen.application.service.LocationService;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.TextMessage;

/** The start, log in and account jobs, and Home with its tabs, update check and services. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Supplies the digits of new phone numbers and QQ ids, so each test gets accounts it has not
     * used before.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * An account the backend already holds, with password 123456 and nickname 演示用户.
     */
    private static final String SEED_ACCOUNT = "13800138000";

    @Before
    public void setUp() {
        AppRun.backend();
    }

    /** Lets the answers the app asked for arrive (Volley finishes a request when its answer is delivered). */
    private static void awaitAnswersInFlight() throws Exception {
        RequestQueue queue = VolleyRequestQueueFactory.getInstance().getRequestQueue(RuntimeEnvironment.getApplication());
        // mCurrentRequests is Volley's private set of requests that have not finished yet, read
        // here by reflection.
        Field field = RequestQueue.class.getDeclaredField("mCurrentRequests");
        field.setAccessible(true);
        Set<?> current = (Set<?>) field.get(queue);
        // Polls at most 100 times, each round idling the main looper 50 ms and sleeping 50 ms so
        // network threads can run. After about 10 s it returns without failing.
        for (int i = 0; i < 100; i++) {
            // Locked while read because Volley's own threads add to and remove from the set.
            synchronized (current) {
                if (current.isEmpty()) {
                    return;
                }
            }
            AppRun.idleFor(50);
            Thread.sleep(50);
        }
    }

    @Test
    public void firstLaunchShowsWelcomePagesWhoseLastPageOpensLogin() {
        Activity welcome = launchApp();
        assertTrue(welcome instanceof WelcomeViewPagerActivity);
        ViewPager pager = welcome.findViewById(R.id.vp_wv);
        // The welcome screen has four pages.
        assertEquals(4, pager.getAdapter().getCount());
        // Jumps straight to the last of the four pages without animation.
        pager.setCurrentItem(3, false);
        AppRun.idleFor(100);
        View last = null;
        // The pager holds only the pages near the current one as children; the child with a click
        // listener is the one to tap.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).hasOnClickListeners()) {
                last = pager.getChildAt(i);
            }
        }
        assertNotNull("the last page takes taps", last);
        last.performClick();
        assertTrue(AppRun.next(welcome) instanceof LoginActivity);
        // Launching again after the pages have been seen goes straight to login.
        assertTrue("the pages show once per version", launchApp() instanceof LoginActivity);
    }

    @Test
    public void launchOfLoggedInUserOpensHome() {
        launchApp();
        login(SEED_ACCOUNT, "123456");
        // A saved login makes the launcher route to Home.
        assertTrue(launchApp() instanceof HomeActivity);
    }

    @Test
    public void loginWithPasswordSavesUserAndOpensHome() {
        Activity home = login(SEED_ACCOUNT, "123456");
        assertTrue(home instanceof HomeActivity);
        assertTrue("the password goes over https", AppRun.sent("https://appserver.example/?method=login"));
        // userID defaults to 0 here, so a positive value shows an id was stored.
        assertTrue(prefs().getLong("userID", 0) > 0);
        assertEquals("演示用户", prefs().getString("nickname", ""));
        // A non-empty RongIM token means the login answer carried one and it was stored.
        assertFalse(prefs().getString("RongIM_token", "").isEmpty());
        // Reopening login checks that the account field is filled from what was saved.
        Activity login = AppRun.launch(LoginActivity.class);
        assertEquals("the account is filled in next time", SEED_ACCOUNT, text(login, R.id.edit_al_account));
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsServerMessageForWrongPassword() {
        Activity login = AppRun.launch(LoginActivity.class);
        // Each empty field is refused on the device with an immediate toast; only the third click
        // reaches the server, whose answer is awaited.
        AppRun.click(login, R.id.btn_al_login);
        assertEquals("请输入登录账号", AppRun.toast());
        AppRun.type(login, R.id.edit_al_account, SEED_ACCOUNT);
        AppRun.click(login, R.id.btn_al_login);
        assertEquals("请输入密码", AppRun.toast());
        AppRun.type(login, R.id.edit_al_password, "wrong-password");
        AppRun.click(login, R.id.btn_al_login);
        awaitToast("账号或密码错误");
        // No next screen, and userID still at its -1 default: nothing was stored for a wrong
        // password.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(-1, prefs().getLong("userID", -1));
    }

    @Test
    public void qqLoginMakesAccountAndOpensHome() {
        // Ten random digits give a QQ uid the backend has not seen, so the first QQ login creates
        // a user.
        String uid = "qq" + digits(10);
        // The nickname ends with the last four digits, because substring(8) of "qq" plus ten
        // digits takes characters 8 to 11. For example, qq1234567890 gives QQ昵称7890.
        setQqAccount(uid, "QQ昵称" + uid.substring(8));
        try {
            Activity home = loginWithQq();
            assertTrue(home instanceof HomeActivity);
            long appUid = prefs().getLong("userID", 0);
            assertEquals("QQ昵称" + uid.substring(8), prefs().getString("nickname", ""));
            // Gender 1 follows from the "男" that setQqAccount stores.
            assertEquals(1, prefs().getInt("gender", 0));
            assertEquals("qq", prefs().getString("platform_from", ""));
            loginWithQq();
            assertEquals("the same QQ account comes back to the same user", appUid, prefs().getLong("userID", 0));
        } finally {
            // Clears the QQ properties even when the test fails, so later tests see no QQ account.
            setQqAccount(null, null);
        }
    }

    @Test
    public void qqLoginWithoutAuthorisationStaysOnLogin() {
        Activity login = AppRun.launch(LoginActivity.class);
        // With no umeng.qq.* properties set, the QQ click starts nothing within a second and
        // stores no user.
        AppRun.click(login, R.id.img_al_qq);
        AppRun.idleFor(1000);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(-1, prefs().getLong("userID", -1));
    }

    @Test
    public void registerWithSmsCodeThenLogIn() {
        String phone = newPhone();
        // clickOn returns the same activity, so AppRun.next can take the screen the click started.
        Activity regist = AppRun.next(clickOn(AppRun.launch(LoginActivity.class), R.id.btn_al_regist));
        assertTrue(regist instanceof RegistActivity);
        // A real code is requested before the form is filled.
        String code = requestCode(regist, phone);
        fillRegist(regist, phone, code, "新用户", "pw1234", "pw1234");
        AppRun.click(regist, R.id.btn_ar_submit);
        awaitToast("注册成功");
        // The register screen closes on success, and the new password then logs in.
        assertTrue(regist.isFinishing());
        assertTrue(login(phone, "pw1234") instanceof HomeActivity);
        assertEquals("新用户", prefs().getString("nickname", ""));
    }

    @Test
    public void registerRefusesWrongCodeMismatchedPasswordsAndEmptyFields() {
        String phone = newPhone();
        Activity regist = AppRun.launch(RegistActivity.class);
        // Five digits are refused as a phone number before any confirmation dialog.
        AppRun.type(regist, R.id.edit_ar_phoneNumber, "12345");
        AppRun.click(regist, R.id.txt_ar_getCode);
        assertEquals("手机号码错误，请重新填写", AppRun.toast());
        // A valid code is fetched once, so each attempt below is wrong in only the field under
        // test.
        String code = requestCode(regist, phone);
        // Empty codes and mismatched passwords are refused on the device with an immediate toast.
        fillRegist(regist, phone, "", "昵称", "pw1", "pw1");
        AppRun.click(regist, R.id.btn_ar_submit);
        assertEquals("请输入验证码", AppRun.toast());
        fillRegist(regist, phone, code, "昵称", "pw1", "pw2");
        AppRun.click(regist, R.id.btn_ar_submit);
        assertEquals("两次输入的密码不一样，请重新输入", AppRun.toast());
        // A wrong code is judged by the server, so its toast is awaited and the screen stays open.
        fillRegist(regist, phone, wrong(code), "昵称", "pw1", "pw1");
        AppRun.click(regist, R.id.btn_ar_submit);
        awaitToast("验证码无效");
        assertFalse(regist.isFinishing());
        // The failed registration made no account: its phone and password are refused at login.
        Activity login = AppRun.launch(LoginActivity.class);
        AppRun.type(login, R.id.edit_al_account, phone);
        AppRun.type(login, R.id.edit_al_password, "pw1");
        AppRun.click(login, R.id.btn_al_login);
        awaitToast("账号或密码错误");
    }

    @Test
    public void termsOfServiceOpenFromRegistration() {
        // txt_ar07 on the register screen opens the terms.
        Activity terms = AppRun.next(clickOn(AppRun.launch(RegistActivity.class), R.id.txt_ar07));
        assertTrue(terms instanceof ServiceTermsActivity);
        // The screen text must contain the heading and texts taken from the app's string
        // resources, read through the activity.
        String screen = AppRun.screenText(terms.getWindow().getDecorView());
        assertTrue(screen.contains("服务条款"));
        assertTrue(screen.contains(terms.getString(R.string.terms_title)));
        assertTrue(screen.contains(terms.getString(R.string.terms_13_1)));
    }

    @Test
    public void forgottenPasswordIsResetWithCodeThenNewOneLogsIn() {
        // Registers a new phone with old-pw first, so the reset has an account of its own.
        String phone = register("old-pw");
        Activity forget = AppRun.next(clickOn(AppRun.launch(LoginActivity.class), R.id.txt_al_forgetPassword));
        assertTrue(forget instanceof ForgetPasswordActivity);
        String code = requestCode(forget, phone);
        // Tries a wrong code first, then a mismatch that is refused on the device, then the valid
        // form.
        fillForget(forget, phone, wrong(code), "new-pw", "new-pw");
        AppRun.click(forget, R.id.btn_ar_submit);
        awaitToast("验证码无效");
        fillForget(forget, phone, code, "new-pw", "other");
        AppRun.click(forget, R.id.btn_ar_submit);
        assertEquals("两次输入的密码不一样，请重新输入", AppRun.toast());
        fillForget(forget, phone, code, "new-pw", "new-pw");
        AppRun.click(forget, R.id.btn_ar_submit);
        awaitToast("修改成功");
        assertTrue("the new password goes over https", AppRun.sent("https://appserver.example/?method=forgetPwd"));
        assertTrue(forget.isFinishing());
        // The new password logs in after the reset screen has closed.
        assertTrue(login(phone, "new-pw") instanceof HomeActivity);
    }

    @Test
    public void passwordIsChangedFromSettingsThenNewOneLogsIn() {
        String phone = register("first-pw");
        Activity setting = openSettings(login(phone, "first-pw"));
        Activity change = AppRun.next(clickOn(setting, R.id.img_as_resetPassword));
        assertTrue(change instanceof ChangePasswordActivity);
        AppRun.type(change, R.id.edit_acp_newPassword, "second-pw");
        AppRun.type(change, R.id.edit_acp_newPassword2, "second-pw");
        AppRun.click(change, R.id.btn_acp_submit);
        // With the current password empty this check fails first, even though the two new
        // passwords match.
        assertEquals("请输入当前密码!", AppRun.toast());
        AppRun.type(change, R.id.edit_acp_curPassword, "first-pw");
        // Only the second new password is retyped, so the mismatch is the only error left.
        AppRun.type(change, R.id.edit_acp_newPassword2, "other");
        AppRun.click(change, R.id.btn_acp_submit);
        assertEquals("新密码输入不一致!", AppRun.toast());
        AppRun.type(change, R.id.edit_acp_newPassword2, "second-pw");
        AppRun.click(change, R.id.btn_acp_submit);
        awaitToast("修改成功!");
        assertTrue("the passwords go over https", AppRun.sent("https://appserver.example/?method=getUserInfo"));
        // The screen is checked as finishing only after a further 600 ms of idling.
        AppRun.idleFor(600);
        assertTrue(change.isFinishing());
        assertTrue(login(phone, "second-pw") instanceof HomeActivity);
    }

    @Test
    public void logoutOpensLoginAndNextLaunchDoesNotOpenHome() throws Exception {
        launchApp();
        Activity setting = openSettings(login(SEED_ACCOUNT, "123456"));
        Activity login = logout(setting);
        assertTrue(login instanceof LoginActivity);
        // Logging out leaves RongIM disconnected, and the next launch routes to login, not Home.
        assertEquals(RongIMClient.ConnectionStatusListener.ConnectionStatus.DISCONNECTED,
                RongIM.getInstance().getRongIMClient().getCurrentConnectionStatus());
        assertTrue(launchApp() instanceof LoginActivity);
    }

    @Test
    public void logoutOfQqAccountSignsOutOfQq() throws Exception {
        setQqAccount("qq" + digits(10), "QQ用户");
        try {
            Activity setting = openSettings(loginWithQq());
            assertTrue(logout(setting) instanceof LoginActivity);
            AppRun.idleFor(100);
            // The QQ platform and its access token are cleared from the preferences.
            assertEquals("", prefs().getString("platform_from", ""));
            assertEquals("", prefs().getString("platform_access_token", ""));
        } finally {
            setQqAccount(null, null);
        }
    }

    @Test
    public void homeSwitchesFiveTabsAndShowsUnreadChatBadgeAfterMine() {
        login(SEED_ACCOUNT, "123456");
        // The seed account's RongIM token is kept so the test can later send a chat message as
        // that user.
        String sender = prefs().getString("RongIM_token", "");
        String phone = register("pw");
        HomeActivity home = (HomeActivity) login(phone, "pw");
        String me = String.valueOf(prefs().getLong("userID", 0));
        // Connecting with the seed token and sending one private text to the new user's id leaves
        // it one unread message.
        RongIM.connect(sender, null);
        AppRun.idleFor(10);
        RongIM.getInstance().sendMessage(Conversation.ConversationType.PRIVATE, me, TextMessage.obtain("你好"));
        RongIM.getInstance().getRongIMClient().disconnect();
        AppRun.backendCall("login", "username", SEED_ACCOUNT, "pwd", "123456");   // another phone logs in
        // Renaming the new user on the backend lets the Mine tab show that its profile request was
        // answered.
        AppRun.backendCall("updateUserInfo", "uid", me, "nickname", "先看我的");

        // Home opens on the study tab.
        assertTrue(visibleFragment(home) instanceof StudyFragment);
        TextView chatBadge = home.findViewById(R.id.txt_ah_chatMsgNumber);
        TextView mailBadge = home.findViewById(R.id.txt_ah_mailMsgNumber);
        // No friend request has been saved, so the mail badge stays invisible.
        assertEquals("no friend requests saved", View.INVISIBLE, mailBadge.getVisibility());
        // tabs, labels and fragments run in parallel: tab i has label i and shows fragment class
        // i, with Mine first.
        int[] tabs = { R.id.ll_home_tabhost5, R.id.ll_home_tabhost1, R.id.ll_home_tabhost2, R.id.ll_home_tabhost3,
                R.id.ll_home_tabhost4 };
        int[] labels = { R.id.txt_tb_des5, R.id.txt_tb_des1, R.id.txt_tb_des2, R.id.txt_tb_des3, R.id.txt_tb_des4 };
        Class<?>[] fragments = { MineFragment.class, CustomChatListFragment.class, MailListFragment.class,
                StudyFragment.class, FindFragment.class };
        for (int i = 0; i < tabs.length; i++) {
            AppRun.click(home, tabs[i]);
            AppRun.idleFor(100);
            assertTrue(fragments[i].isInstance(visibleFragment(home)));
            // The tapped tab's label turns #38DFA7 and every other label is black.
            assertEquals(Color.parseColor("#38DFA7"), ((TextView) home.findViewById(labels[i])).getCurrentTextColor());
            for (int j = 0; j < labels.length; j++) {
                if (j != i) {
                    assertEquals(Color.BLACK, ((TextView) home.findViewById(labels[j])).getCurrentTextColor());
                }
            }
            if (i == 0) {   // 我的 first: its profile answer is saved before 聊天 connects with the saved token
                AppRun.idleUntil("my profile", () -> "先看我的".equals(((TextView) home.findViewById(R.id.txt_fm_nickname)).getText().toString()));
            }
            if (i == 1) {
                // The badge shows 1 for the single message sent above.
                AppRun.idleUntil("the chat badge", () -> chatBadge.getVisibility() == View.VISIBLE);
                assertEquals("1", chatBadge.getText().toString());
            }
        }
    }

    @Test
    public void homeOffersNewerVersionFromBackend() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // With the installed versionCode set to 0, any version the backend offers is newer, so the
        // update dialog appears after login.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
        login(SEED_ACCOUNT, "123456");
        AppRun.idleUntil("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title view is found by the resource name alertTitle in the dialog's package.
        int title = dialog.getContext().getResources().getIdentifier("alertTitle", "id", dialog.getContext().getPackageName());
        assertEquals("版本更新:1.0", ((TextView) dialog.findViewById(title)).getText().toString());
        assertEquals("首个版本", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertTrue("the update comes over https", AppRun.sent("https://appserver.example/?method=getApp"));
        // Drained first, so the next started activity is the one the update button starts.
        drainStarted();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it polled.
        Intent[] started = new Intent[1];
        AppRun.idleUntil("the download page", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null);
        Intent view = started[0];
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.example/special/appdown/", view.getDataString());
    }

    @Test
    public void homeAsksPermissionsAndOnDenialOffersToAskAgain() {
        HomeActivity home = (HomeActivity) login(SEED_ACCOUNT, "123456");
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertNotNull(request);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(android.Manifest.permission.ACCESS_FINE_LOCATION));
        int[] results = new int[request.requestedPermissions.length];
        // Only the first permission is denied; the other entries stay 0, which is
        // PERMISSION_GRANTED.
        results[0] = PackageManager.PERMISSION_DENIED;
        // The result is passed straight to Home's handler, as the system would deliver it.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("权限提示", ((TextView) dialog.findViewById(
                dialog.getContext().getResources().getIdentifier("alertTitle", "id", home.getPackageName()))).getText().toString());
        // The category service was started when Home opened; after the denial, no second service
        // follows it.
        assertEquals(ArticleCategoryService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
        assertNull("no location without the permissions", shadowOf(home).getNextStartedService());
    }

    @Test
    public void homeLoadsArticleCategoriesAndOnGrantStartsLocationService() {
        // A freshly registered user, so the uid has no earlier position stored.
        HomeActivity home = (HomeActivity) login(register("pw"), "pw");
        long uid = prefs().getLong("userID", 0);
        Intent categories = shadowOf(home).getNextStartedService();
        assertEquals(ArticleCategoryService.class.getName(), categories.getComponent().getClassName());
        // Runs the started service, which stores the categories as JSON under article_category.
        AppRun.startService(categories);
        AppRun.idleUntil("the article categories", () -> !prefs().getString("article_category", "").isEmpty());
        List<ArticleCategory> list = JSON.parseArray(prefs().getString("article_category", ""), ArticleCategory.class);
        // Nine categories; the seventh, at index 6, is 户型设计 with pid 6.
        assertEquals(9, list.size());
        assertEquals("户型设计", list.get(6).getName());
        assertEquals(6, list.get(6).getPid());

        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, which is PERMISSION_GRANTED for each permission.
        int[] granted = new int[request.requestedPermissions.length];
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Intent location = shadowOf(home).getNextStartedService();
        assertEquals(LocationService.class.getName(), location.getComponent().getClassName());
        LocationService service = (LocationService) AppRun.startService(location);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
        // Waits until a listener has registered for location updates before feeding a fix.
        AppRun.idleUntil("AMap asking the device for GPS", () -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(32.0421);
        fix.setLongitude(112.1445);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        // AMap 3.8.0 takes no GPS fix here (its GpsStatus listener is refused on SDK 35) and finds no cell or
        // Wi-Fi for its network fix: it reports error 13, and the service stops without storing or posting.
        AppRun.idleUntil("AMap's answer", () -> {
            AppRun.idleFor(200);
            return shadowOf(service).isStoppedBySelf();
        });
        // The listeners are removed, no latitude is stored, and HomeArea.position returns only ","
        // for this uid.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertEquals("", prefs().getString("lat", ""));
        assertEquals(",", HomeArea.position(uid));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in through the login screen, past what earlier screens asked the system for (permissions). */
    private static Activity login(String account, String password) {
        drainStarted();
        return AppRun.login(account, password);
    }

    private static void drainStarted() {
        // The condition itself takes each started activity off the queue until none is left.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Launches the launcher activity and waits for the screen it routes to. */
    private static Activity launchApp() {
        drainStarted();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = AppRun.start(launch);
        // Idles 3.1 s of looper time before asking which screen the splash started.
        AppRun.idleFor(3100);
        return AppRun.next(splash);
    }

    private static Activity clickOn(Activity activity, int id) {
        AppRun.click(activity, id);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void awaitToast(String text) {
        // Resets after a match, so a later wait for the same text cannot match this toast.
        AppRun.idleUntil("toast " + text, () -> text.equals(AppRun.toast()));
        ShadowToast.reset();
    }

    private static String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(RANDOM.nextInt(10));
        }
        return b.toString();
    }

    private static String newPhone() {
        // "139" plus eight random digits makes an eleven-digit phone number.
        return "139" + digits(8);
    }

    private static String wrong(String code) {
        // Any code other than 000000 maps to 000000, and 000000 maps to 111111, so the result
        // never equals the real code.
        return code.equals("000000") ? "111111" : "000000";
    }

    /** Asks for an SMS code on the register or reset screen (confirming the dialog) and gives the one sent. */
    private static String requestCode(Activity screen, String phone) {
        // The code from before the request is kept, so the wait accepts only a newly sent code.
        String before = Backend.lastCheckNum(phone);
        AppRun.type(screen, R.id.edit_ar_phoneNumber, phone);
        AppRun.click(screen, R.id.txt_ar_getCode);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation dialog must name the phone the code goes to.
        assertTrue(AppRun.screenText(confirm.getWindow().getDecorView()).contains("是否要往" + phone + "发送验证消息?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String[] code = new String[1];
        AppRun.idleUntil("the SMS code", () -> (code[0] = Backend.lastCheckNum(phone)) != null && !code[0].equals(before));
        // The get-code label turning into digits shows the countdown has started.
        AppRun.idleUntil("the countdown", () -> text(screen, R.id.txt_ar_getCode).matches("\\d+"));
        return code[0];
    }

    private static void fillRegist(Activity regist, String phone, String code, String nickname, String pw, String pw2) {
        AppRun.type(regist, R.id.edit_ar_phoneNumber, phone);
        AppRun.type(regist, R.id.edit_ar_code, code);
        AppRun.type(regist, R.id.edit_ar_nickname, nickname);
        AppRun.type(regist, R.id.edit_ar_password, pw);
        AppRun.type(regist, R.id.edit_ar_password2, pw2);
    }

    private static void fillForget(Activity forget, String phone, String code, String pw, String pw2) {
        AppRun.type(forget, R.id.edit_ar_phoneNumber, phone);
        AppRun.type(forget, R.id.edit_ar_code, code);
        AppRun.type(forget, R.id.edit_ar_password, pw);
        AppRun.type(forget, R.id.edit_ar_password2, pw2);
    }

    /** Registers a new account through the register screen and gives its phone. */
    private static String register(String password) {
        String phone = newPhone();
        Activity regist = AppRun.launch(RegistActivity.class);
        // The nickname ends with the phone's last four digits; for example, 13912345678 gives
        // 用户5678.
        fillRegist(regist, phone, requestCode(regist, phone), "用户" + phone.substring(7), password, password);
        AppRun.click(regist, R.id.btn_ar_submit);
        awaitToast("注册成功");
        return phone;
    }

    private static void setQqAccount(String uid, String name) {
        // A null uid clears all four properties, so setQqAccount(null, null) removes the QQ
        // account.
        String[][] props = { { "umeng.qq.uid", uid }, { "umeng.qq.screen_name", name },
                { "umeng.qq.profile_image_url", uid == null ? null : "http://cdn.example/qq/" + uid + ".jpg" },
                { "umeng.qq.gender", uid == null ? null : "男" } };
        for (String[] p : props) {
            if (p[1] == null) {
                System.clearProperty(p[0]);
            } else {
                System.setProperty(p[0], p[1]);
            }
        }
    }

    private static Activity loginWithQq() {
        drainStarted();
        Activity login = AppRun.launch(LoginActivity.class);
        AppRun.click(login, R.id.img_al_qq);
        // Returns the screen the QQ login started.
        return AppRun.next(login);
    }

    private static Activity openSettings(Activity home) {
        AppRun.click(home, R.id.ll_home_tabhost5);
        AppRun.idleFor(100);
        AppRun.click(home, R.id.txt_goSetting);
        Activity setting = AppRun.next(home);
        assertTrue(setting instanceof SettingActivity);
        return setting;
    }

    private static Activity logout(Activity setting) throws Exception {
        awaitAnswersInFlight();   // Mine's profile answer saves the user id again if it comes after the log out
        AppRun.click(setting, R.id.btn_as_logout);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The logout confirmation lives in a popup window; its button is found by its text.
        Button button = findButton(popup.getContentView(), "退出登录");
        assertNotNull(button);
        button.performClick();
        Intent started = shadowOf(setting).getNextStartedActivity();
        // Logout starts login with NEW_TASK and CLEAR_TASK only, and finishes the settings screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertTrue(setting.isFinishing());
        return AppRun.start(started);
    }

    private static Button findButton(View view, String text) {
        // Searches depth-first and returns the first button whose text matches, or null.
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) view).getChildAt(i), text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    private static Fragment visibleFragment(HomeActivity home) {
        Fragment shown = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded() && !f.isHidden()) {
                // At most one fragment may be added and shown at a time; null is returned when
                // none is.
                assertNull("one tab at a time", shown);
                shown = f;
            }
        }
        return shown;
    }
}
