/*
 * Reads every activity the app's package declares through the PackageManager and builds each one
 * with Robolectric through create, start and resume. Failures are collected rather than stopping
 * the test at the first one. Before the loop, the test seeds the cache values and a friend row in
 * the user database. putExtrasItsCallersGive puts one shared set of extras on every intent and
 * adds a conversation URI for ConversationActivity.
 */
package cn.solrafen.application;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.domain.DecorateProgress;
import cn.solrafen.application.domain.AppUser;
import cn.solrafen.application.domain.DecorateProgressDetail;
import cn.solrafen.application.rongim.db.DBHelper;

import android.app.Activity;
import android.net.Uri;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/** Every Activity that the manifest declares inflates its layout and binds its views. */
@RunWith(RobolectricTestRunner.class)
public class ManifestActivitiesTest {

    @Test
    public void everyActivityOfTheManifestCanBeCreated() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                PackageManager.GET_ACTIVITIES).activities;
        // what the screens before them leave in the cache
        MyApp.getInstance().setCache("progressID", "1");
        // The uid 2 of this friend matches the targetId and String_id extras and the targetId in
        // the conversation URI.
        MyApp.getInstance().setCache("ConversationType", 1);
        AppUser friend = new AppUser();
        friend.setUid(2);
        friend.setNickname("好友");
        friend.setAvatar("http://cdn.example/avatar.jpg");
        // The friend row goes into the same user database that DBHelper.getInstance gives the
        // screens.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserHelper().insertItem(friend);
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
                putExtrasItsCallersGive(intent, cls.getSimpleName());
                Robolectric.buildActivity(cls, intent).create().start().resume().get();
            } catch (Throwable t) {
                Throwable root = t;
                while (root.getCause() != null) root = root.getCause();
                failures.add(info.name + ": " + root);
            }
        }
        // The message gives how many activities were tried and one line per failing class.
        assertTrue(activities.length + " activities, failing:\n" + String.join("\n", failures), failures.isEmpty());
    }

    /** The extras each screen reads, as the screens that open it give them. */
    private static void putExtrasItsCallersGive(Intent intent, String screen) {
        DecorateProgressDetail detail = new DecorateProgressDetail();
        detail.setCode("1");
        detail.setFtitle("开工准备");
        // child holds an empty JSON array as text.
        detail.setChild("[]");
        DecorateProgress progress = new DecorateProgress();
        progress.setProgressId("1");
        progress.setImage("http://cdn.example/cover.jpg");
        progress.setNickname("业主");
        // Every screen gets every extra, and each one reads only the keys it needs.
        intent.putExtra("String_title", "标题")
                .putExtra("String_picDes", "图片说明")
                .putExtra("String_content", "内容")
                .putExtra("DecorateProgressDetail", detail)
                .putExtra("DecorateProgress", progress)
                .putExtra("List_domain", new ArrayList<>())
                .putExtra("list", new ArrayList<>())
                .putExtra("String_images", "http://cdn.example/a.jpg,http://cdn.example/b.jpg")
                .putExtra("String_types", "1,2")
                .putExtra("targetID", "2")
                .putExtra("String_id", "2")
                .putExtra("paths_string", "/sdcard/a.jpg")
                .putExtra("imagelist", new ArrayList<>());
        // Compares the simple class name only, so any activity named ConversationActivity gets the
        // URI.
        if (screen.equals("ConversationActivity")) {
            intent.setData(Uri.parse("rong://cn.solrafen.application/conversation/private?targetId=2&title=好友"));
        }
    }
}
