/*
 * Drives the app's house-info, measured-house and works screens end to end under Robolectric
 * against the backend reached through AppRun, checking both what the screens show and what the
 * backend stores. Each test first calls register, which sets the phone and uid fields that
 * houseId, openFromHome and the backend queries read later, so register must come first.
 * Navigation helpers log in, tap through the home tabs and wait until lists are filled. pick,
 * nextCopy and camera act as the phone's album and camera screens. qiniuToken runs the
 * upload-token service a screen started, and download fetches stored images to compare their bytes
 * with the album files.
 */
package cn.solrafen.application.jobs;

import static cn.solrafen.application.AppRun.backendCallOk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.solrafen.application.AppRun;
import cn.solrafen.application.R;
import cn.solrafen.application.activity.AddDesignerMeasureHouseActivity;
import cn.solrafen.application.activity.DesignerMeasureHouseDetailActivity;
import cn.solrafen.application.activity.DesignerMeasureHouseListActivity;
import cn.solrafen.application.activity.HouseInfoActivity;
import cn.solrafen.application.activity.HouseInfoListActivity;
import cn.solrafen.application.activity.HouseInfoNewActivity;
import cn.solrafen.application.activity.WorksManagerActivity;
import cn.solrafen.application.activity.WorksManagerDetailActivity;
import cn.solrafen.application.activity.WorksManagerIssuedActivity;
import cn.solrafen.application.activity.photo.activity.PhotoActivity;
import cn.solrafen.application.manager.SpManager;

/** House infos, measured houses, works and photo picking. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HouseWorksJobsTest {

    /**
     * Seeded from the clock modulo 10^8 so numbers differ between runs; it is static, so every
     * test in one run draws from the same counter and gets a distinct phone until it wraps at
     * 10^8.
     */
    private static final AtomicLong PHONES = new AtomicLong(System.currentTimeMillis() % 100000000L);

    /**
     * Set by register and read by houseId, openFromHome and the tests' backend queries; after a
     * second register they hold the newer account.
     */
    private String phone;
    private long uid;

    @Before
    public void setUp() {
        // Runs before every test, so AppRun's backend and phone network are set up before any
        // account or screen exists.
        AppRun.backend();
        AppRun.phoneNetwork();
        // Native graphics looks up its JNI classes on first use of a buffer; done here, on the main thread,
        // and not first on an image loader's thread, where the lookup can fail and abort the JVM.
        android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
                .copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    }

    // ------------------------------------------------------------------ jobs

    /** My unedited house in the list, filled in with a plan picture from the album. */
    @Test
    public void createMyHouseInfoWithAPlanPictureFromTheAlbum() throws Exception {
        // Type 0 skips the updateUserInfo call, leaving the account's default identity type.
        register("户主", 0);
        List<File> photos = AppRun.phoneAlbum("Camera", 2);
        ListView houses = openHouses();
        String text = AppRun.screenText(houses);
        assertTrue(text, text.contains("我的户型资料"));
        assertTrue(text, text.contains("该户型资料还未编辑"));

        // Position 0 is the "我的户型资料" heading, so position 1 is the user's own house row.
        shadowOf(houses).performItemClick(1);
        Activity form = AppRun.next((Activity) houses.getContext());
        assertTrue(form instanceof HouseInfoNewActivity);
        // The form starts the token service; running it here stores a token before the plan
        // picture is uploaded.
        qiniuToken(form);
        AppRun.click(form, R.id.txt_ahin_editLocation);
        // The location picker appears as a popup window; confirming its default wheel position
        // fills the location, so the test reads back whatever address that gives instead of
        // expecting a fixed one.
        PopupWindow wheels = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        wheels.getContentView().findViewById(R.id.btn_lp_confirm).performClick();
        String address = ((TextView) form.findViewById(R.id.txt_ahin_editLocation)).getText().toString();
        assertFalse(address.isEmpty());
        fillHouse(form);
        GridView plan = form.findViewById(R.id.gv_ahin_plan);
        // Position 0 is the add cell while the grid is empty; tapping it opens the chooser whose
        // "从相册选取" entry leads to the album screens.
        plan.performItemClick(null, 0, 0);
        AppRun.tapWindowView("从相册选取");
        pick(form, 1);
        // One picked picture plus the add cell gives a count of 2.
        assertEquals(2, plan.getAdapter().getCount());

        AppRun.click(form, R.id.txt_head_right);
        // The form finishes itself only after the save succeeds, so this wait also covers the
        // upload.
        AppRun.idleUntil("the house info to be saved", form::isFinishing);
        assertEquals("提交成功", AppRun.toast());
        // A short idle lets the list reload before its text is searched for the new address.
        AppRun.idleFor(100);
        assertTrue(AppRun.screenText(houses).contains(address));

        JSONObject house = backendCallOk("getHouse", "houseId", "" + houseId()).getJSONArray("house").getJSONObject(0);
        assertEquals("阳光小区", house.getString("unit"));
        // Clicking position 1 of the people grid in fillHouse is stored as "1", and positions 0
        // and 2 of the sub-style grid as "0,2".
        assertEquals("1", house.getString("members"));
        assertEquals("0,2", house.getString("styleSmall"));
        // The uploaded plan must equal photos.get(0) byte for byte, which ties picker position 1
        // to the first file phoneAlbum returned.
        assertArrayEquals(Files.readAllBytes(photos.get(0).toPath()), download(house.getString("imgBig")));
    }

    /** My edited house and one a friend shared; both open read-only, mine can be edited. */
    @Test
    public void viewMyHouseInfoAndOneSharedWithMe() {
        // The friend's house is updated before the owner registers, while houseId() still logs in
        // with the friend's phone.
        long friend = register("好友", 0);
        backendCallOk("updateHouse", "houseId", "" + houseId(), "area", "湖南省长沙市岳麓区", "unit", "梅溪湖", "square", "120",
                "budget", "30", "type", "四室两厅");
        long owner = register("户主", 0);
        // Friend request, acceptance by the owner, then the friend grants the owner access to the
        // friend's house; only after all three does the owner's list show a shared section.
        backendCallOk("addFriend", "uid", "" + friend, "friendId", "" + owner);
        backendCallOk("acceptFriend", "uid", "" + owner, "friendId", "" + friend);
        backendCallOk("powerHouse", "uid", "" + friend, "targetUid", "" + owner);
        // houseId() now resolves to the owner's house because register replaced phone.
        backendCallOk("updateHouse", "houseId", "" + houseId(), "area", "湖北省襄阳市襄城区", "unit", "梧桐苑", "square", "98",
                "budget", "15", "type", "三室两厅", "members", "2", "style", "1", "styleSmall", "3");
        ListView houses = openHouses();
        String text = AppRun.screenText(houses);
        // (?s) lets .* cross line breaks, so the pattern fixes the order: own section, own
        // address, shared section, friend's name, friend's address.
        assertTrue(text, text.matches("(?s)我的户型资料.*湖北省襄阳市襄城区.*授权给我的户型资料.*好友.*湖南省长沙市岳麓区.*"));

        // Position 3 is the shared house, after the own row and the "授权给我的户型资料" heading.
        shadowOf(houses).performItemClick(3);
        Activity shared = AppRun.next((Activity) houses.getContext());
        assertTrue(shared instanceof HouseInfoActivity);
        AppRun.idleUntil("the shared house", () -> AppRun.screenText(shared.getWindow().getDecorView()).contains("梅溪湖"));

        // The list screen is still alive under the shared view, so a second tap on it starts
        // another screen that next returns.
        shadowOf(houses).performItemClick(1);
        Activity view = AppRun.next((Activity) houses.getContext());
        AppRun.idleUntil("my house", () -> AppRun.screenText(view.getWindow().getDecorView()).contains("梧桐苑"));
        text = AppRun.screenText(view.getWindow().getDecorView());
        assertTrue(text, text.contains("三室两厅") && text.contains("98"));
        // The header's right button on the user's own house opens the edit form, prefilled from
        // the saved house as the two asserts check.
        AppRun.click(view, R.id.txt_head_right);
        Activity form = AppRun.next(view);
        assertTrue(form instanceof HouseInfoNewActivity);
        assertEquals("梧桐苑", ((TextView) form.findViewById(R.id.edit_ahin_houseName)).getText().toString());
        assertEquals("湖北省襄阳市襄城区", ((TextView) form.findViewById(R.id.txt_ahin_editLocation)).getText().toString());
    }

    /** Every empty field is refused before anything is sent. */
    @Test
    public void houseInfoFormRefusesEmptyFields() {
        register("户主", 0);
        // Launched directly, so no token service is run; the form is only expected to validate
        // here.
        Activity form = AppRun.launch(HouseInfoNewActivity.class);
        AppRun.click(form, R.id.txt_head_right);
        // The location is checked before the area, so each toast names only the first empty field.
        assertEquals("请选择省市区", AppRun.toast());
        ((TextView) form.findViewById(R.id.txt_ahin_editLocation)).setText("湖北省襄阳市襄城区");
        AppRun.click(form, R.id.txt_head_right);
        assertEquals("请填写面积", AppRun.toast());
        // After a refused save the form stays open.
        assertFalse(form.isFinishing());
    }

    /** A plan picture Qiniu refuses (an expired token) is left out; the rest of the form is saved. */
    @Test
    public void planPictureRefusedByQiniuIsLeftOut() throws Exception {
        register("户主", 0);
        AppRun.phoneAlbum("Camera", 1);
        // Logging in gives the app a session, since the form is then launched directly rather than
        // through the home screen.
        AppRun.login(phone, "123456");
        Activity form = AppRun.launch(HouseInfoNewActivity.class);
        // The payload's deadline of 1 is a Unix time long past; it is encoded URL-safe Base64 as
        // the last of three colon-separated parts.
        String expired = java.util.Base64.getUrlEncoder().encodeToString(
                "{\"scope\":\"fczapp\",\"deadline\":1}".getBytes(StandardCharsets.UTF_8));
        // Written straight into the preference the app reads its token from, so the upload uses
        // this expired token.
        SpManager.saveQiniuToken(PreferenceManager.getDefaultSharedPreferences(form), "key:c2lnbg==:" + expired);
        ((TextView) form.findViewById(R.id.txt_ahin_editLocation)).setText("湖北省襄阳市樊城区");
        fillHouse(form);
        ((GridView) form.findViewById(R.id.gv_ahin_plan)).performItemClick(null, 0, 0);
        AppRun.tapWindowView("从相册选取");
        pick(form, 0);
        AppRun.click(form, R.id.txt_head_right);
        AppRun.idleUntil("the house info to be saved", form::isFinishing);
        JSONObject house = backendCallOk("getHouse", "houseId", "" + houseId()).getJSONArray("house").getJSONObject(0);
        assertEquals("湖北省襄阳市樊城区", house.getString("area"));
        // An empty imgBig while area is stored shows the picture was dropped and the save still
        // went through.
        assertEquals("", house.getString("imgBig"));
    }

    /** A new measured house with a camera photo, then opened from the list. */
    @Test
    public void addAMeasuredHouseWithACameraPhotoAndViewIt() throws Exception {
        // Type 1 is written with updateUserInfo after the account is created.
        register("量房师", 1);
        ListView list = openMeasureHouses();
        addMeasureHouse(list);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(AppRun.screenText(row(list, 0)).contains("阳光小区"));

        JSONObject mine = backendCallOk("getProgressHouseList", "uid", "" + uid).getJSONArray("dataList").getJSONObject(0);
        // The floor string is built from the roomNumber 3, dong 5, danyuan 2 and shi 101 typed in
        // addMeasureHouse.
        assertEquals("3期5栋2单元101室", mine.getString("floor"));
        JSONArray images = JSON.parseArray(mine.getString("images"));
        assertEquals(1, images.size());
        // The image's type is the room number passed to addCell, 3 here.
        assertEquals(3, images.getJSONObject(0).getIntValue("type"));

        Activity detail = openMeasureHouse(list);
        String text = AppRun.screenText(detail.getWindow().getDecorView());
        assertTrue(text, text.contains("3期5栋2单元101室") && text.contains("设计师") && text.contains("厨房"));
    }

    /** "补充照片" adds an album photo to another room; the detail and the list reload. */
    @Test
    public void addPhotosToAMeasuredHouse() throws Exception {
        register("量房师", 1);
        AppRun.phoneAlbum("Camera", 2);
        ListView list = openMeasureHouses();
        addMeasureHouse(list);
        Activity detail = openMeasureHouse(list);
        // The header's right button on the detail opens the edit screen, prefilled from the saved
        // house.
        AppRun.click(detail, R.id.txt_head_right);
        Activity edit = AppRun.next(detail);
        assertEquals("阳光小区", ((TextView) edit.findViewById(R.id.edit_aandp_name)).getText().toString());
        assertEquals("101", ((TextView) edit.findViewById(R.id.edit_aandp_shi)).getText().toString());
        // Switches to the other fragment, which holds the room cells that addCell searches.
        AppRun.click(edit, R.id.txt_asu_rightFragment);
        addCell(edit, 8).performClick();
        // pick starts from the album screens that tapping the room's add cell launched.
        pick(edit, 0);
        AppRun.click(edit, R.id.txt_head_right);
        AppRun.idleUntil("the photos to be added", edit::isFinishing);
        ListView rooms = detail.findViewById(R.id.lv_measure_house_detail);
        // With photos in two rooms the detail list reaches four rows; rows 1 and 2 are then
        // checked for both room names.
        AppRun.idleUntil("the detail to reload", () -> rooms.getAdapter().getCount() == 4);
        String shown = AppRun.screenText(row(rooms, 1))
                + AppRun.screenText(row(rooms, 2));
        assertTrue(shown, shown.contains("厨房") && shown.contains("主卧"));

        JSONObject mine = backendCallOk("getProgressHouseList", "uid", "" + uid).getJSONArray("dataList").getJSONObject(0);
        assertEquals(2, JSON.parseArray(mine.getString("images")).size());
        // The image field is comma-separated, one entry per photo, so two photos give two parts.
        assertEquals(2, mine.getString("image").split(",").length);
    }

    /** The estate name and a photo are needed before anything is uploaded. */
    @Test
    public void newMeasuredHouseNeedsANameAndAPhoto() {
        register("量房师", 1);
        Activity add = AppRun.launch(AddDesignerMeasureHouseActivity.class);
        AppRun.click(add, R.id.txt_head_right);
        // The estate name is checked before any photo, so the second click reaches the photo
        // check.
        assertEquals("小区名称是必填项", AppRun.toast());
        AppRun.type(add, R.id.edit_aandp_name, "阳光小区");
        AppRun.click(add, R.id.txt_head_right);
        assertEquals("请添加图片", AppRun.toast());
        assertFalse(add.isFinishing());
    }

    /** Sliding a row open and deleting it removes it here and on the server. */
    @Test
    public void deleteAMeasuredHouse() throws Exception {
        register("量房师", 1);
        ListView list = openMeasureHouses();
        addMeasureHouse(list);
        // The row's delete action is clicked directly, without sliding the row open.
        row(list, 0).findViewById(R.id.delete_action).performClick();
        AppRun.idleUntil("the row to go", () -> list.getAdapter().getCount() == 0);
        // An empty dataList shows the deletion reached the server, not only the adapter.
        assertTrue(backendCallOk("getProgressHouseList", "uid", "" + uid).getJSONArray("dataList").isEmpty());
    }

    /** A new work from two album photos, one removed in the preview. */
    @Test
    public void publishAWorkWithAlbumPhotosOneRemovedInThePreview() throws Exception {
        register("设计师甲", 1);
        List<File> photos = AppRun.phoneAlbum("Camera", 2);
        // Tab 5 is the "我的" tab and the entry is the works manager.
        Activity works = openFromHome(R.id.ll_home_tabhost5, R.id.minetitle_workManager);
        assertTrue(works instanceof WorksManagerActivity);
        AppRun.click(works, R.id.txt_head_right);
        Activity issue = AppRun.next(works);
        assertTrue(issue instanceof WorksManagerIssuedActivity);
        qiniuToken(issue);
        AppRun.type(issue, R.id.edit_awmi_title, "北欧小屋");
        AppRun.type(issue, R.id.edit_awmi_content, "九十平的改造");
        GridView grid = issue.findViewById(R.id.gridview_awmi);
        grid.performItemClick(null, 0, 0);
        AppRun.tapWindowView("从相册选取");
        // Two photos plus the add cell give 3 grid cells.
        pick(issue, 0, 1);
        assertEquals(3, grid.getAdapter().getCount());

        // With photos present, position 0 holds a photo, so the tap opens the preview instead of
        // the chooser.
        grid.performItemClick(null, 0, 0);
        Activity preview = AppRun.next(issue);
        assertTrue(preview instanceof PhotoActivity);
        AppRun.click(preview, R.id.photo_bt_del);
        AppRun.idleFor(100);
        // Deleting in the preview is reflected in the issue grid after a short idle: one photo
        // plus the add cell.
        assertEquals(2, grid.getAdapter().getCount());

        AppRun.click(issue, R.id.txt_head_right);
        AppRun.idleUntil("the work to be published", issue::isFinishing);
        assertEquals("上传成功", AppRun.toast());
        // loaded waits until the works list holds at least one row before reading it.
        ListView list = loaded(works, R.id.lv_awm);
        assertTrue(AppRun.screenText(row(list, 0)).contains("北欧小屋"));

        JSONObject work = backendCallOk("getWorksList", "designerUid", "" + uid).getJSONArray("dataList").getJSONObject(0);
        assertEquals("九十平的改造", work.getString("content"));
        // The single stored image must equal photos.get(0) byte for byte.
        assertArrayEquals(Files.readAllBytes(photos.get(0).toPath()), download(work.getString("image")));
    }

    /** A title and a photo are needed. */
    @Test
    public void workNeedsATitleAndAPhoto() {
        register("设计师甲", 1);
        Activity issue = AppRun.launch(WorksManagerIssuedActivity.class);
        AppRun.click(issue, R.id.txt_head_right);
        assertEquals("请输入标题", AppRun.toast());
        AppRun.type(issue, R.id.edit_awmi_title, "北欧小屋");
        AppRun.click(issue, R.id.txt_head_right);
        assertEquals("上传点作品吧", AppRun.toast());
    }

    /** My works listed, one opened, then deleted from the list. */
    @Test
    public void viewAndDeleteMyWork() {
        register("设计师乙", 1);
        // Seeds a work through the backend so the list has a row without going through the upload
        // screens.
        backendCallOk("saveWorks", "uid", "" + uid, "title", "现代简约", "images", "seed/gallery/1-1.png", "content", "客厅改造");
        Activity works = openFromHome(R.id.ll_home_tabhost5, R.id.minetitle_workManager);
        ListView list = loaded(works, R.id.lv_awm);
        shadowOf(list).performItemClick(0);
        Activity detail = AppRun.next(works);
        assertTrue(detail instanceof WorksManagerDetailActivity);
        AppRun.idleUntil("the work", () -> AppRun.screenText(detail.getWindow().getDecorView()).contains("客厅改造"));
        assertTrue(AppRun.screenText(detail.getWindow().getDecorView()).contains("设计师乙"));

        // The list screen is still alive under the detail, so its row can be deleted there.
        row(list, 0).findViewById(R.id.delete_action).performClick();
        AppRun.idleUntil("the row to go", () -> list.getAdapter().getCount() == 0);
        assertTrue(backendCallOk("getWorksList", "designerUid", "" + uid).getJSONArray("dataList").isEmpty());
    }

    // ------------------------------------------------------------------ the user's part

    /** A new account (registered as the app does it) of the given identity type. */
    private long register(String nickname, int type) {
        // %08d pads to eight digits, so a counter value of 42 gives 13700000042; the modulo keeps
        // every number at eleven characters.
        phone = "137" + String.format("%08d", PHONES.incrementAndGet() % 100000000L);
        uid = AppRun.backendAccount(phone, "123456", nickname);
        if (type != 0) {
            backendCallOk("updateUserInfo", "uid", "" + uid, "type", "" + type);
        }
        return uid;
    }

    private int houseId() {
        // Logs in through the backend with the account's phone and reads user.houseId; fastjson's
        // getIntValue gives 0 if the field is absent.
        return backendCallOk("login", "username", phone, "pwd", "123456").getJSONObject("user").getIntValue("houseId");
    }

    /** Logs in and taps the tab, then the entry: the screen it opens. */
    private Activity openFromHome(int tab, int entry) {
        // AppRun.login returns the home screen, which the tab and entry clicks then target.
        Activity home = AppRun.login(phone, "123456");
        AppRun.click(home, tab);
        // Idles so the tab switch settles before the entry inside that tab is clicked.
        AppRun.idleFor(100);
        AppRun.click(home, entry);
        return AppRun.next(home);
    }

    /** HOME → 我的 → 户型资料: the list once loaded. */
    private ListView openHouses() {
        Activity list = openFromHome(R.id.ll_home_tabhost5, R.id.minetitle_goHouseInfo);
        assertTrue(list instanceof HouseInfoListActivity);
        return loaded(list, R.id.lv_ahi_listView);
    }

    /** HOME → 发现 → 量房: the list once loaded (maybe empty). */
    private ListView openMeasureHouses() {
        Activity list = openFromHome(R.id.ll_home_tabhost4, R.id.minetitle_measureHouse);
        assertTrue(list instanceof DesignerMeasureHouseListActivity);
        // A new account's list may stay empty, so this waits for the loading dialog to close
        // instead of for a row.
        AppRun.idleUntil("the measured houses", () -> ShadowDialog.getLatestDialog() == null
                || !ShadowDialog.getLatestDialog().isShowing());
        return list.findViewById(R.id.lv_designerMeasureHouse);
    }

    /** 添加新量房 → a house in 阳光小区 with a camera photo of the kitchen: the list once updated. */
    private void addMeasureHouse(ListView list) throws Exception {
        Activity screen = (Activity) list.getContext();
        // The count before adding makes the wait for one more row correct whether the list was
        // empty or not.
        int before = list.getAdapter().getCount();
        AppRun.click(screen, R.id.txt_head_right);
        Activity add = AppRun.next(screen);
        AppRun.type(add, R.id.edit_aandp_name, "阳光小区");
        AppRun.type(add, R.id.edit_aandp_address, "襄城区檀溪路");
        AppRun.type(add, R.id.edit_aandp_roomNumber, "3");
        AppRun.type(add, R.id.edit_aandp_dong, "5");
        AppRun.type(add, R.id.edit_aandp_danyuan, "2");
        AppRun.type(add, R.id.edit_aandp_shi, "101");
        // Tapping the kitchen cell's "+" starts the camera for a result, which camera answers.
        addCell(add, 3).performClick();
        camera(add);
        AppRun.click(add, R.id.txt_head_right);
        AppRun.idleUntil("the measured house to be uploaded", add::isFinishing);
        assertEquals("上传成功", AppRun.toast());
        AppRun.idleUntil("the new row", () -> list.getAdapter().getCount() == before + 1);
    }

    /** Taps the first measured house: its detail once loaded. */
    private static Activity openMeasureHouse(ListView list) {
        shadowOf(list).performItemClick(0);
        Activity detail = AppRun.next((Activity) list.getContext());
        assertTrue(detail instanceof DesignerMeasureHouseDetailActivity);
        ListView lv = detail.findViewById(R.id.lv_measure_house_detail);
        // Waits for more than one row, not just any, before the detail is returned.
        AppRun.idleUntil("the measured house", () -> lv.getAdapter().getCount() > 1);
        // Lays the list out so its rows exist as child views for screenText.
        AppRun.layout(lv);
        return detail;
    }

    /** The "+" cell of a room (1 客厅 … 10 其他) on the measured-house form. */
    private static View addCell(Activity add, int room) {
        ViewGroup rooms = add.findViewById(R.id.linear_uiAddPicContainer);
        // Room numbers start at 1 and children at 0, so room 3 is child 2; viewWithText finds the
        // "+" inside that room.
        View cell = AppRun.viewWithText(rooms.getChildAt(room - 1), "+");
        assertTrue(cell != null);
        return cell;
    }

    private static ListView loaded(Activity screen, int id) {
        ListView lv = screen.findViewById(id);
        // Only used where a row is expected; an empty list would keep this waiting.
        AppRun.idleUntil("the list", () -> lv.getAdapter().getCount() > 0);
        AppRun.layout(lv);
        return lv;
    }

    private static void fillHouse(Activity form) {
        AppRun.type(form, R.id.edit_ahin_houseName, "阳光小区");
        AppRun.type(form, R.id.edit_ahin_huxing, "两室一厅");
        AppRun.type(form, R.id.edit_ahin_area, "89");
        AppRun.type(form, R.id.edit_ahin_money, "12");
        ((GridView) form.findViewById(R.id.gv_ahin_peopleSelect)).performItemClick(null, 1, 0);
        ((GridView) form.findViewById(R.id.gv_ahin_style)).performItemClick(null, 0, 0);
        // Sub-style positions 0 and 2 become the "0,2" stored as styleSmall; the people and style
        // clicks above give members "1" and the chosen style.
        GridView styles = form.findViewById(R.id.gv_ahin_stylefu);
        styles.performItemClick(null, 0, 0);
        styles.performItemClick(null, 2, 0);
    }

    /** The Qiniu token service the screen started, run as Android would. */
    private static void qiniuToken(Activity screen) {
        Intent service;
        do {
            // Other services the screen started are taken off the queue and skipped until the
            // token service is found.
            service = shadowOf(screen).getNextStartedService();
        } while (!service.getComponent().getClassName().endsWith("QiniuTokenService"));
        // Robolectric only records started services, so AppRun runs this one as the system would.
        AppRun.startService(service);
        // Waits until a non-empty token is in the preferences the app reads.
        AppRun.idleUntil("the Qiniu token", () -> !SpManager.getQiniuToken(
                PreferenceManager.getDefaultSharedPreferences(screen)).isEmpty());
    }

    /** The row at that position as the list shows it. */
    private static View row(ListView list, int position) {
        AppRun.layout(list);
        // getChildAt counts only visible children, so the first visible position is subtracted:
        // first visible 2 and position 3 give child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * In the album screens the screen has started: the first album, the photos at these positions,
     * then "完成". Screens get copies of their Intents, as on a phone.
     */
    private static void pick(Activity from, int... positions) {
        // The first screen lists albums; tapping position 0 opens the first album's photo grid.
        Activity folder = nextCopy(from);
        GridView albums = folder.findViewById(R.id.gridview);
        albums.performItemClick(null, 0, 0);
        Activity grid = nextCopy(folder);
        GridView photos = grid.findViewById(R.id.gridview);
        for (int p : positions) {
            photos.performItemClick(null, p, 0);
        }
        // The "完成" button returns the chosen photos to the screen that started the album.
        grid.findViewById(R.id.bt_ok).performClick();
        AppRun.idleFor(100);
    }

    private static Activity nextCopy(Activity from) {
        // A one-slot array lets the lambda store the intent it finds, since lambdas can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        AppRun.idleUntil("a screen started by " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Writing to a parcel and reading back gives the new screen its own copy of the extras, as
        // on a phone.
        Parcel parcel = Parcel.obtain();
        started[0].writeToParcel(parcel, 0);
        // Rewinds to the start before reading, or createFromParcel would read past the written
        // data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Returns the parcel to its pool once the copy has been made.
        parcel.recycle();
        return AppRun.start(copy);
    }

    /** The host's camera: writes a photo where the app asked and returns RESULT_OK. */
    private static File camera(Activity screen) throws Exception {
        // The app must start the camera for a result; the action check makes sure this is the
        // camera intent.
        ShadowActivity.IntentForResult shot = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The app chooses the file through EXTRA_OUTPUT, so the photo is written to that URI's
        // path.
        File file = new File(((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        AppRun.writeJpeg(file, 0xcc8844);
        // RESULT_OK with no data intent, so the app must read the photo from the file it named.
        shadowOf(screen).receiveResult(shot.intent, Activity.RESULT_OK, null);
        return file;
    }

    // ------------------------------------------------------------------ the backend, as a second client

    private static byte[] download(String url) throws java.io.IOException {
        // try-with-resources closes the stream, and the whole response body is read into memory.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
