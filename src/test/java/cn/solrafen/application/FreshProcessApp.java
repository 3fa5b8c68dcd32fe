package cn.solrafen.application;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.TestLifecycleApplication;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.android.volley.RequestQueue;

import cn.solrafen.application.app.MyApp;
import cn.solrafen.application.http.NetworkEngine;
import cn.solrafen.application.http.VolleyRequestQueueFactory;
import cn.solrafen.application.http.tips.CustomDialog;
import cn.solrafen.application.http.tips.WMHttpTipsImpl;
import cn.solrafen.application.manager.QiniuManager;
import cn.solrafen.application.manager.ShareManager;
import cn.solrafen.application.manager.TypefaceManager;
import cn.solrafen.application.activity.photo.utils.AlbumHelper;
import cn.solrafen.application.rongim.DemoContext;
import cn.solrafen.application.rongim.database.DBManager;
import cn.solrafen.application.rongim.db.DBHelper;
import cn.solrafen.application.utils.FileUtils;
import io.rong.imkit.RongContext;
import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import org.simple.eventbus.EventBus;

/**
 * The app's Application in the tests (robolectric.properties): each test is a fresh start of the app, as
 * in a new process, so what a process keeps in statics (the app's singletons, the stand-ins' listeners) is
 * cleared, and the RongCloud connection closed, before the app's own onCreate runs. Robolectric gives each
 * test a fresh Application, files and preferences, but keeps the classes, and so their statics, for the
 * whole run. When a test ends, its screens leave the window manager, as a process's windows go when it
 * ends, so that no layout pass of an earlier test's screen runs in the next test.
 */
public class FreshProcessApp extends MyApp implements TestLifecycleApplication {

    private final List<Activity> screens = new ArrayList<>();

    @Override
    public void onCreate() {
        Object queue = get(VolleyRequestQueueFactory.class, "instance");
        if (queue != null && get(queue, "requestQueue") != null) {
            ((RequestQueue) get(queue, "requestQueue")).stop();
        }
        clear(VolleyRequestQueueFactory.class, "instance");
        clear(NetworkEngine.class, "instance", "xutilImpl", "volleyImpl");
        clear(CustomDialog.class, "waitDialog");
        clear(WMHttpTipsImpl.class, "instance");
        clear(RongCloudEvent.class, "mRongCloudInstance");
        clear(DBHelper.class, "instance");
        clear(DBManager.class, "instance");
        clear(DemoContext.class, "mDemoContext");
        clear(AlbumHelper.class, "instance");
        clear(QiniuManager.class, "instance");
        clear(ShareManager.class, "instance");
        clear(TypefaceManager.class, "instance");
        clear(FileUtils.class, "inst");
        clear(EventBus.class, "sDefault");
        clear(RongContext.class, "sInstance");
        clear(RongIM.class, "sUserInfoProvider", "sGroupInfoProvider", "sBehaviorListener", "sLocationProvider");
        clear(RongIMClient.class, "sReceiveListener", "sPushListener", "sConnectionListener");
        RongIMClient.getInstance().disconnect();   // a new process holds no RongCloud connection
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) {
                screens.add(activity);
            }
            public void onActivityStarted(Activity activity) {
            }
            public void onActivityResumed(Activity activity) {
            }
            public void onActivityPaused(Activity activity) {
            }
            public void onActivityStopped(Activity activity) {
            }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        for (Activity screen : screens) {
            View decor = screen.getWindow().peekDecorView();
            if (decor != null && decor.isAttachedToWindow()) {
                screen.getWindowManager().removeViewImmediate(decor);
            }
        }
        screens.clear();
    }

    private static void clear(Class<?> owner, String... names) {
        for (String name : names) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(owner.getName() + "." + name, e);
            }
        }
    }

    private static Object get(Object owner, String name) {
        try {
            Class<?> cls = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }
}
