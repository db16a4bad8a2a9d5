/*
 * main runs the Screen test through JUnitCore, prints each failure's trace and exits with 0 on
 * success, otherwise 1. Screen starts MusicServer and stores its URL as the server address. It
 * then starts MainActivity from the package's launch intent on a 411x820 dp display with native
 * graphics, and runs the main looper until the home layout shows or 15 seconds pass. Last, it
 * draws a few frames, prints the texts found by AppTestCase.visibleTexts and writes the window as
 * a PNG.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.downloader.myanmarmusic.MainActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.utils.SessionHelper;
import com.squareup.picasso.PicassoProvider;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import musicserver.MusicServer;

/**
 * The README's start command: brings up the server replacement, opens the manifest's launcher
 * activity under Robolectric, prints the screen's visible text and saves a picture of it
 * (system properties: musicserver.port, default any free port; screen, default target/screen.png).
 */
public class AppLauncher {

    public static void main(String[] args) {
        // Run through JUnit, not called directly, because Robolectric's runner is what sets up the
        // Android environment that the test needs.
        Result result = JUnitCore.runClasses(Screen.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h820dp")
    public static class Screen {
        @Test
        public void show() throws Exception {
            // The address is read from the server after it starts, so whatever port it ends up on
            // is the one the app is pointed at.
            MusicServer server = MusicServer.start(Integer.getInteger("musicserver.port", 0));
            Context context = RuntimeEnvironment.getApplication();
            // Set up before the activity, so Picasso's provider exists when the activity's images
            // load.
            Robolectric.setupContentProvider(PicassoProvider.class);
            // Written before the activity is built, because each SessionHelper constructor copies
            // the saved address into AppConfig.baseUrl.
            new SessionHelper(context).setServerUrl(server.url());
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            long end = System.currentTimeMillis() + 15000;
            // Running out of time does not fail the run: the picture is then taken of whatever is
            // showing.
            while (!activity.findViewById(R.id.ll_home).isShown() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                // The real sleep gives background threads, such as those waiting on server
                // answers, time between looper runs.
                Thread.sleep(50);
            }
            Thread.sleep(1000);
            View root = activity.getWindow().getDecorView();
            // One bitmap at the decor view's laid-out size is reused for every draw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // A few frames, so that the pictures arrive and the player panel's slide settles.
            for (int frame = 0; frame < 3; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                root.draw(new Canvas(bitmap));
                // Asks for a new layout pass, so views that changed between frames are measured
                // again before the next draw.
                root.requestLayout();
            }
            shadowOf(Looper.getMainLooper()).idle();
            for (String text : AppTestCase.visibleTexts(root)) {
                System.out.println(text);
            }
            // The last draw comes after the final idle, so the saved picture matches the texts
            // printed above.
            root.draw(new Canvas(bitmap));
            String file = System.getProperty("screen", "target/screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file);
            server.stop();
        }
    }
}
