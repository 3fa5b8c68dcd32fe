package cn.solrafen.application;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

/**
 * The start (see README): launches the manifest's launcher activity under Robolectric against the stand-in
 * backend, lets the app route as it does, prints what the screen shows and writes a screenshot. With
 * -Daccount=... -Dpassword=... it first opens the app once, logs that account in and then launches it again.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppRun.backend();
        String account = System.getProperty("account");
        if (account != null && !account.isEmpty()) {
            launchAndRoute();
            AppRun.login(account, System.getProperty("password", ""));
        }
        Activity screen = launchAndRoute();
        View root = screen.getWindow().getDecorView();
        TextView title = screen.findViewById(R.id.txt_head_middle);
        System.out.println("== activity: " + screen.getClass().getName());
        System.out.println("== title: " + (title != null ? title.getText() : screen.getTitle()));
        System.out.println("== screen:\n" + AppRun.screenText(root));
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** Launches the launcher activity and follows the screens it starts until one stays. */
    private static Activity launchAndRoute() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity screen = AppRun.start(launch);
        for (int i = 0; i < 10; i++) {
            AppRun.idleFor(4000);
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next == null) {
                break;
            }
            if (next.getComponent() == null) {   // the system's, e.g. the permission request
                System.out.println("== the app asks the system: " + next.getAction());
                break;
            }
            screen = AppRun.start(next);
        }
        for (int i = 0; i < 20; i++) {   // images load on the image loader's threads
            AppRun.idleFor(100);
            sleep(100);
        }
        return screen;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
