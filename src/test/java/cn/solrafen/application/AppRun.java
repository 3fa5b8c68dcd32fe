package cn.solrafen.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import backend.Backend;

/**
 * What the host does around the app in the tests and the start: the stand-in backend on this machine
 * (the app's host names resolve here through build/hosts), the main looper run until the app's answer
 * has arrived, and the activities the app starts brought up as Android would.
 */
public final class AppRun {

    private AppRun() {
    }

    /** The addresses of the requests sent through HttpURLConnection since the test began (it asks the cookie handler). */
    private static final java.util.List<String> SENT = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static void backend() {
        Backend.start(80, 443);
        SENT.clear();
        java.net.CookieHandler.setDefault(new java.net.CookieHandler() {
            @Override
            public java.util.Map<String, java.util.List<String>> get(java.net.URI uri, java.util.Map<String, java.util.List<String>> headers) {
                SENT.add(uri.toString());
                return java.util.Collections.emptyMap();
            }

            @Override
            public void put(java.net.URI uri, java.util.Map<String, java.util.List<String>> headers) {
            }
        });
    }

    /** Whether a request went to an address that starts with {@code prefix} since the test began. */
    public static boolean sent(String prefix) {
        return SENT.stream().anyMatch(uri -> uri.startsWith(prefix));
    }

    /** Runs the main looper (and lets the network threads work) until the condition holds. */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's delayed work (timers, splash waits) run. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Waits for the activity that {@code from} starts next, and brings it up. */
    public static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        idleUntil("an activity started by " + from.getClass().getSimpleName(), () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            // the system's permission dialog (Home asks at start) is no screen of the app
            if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return start(started[0]);
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
            return launch((Class<Activity>) Class.forName(name), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Brings up the service an intent the app gave to startService names, as Android would, and starts it. */
    @SuppressWarnings("unchecked")
    public static android.app.Service startService(Intent intent) {
        assertNotNull("no service started", intent);
        try {
            Class<android.app.Service> cls = (Class<android.app.Service>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The phone's network settings: its DNS server is this machine's (the backend's QiniuNetwork), which
     * the Qiniu SDK asks for its upload hosts. Call before an upload.
     */
    public static void phoneNetwork() {
        org.robolectric.shadows.ShadowSystemProperties.override("net.dns1", "127.0.0.1");
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in through the login screen and returns the screen it opens. */
    public static Activity login(String account, String password) {
        Activity login = launch(cn.solrafen.application.activity.LoginActivity.class);
        type(login, R.id.edit_al_account, account);
        type(login, R.id.edit_al_password, password);
        click(login, R.id.btn_al_login);
        return next(login);
    }

    /** The newest shown view of any window (activities, popups, dialogs) whose text is {@code text}. */
    public static View windowView(String text) {
        java.util.List<View> roots = android.view.WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = findText(roots.get(i), text);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no view shows \"" + text + "\"");
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger dragging down (refresh) or up (load more) across the middle of the view. */
    public static void drag(View view, boolean down) {
        float x = view.getWidth() / 2f;
        float from = down ? view.getHeight() * 0.1f : view.getHeight() * 0.9f;
        float to = down ? view.getHeight() * 0.9f : view.getHeight() * 0.1f;
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, from, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10, android.view.MotionEvent.ACTION_MOVE,
                    x, from + (to - from) * i / 10f, 0));
        }
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 120, android.view.MotionEvent.ACTION_UP, x, to, 0));
    }

    /**
     * The phone's photo albums: writes each named album's JPEG photos to external storage and serves them
     * through MediaStore (content://media), as the phone's media provider would.
     */
    public static java.util.List<java.io.File> phoneAlbum(String album, int count) throws java.io.IOException {
        java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "DCIM/" + album);
        dir.mkdirs();
        java.util.List<java.io.File> files = new java.util.ArrayList<>();
        synchronized (PhoneMedia.class) {   // photos of earlier runs' storage are gone
            PhoneMedia.rows.removeIf(r -> !new java.io.File((String) r[2]).exists());
        }
        for (int i = 0; i < count; i++) {
            java.io.File f = new java.io.File(dir, "IMG_" + i + ".jpg");
            writeJpeg(f, 0x336699 + i * 0x202020);
            files.add(f);
            PhoneMedia.add(album, f);
        }
        Robolectric.buildContentProvider(PhoneMedia.class).create(android.provider.MediaStore.AUTHORITY);
        try {   // a fresh process has no album list cached yet
            java.lang.reflect.Field instance = cn.solrafen.application.activity.photo.utils.AlbumHelper.class
                    .getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return files;
    }

    /** A small real JPEG photo of one colour (as a camera or album holds). */
    public static void writeJpeg(java.io.File file, int rgb) throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb + x);
            }
        }
        file.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(img, "jpg", file);
    }

    /** The media provider's image table (images only, newest first; no thumbnails made yet). */
    public static final class PhoneMedia extends android.content.ContentProvider {
        private static final java.util.List<Object[]> rows = new java.util.ArrayList<>();

        static synchronized void add(String album, java.io.File file) {
            rows.add(0, new Object[] {(long) rows.size() + 1, (long) album.hashCode(), file.getAbsolutePath(), album,
                    file.lastModified() / 1000 + rows.size()});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection,
                String[] selectionArgs, String sortOrder) {
            String[] all = {"_id", "bucket_id", "_data", "bucket_display_name", "date_added"};
            String[] cols = projection != null ? projection : all;
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(cols);
            if (!uri.equals(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                return cursor;
            }
            synchronized (PhoneMedia.class) {
                for (Object[] row : rows) {
                    Object[] out = new Object[cols.length];
                    for (int i = 0; i < cols.length; i++) {
                        int at = java.util.Arrays.asList(all).indexOf(cols[i]);
                        out[i] = at < 0 ? null : row[at];
                    }
                    cursor.addRow(out);
                }
            }
            return cursor;
        }

        @Override
        public String getType(android.net.Uri uri) {
            return "image/jpeg";
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection,
                String[] selectionArgs) {
            return 0;
        }
    }

    /** The backend's answer to POST ?method=NAME with the form params (name, value, ...), as another phone would call it. */
    public static JSONObject backendCall(String method, String... keyValues) {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < keyValues.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://appserver.example/?method=" + method).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
                return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** {@link #backendCall}, which must answer ReturnCode 1. */
    public static JSONObject backendCallOk(String method, String... keyValues) {
        JSONObject o = backendCall(method, keyValues);
        assertEquals(method + ": " + o, 1, o.getIntValue("ReturnCode"));
        return o;
    }

    /** A new account registered on the backend as the app does it (its SMS code as the gateway logged it); its uid. */
    public static long backendAccount(String phone, String password, String nickname) {
        backendCallOk("sendCheckNum", "username", phone);
        backendCallOk("regist", "username", phone, "pwd", password, "checkNum", Backend.lastCheckNum(phone), "nickname", nickname);
        return backendCallOk("login", "username", phone, "pwd", password).getJSONObject("user").getLongValue("uid");
    }

    /** Taps the newest shown view with that text (e.g. a popup's entry) and lets its work run. */
    public static void tapWindowView(String text) {
        windowView(text).performClick();
        idleFor(100);
    }

    /** The first view under {@code v}, shown or not, whose text is {@code text}; null if none. */
    public static View viewWithText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Measures and lays out the view at a phone's width (1080 px), as tall as its content. */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** The texts a person sees on the screen, buttons marked as [text]. */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && !(view instanceof EditText)) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append(view instanceof Button ? "[" + text + "]" : text).append('\n');
            }
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            out.append("<").append(edit.getText().length() > 0 ? edit.getText() : edit.getHint()).append(">\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
