/*
 * Robolectric tests for the friend circle feed. Posts, likes and comments are made on the backend,
 * through backendCall or a hand-built multipart POST, as other phones would. `me` then opens the
 * feed from Home and works it, and each change is checked on screen and again by re-reading the
 * post from getDynamicList. setUp resets the backend and makes a viewer and a poster before each
 * test. openCircle logs in and waits for the first page, and openIssue needs that feed screen to
 * reach the publish page. find, comments and praisedBy scan the returned post list for one id;
 * row() builds each feed row fresh so reads see current adapter data.
 */
package cn.solrafen.application.jobs;

import static cn.solrafen.application.AppRun.backendCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import cn.solrafen.application.AppRun;
import cn.solrafen.application.R;
import cn.solrafen.application.activity.FriendCircleActivity;
import cn.solrafen.application.activity.FriendCircleIssuedActivity;
import cn.solrafen.application.activity.HomeActivity;
import cn.solrafen.application.activity.UserInfoCommonActivity;
import cn.solrafen.application.activity.ViewPagerGalleryActivity;
import cn.solrafen.application.activity.photo.activity.ImageFolderActivity;
import cn.solrafen.application.activity.photo.activity.ImageGridActivity;

/** Section D: the friend circle (装修圈), from Home → 发现 → 装修圈. */
@RunWith(RobolectricTestRunner.class)
public class FriendCircleJobsTest {

    /**
     * Base of the direct HTTP calls made outside backendCall; postWithPhotos appends the method
     * name.
     */
    private static final String API = "http://appserver.example/?method=";
    /**
     * Random suffixes keep nicknames, phone numbers and multipart boundaries apart within a run.
     */
    private static final Random RANDOM = new Random();

    /** An account made here: phone, uid, nickname. */
    private static final class Account {
        String phone;
        long uid;
        String nickname;
    }

    /**
     * `me` logs into the app; `poster` only writes posts and comments on the backend.
     */
    private Account me;
    private Account poster;

    @Before
    public void setUp() throws Exception {
        AppRun.backend();
        me = account("我" + RANDOM.nextInt(10000));
        poster = account("装友" + RANDOM.nextInt(10000));
    }

    @Test
    public void browseRefreshAndLoadMorePages() throws Exception {
        // Eleven posts, 0 through 10, fill the first page of ten and leave one for page 2.
        for (int i = 0; i <= 10; i++) {
            post(poster, "D1帖子" + i);
        }
        Activity circle = openCircle();
        ListView list = circle.findViewById(R.id.lv_fdc_listView);
        // Newest first, so the first page holds posts 10 down to 1 and post 10 heads it.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("D1帖子10", content(list, 0));
        assertEquals(poster.nickname, text(row(list, 0), R.id.txt_ifc_username));

        loadMore(circle, list);
        AppRun.idleUntil("page 2", () -> list.getAdapter().getCount() > 10);
        // Page 2 is appended after the first ten, so the oldest post sits at position 10.
        assertEquals("D1帖子0", content(list, 10));

        post(poster, "D1新帖");
        // Scrolls back to the top so the drag counts as pull-to-refresh.
        list.setSelection(0);
        AppRun.idleFor(100);
        AppRun.drag(circle.findViewById(R.id.swipe_container), true);
        // Refresh drops the loaded pages and shows a new first page of ten, headed by the latest
        // post.
        AppRun.idleUntil("refresh", () -> list.getAdapter().getCount() == 10 && "D1新帖".equals(content(list, 0)));

        // Clears toasts so the loop ends only on a toast raised while loading here.
        ShadowToast.reset();
        // Loads page after page, capped at 100 rounds, until the app says there is nothing more.
        for (int i = 0; i < 100 && !"已无更多内容".equals(AppRun.toast()); i++) {
            int before = list.getAdapter().getCount();
            loadMore(circle, list);
            // Each round waits for either new rows or any toast, so the end-of-feed toast also
            // stops the wait.
            AppRun.idleUntil("a page", () -> list.getAdapter().getCount() > before || AppRun.toast() != null);
        }
        assertEquals("已无更多内容", AppRun.toast());
    }

    @Test
    public void likeAndUnlike() throws Exception {
        long id = post(poster, "D2帖子");
        Activity circle = openCircle();
        ListView list = circle.findViewById(R.id.lv_fdc_listView);
        // rl_ifc_nice is the like button on a feed row.
        row(list, 0).findViewById(R.id.rl_ifc_nice).performClick();
        // Waits for the backend's praise list and the rebuilt row both to carry my nickname.
        AppRun.idleUntil("liked", () -> praisedBy(id).contains(me.nickname)
                && AppRun.screenText(row(list, 0)).contains(me.nickname));
        // A liked post shows its praise container.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.ll_ifc_praiseContainer).getVisibility());

        // A second tap on the same button withdraws the like.
        row(list, 0).findViewById(R.id.rl_ifc_nice).performClick();
        AppRun.idleUntil("unliked", () -> !praisedBy(id).contains(me.nickname)
                && row(list, 0).findViewById(R.id.ll_ifc_praiseContainer).getVisibility() == View.GONE);
    }

    @Test
    public void likeRefusedByServerChangesNothing() throws Exception {
        long id = post(poster, "D2已赞");
        Activity circle = openCircle();
        ListView list = circle.findViewById(R.id.lv_fdc_listView);
        // The post is already liked by `me` on the server, so the app's own like request is
        // refused.
        backendCall("praise", "uid", "" + me.uid, "dynamicId", "" + id);   // liked meanwhile on another phone
        row(list, 0).findViewById(R.id.rl_ifc_nice).performClick();
        // There is no condition to wait on, so fixed idles around a real sleep give the reply time
        // to arrive.
        AppRun.idleFor(300);
        Thread.sleep(500);
        AppRun.idleFor(300);
        assertFalse(AppRun.screenText(row(list, 0)).contains(me.nickname));
        // The backend still holds one like from `me`, not a second one.
        assertEquals("[" + me.nickname + "]", praisedBy(id).toString());
    }

    @Test
    public void commentAndReply() throws Exception {
        // The older post is commented on by its poster, so it ends up at row 1 and the newer post
        // at row 0.
        long older = post(poster, "D3旧帖");
        backendCall("comment", "uid", "" + poster.uid, "dynamicId", "" + older, "targetId", "0", "content", "沙发");
        long id = post(poster, "D3新帖");
        Activity circle = openCircle();
        ListView list = circle.findViewById(R.id.lv_fdc_listView);

        ((ViewGroup) row(list, 1).findViewById(R.id.ll_ifc_talksContainer)).getChildAt(0).performClick();   // a reply begun, then left
        // rl_ifc_talk opens the input bar for a plain comment on the newer post; the checks below
        // show that the comment is not a reply to the comment tapped above.
        row(list, 0).findViewById(R.id.rl_ifc_talk).performClick();
        assertEquals(View.VISIBLE, circle.findViewById(R.id.rl_fdc_inputView).getVisibility());
        // With an empty input nothing is sent, which the backend check confirms.
        AppRun.click(circle, R.id.btn_pi_send);   // empty: nothing is sent
        assertTrue(comments(id).isEmpty());
        AppRun.type(circle, R.id.edit_pi_input, "不错");
        AppRun.click(circle, R.id.btn_pi_send);
        // The success toast shows the server accepted the comment.
        AppRun.idleUntil("comment", () -> "评论成功".equals(AppRun.toast()));
        // Plain comments show as "nickname: text".
        assertTrue(AppRun.screenText(row(list, 0)).contains(me.nickname + ": 不错"));
        assertEquals("不错", comments(id).getJSONObject(0).getString("content"));

        // Child 0 of the talks container is the poster's comment, shown as "nickname: text".
        TextView theirs = (TextView) ((ViewGroup) row(list, 1).findViewById(R.id.ll_ifc_talksContainer)).getChildAt(0);
        assertEquals(poster.nickname + ": 沙发", theirs.getText().toString());
        // Tapping someone's comment starts a reply to them; the input's hint names the target.
        theirs.performClick();
        assertEquals("回复" + poster.nickname, ((TextView) circle.findViewById(R.id.edit_pi_input)).getHint().toString());
        AppRun.type(circle, R.id.edit_pi_input, "同意");
        // Clears the earlier "评论成功", otherwise the wait below would pass before the reply is sent.
        ShadowToast.reset();
        AppRun.click(circle, R.id.btn_pi_send);
        AppRun.idleUntil("reply", () -> "评论成功".equals(AppRun.toast()));
        // Replies show as "me 回复 them: text" under the older post only.
        assertTrue(AppRun.screenText(row(list, 1)).contains(me.nickname + " 回复 " + poster.nickname + ": 同意"));
        assertFalse(AppRun.screenText(row(list, 0)).contains("同意"));
        // The reply is the older post's second comment and names the poster as its target.
        JSONObject reply = comments(older).getJSONObject(1);
        assertEquals(poster.uid, reply.getLongValue("uidTarget"));
        assertEquals(poster.nickname, reply.getString("nicknameTarget"));
    }

    @Test
    public void deleteMyComment() throws Exception {
        long id = post(poster, "D4帖子");
        // My comment is made on the backend, so it is already there when the feed loads.
        backendCall("comment", "uid", "" + me.uid, "dynamicId", "" + id, "targetId", "0", "content", "写错了");
        Activity circle = openCircle();
        ListView list = circle.findViewById(R.id.lv_fdc_listView);
        ViewGroup talks = (ViewGroup) row(list, 0).findViewById(R.id.ll_ifc_talksContainer);
        // Tapping one's own comment opens a menu dialog rather than starting a reply.
        talks.getChildAt(0).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        // Item 0 of that menu deletes the comment.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        AppRun.idleUntil("deleted", () -> comments(id).isEmpty()
                && ((ViewGroup) row(list, 0).findViewById(R.id.ll_ifc_talksContainer)).getChildCount() == 0);
    }

    @Test
    public void favouriteShowsInFavourites() throws Exception {
        long id = post(poster, "D5帖子");
        Activity circle = openCircle();
        ListView list = circle.findViewById(R.id.lv_fdc_listView);
        // Long-pressing a row opens the window holding "收藏" and "分享".
        longPress(list, 0);
        AppRun.windowView("收藏").performClick();
        AppRun.idleUntil("collected", () -> "收藏成功".equals(AppRun.toast()));
        JSONArray mine = backendCall("getCollectDynamicList", "uid", "" + me.uid, "Page", "0", "PageNum", "1000")
                .getJSONArray("dataList");
        // The post now heads my favourites list.
        assertEquals(id, mine.getJSONObject(0).getLongValue("id"));

        // Favouriting the same post again is refused with "收藏失败".
        longPress(list, 0);
        AppRun.windowView("收藏").performClick();
        AppRun.idleUntil("refused", () -> "收藏失败".equals(AppRun.toast()));

    }

    @Test
    public void share() throws Exception {
        long id = post(poster, "D6帖子");
        Activity circle = openCircle();
        longPress(circle.findViewById(R.id.lv_fdc_listView), 0);
        AppRun.windowView("分享").performClick();
        AppRun.windowView("微信").performClick();
        // The wait ends on the success toast for that platform.
        AppRun.idleUntil("shared", () -> "WEIXIN平台分享成功".equals(AppRun.toast()));
        // The post's shareUrl serves a page that get() decodes as UTF-8, since the URL contains
        // "/share".
        String page = get(find(id).getString("shareUrl"));   // the shared link's page
        assertTrue(page.contains("D6帖子") && page.contains(poster.nickname));
    }

    @Test
    public void viewPhotosFullScreen() throws Exception {
        // Four photos are made in an album, then posted on the poster's behalf with
        // postWithPhotos.
        List<File> photos = AppRun.phoneAlbum("D7", 4);
        JSONObject p = postWithPhotos(poster, "D7帖子", photos);
        Activity circle = openCircle();
        ListView list = circle.findViewById(R.id.lv_fdc_listView);
        ViewGroup pics = (ViewGroup) row(list, 0).findViewById(R.id.ll_ifc_gridView);
        // Four photos are laid out in rows of three, so there are two rows and the fourth photo is
        // alone in the second.
        assertEquals(2, pics.getChildCount());   // rows of 3 and 1
        ((ViewGroup) pics.getChildAt(1)).getChildAt(0).performClick();
        Intent gallery = shadowOf(circle).getNextStartedActivity();
        assertEquals(ViewPagerGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(3, gallery.getIntExtra("int_index", -1));
        // The gallery takes comma-separated URLs with a trailing comma, e.g. "a;b" becomes "a,b,".
        assertEquals(p.getString("imgBig").replace(';', ',') + ",", gallery.getStringExtra("String_images"));
        Activity full = AppRun.start(gallery);
        // The title shows the 1-based position over the count, so index 3 of 4 reads "4/4".
        assertEquals("4/4", ((TextView) full.findViewById(R.id.txt_head_middle)).getText().toString());
    }

    @Test
    public void openPostersProfile() throws Exception {
        post(poster, "D8帖子");
        Activity circle = openCircle();
        row(circle.findViewById(R.id.lv_fdc_listView), 0).findViewById(R.id.img_ifc_portrait).performClick();
        Intent profile = shadowOf(circle).getNextStartedActivity();
        assertEquals(UserInfoCommonActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("" + poster.uid, profile.getStringExtra("String_id"));
        // The poster's nickname goes along as the profile's title.
        assertEquals(poster.nickname, profile.getStringExtra("String_title"));
        Activity screen = AppRun.start(profile);
        // The profile lists the poster's own posts once it loads.
        AppRun.idleUntil("their posts", () -> AppRun.screenText(screen.getWindow().getDecorView()).contains("D8帖子"));
    }

    @Test
    public void publishTextOnlyHeadsTheFeed_emptyIsRefused() throws Exception {
        Activity circle = openCircle();
        Activity issue = openIssue(circle);
        AppRun.click(issue, R.id.txt_head_right);   // nothing written: the server refuses it
        // No condition to wait on, so fixed idles and a real sleep give the refusal time to come
        // back.
        AppRun.idleFor(300);
        Thread.sleep(500);
        AppRun.idleFor(300);
        // On refusal the publish screen stays open.
        assertFalse(issue.isFinishing());
        assertTrue(backendCall("getUserDynamicList", "uid", "" + me.uid).getJSONArray("dataList").isEmpty());

        AppRun.type(issue, R.id.edit_asfc_inputContent, "D9新家开工");
        AppRun.click(issue, R.id.txt_head_right);
        // On success the publish screen closes itself.
        AppRun.idleUntil("published", issue::isFinishing);
        assertEquals("发布成功", AppRun.toast());
        ListView list = circle.findViewById(R.id.lv_fdc_listView);
        // The feed screen below shows the new post on top without a manual refresh.
        assertEquals("D9新家开工", content(list, 0));
        assertEquals("D9新家开工", backendCall("getDynamicList", "uid", "" + me.uid, "Page", "0")
                .getJSONArray("dataList").getJSONObject(0).getString("content"));
    }

    @Test
    public void publishPhotosFromTheAlbum() throws Exception {
        List<File> photos = AppRun.phoneAlbum("Camera", 5);
        Activity circle = openCircle();
        Activity issue = openIssue(circle);
        GridView grid = issue.findViewById(R.id.gv_asfc_gridView);
        // The last grid tile is the add tile that offers camera or album.
        tapAddTile(grid);
        AppRun.windowView("从相册选取").performClick();
        Activity folders = AppRun.next(issue);
        assertTrue(folders instanceof ImageFolderActivity);
        GridView buckets = folders.findViewById(R.id.gridview);
        // Bucket 0 is the first album folder the picker lists.
        buckets.performItemClick(buckets.getAdapter().getView(0, null, buckets), 0, 0);
        Activity pick = AppRun.next(folders);
        assertTrue(pick instanceof ImageGridActivity);
        GridView images = pick.findViewById(R.id.gridview);
        // Four of the five photos are picked.
        for (int i = 0; i < 4; i++) {
            images.performItemClick(images.getAdapter().getView(i, null, images), i, 0);
        }
        AppRun.click(pick, R.id.bt_ok);
        AppRun.idleFor(100);
        // Four picked photos plus the add tile make five grid items.
        assertEquals(5, grid.getAdapter().getCount());

        AppRun.type(issue, R.id.edit_asfc_inputContent, "D9四张照片");
        AppRun.click(issue, R.id.txt_head_right);
        AppRun.idleUntil("published", issue::isFinishing);
        ListView list = circle.findViewById(R.id.lv_fdc_listView);
        assertEquals("D9四张照片", content(list, 0));
        JSONObject mine = backendCall("getUserDynamicList", "uid", "" + me.uid).getJSONArray("dataList").getJSONObject(0);
        String[] big = mine.getString("imgBig").split(";");
        // Each uploaded photo has both a big and a small URL, four each, separated by ";".
        assertEquals(4, big.length);
        assertEquals(4, mine.getString("imgSmall").split(";").length);
        List<String> onPhone = new ArrayList<>();
        for (File f : photos) {
            // ISO-8859-1 maps each byte to one char, matching how get() decodes photo bodies, so
            // file contents and downloads compare as strings.
            onPhone.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        }
        Set<String> uploaded = new HashSet<>();
        for (String url : big) {
            assertTrue(url.startsWith("http://cdn.example/"));
            uploaded.add(get(url));
        }
        // Four distinct bodies show four separate uploads, all of them photos from the album.
        assertEquals(4, uploaded.size());
        assertTrue(onPhone.containsAll(uploaded));
    }

    @Test
    public void cameraPhotoAloneIsTooFew() throws Exception {
        Activity circle = openCircle();
        Activity issue = openIssue(circle);
        GridView grid = issue.findViewById(R.id.gv_asfc_gridView);
        tapAddTile(grid);
        AppRun.windowView("拍照").performClick();
        // The add tile's "拍照" starts the camera for a result.
        Intent camera = shadowOf(issue).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a JPEG where the camera would have saved it, at EXTRA_OUTPUT.
        AppRun.writeJpeg(new File(out.getPath()), 0x884422);
        // Delivering RESULT_OK makes the screen add the photo at that path.
        shadowOf(issue).receiveResult(camera, Activity.RESULT_OK, null);
        // One photo plus the add tile.
        assertEquals(2, grid.getAdapter().getCount());

        AppRun.type(issue, R.id.edit_asfc_inputContent, "D9一张照片");
        AppRun.click(issue, R.id.txt_head_right);
        // A post with photos needs at least four; the toast shows the app refused it before
        // sending anything.
        assertEquals("请最少上传4张图片!", AppRun.toast());
        assertFalse(issue.isFinishing());
        assertTrue(backendCall("getUserDynamicList", "uid", "" + me.uid).getJSONArray("dataList").isEmpty());
    }

    // ------------------------------------------------------------------ the screens

    /** Logs me in, Home → 发现 → 装修圈, and waits for the feed's first page. */
    private Activity openCircle() {
        // Logs in through the app and expects Home as the landing screen.
        Activity home = AppRun.login(me.phone, "123456");
        assertTrue(home instanceof HomeActivity);
        // Tab 4 is 发现, whose 装修圈 entry opens the feed.
        AppRun.click(home, R.id.ll_home_tabhost4);
        AppRun.idleFor(100);
        AppRun.click(home, R.id.txt_decorationCircle);
        Activity circle = AppRun.next(home);
        assertTrue(circle instanceof FriendCircleActivity);
        ListView list = circle.findViewById(R.id.lv_fdc_listView);
        // Waits until the first page has rows; every test here posts at least once before opening
        // the feed, except for the publish tests.
        AppRun.idleUntil("the feed", () -> list.getAdapter().getCount() > 0);
        AppRun.idleFor(100);
        return circle;
    }

    private static Activity openIssue(Activity circle) {
        AppRun.click(circle, R.id.img_head_right);
        Activity issue = AppRun.next(circle);
        assertTrue(issue instanceof FriendCircleIssuedActivity);
        return issue;
    }

    private static void tapAddTile(GridView grid) {
        // The add tile is the grid's last item.
        int last = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, 0);
    }

    private static void loadMore(Activity circle, ListView list) {
        // Scrolls to the last row so the drag counts as load-more.
        list.setSelection(list.getAdapter().getCount() - 1);
        AppRun.idleFor(100);
        // false drags toward loading more; openCircle's refresh uses true at the top.
        AppRun.drag(circle.findViewById(R.id.swipe_container), false);
    }

    private static void longPress(ListView list, int position) {
        // Calls the long-click listener directly with a freshly built row, without a touch
        // gesture.
        AdapterView.OnItemLongClickListener l = list.getOnItemLongClickListener();
        l.onItemLongClick(list, row(list, position), position, 0);
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String content(ListView list, int position) {
        return text(row(list, position), R.id.txt_ifc_content);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // ------------------------------------------------------------------ the backend, as other phones use it

    private static Account account(String nickname) throws Exception {
        Account a = new Account();
        // "139" plus eight digits from 10000000–99999998.
        a.phone = "139" + (10000000 + RANDOM.nextInt(89999999));
        a.nickname = nickname;
        a.uid = AppRun.backendAccount(a.phone, "123456", nickname);
        return a;
    }

    private static long post(Account a, String content) throws Exception {
        // saveDynamic answers with the saved post as the first item of "dynamic"; its id is
        // returned.
        return backendCall("saveDynamic", "uid", "" + a.uid, "content", content, "local", "")
                .getJSONArray("dynamic").getJSONObject(0).getLongValue("id");
    }

    private static JSONArray comments(long id) {
        // commentList comes back as a JSON string inside the post, so it is parsed a second time.
        return JSON.parseArray(find(id).getString("commentList"));
    }

    private static List<String> praisedBy(long id) {
        List<String> names = new ArrayList<>();
        // praiseList is also a JSON string, read here as the nicknames of the likers.
        for (Object p : JSON.parseArray(find(id).getString("praiseList"))) {
            names.add(((JSONObject) p).getString("nickname"));
        }
        return names;
    }

    private static JSONObject find(long id) {
        try {
            // Asks for the list with uid 0 and scans it for the id; a post left out of this list
            // fails with "no post".
            for (Object o : backendCall("getDynamicList", "uid", "0").getJSONArray("dataList")) {
                if (((JSONObject) o).getLongValue("id") == id) {
                    return (JSONObject) o;
                }
            }
        } catch (Exception e) {
            // Checked failures become AssertionError so wait conditions written as lambdas can
            // call find().
            throw new AssertionError(e);
        }
        throw new AssertionError("no post " + id);
    }

    private static JSONObject postWithPhotos(Account a, String content, List<File> photos) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A random boundary keeps the separator unlikely to occur inside the photo bytes.
        String boundary = "----d7" + RANDOM.nextInt(1 << 30);
        // uid and content go as plain form fields ahead of the files.
        String fields = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n" + a.uid + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"content\"\r\n\r\n" + content + "\r\n";
        body.write(fields.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < photos.size(); i++) {
            // Each photo goes as its own part named "file[i]", with its file name and a JPEG
            // content type.
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file[" + i + "]\"; filename=\""
                    + photos.get(i).getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.write(Files.readAllBytes(photos.get(i).toPath()));
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing boundary ends with "--", marking the end of the body.
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The reply is parsed and the saved post, the first item of "dynamic", is returned whole
        // so its image URLs can be read.
        return JSON.parseObject(send(API + "saveDynamic", "multipart/form-data; boundary=" + boundary, body.toByteArray()))
                .getJSONArray("dynamic").getJSONObject(0);
    }

    private static String send(String url, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        // setDoOutput must come before getOutputStream so the connection will send a body.
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        // Reading the response runs the request; an error status throws here.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The body as ISO-8859-1 text (bytes kept one to one). */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Share pages are text in UTF-8; anything else, such as uploaded photos, keeps one
            // char per byte.
            return new String(in.readAllBytes(), url.contains("/share") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        }
    }
}
