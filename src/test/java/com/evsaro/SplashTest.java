/*
 * Tests the splash screen started from the home launcher. Online, it opens LauncherSCreen and
 * finishes; left early, it opens nothing. Offline, it shows a No Internet dialog whose OK closes
 * the splash.
 */
package com.evsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SplashTest extends AppTestSupport {

    static SPlash launchFromHome() {
        // This checks that the manifest makes SPlash the launch activity, then starts it with that
        // same intent.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.evsaro");
        assertEquals(SPlash.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SPlash.class, launch).setup().get();
    }

    @Test
    public void opensTheLauncherWhenOnline() {
        SPlash splash = launchFromHome();
        waitForStart(splash, LauncherSCreen.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aSplashLeftBeforeTheBarIsFullOpensNothing() {
        ActivityController<SPlash> splash = Robolectric.buildActivity(SPlash.class).setup();
        // The bar is marked full before back and destroy, so what is tested is that leaving the
        // screen, not an unfinished bar, keeps the launcher from opening.
        splash.get().progressStatus = 100;
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        // Lets pending work run, so that a late start would be recorded before the check.
        settle();
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void offlineShowsTheNoInternetDialogWhoseOkClosesTheApp() {
        goOffline();
        SPlash splash = launchFromHome();
        waitUntil("the dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("No Internet Connection", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        // The splash stays open while the dialog is up; only OK finishes it.
        assertFalse(splash.isFinishing());

        TextView ok = dialog.findViewById(R.id.later);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
    }
}
