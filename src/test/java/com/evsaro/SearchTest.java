/*
 * Tests the search screen that is opened from the launcher's toolbar. Top searches must be fetched
 * once and reused on the next visit, and typed searches are trimmed before they are sent. The
 * tests also cover an empty result, failures with a retry, paging that restarts for each new
 * search, and how clear and back return to the top searches. openSearch sets the search,
 * topSearches and results fields, and every test calls it before using the other helpers.
 */
package com.evsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestSupport {

    SearchActivity search;
    ListView topSearches;
    GridView results;

    /** Opens search with the launcher's Search button and waits for the top searches. */
    void openSearch(LauncherSCreen launcher) {
        // The toolbar's first menu item must be titled Search, and it is passed straight to
        // onOptionsItemSelected rather than tapped.
        MenuItem button = ((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu().getItem(0);
        assertEquals("Search", button.getTitle().toString());
        launcher.onOptionsItemSelected(button);
        // waitForStart returns the intent the launcher sent, and launch starts SearchActivity with
        // it.
        search = launch(SearchActivity.class, waitForStart(launcher, SearchActivity.class));
        topSearches = search.findViewById(R.id.listview);
        results = search.findViewById(R.id.gridview);
        // The adapter is set only once the top searches have arrived.
        waitUntil("the top searches", () -> topSearches.getAdapter() != null);
    }

    View topSearch(int position) {
        // A null convertView makes the adapter build a fresh row, so this works even before the
        // ListView has laid out any children.
        return topSearches.getAdapter().getView(position, null, topSearches);
    }

    void waitForResults() {
        // The spinner is hidden when an answer arrives, whether it holds matches or none, so this
        // wait covers both cases.
        waitUntil("the search answer", () -> search.findViewById(R.id.progressBar5).getVisibility() == View.GONE);
    }

    @Test
    public void topSearchesAreShownThenKeptForTheNextVisit() {
        LauncherSCreen launcher = openLauncher();
        openSearch(launcher);
        // One request to get after the first visit, and still one after the second at 247, so the
        // second visit reuses the stored list.
        assertEquals(1, requestsTo("get").size());
        assertEquals("#love", ((TextView) topSearch(0).findViewById(R.id.name)).getText().toString());
        assertEquals("4 results", ((TextView) topSearch(0).findViewById(R.id.result)).getText().toString());
        search.onBackPressed();

        openSearch(launcher);
        assertEquals(1, requestsTo("get").size());
        assertEquals("#love", ((TextView) topSearch(0).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aSearchListsItsMatchesOrSaysThereAreNone() {
        openSearch(openLauncher());
        EditText input = search.findViewById(R.id.search_view);
        input.setText(" Collage ");
        // The search_clear view starts the search on this screen.
        search.findViewById(R.id.search_clear).performClick();
        waitForResults();
        assertEquals(View.VISIBLE, results.getVisibility());
        // three templates and the loading footer
        assertEquals(4, results.getCount());
        // The sent query must be Collage without the spaces, followed by either the end of the
        // request or another parameter.
        assertTrue(requestsTo("templates").stream().anyMatch(r -> r.matches(".*search=Collage(&.*)?")));

        input.setText("nothing like this");
        search.findViewById(R.id.search_clear).performClick();
        waitForResults();
        // With no matches, the grid is hidden and the no_result view is shown instead.
        assertEquals(View.GONE, results.getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_result).getVisibility());
    }

    @Test
    public void aFailedSearchOrTemplateRequestSaysSoAndRetrySearchesAgain() {
        openSearch(openLauncher());
        serverFails(true);
        ((EditText) search.findViewById(R.id.search_view)).setText("love");
        search.findViewById(R.id.search_clear).performClick();
        waitForResults();
        View retry = waitForText(search, "RETRY");
        serverFails(false);
        retry.performClick();
        // Five cells means four templates plus the footer, which matches the 4 results listed for
        // #love.
        waitUntil("the results", () -> results.getCount() == 5);

        serverFails(true);
        results.getChildAt(0).performClick();
        // With the server failing, tapping a result shows the progress dialog, which must close
        // before the error toast appears.
        assertTrue(search.progressHud.isShowing());
        waitUntil("the failed template request", () -> !search.progressHud.isShowing());
        assertEquals("Oops! Please try again!", ShadowToast.getTextOfLatestToast());
    }

    /** Runs the typed text as a search and scrolls to its end, where the next page is asked for. */
    void searchAndScroll(String text) {
        ((EditText) search.findViewById(R.id.search_view)).setText(text);
        search.findViewById(R.id.search_clear).performClick();
        waitForResults();
        // Eleven cells means ten matches plus the footer; selecting position 10 scrolls to the
        // footer, which asks for page 2.
        assertEquals(11, results.getCount());
        results.setSelection(10);
        // The & after the text keeps search=o from matching a longer query, and the wait also
        // lasts until loadingView is hidden again.
        waitUntil("the second page of " + text, () -> requestsTo("templates").stream().anyMatch(r -> r.contains("search=" + text + "&") && r.contains("page=2"))
                && search.loadingView.getVisibility() == View.GONE);
    }

    @Test
    public void aNewSearchPagesOnThoughItsFirstPageCountsAsTheLastOnesDid() {
        openSearch(openLauncher());
        // ten matches, so its second page is empty and the grid keeps its count
        searchAndScroll("o");
        // e fills its first page of ten just as o did, and its page 2 must still be fetched and
        // add two matches: 10 + 2 + footer = 13.
        searchAndScroll("e");
        assertEquals(13, results.getCount());
    }

    @Test
    public void aTappedTopSearchRunsAndClearOrBackGoBackToTheTopSearches() {
        openSearch(openLauncher());
        topSearch(1).performClick();
        waitForResults();
        // Tapping the second top search puts birthday into the input and runs it.
        assertEquals("birthday", ((EditText) search.findViewById(R.id.search_view)).getText().toString());
        assertEquals(4, results.getCount());

        // Clear shows the top searches again, hides the results and empties the input.
        search.findViewById(R.id.clear).performClick();
        assertEquals(View.VISIBLE, topSearches.getVisibility());
        assertEquals(View.GONE, results.getVisibility());
        assertEquals("", ((EditText) search.findViewById(R.id.search_view)).getText().toString());

        topSearch(1).performClick();
        waitForResults();
        // The first back from the results only returns to the top searches; the second one at 327
        // finishes the screen.
        search.onBackPressed();
        assertEquals(View.VISIBLE, topSearches.getVisibility());
        assertTrue(!search.isFinishing());
        search.onBackPressed();
        assertTrue(search.isFinishing());
    }
}
