/*
 * Tests the rewarded-video unlock of the locked eighth Top cell. The locked cell starts
 * VideoScreen for a result, and handBack passes that result to the launcher, which Robolectric
 * does not do between activities by itself. With no video loaded, Watch polls and then apologises,
 * and offline it asks for a connection instead. Close leaves the cell locked, while a reward
 * unlocks it and the flag survives a reload of the saved config. openLockedCell sets the launcher,
 * grid and request fields that the other helpers use.
 */
package com.evsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class UnlockByVideoTest extends AppTestSupport {

    LauncherSCreen launcher;
    GridView grid;
    Intent request;

    /** Taps the locked eighth Top cell, which opens the video screen. */
    VideoScreen openLockedCell() {
        launcher = openLauncher();
        grid = launcher.findViewById(R.id.footergridview);
        // A visible lock_linear marks a locked cell.
        assertEquals(View.VISIBLE, lockOf(7));
        grid.getChildAt(7).performClick();
        request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        assertEquals(VideoScreen.class.getName(), request.getComponent().getClassName());
        return launch(VideoScreen.class, request);
    }

    int lockOf(int position) {
        return grid.getChildAt(position).findViewById(R.id.lock_linear).getVisibility();
    }

    void handBack(VideoScreen video) {
        assertTrue(video.isFinishing());
        // Passes the video screen's own result code with the launcher's original request.
        shadowOf(launcher).receiveResult(request, shadowOf(video).getResultCode(), null);
    }

    @Test
    public void watchWithNoVideoPollsThenApologisesAndOfflineAsksForAConnection() {
        VideoScreen video = openLockedCell();
        int[] loads = {0};
        // Replaced with a version whose loadAd only counts calls; isLoaded stays false, so no
        // video is ever ready.
        video.rewardedAd = new RewardedVideoAd() {
            @Override
            public void loadAd(String adUnitId, AdRequest request) {
                loads[0]++;
            }
        };
        video.findViewById(R.id.rate).performClick();
        assertEquals("Watch asks for a new video", 1, loads[0]);
        assertTrue(video.progressHud.isShowing());
        waitUntil("the polls to end", () -> "Sorry! No video available. Please try again!".equals(ShadowToast.getTextOfLatestToast()));
        // Polling stops with retryCount at 9 and the progress dialog closed.
        assertEquals(9, video.retryCount);
        assertTrue(!video.progressHud.isShowing());

        goOffline();
        video.findViewById(R.id.rate).performClick();
        // Offline, Watch shows a connection message instead of polling.
        assertEquals("Please check your internet connection!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closeLeavesTheCellLocked() {
        VideoScreen video = openLockedCell();
        video.findViewById(R.id.later).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(video).getResultCode());
        handBack(video);
        // The cell's flag stays "1", and its lock stays visible.
        assertEquals("1", AdManager.getInstance().topLocks[7]);
        assertEquals(View.VISIBLE, lockOf(7));
    }

    @Test
    public void aRewardUnlocksTheCellForGood() {
        VideoScreen video = openLockedCell();
        // The reward callback is invoked directly, as the ad here never plays.
        video.rewardListener.onRewarded(new RewardItem() { });
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        handBack(video);
        waitUntil("the cell to unlock", () -> lockOf(7) == View.GONE);
        assertEquals(View.VISIBLE, grid.getChildAt(7).findViewById(R.id.text_linear).getVisibility());

        // the splash, started again, restores the saved flags
        AdManager.getInstance().topLocks = null;
        // topLocks is cleared, so only the saved flags can restore it: cell 7 is now "0", while
        // cell 14 is still "1".
        loadConfig();
        assertEquals("0", AdManager.getInstance().topLocks[7]);
        assertEquals("1", AdManager.getInstance().topLocks[14]);
    }
}
