/*
 * Tests the Top templates grid on the launcher: its first page, the next page loaded on scroll, a
 * failed page with its retry, and a failed template request. It also covers opening an unlocked
 * template, and taps made offline, which only show a toast and send no request.
 */
package com.evsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TopGridTest extends AppTestSupport {

    static String nameAt(GridView grid, int position) {
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one; for example, position 13 with position 10 first on screen gives child 3.
        return ((TextView) grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void showsTheFirstPageThenTheNextOnScroll() {
        GridView grid = openLauncher().findViewById(R.id.footergridview);
        // ten templates and the loading footer
        assertEquals(11, grid.getCount());
        assertEquals("Birthday frame", nameAt(grid, 0));
        assertEquals("1 photo + text", ((TextView) grid.getChildAt(0).findViewById(R.id.desc)).getText().toString());
        assertEquals(1, requestsTo("templates").size());

        // Selecting the last cell, the footer, asks for page 2; 15 cells are ten from page 1, four
        // from page 2 and the footer.
        grid.setSelection(grid.getCount() - 1);
        waitUntil("the second page", () -> grid.getCount() == 15);
        assertTrue(requestsTo("templates").get(1).contains("page=2"));
        grid.setSelection(13);
        waitUntil("its cells", () -> grid.getLastVisiblePosition() >= 13);
        assertEquals("Love collage", nameAt(grid, 13));
    }

    @Test
    public void aFailedPageOrTemplateRequestSaysSoAndRetryAsksForThePageAgain() {
        LauncherSCreen launcher = openLauncher();
        GridView grid = launcher.findViewById(R.id.footergridview);
        serverFails(true);
        grid.setSelection(grid.getCount() - 1);
        // When the page fails, a RETRY appears and the Loading... text is hidden.
        View retry = waitForText(launcher, "RETRY");
        assertFalse(findText(grid, "Loading...").isShown());
        serverFails(false);
        retry.performClick();
        waitUntil("the second page", () -> grid.getCount() == 15);
        // Two page 2 requests are counted over all requests, the failed one and the retry, so the
        // retry asks for the same page again.
        assertEquals(2, stubapi.ApiServer.requests().stream().filter(r -> r.contains("/templates?") && r.contains("page=2")).count());

        serverFails(true);
        // The grid is scrolled back so that child 0 is position 0 before it is tapped.
        grid.setSelection(0);
        waitUntil("the first cell", () -> grid.getFirstVisiblePosition() == 0);
        grid.getChildAt(0).performClick();
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        waitUntil("the failed template request", () -> !hud.isShowing());
        assertEquals("Oops! Please try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnlockedCellOpensItsTemplate() throws Exception {
        LauncherSCreen launcher = openLauncher();
        GridView grid = launcher.findViewById(R.id.footergridview);
        grid.getChildAt(2).performClick();
        Intent detail = waitForStart(launcher, DetailActivity.class);
        // The detail screen gets the template response as a JSON string, and its first item is the
        // tapped cell's template.
        JSONObject template = new JSONObject(detail.getStringExtra("JSON")).getJSONArray("items").getJSONObject(0);
        assertEquals("t103", template.getString("id"));
        assertEquals("summer collage", template.getString("name"));
    }

    @Test
    public void offlineCellsOnlySayNoInternet() {
        LauncherSCreen launcher = openLauncher();
        GridView grid = launcher.findViewById(R.id.footergridview);
        GridView filters = latestFilters(launcher);
        goOffline();
        // Earlier requests are dropped so that only those made after going offline are counted.
        stubapi.ApiServer.clearRequests();
        grid.getChildAt(0).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        filters.getChildAt(0).performClick();
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast());
        // Lets any late work run, so a request it sent would still be counted as 0 fails.
        settle();
        assertEquals(0, requestsTo("template").size() + requestsTo("filters").size());
    }
}
