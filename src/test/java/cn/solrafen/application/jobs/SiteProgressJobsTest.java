/*
 * Drives the site-progress screens end to end under Robolectric against a backend reached through
 * AppRun. Each test registers accounts through backend calls, logs in through the app and walks
 * from home through 我的 to the site list, a site's stage tabs and the popup entries that open the
 * upload forms. Photos come from a faked camera that writes a JPEG where the app asked, or from
 * the album picker. The test then checks the results by querying the backend directly as a second
 * client. The fields phone, uid and siteOwner carry state from register and managedSite to
 * openSites, mySite and records, so an account must be registered before openSites.
 */
package cn.solrafen.application.jobs;

import static cn.solrafen.application.AppRun.backendCallOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.solrafen.application.AppRun;
import cn.solrafen.application.R;
import cn.solrafen.application.activity.AddNewDecorateProgressAActivity;
import cn.solrafen.application.activity.AddNewDecorateProgressDActivity;
import cn.solrafen.application.activity.DecorateNewsDetailActivity;
import cn.solrafen.application.activity.DecorateProgressDetailsListActivity;
import cn.solrafen.application.activity.DecorateProgressDetaisActivity;
import cn.solrafen.application.activity.DecorateProgressListActivity;
import cn.solrafen.application.activity.GalleryListActivity;
import cn.solrafen.application.activity.HouseInfoActivity;
import cn.solrafen.application.activity.HouseInfoNewActivity;
import cn.solrafen.application.activity.NearbyListActivity;
import cn.solrafen.application.activity.fm.DecorateProgressDetailsFragment;
import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.manager.SpManager;
import cn.solrafen.application.service.QiniuTokenService;

/** Site progress (工地管理). */
@RunWith(RobolectricTestRunner.class)
public class SiteProgressJobsTest {

    /**
     * Seeded from the clock modulo 10^8 so runs start at different numbers, and shared by all
     * tests in the JVM so each register call gets a new phone; register keeps the value modulo
     * 10^8, so 42 becomes 13900000042.
     */
    private static final AtomicLong PHONES = new AtomicLong(System.currentTimeMillis() % 100000000L);
    /**
     * Tab ids in pager order: tab(site, i) clicks TABS[i] and then reads the pager adapter's item
     * i, so this order must match the adapter's.
     */
    private static final int[] TABS = {R.id.txt_adpd_txt1, R.id.txt_adpd_txt2, R.id.txt_adpd_txt3, R.id.txt_adpd_txt4,
            R.id.txt_adpd_txt5};

    /**
     * Phone of the most recently registered account; openSites logs in with it and the fixed
     * password 123456.
     */
    private String phone;
    /**
     * Uid of the most recently registered account; managedSite reads it between its two register
     * calls to keep the owner's id.
     */
    private long uid;
    /** Whose site records() reads: the last registered user's, or the owner of managedSite. */
    private long siteOwner;

    @Before
    public void setUp() {
        // Runs before each test, so every backendCallOk, backendAccount and login in the test goes
        // through this AppRun setup.
        AppRun.backend();
        AppRun.phoneNetwork();
    }

    // ------------------------------------------------------------------ jobs

    /** My site and the site a friend granted me in the list; a site's five stage tabs. */
    @Test
    public void mySitesAndManagedSitesAndTheFiveStages() {
        // The foreman is registered last, so the login in openSites is his and the list shows his
        // own site and then the one granted to him.
        managedSite("业主甲", "工长乙");
        ListView sites = openSites();
        // The granted site's row shows the day of the grant, which happens in this run, so the
        // expected text uses today's date in the same MM月dd日 form.
        String granted = new java.text.SimpleDateFormat("MM月dd日").format(new java.util.Date());
        // The expected text follows the list order: the 我的工地 header, the own site, the 我管理的工地
        // header, then the granted site with owner, date and name.
        assertEquals("我的工地\n工长乙\n工长乙的家\n我管理的工地\n业主甲\n" + granted + "\n业主甲的家",
                AppRun.screenText(sites));

        // Position 0 is the 我的工地 header, so 1 is the foreman's own site; its screen title reads
        // 我的家 even though the list row shows a different name.
        Activity site = openSite(sites, 1);
        assertEquals("我的家", ((TextView) site.findViewById(R.id.txt_adpd_unitName)).getText().toString());
        // Expected stage count and first row text per tab, indexed the same way as TABS.
        int[] rows = {5, 20, 7, 14, 4};
        String[] firstRows = {"验房", "定家具", "平面布置图", "原状交接", "软装"};
        for (int tab = 0; tab < 5; tab++) {
            ListView stage = tab(site, tab);
            assertEquals(rows[tab], stage.getAdapter().getCount());
            // row builds a fresh view for position 0, so its text is checked even when the list
            // has not drawn it.
            assertTrue(AppRun.screenText(row(stage, 0)).contains(firstRows[tab]));
        }

        // the system re-creates the screen (rotation, process restore): its restored tabs load again
        Activity again = Robolectric.buildActivity(DecorateProgressDetaisActivity.class, site.getIntent()).setup().recreate().get();
        ListView stage = again.findViewById(R.id.lv_fdpd_listView);
        // The adapter may still be null right after recreation, so the check tests for null before
        // reading the count.
        AppRun.idleUntil("a restored stage tab", () -> stage.getAdapter() != null && stage.getAdapter().getCount() > 0);
    }

    /** A photo from the camera, cropped by the host, becomes the site's cover. */
    @Test
    public void changeTheCoverPhoto() throws Exception {
        // Type 0 is an account whose identity type is left unchanged, the site's owner.
        Activity site = site("换封面", 0);
        AppRun.click(site, R.id.rl_adpd_pic);
        AppRun.tapWindowView("拍照");
        // The capture request is kept so its output file can be compared with the crop's input.
        ShadowActivity.IntentForResult shot = camera(site);
        ShadowActivity.IntentForResult crop = shadowOf(site).getNextStartedActivityForResult();
        // The crop must read the very file the camera wrote; comparing File paths ignores any
        // difference in how the two Uris are written.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()),
                new File(crop.intent.getData().getPath()));
        // The crop result carries the cropped bitmap in the data extra, here a blank 60 by 60
        // image.
        shadowOf(site).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888)));
        // The cover upload finishes asynchronously, so the backend is polled until the site's
        // image field is filled.
        AppRun.idleUntil("the new cover", () -> !mySite().getString("image").isEmpty());
        String cover = mySite().getString("image");
        assertTrue(cover, cover.startsWith("http://cdn.example/"));
        // Downloading the stored URL shows that the upload really produced a readable file, not
        // just a saved address.
        assertTrue(fetch(cover).length > 0);
    }

    /** 户型资料 opens the new-house form while the house is not filled in, else the house by its id. */
    @Test
    public void openTheHouseInfoFromTheSite() {
        // A fresh account has no house filled in, so the click must start the new-house form.
        Activity site = site("看户型", 0);
        AppRun.click(site, R.id.txt_adpd_jlfl);
        assertEquals(HouseInfoNewActivity.class.getName(),
                shadowOf(site).getNextStartedActivity().getComponent().getClassName());

        // A second account whose house is filled through updateHouse, using the houseId from the
        // login answer.
        register("有户型", 0);
        JSONObject user = backendCallOk("login", "username", phone, "pwd", "123456").getJSONObject("user");
        backendCallOk("updateHouse", "uid", "" + uid, "houseId", user.getString("houseId"), "area", "湖北省 襄阳市",
                "unit", "锦绣园", "square", "98", "budget", "15", "type", "三室两厅");
        // openSites logs in again, now as the second account, and position 1 is its own site.
        site = openSite(openSites(), 1);
        AppRun.click(site, R.id.txt_adpd_jlfl);
        Intent house = shadowOf(site).getNextStartedActivity();
        assertEquals(HouseInfoActivity.class.getName(), house.getComponent().getClassName());
        // The house is passed by its id in the String_id extra.
        assertEquals(user.getString("houseId"), house.getStringExtra("String_id"));
    }

    /** The preparation rows lead to companies, designers and foremen nearby, pictures and help articles. */
    @Test
    public void preparationHelpAndProfessionals() {
        Activity site = site("找人", 0);
        ListView stage = tab(site, 0);
        // Each triple is the row position, the popup entry to tap and the String_content extra the
        // nearby list must receive.
        String[][] rows = {{"1", "看装饰公司", "7"}, {"2", "看设计师", "1"}, {"3", "看工长", "4"}};
        for (String[] row : rows) {
            choose(stage, Integer.parseInt(row[0]), row[1]);
            Intent nearby = shadowOf(site).getNextStartedActivity();
            assertEquals(NearbyListActivity.class.getName(), nearby.getComponent().getClassName());
            assertEquals(row[2], nearby.getStringExtra("String_content"));
        }
        choose(stage, 0, "验房注意事项");
        Intent help = shadowOf(site).getNextStartedActivity();
        assertEquals(DecorateNewsDetailActivity.class.getName(), help.getComponent().getClassName());
        // The help entry must open article 1100 by its int_id extra; 0 would mean the extra is
        // missing.
        assertEquals(1100, help.getIntExtra("int_id", 0));
        // Removing the kept help JSON forces the gallery entry to fetch over the network, which is
        // the path that shows the wait dialog.
        PreferenceManager.getDefaultSharedPreferences(site).edit().remove("DecorateHelpJson").commit();
        choose(stage, 4, "看美图");   // no pictures kept yet: they are fetched
        Intent[] gallery = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled, since started activities
        // are taken off the queue when read.
        AppRun.idleUntil("the gallery", () -> (gallery[0] = shadowOf(site).getNextStartedActivity()) != null);
        assertEquals(GalleryListActivity.class.getName(), gallery[0].getComponent().getClassName());
        assertEquals("看美图", gallery[0].getStringExtra("String_title"));
        // The static wait dialog must be cleared once the fetch has ended.
        assertNull("the progress dialog is closed", CustomDialog.waitDialog);
    }

    /** Inspection photos of two rooms, one from the camera and one from the album, with a note. */
    @Test
    public void uploadInspectionPhotosRoomByRoom() throws Exception {
        Activity site = site("验房人", 0);
        shadowOf(tab(site, 4)).performItemClick(3);   // 定期更换, a row without steps, tapped before
        // Lets the tap on the step-less row settle before the next tap.
        AppRun.idleFor(100);
        // Tab 0, row 0 and the 验房照片 entry open the inspection form (A).
        Activity a = openStep(site, 0, 0, "验房照片");
        assertTrue(a instanceof AddNewDecorateProgressAActivity);
        AppRun.type(a, R.id.edit_aandp_content, "墙面有裂缝");
        // Room 0 is filled from the camera and room 7 below from the album.
        room(a, 0).performClick();
        camera(a);
        AppRun.phoneAlbum("验房", 1);
        AppRun.click(a, R.id.txt_asu_rightFragment);
        // Room 7 leads to the album folders, then to that folder's picture grid, where the first
        // picture is chosen and confirmed with bt_ok.
        room(a, 7).performClick();
        Activity folder = AppRun.next(a);
        shadowOf((GridView) folder.findViewById(R.id.gridview)).performItemClick(0);
        Activity grid = AppRun.next(folder);
        shadowOf((GridView) grid.findViewById(R.id.gridview)).performItemClick(0);
        AppRun.click(grid, R.id.bt_ok);
        AppRun.idleFor(100);
        upload(a);
        // 10101 is the inspection step's code; index 0 is taken because this site holds one record
        // for it.
        JSONObject record = records("10101").getJSONObject(0);
        assertEquals("墙面有裂缝", record.getString("content"));
        JSONArray images = JSON.parseArray(record.getString("images"));
        assertEquals(2, images.size());
        // The rooms at index 0 and 7 must upload as picture types 1 and 8; types sorts them,
        // because uploads may finish in any order.
        assertEquals("[1, 8]", types(record));
        for (int i = 0; i < 2; i++) {
            assertTrue(fetch(images.getJSONObject(i).getString("image")).length > 0);
        }
    }

    /** The inspection's checks: no note, then no photo; a site that is gone: the answer 0 has the token service renew the token. */
    @Test
    public void inspectionNeedsNoteAndPhotoAndAFailedSaveRenewsTheToken() {
        Activity site = site("验房二", 0);
        Activity a = openStep(site, 0, 0, "验房照片");
        // The first save has neither note nor photo; the checks come in order, note first, then
        // photo.
        AppRun.click(a, R.id.txt_head_right);
        assertEquals("说点什么吧", AppRun.toast());
        AppRun.type(a, R.id.edit_aandp_content, "没有照片");
        AppRun.click(a, R.id.txt_head_right);
        assertEquals("请添加图片", AppRun.toast());
        room(a, 2).performClick();
        camera(a);
        // Points the form at a site id that does not exist so the save fails.
        MyApp.getInstance().setCache("progressID", "0");
        // Clearing the started services first means the next service seen is the one this failed
        // save started.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        AppRun.click(a, R.id.txt_head_right);
        AppRun.idleUntil("the token service", () -> shadowOf(RuntimeEnvironment.getApplication())
                .peekNextStartedService() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(QiniuTokenService.class.getName(), service.getComponent().getClassName());
        // A failed save leaves the form open.
        assertFalse(a.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        // Resets the token time to 0 so the wait below sees a renewal only when the service stores
        // a positive time.
        SpManager.saveQiniuTokenTime(prefs, 0);
        // The captured intent is run through AppRun so the token service actually does its work.
        AppRun.startService(service);
        AppRun.idleUntil("a new upload token", () -> SpManager.getQiniuTokenTime(prefs) > 0);
        assertNotNull(SpManager.getQiniuToken(prefs));
    }

    /** A furniture delivery photo (到场照片, type 51) with price, spec and phone. */
    @Test
    public void recordAMaterialOrder() {
        Activity site = site("买家具", 0);
        // Tab 1, row 0 and 到场照片 open the material form (B).
        Activity b = openStep(site, 1, 0, "到场照片");
        AppRun.type(b, R.id.edit_aandp_content, "实木餐桌");
        AppRun.click(b, R.id.txt_head_right);
        // A note alone is not enough: the price is checked before the photo.
        assertEquals("请填写价格信息", AppRun.toast());
        AppRun.type(b, R.id.edit_aandp_price, "2999");
        AppRun.type(b, R.id.edit_aandp_guige, "1.6米");
        AppRun.type(b, R.id.edit_aandp_phone, "13700000000");
        AppRun.click(b, R.id.txt_head_right);
        assertEquals("请上传图片", AppRun.toast());
        // This control starts the camera request that the next line answers.
        AppRun.click(b, R.id.txt_aandp_addImgDes);
        camera(b);
        upload(b);
        // 30102 is this step's code; price, spec and phone come back as strings just as typed.
        JSONObject record = records("30102").getJSONObject(0);
        assertEquals("2999", record.getString("price"));
        assertEquals("1.6米", record.getString("size"));
        assertEquals("13700000000", record.getString("phone"));
        assertEquals(51, JSON.parseArray(record.getString("images")).getJSONObject(0).getIntValue("type"));
    }

    /** The floor plan's two picture areas go up as types 40 and 41. */
    @Test
    public void uploadDesignDrawings() {
        Activity site = site("设计图", 0);
        // Tab 2, row 0 and 上传CAD open the design form (C), whose two picture areas each start
        // their own camera request.
        Activity c = openStep(site, 2, 0, "上传CAD");
        AppRun.click(c, R.id.img_aandp_addPicKeting);
        camera(c);
        AppRun.click(c, R.id.img_aandp_addPicCanting);
        camera(c);
        AppRun.type(c, R.id.edit_aandp_content, "平面图第一版");
        upload(c);
        // 20101 is the floor plan step's code; the sorted types must be exactly 40 and 41, one per
        // area.
        assertEquals("[40, 41]", types(records("20101").getJSONObject(0)));
    }

    /** A foreman the owner granted uploads construction photos; the owner's steps refuse him. */
    @Test
    public void uploadStagePhotosAndRoleRefusals() {
        // The foreman is the logged-in user from here on, and siteOwner points at the owner's
        // site.
        managedSite("业主丙", "工长丁");
        // Rows are: header, own site, header, granted site, so 3 is the owner's site.
        Activity site = openSite(openSites(), 3);
        assertEquals("业主丙的家", ((TextView) site.findViewById(R.id.txt_adpd_unitName)).getText().toString());
        // On tab 3 a row tap opens the construction form (D) directly, with no popup entry.
        shadowOf(tab(site, 3)).performItemClick(0);
        Activity d = AppRun.next(site);
        assertTrue(d instanceof AddNewDecorateProgressDActivity);
        AppRun.click(d, R.id.txt_head_right);
        // An empty save is refused; either a note or a picture is required.
        assertEquals("说点什么，或者上传个图片吧", AppRun.toast());
        AppRun.click(d, R.id.img_aandp_addImg1);
        camera(d);
        AppRun.type(d, R.id.edit_aandp_content, "原墙拍照");
        upload(d);
        JSONObject record = records("40101").getJSONObject(0);
        assertEquals("原墙拍照", record.getString("content"));
        // The record carries the uploader's nickname, the foreman's, and not the owner's.
        assertEquals("工长丁", record.getString("nickname"));
        assertEquals(50, JSON.parseArray(record.getString("images")).getJSONObject(0).getIntValue("type"));

        // Clears the queue of started activities so the null check at the end sees only what the
        // two refused taps start.
        shadowOf(site).clearNextStartedActivities();
        // These owner steps answer the foreman with a toast instead of opening a form.
        choose(tab(site, 0), 0, "验房照片");
        assertEquals("暂无上传相关图片", AppRun.toast());
        choose(tab(site, 2), 1, "上传3D效果图");
        assertEquals("暂无上传相关图片", AppRun.toast());
        assertEquals(null, shadowOf(site).getNextStartedActivity());
    }

    /** A cost reduction with its price and remark. */
    @Test
    public void recordACostChange() {
        Activity site = site("算账", 0);
        // Tab 4, row 1 and 施工减项 open the cost form (E).
        Activity e = openStep(site, 4, 1, "施工减项");
        AppRun.type(e, R.id.edit_aandp_content, "取消吊顶");
        // A reduction is typed as a negative price and stored as the same text, -800.
        AppRun.type(e, R.id.edit_aandp_price, "-800");
        AppRun.type(e, R.id.edit_aandp_comment, "客厅不做吊顶");
        // Note, price and remark are filled, yet the save still needs a picture.
        AppRun.click(e, R.id.txt_head_right);
        assertEquals("请上传图片", AppRun.toast());
        AppRun.click(e, R.id.img_pic);
        camera(e);
        upload(e);
        JSONObject record = records("50201").getJSONObject(0);
        assertEquals("-800", record.getString("price"));
        assertEquals("客厅不做吊顶", record.getString("comment"));
    }

    /** A supervisor (监理) uploads the warranty with the dates picked in the date dialogs. */
    @Test
    public void uploadTheWarrantyWithItsDates() {
        // Type 5 makes this account a supervisor before its site is opened.
        Activity site = site("监理甲", 5);
        // Tab 4, row 2 and 上传保单 open the warranty form (F).
        Activity f = openStep(site, 4, 2, "上传保单");
        AppRun.click(f, R.id.txt_aandp_addImg);
        camera(f);
        AppRun.type(f, R.id.edit_aandp_content, "五年保修");
        // Picture and note are present, so the first missing item reported is the start date.
        AppRun.click(f, R.id.txt_head_right);
        assertEquals("请选择保单开始时间", AppRun.toast());
        // Months are zero-based as in DatePicker, so month 0 is shown below as 1月.
        pickDate(f, R.id.txt_aandp_startTime, 2026, 0, 5);
        pickDate(f, R.id.txt_aandp_endTime, 2031, 0, 4);
        assertEquals("2026年1月5日", ((TextView) f.findViewById(R.id.txt_aandp_startTime)).getText().toString());
        upload(f);
        JSONObject record = records("50301").getJSONObject(0);
        // The backend keeps the dates in seconds; year converts them before comparing.
        assertEquals(2026, year(record.getLongValue("startTime")));
        assertEquals(2031, year(record.getLongValue("endTime")));
    }

    /** The step's records (更多/收起), another record through 添加, and deleting mine. */
    @Test
    public void seeAddAndDeleteRecordsOfAStep() {
        Activity site = site("记录员", 0);
        Activity d = openStep(site, 4, 0, "现场照片");
        // Three shots on the same add button give one record with three pictures.
        for (int i = 0; i < 3; i++) {
            AppRun.click(d, R.id.img_aandp_addImg1);
            camera(d);
        }
        AppRun.type(d, R.id.edit_aandp_content, "第一条");
        upload(d);

        // Once the step holds a record, the same entry opens its record list instead of a form.
        Activity list = openStep(site, 4, 0, "现场照片");
        assertTrue(list instanceof DecorateProgressDetailsListActivity);
        ListView records = list.findViewById(R.id.lv_adpdla_listView);
        // The list loads asynchronously, so the test waits for its one record.
        AppRun.idleUntil("the records", () -> records.getAdapter().getCount() == 1);
        View row = row(records, 0);
        ViewGroup pics = row.findViewById(R.id.ll_dpdl_picContainer);
        // A collapsed row shows only two of the three pictures; 更多 shows all three and turns into
        // 收起.
        assertEquals(2, pics.getChildCount());
        TextView more = row.findViewById(R.id.txt_dpdl_more);
        assertEquals("更多", more.getText().toString());
        more.performClick();
        assertEquals(3, pics.getChildCount());
        assertEquals("收起", more.getText().toString());
        // The delete control shows because the record belongs to the logged-in user.
        assertEquals(View.VISIBLE, row.findViewById(R.id.txt_dpdl_delete).getVisibility());

        // On the list, the header's right control opens a new form (D) for the same step.
        AppRun.click(list, R.id.txt_head_right);
        Activity again = AppRun.next(list);
        assertTrue(again instanceof AddNewDecorateProgressDActivity);
        AppRun.type(again, R.id.edit_aandp_content, "第二条");
        upload(again);
        // The list has been refreshed by the time upload returns, and the newer record is first.
        assertEquals(2, records.getAdapter().getCount());
        assertTrue(AppRun.screenText(row(records, 0)).contains("第二条"));

        // Deletes the newer record through a freshly built row whose delete control uses the
        // adapter's handler.
        row(records, 0).findViewById(R.id.txt_dpdl_delete).performClick();
        AppRun.idleUntil("the deletion", () -> records.getAdapter().getCount() == 1);
        assertEquals("删除成功", AppRun.toast());
        // The backend confirms that only the first record is left for step 50101.
        assertEquals("第一条", records("50101").getJSONObject(0).getString("content"));
        assertEquals(1, records("50101").size());
    }

    // ------------------------------------------------------------------ the user's part

    /** A new account of that identity type, logged in, on its own site's screen. */
    private Activity site(String nickname, int type) {
        // Position 0 is the 我的工地 header, so 1 is the new account's own site.
        register(nickname, type);
        return openSite(openSites(), 1);
    }

    /** Taps the stage row of the tab and the popup entry: the screen that opens. */
    private Activity openStep(Activity site, int tab, int position, String entry) {
        choose(tab(site, tab), position, entry);
        // AppRun.next returns the screen the popup entry started.
        return AppRun.next(site);
    }

    /** The "+" of one room of the inspection form. */
    private static View room(Activity a, int index) {
        // Rooms are the container's children in form order; the "+" inside each one starts its
        // picture request.
        View room = ((ViewGroup) a.findViewById(R.id.linear_uiAddPicContainer)).getChildAt(index);
        return AppRun.viewWithText(room, "+");
    }

    private static void pickDate(Activity screen, int id, int year, int month, int day) {
        AppRun.click(screen, id);
        // The latest dialog is the date picker that the click just opened.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the dialog's listener time to write the date into the form.
        AppRun.idleFor(100);
    }

    private static int year(long seconds) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        // The value is in seconds, so it is scaled to milliseconds and read in the default time
        // zone.
        c.setTimeInMillis(seconds * 1000L);
        return c.get(java.util.Calendar.YEAR);
    }

    /**
     * An owner who befriends a foreman (type 4) and grants him the site (powerProgress), as their apps do;
     * the foreman is the user the test then logs in.
     */
    private void managedSite(String owner, String foreman) {
        register(owner, 0);
        // Kept before the next register call overwrites uid.
        long ownerUid = uid;
        register(foreman, 4);
        // The friend request and its acceptance come before powerProgress, and the grant goes from
        // the owner to the foreman.
        backendCallOk("addFriend", "uid", "" + ownerUid, "friendId", "" + uid);
        backendCallOk("acceptFriend", "uid", "" + uid, "friendId", "" + ownerUid);
        backendCallOk("powerProgress", "uid", "" + ownerUid, "targetUid", "" + uid);
        // Set last, because register has just pointed siteOwner at the foreman.
        siteOwner = ownerUid;
    }

    /** A new account (registered as the app does it) of the given identity type, logged in nowhere yet. */
    private void register(String nickname, int type) {
        // String.format pads to 8 digits after 139, giving an 11-digit phone.
        phone = "139" + String.format("%08d", PHONES.incrementAndGet() % 100000000L);
        uid = AppRun.backendAccount(phone, "123456", nickname);
        // By default records and mySite read this account's own site; managedSite overrides this
        // afterwards.
        siteOwner = uid;
        // Type 0 leaves the identity the new account already has, so no backend call is made.
        if (type != 0) {
            backendCallOk("updateUserInfo", "uid", "" + uid, "type", "" + type);
        }
    }

    /** Logs in, then HOME → 我的 → 工地管理: the site list once it has loaded. */
    private ListView openSites() {
        Activity home = AppRun.login(phone, "123456");
        AppRun.click(home, R.id.ll_home_tabhost5);
        // Lets the 我的 tab show before its site-progress entry is clicked.
        AppRun.idleFor(100);
        AppRun.click(home, R.id.minetitle_goDecorateProgress);
        Activity list = AppRun.next(home);
        assertTrue(list instanceof DecorateProgressListActivity);
        ListView sites = list.findViewById(R.id.lv_adpl_listView);
        AppRun.idleUntil("the site list", () -> sites.getAdapter().getCount() > 0);
        // Lays the list out so its rows exist for screenText and item clicks.
        AppRun.layout(sites);
        return sites;
    }

    /** Taps the site in that row: the site screen with its first tab loaded. */
    private Activity openSite(ListView sites, int position) {
        shadowOf(sites).performItemClick(position);
        Activity site = AppRun.next((Activity) sites.getContext());
        assertTrue(site instanceof DecorateProgressDetaisActivity);
        // Waits for the first tab so callers get a screen whose stages are already loaded.
        tab(site, 0);
        return site;
    }

    /** Taps the tab and waits for its stages. */
    private ListView tab(Activity site, int index) {
        AppRun.click(site, TABS[index]);
        // The fragment is taken from the pager's adapter at the same index as the tab.
        DecorateProgressDetailsFragment fm = fragment(site, index);
        // Both the fragment's view and its list adapter may still be missing, so both are checked
        // before the list is read.
        AppRun.idleUntil("stage tab " + index, () -> fm.getView() != null
                && ((ListView) fm.getView().findViewById(R.id.lv_fdpd_listView)).getAdapter() != null);
        ListView stage = fm.getView().findViewById(R.id.lv_fdpd_listView);
        AppRun.layout(stage);
        return stage;
    }

    private static DecorateProgressDetailsFragment fragment(Activity site, int index) {
        ViewPager pager = site.findViewById(R.id.vp_adpd);
        return (DecorateProgressDetailsFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** Taps a stage row and then the popup entry with that text. */
    private static void choose(ListView stage, int position, String entry) {
        // The row tap opens a popup; the short idle lets it show before its entry is tapped.
        shadowOf(stage).performItemClick(position);
        AppRun.idleFor(100);
        AppRun.tapWindowView(entry);
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row view, independent of what the list
        // has drawn.
        return list.getAdapter().getView(position, null, list);
    }

    /** The host's camera: writes a photo where the app asked and returns RESULT_OK. */
    private static ShadowActivity.IntentForResult camera(Activity screen) {
        ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
        // The next request must be an image capture, and its output Uri tells where the fake
        // camera writes.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try {
            // Writes a real JPEG file so the app finds a photo where it asked.
            AppRun.writeJpeg(new File(out.getPath()), 0x884422);
        } catch (java.io.IOException e) {
            // Wrapping the IOException lets callers avoid a throws clause, and the test fails at
            // this point.
            throw new AssertionError(e);
        }
        // The result intent is empty because the photo travels through the output file, not the
        // extras.
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, new Intent());
        AppRun.idleFor(100);
        return shot;
    }

    /** Taps 上传 and waits until the screen closes. */
    private static void upload(Activity screen) {
        // Waits until the screen finishes, which marks the end of its upload, and then checks the
        // success toast.
        AppRun.click(screen, R.id.txt_head_right);
        AppRun.idleUntil("the upload to finish", screen::isFinishing);
        assertEquals("上传成功", AppRun.toast());
    }

    // ------------------------------------------------------------------ the backend, as a second client

    private JSONObject mySite() {
        // progressList for siteOwner; the first entry of dataList is the site these tests change.
        return backendCallOk("progressList", "uid", "" + siteOwner).getJSONArray("dataList").getJSONObject(0);
    }

    private static byte[] fetch(String url) {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole response; an I/O failure becomes an AssertionError so the test fails
            // there.
            return in.readAllBytes();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The record's picture types, in order (uploads finish in any order). */
    private static String types(JSONObject record) {
        java.util.List<Integer> types = new java.util.ArrayList<>();
        // Each element of the images JSON array is an object with an integer type.
        for (Object image : JSON.parseArray(record.getString("images"))) {
            types.add(((JSONObject) image).getIntValue("type"));
        }
        // Sorting makes the result independent of the order in which uploads finish, giving text
        // such as [40, 41].
        java.util.Collections.sort(types);
        return types.toString();
    }

    /** The records the backend holds for one step of my site. */
    private JSONArray records(String code) {
        // Each call reads the site's progressId fresh, then lists the records stored under that
        // step code.
        String progressId = mySite().getString("progressId");
        return backendCallOk("progressDetailList", "uid", "" + siteOwner, "code", code, "progressId", progressId)
                .getJSONArray("dataList");
    }
}
