/*
 * Base for the app's Robolectric tests. Before each test it starts a MusicServer on a free port
 * and resets the AppConfig statics the tests touch to a logged-out, empty state. It then saves the
 * server's URL through SessionHelper, which also copies it into AppConfig.baseUrl. After each test
 * it stops whichever server is current. Subclasses launch MainActivity with launchMain, drive the
 * looper with waitFor and read the screen through visibleTexts and shows.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.downloader.myanmarmusic.MainActivity;
import com.downloader.utils.AppConfig;
import com.downloader.utils.SessionHelper;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.async.model.UserProfile;
import musicserver.MusicServer;

/**
 * Starts the server replacement on a free port, points the app at it and resets the app's shared
 * state before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Protected, so a test may stop it and start another on the same port; stopServer stops
     * whichever one the field holds then.
     */
    protected MusicServer server;
    protected Context context;

    @Before
    public void startServer() {
        server = MusicServer.start(0);
        context = RuntimeEnvironment.getApplication();
        // Library manifests are not merged here, so Picasso's provider is started by hand.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // AppConfig is static and outlives each test, so a login, a playing list or a query left
        // by one test would otherwise carry into the next.
        AppConfig.currentUser = new UserProfile("", "", "", "", "", "");
        AppConfig.isLogged = false;
        AppConfig.isUpdateEnabled = false;
        AppConfig.latestVersionCode = "";
        AppConfig.searchQuery = "";
        AppConfig.playingSongs.clear();
        AppConfig.playPosition = 0;
        AppConfig.playingListKey = "";
        AppConfig.isNewPlayList = false;
        AppConfig.isOnline = false;
        AppConfig.albums.clear();
        AppConfig.artistList.clear();
        // Done after the reset, so the constructor sees isLogged as false, and the app starts with
        // the test server's address.
        new SessionHelper(context).setServerUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts MainActivity as the launcher does. */
    protected MainActivity launchMain() {
        // The intent comes from the package manager, so the activity starts with the same launch
        // intent that the manifest declares.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // setup() takes the activity through create, start, post-create, resume and visible before
        // returning it.
        return controller.setup().get();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    protected void waitFor(BooleanSupplier condition) {
        // Ten seconds of wall-clock time, not looper time; running out throws an AssertionError
        // that fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs posted work, such as results that background threads handed back,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The real sleep lets background threads make progress between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The text of every shown TextView under the view. */
    protected static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // isShown also covers every ancestor, so a hidden group drops its whole subtree here.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped; the list is depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    protected boolean shows(View root, String text) {
        // contains, not equals, so part of a label is enough to match.
        return visibleTexts(root).stream().anyMatch(t -> t.contains(text));
    }
}
