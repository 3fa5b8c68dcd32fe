package cn.solrafen.application;

import java.lang.reflect.Field;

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
 * cleared before the app's own onCreate runs. Robolectric gives each test a fresh Application, files and
 * preferences, but keeps the classes, and so their statics, for the whole run.
 */
public class FreshProcessApp extends MyApp {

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
        super.onCreate();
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
