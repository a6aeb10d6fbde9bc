package com.evsaro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubapi.ApiServer;

/**
 * Starts the stand-in API server and loads the app's config the way the app does: through the
 * splash screen's onCreate (its timer to the next screen is stopped, the splash test runs it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestSupport {

    @Before
    public void startServer() throws Exception {
        ApiServer.startOnce();
        ApiServer.clearRequests();
    }

    static void loadConfig() {
        Robolectric.buildActivity(SPlash.class).setup().get().progressTimer.cancel();
    }

    /** Runs the main looper, with its clock, until done holds or 20 s of real time pass. */
    static void waitUntil(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets a request that should not have been sent reach the server if it was. */
    static void settle() {
        long end = System.currentTimeMillis() + 500;
        waitUntil("time to pass", () -> System.currentTimeMillis() > end);
    }

    static Intent waitForStart(Activity from, Class<?> target) {
        Intent[] started = new Intent[1];
        waitUntil(target.getSimpleName() + " to start", () -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    static void goOffline() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    /** The API calls the server got for this action, e.g. "templates". */
    static List<String> requestsTo(String action) {
        return ApiServer.requests().stream().filter(r -> r.contains("/api/en/" + action + "?")).collect(Collectors.toList());
    }

    /** The splash loads the config, then the launcher opens with its first Top page. */
    static LauncherSCreen openLauncher() {
        loadConfig();
        LauncherSCreen launcher = launch(LauncherSCreen.class, null);
        GridView grid = launcher.findViewById(R.id.footergridview);
        waitUntil("the Top templates", () -> grid.getAdapter() != null && grid.getChildCount() > 0);
        return launcher;
    }

    /** The launcher's Latest filters, once they have loaded. */
    static GridView latestFilters(LauncherSCreen launcher) {
        GridView filters = launcher.findViewById(R.id.gridview);
        waitUntil("the filters", () -> filters.getChildCount() > 0);
        return filters;
    }

    /** Points the app's API calls at a path the server answers with an error, or back at the API. */
    static void serverFails(boolean fails) {
        String[] apiStrings = AdManager.getInstance().apiStrings;
        apiStrings[0] = fails ? apiStrings[0].replace("/api/", "/down/") : apiStrings[0].replace("/down/", "/api/");
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view of the screen with this text, e.g. a snackbar's RETRY, once it is there. */
    static View waitForText(Activity screen, String text) {
        View[] found = new View[1];
        waitUntil(text, () -> (found[0] = findText(screen.getWindow().getDecorView(), text)) != null && found[0].isShown());
        return found[0];
    }
}
