/*
 * Checks four app services under Robolectric: the OneSignal open handler's log lines, the
 * interstitial's twenty-second wait after a show attempt, the network check, and the banner bar
 * that appears once its ad loads. The helpers build a notification-open result by hand and read
 * the handler's log back.
 */
package com.evsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import java.time.Duration;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

public class AppServicesTest extends AppTestSupport {

    /**
     * Sets the payload's additional data, the action type and the button id directly on new
     * objects, and leaves every other field at its default.
     */
    static OSNotificationOpenResult opened(OSNotificationAction.ActionType type, String button, JSONObject data) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = new OSNotification();
        result.notification.payload = new OSNotificationPayload();
        result.notification.payload.additionalData = data;
        result.action = new OSNotificationAction();
        result.action.type = type;
        result.action.actionID = button;
        return result;
    }

    static String log() {
        // Joins each message under the handler's tag with newlines, so a handler that logs nothing
        // gives an empty string.
        return ShadowLog.getLogsForTag("OneSignalExample").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void anOpenedNotificationIsHandledByTheAppsHandler() throws Exception {
        // Takes the handler the app registered with OneSignal, so the app's own handling code
        // runs.
        OneSignal.NotificationOpenedHandler handler = OneSignal.notificationOpenedHandler;
        handler.notificationOpened(opened(OSNotificationAction.ActionType.Opened, null, new JSONObject().put("customkey", "sale")));
        assertEquals("customkey set with value: sale", log());

        ShadowLog.clear();
        handler.notificationOpened(opened(OSNotificationAction.ActionType.ActionTaken, "later", new JSONObject()));
        assertEquals("Button pressed with id: later", log());

        ShadowLog.clear();
        // With no additional data, neither line is logged.
        handler.notificationOpened(opened(OSNotificationAction.ActionType.Opened, null, null));
        assertEquals("", log());
    }

    @Test
    public void interstitialsWaitTwentySecondsAfterAnAttempt() {
        Context app = RuntimeEnvironment.getApplication();
        AdManager ads = new AdManager();
        ads.loadGoogleInterstitial(app);
        // The cooldown starts before the first show, so that call must leave the loaded ad
        // untouched.
        ads.startCooldown();
        Object loaded = ads.interstitial;
        ads.showInterstitial(app, true);
        assertSame(loaded, ads.interstitial);

        // Advancing the main looper's clock checks the end of the wait on both sides of 20 s:
        // still closed at 19 s and open at 21 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertFalse(ads.canShowAd);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(ads.canShowAd);
        // an attempt happens on a coin flip; it reloads the ad and starts the wait again
        for (int i = 0; i < 100 && ads.interstitial == loaded; i++) {
            // The loop stops as soon as the interstitial object changes. With a coin flip per
            // call, a hundred tries leave a chance of one in 2^100 that no attempt happens.
            ads.showInterstitial(app, true);
        }
        assertNotSame(loaded, ads.interstitial);
        assertFalse(ads.canShowAd);
    }

    @Test
    public void networkIsAvailableOnlyWhenConnected() {
        Context app = RuntimeEnvironment.getApplication();
        AdManager ads = AdManager.getInstance();
        assertTrue(ads.isNetworkAvailable(app));
        // A null context reports no network.
        assertFalse(ads.isNetworkAvailable(null));
        goOffline();
        assertFalse(ads.isNetworkAvailable(app));
    }

    @Test
    public void aLoadedBannerShowsItsBar() {
        FrameLayout bar = openLauncher().findViewById(R.id.adbar);
        assertEquals(View.GONE, bar.getVisibility());
        // The bar's first child holds the listener in its adListener field, which is read by
        // reflection and fired directly.
        AdListener listener = ReflectionHelpers.getField(bar.getChildAt(0), "adListener");
        listener.onAdLoaded();
        // Idling runs whatever the listener queued on the main looper before the visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}
