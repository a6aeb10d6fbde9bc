/*
 * Shows a search screen that starts with a list of top searches and, after a query, a paged grid
 * of results, each of which can be tapped to fetch its details and open DetailActivity with the
 * raw JSON. Query, page and result state live in activity fields that performSearch resets and
 * that SearchResponseHandler and the scroll listener then read and extend. The first results
 * response builds the grid adapter, and later pages append to the same list. The clear button, the
 * back key and the toolbar home button all return to the top-search view by clearing that state. A
 * banner ad container stays hidden until the ad handler reports a load.
 */
package com.evsaro;

import cz.msebera.android.httpclient.Header;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ResultItem;
import app.model.TagCloudItem;

import app.util.ApiHelper;
import app.util.ApiResponseHandler;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.java.FooterGridView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.loopj.android.http.AsyncHttpClient;

import helper.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("all")
public class SearchActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Shared singleton that supplies the screen width and height used for all pixel scaling, the
     * apiStrings entries used as request paths and keys, and the banner.
     */
    AdManager config = AdManager.getInstance();

    /**
     * One client serves every request on this screen: top searches, search pages and item details.
     */
    AsyncHttpClient httpClient;
    /**
     * Backing list of the grid; ResultAdapter reads this field on each call, so replacing the list
     * in SearchResponseHandler is seen by an adapter created afterwards.
     */
    ArrayList<ResultItem> results = new ArrayList<>();
    ArrayList<TagCloudItem> topSearches = new ArrayList<>();
    /**
     * Grid item count, footer included, at which the last next-page request was sent; the scroll
     * listener compares against it so one end-of-list position triggers one request.
     */
    int lastLoadedCount;
    /**
     * 1-based page of the current query; performSearch sets it to 1 and each scroll load
     * increments it before requesting.
     */
    int page = 1;
    /**
     * Trimmed query of the search on screen, reused by page loads and by RETRY so edits in the
     * input do not change them.
     */
    String searchText = "";

    LinearLayout searchBar;
    EditText searchInput;
    ImageView clearButton;
    ImageView searchButton;
    FooterGridView resultGrid;
    ListView topSearchList;
    TextView noResultText;
    FrameLayout adContainer;
    /**
     * Null marks that the next search response is a first page and must build a fresh adapter;
     * non-null means the response is appended.
     */
    ResultAdapter gridAdapter;
    ProgressBar progressBar;
    /**
     * Grid footer with a spinner, shown while a next page is loading and hidden by
     * SearchResponseHandler on success or failure.
     */
    View loadingView;

    /**
     * Blocking spinner used only around the detail request of a tapped result.
     */
    KProgressHUD progressHud;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.search);

        // Keeps the display awake while this screen is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Not cancellable, so the user cannot dismiss it while the detail request runs;
        // showProgress and hideProgress are its only callers.
        progressHud = KProgressHUD.create(this)
        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
        .setCancellable(false)
        .setAnimationSpeed(2)
        .setDimAmount(0.5f);

        // Must run before the banner setup below, because it assigns adContainer.
        initViews();

        Handler handle=new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                // the banner reports a loaded ad with message 123
                if (msg.what==123)
                {
                    adContainer.setVisibility(View.VISIBLE);
                }

                // Returning false lets the Handler fall through to its own handleMessage, as
                // Handler.Callback specifies.
                return false;
            }
        });

        // Hidden first so the space is only taken once the banner reports a loaded ad.
        adContainer.setVisibility(View.GONE);
        config.showBanner(getApplicationContext(), adContainer, handle);
    }

    private void initViews()
    {
        searchInput = findViewById(R.id.search_view);
        clearButton = findViewById(R.id.clear);
        searchButton = findViewById(R.id.search_clear);
        adContainer = findViewById(R.id.adbar);

        resultGrid = findViewById(R.id.gridview);
        topSearchList = findViewById(R.id.listview);

        noResultText = findViewById(R.id.no_result);
        progressBar = findViewById(R.id.progressBar5);
        searchBar = findViewById(R.id.search_back);

        // Sizes scale from a 720-pixel-wide reference with integer division; on a 1080-wide screen
        // this is 1080 * 45 / 720 = 67 px.
        noResultText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (config.screenWidth * 45 / 720));

        httpClient = new AsyncHttpClient();
        // Timeout of 60000 ms, sixty seconds, for every request made through this client.
        httpClient.setTimeout(60000);

        // load top searches
        loadTopSearches();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);

        // Vertical sizes scale from a 1280-pixel-high reference; on 1920 high this is 1920 * 15 /
        // 1280 = 22 px above and below.
        params.topMargin = params.bottomMargin = (config.screenHeight * 15 / 1280);
        searchBar.setLayoutParams(params);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        params.leftMargin = (config.screenWidth * 7 / 720);
        searchInput.setLayoutParams(params);
        searchInput.setPadding(config.screenWidth * 5 / 720, 0, config.screenWidth * 5 / 720, 0);

        // Side of the square clear button; on a 720-wide screen it is 35 px.
        int size = config.screenWidth * 35 / 720;

        params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = params.rightMargin = (config.screenWidth * 5 / 720);
        clearButton.setLayoutParams(params);

        FrameLayout.LayoutParams gridParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        resultGrid.setLayoutParams(gridParams);
        resultGrid.setPadding(0, config.screenHeight * 12 / 1280, 0, config.screenHeight * 7 / 1280);
        // Row gap of the grid, scaled like the padding above it.
        resultGrid.setVerticalSpacing(config.screenHeight * 12 / 1280);

        searchButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.GONE);

        resultGrid.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // totalItemCount counts the footer too, so this is true when the footer row is on
                // screen.
                boolean loadMore = firstVisibleItem + visibleItemCount == totalItemCount;

                // load the next page once the end of the grid is reached
                if (loadMore && (lastLoadedCount != totalItemCount))
                {
                    // onScroll fires many times while the end stays visible; storing the count
                    // blocks further requests until new items change it. Example: 20 results plus
                    // footer give 21, and nothing more is sent until a new page makes the count
                    // larger.
                    lastLoadedCount = totalItemCount;

                    // Moves to the next page before the request, so page 1 is followed by a
                    // request for page 2.
                    page++;

                    Map<String, String> paramsMap = new HashMap<>();
                    // Takes the query of the search shown, not what the input holds now.
                    paramsMap.put("search", searchText);
                    // apiStrings[8] is the key whose value is the page number, the same key
                    // performSearch sends.
                    paramsMap.put(config.apiStrings[8], "" + page);

                    String url = ApiHelper.buildUrl(SearchActivity.this, config.apiStrings[10], paramsMap);


                    // Shows the footer spinner for the pending page; SearchResponseHandler hides
                    // it again.
                    loadingView.setVisibility(View.VISIBLE);
                    httpClient.get(SearchActivity.this, url, new SearchResponseHandler());
                }
            }
        });

        // Inflated without a parent, then given explicit layout params because it has none of its
        // own.
        loadingView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.loading, null);
        LinearLayout lin = loadingView.findViewById(R.id.main_linear);
        ProgressBar bar = loadingView.findViewById(R.id.progressBar);
        TextView title = loadingView.findViewById(R.id.title1);

        // Footer width is 703 of 720 reference pixels, just under the full width, and its height
        // 100 of 1280.
        int w = config.screenWidth * 703 / 720;
        int h = config.screenHeight * 100 / 1280;

        params = new LinearLayout.LayoutParams(w, h);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        lin.setLayoutParams(params);

        // Both sides use screenHeight so the spinner stays square on any aspect ratio; on 1280
        // high it is 60 x 60.
        w = config.screenHeight * 60 / 1280;
        h = config.screenHeight * 60 / 1280;
        params = new LinearLayout.LayoutParams(w, h);
        params.rightMargin = config.screenWidth * 15 / 720;
        bar.setLayoutParams(params);

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (config.screenWidth * 25 / 720));

        // Added once here, so the footer stays part of the grid for every search and every
        // adapter.
        resultGrid.addFooterView(loadingView);
        loadingView.setVisibility(View.GONE);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    // A new search starts a new list, so the old count must not block the first
                    // next-page load.
                    lastLoadedCount = 0;
                    performSearch(searchInput.getText().toString());

                    return true;
                }

                else
                {
                    return false;
                }
            }
        });
    }


    /**
     * Handles the top-searches request: fills the list and caches the response on success, and
     * offers a retry on failure.
     */
    private class TopSearchesResponseHandler extends ApiResponseHandler
    {
        @Override
        public void onStart()
        {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
        {
            super.onSuccess(statusCode, headers, response);

            progressBar.setVisibility(View.GONE);
            // Caching the raw JSON in MyApplication lets loadTopSearches rebuild the list later
            // without a request.
            MyApplication.setSResult(response.toString());
            topSearches = ApiHelper.parseTagCloud(response);
            // A new adapter is set each time; it reads topSearches through the field.
            topSearchList.setAdapter(new TopSearchAdapter());
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
        {
            super.onFailure(statusCode, headers, responseString, throwable);

            progressBar.setVisibility(View.GONE);
            // The indefinite Snackbar stays until acted on; RETRY calls loadTopSearches, which
            // asks the server again because nothing was cached on failure.
            Snackbar.make(topSearchList, "Oops! Please try again!", Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    loadTopSearches();
                }
            }).show();
        }
    }


    /**
     * Fills the top-search list from the cache held in MyApplication when there is one, and
     * otherwise requests it with topSearches=1 on the "get" path.
     */
    private void loadTopSearches()
    {
        // An empty cached string means no successful response has been stored yet.
        if (MyApplication.getSResult().equals(""))
        {
            progressBar.setVisibility(View.VISIBLE);

            Map<String, String> params = new HashMap<String, String>();
            params.put("topSearches", "1");

            String url = ApiHelper.buildUrl(this, "get", params);
            httpClient.get(this, url, new TopSearchesResponseHandler());
        }
        else
        {
            // The cached path has no request, so the spinner is hidden at once.
            progressBar.setVisibility(View.GONE);

            try
            {
                // If the cached text does not parse, the exception is printed and no adapter is
                // set, leaving the list empty.
                topSearches = ApiHelper.parseTagCloud(new JSONObject(MyApplication.getSResult()));
                topSearchList.setAdapter(new TopSearchAdapter());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Search starts a new query from the input; clear drops the results and shows the top searches
     * again.
     */
    @Override
    public void onClick(View v)
    {
        if (v == searchButton)
        {
            // Resetting the count lets the scroll check fire again for the new list.
            lastLoadedCount = 0;
            performSearch(searchInput.getText().toString());
        }
        else if (v == clearButton)
        {
            // Restores the top-search view; the same steps appear in onBackPressed and in the home
            // case of onOptionsItemSelected.
            searchInput.setText("");

            noResultText.setVisibility(View.GONE);
            topSearchList.setVisibility(View.VISIBLE);
            resultGrid.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);

            results.clear();
            // With no adapter, the next response is treated as a first page.
            gridAdapter = null;
        }
    }

    /**
     * While results are shown, which is when the clear button is visible, back returns to the top
     * searches; only a second back leaves the screen.
     */
    @Override
    public void onBackPressed()
    {
        if (clearButton.getVisibility() == View.VISIBLE)
        {
            searchInput.setText("");

            noResultText.setVisibility(View.GONE);
            topSearchList.setVisibility(View.VISIBLE);
            resultGrid.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);

            results.clear();
            gridAdapter = null;
        }
        else
            super.onBackPressed();
    }

    /**
     * Starts a new query at page 1: stores the trimmed text, resets the result state, switches to
     * the loading view, sends the request and hides the keyboard. Callers reset lastLoadedCount
     * before calling, except the top-search row, which sets it itself.
     */
    private void performSearch(String text)
    {
        page = 1;
        searchText = text.trim();

        // Writes the trimmed query back into the input and puts the cursor at its end; for "  cats
        // " the input becomes "cats" with the cursor at 4.
        searchInput.setText("" + text.trim());
        searchInput.setSelection(searchInput.getText().toString().trim().length());

        results.clear();
        // Clearing the list and adapter makes SearchResponseHandler build a fresh grid from the
        // first page.
        gridAdapter = null;

        progressBar.setVisibility(View.VISIBLE);
        topSearchList.setVisibility(View.GONE);
        // The visible clear button is also what onBackPressed and the home button check to know
        // results are showing.
        clearButton.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put("search", text.trim());

        params.put(config.apiStrings[8], "" + page);

        String url = ApiHelper.buildUrl(this, config.apiStrings[10], params);

        // The response is handled by SearchResponseHandler, the same handler used for later pages.
        httpClient.get(this, url, new SearchResponseHandler());

        try
        {
            // Hides the soft keyboard; any exception from the system service is printed and does
            // not stop the search.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null)
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The isShowing checks make both methods safe to call repeatedly: show does nothing if already
     * shown and dismiss nothing if already hidden.
     */
    private void showProgress()
    {
        if (progressHud != null && ! progressHud.isShowing())
            progressHud.show();
    }

    private void hideProgress()
    {
        if (progressHud != null && progressHud.isShowing())
            progressHud.dismiss();
    }

    /**
     * Handles every results request: a first page replaces the list, later pages append, and a
     * failure offers RETRY.
     */
    private class SearchResponseHandler extends ApiResponseHandler
    {
        @Override
        public void onStart()
        {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
        {
            super.onSuccess(statusCode, headers, response);

            // Switches from the loading state to the grid and hides both the top spinner and the
            // footer spinner.
            progressBar.setVisibility(View.GONE);
            topSearchList.setVisibility(View.GONE);
            resultGrid.setVisibility(View.VISIBLE);
            noResultText.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);

            // gridAdapter is null only after performSearch or a clear, so this branch handles a
            // first page.
            if (gridAdapter == null)
            {
                results = ApiHelper.parseResultItems(response);

                // An empty first page shows the no-result text instead of the grid and leaves
                // gridAdapter null.
                if (results.size() <= 0)
                {
                    resultGrid.setVisibility(View.GONE);
                    noResultText.setVisibility(View.VISIBLE);
                }
                else
                {
                    gridAdapter = new ResultAdapter();
                    resultGrid.setAdapter(gridAdapter);
                }
            }
            else
            {
                // Later pages are added to the end of the same list and the grid is told to
                // redraw.
                results.addAll(ApiHelper.parseResultItems(response));
                gridAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
        {
            super.onFailure(statusCode, headers, responseString, throwable);

            progressBar.setVisibility(View.GONE);
            // Hides the footer spinner too, since a failed next page also ends here.
            loadingView.setVisibility(View.GONE);
            // RETRY, like Search, runs the search again from its first page.
            Snackbar.make(resultGrid, "Oops! Please try again!", Snackbar.LENGTH_LONG).setAction("RETRY", new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    lastLoadedCount = 0;
                    performSearch(searchText);
                }
            }).show();
        }
    }

    /**
     * Adapter for the top-search list, reading topSearches by position.
     */
    private class TopSearchAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return topSearches.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position rather than the item; rows read topSearches directly.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            TopSearchViewHolder holder;

            if (convertView == null)
            {
                // New rows are inflated and sized once and cached in a holder; recycled rows reuse
                // that holder.
                convertView = getLayoutInflater().inflate(R.layout.sr_list, parent, false);

                holder = new TopSearchViewHolder();
                holder.mainLayout = convertView.findViewById(R.id.main_linear);
                holder.nameText = convertView.findViewById(R.id.name);
                holder.resultText = convertView.findViewById(R.id.result);

                // Row height is 150 of 1280 reference pixels, 150 px on a 1280-high screen, with a
                // left padding of 130 of 720.
                int height = config.screenHeight * 150 / 1280;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                holder.mainLayout.setLayoutParams(params);
                holder.mainLayout.setPadding(config.screenWidth * 130 / 720, 0, 0, 0);

                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (config.screenWidth * 35 / 720));
                holder.resultText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (config.screenWidth * 30 / 720));

                convertView.setTag(holder);
            }
            else
            {
                holder = (TopSearchViewHolder) convertView.getTag();
            }

            // The row shows the expression after "#" and its count followed by " results".
            holder.nameText.setText("#" + topSearches.get(position).getExpression());
            holder.resultText.setText(topSearches.get(position).getResultCount() + " results");

            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Before searching, lastLoadedCount is set to this tag's result count; if
                        // the count does not parse, the exception is printed and the earlier value
                        // stays.
                        lastLoadedCount = Integer.parseInt(topSearches.get(position).getResultCount());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // Starts a search for this tag's expression, as if it had been typed.
                    performSearch(topSearches.get(position).getExpression());
                }
            });

            return convertView;
        }


        class TopSearchViewHolder
        {
            LinearLayout mainLayout;
            TextView nameText;
            TextView resultText;
        }
    }

    /**
     * Adapter for the results grid: each cell shows a thumbnail, a capitalised name and a photo or
     * text description, and a tap loads the item's details.
     */
    private class ResultAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return results.size();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ResultViewHolder holder;

            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.grid_list_item, parent, false);

                holder = new ResultViewHolder();
                holder.mainFrame = convertView.findViewById(R.id.main_frame);
                holder.mainLayout = convertView.findViewById(R.id.main_linear);
                holder.imageFrame = convertView.findViewById(R.id.image_frame);
                holder.image = convertView.findViewById(R.id.imageView);
                holder.loadingBar = convertView.findViewById(R.id.progressBar4);
                holder.textLayout = convertView.findViewById(R.id.text_linear);
                holder.nameText = convertView.findViewById(R.id.name);
                holder.descText = convertView.findViewById(R.id.desc);
                holder.lockLayout = convertView.findViewById(R.id.lock_linear);
                holder.lockIcon = convertView.findViewById(R.id.lock_icon);
                holder.lockText = convertView.findViewById(R.id.lock_text);

                // Cell width is the screen width divided by 2.1, with height half of that; on 720
                // wide, size is 342 and the cell 342 x 171.
                int size = (int)(config.screenWidth / 2.1);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size/2);
                params.gravity = Gravity.CENTER;

                holder.mainFrame.setLayoutParams(params);

                // The image is a square of size / 2.2; for size 342 it is 155 px, and the spinner
                // below is 342 / 4 = 85 px.
                int imageSize = (int)(size / 2.2);

                params = new LinearLayout.LayoutParams(imageSize, imageSize);
                params.leftMargin = params.rightMargin = (config.screenWidth * 7 / 720);
                params.gravity = Gravity.CENTER_VERTICAL;

                holder.imageFrame.setLayoutParams(params);

                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                holder.textLayout.setLayoutParams(params);

                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(size / 4, size / 4, Gravity.CENTER);
                holder.loadingBar.setLayoutParams(frameParams);

                // The lock icon keeps a 72:94 width-to-height shape; for size 342 the height is 68
                // and the width 68 * 72 / 94 = 52.
                imageSize = size / 5;

                params = new LinearLayout.LayoutParams(imageSize * 72 / 94, imageSize);

                holder.lockIcon.setLayoutParams(params);
                holder.lockText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (config.screenWidth * 20 / 720));

                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (config.screenWidth * 25 / 720));
                holder.descText.setTextSize(TypedValue.COMPLEX_UNIT_PX,  (config.screenWidth * 25 / 720));


                // Set only when the cell is first inflated; a recycled cell keeps these
                // visibilities.
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.lockLayout.setVisibility(View.GONE);


                convertView.setTag(holder);
            }
            else
            {
                holder = (ResultViewHolder) convertView.getTag();
            }

            // Capitalises the first letter and keeps the rest, so "beach" becomes "Beach".
            String name = "" + results.get(position).getName().substring(0, 1).toUpperCase() + results.get(position).getName().substring(1);
            holder.nameText.setText("" + name);

            // Shown for every bind, including recycled cells; each load path below hides it again.
            holder.loadingBar.setVisibility(View.VISIBLE);
            // A final copy of the holder for the Glide listeners to use.
            final ResultViewHolder holderRef = holder;

            // Image URLs ending in "gif" go through the GifDrawable chain. All others go
            // through the Bitmap chain. Both chains hide the row spinner on failure and on
            // success.
            if (results.get(position).getImageUrl().endsWith("gif"))
            {
                Glide.with(getApplicationContext()).
                        load(results.get(position).getImageUrl()).
                        asGif().
                        listener(new RequestListener<String, GifDrawable>()
                {
                    @Override
                    public boolean onException(Exception e, String model, Target<GifDrawable> target, boolean isFirstResource)
                    {
                        holderRef.loadingBar.setVisibility(View.GONE);
                        // Returning false lets Glide carry on and put the result or error into the
                        // target as usual.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, String model, Target<GifDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
                    {
                        holderRef.loadingBar.setVisibility(View.GONE);
                        return false;
                    }
                }).into(holder.image);
            }
            else if (results.get(position).getValue().equals("t2247"))
            {
                // Items whose value equals that fixed string show the bundled drawable of the same
                // name, with no network load.
                holder.loadingBar.setVisibility(View.GONE);
                holder.image.setImageResource(R.drawable.t2247);
            }
            else
            {
                Glide.with(getApplicationContext()).
                        load(results.get(position).getImageUrl()).
                        asBitmap().
                        listener(new RequestListener<String, Bitmap>()
                        {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource)
                            {
                                holderRef.loadingBar.setVisibility(View.GONE);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource)
                            {
                                // Returning false leaves setting the bitmap into the ImageView to
                                // Glide.
                                holderRef.loadingBar.setVisibility(View.GONE);
                                return false;
                            }
                        }).
                        into(holder.image);
            }

            // Description from the extra count and the text flag: extra "3" with text "yes" gives
            // "3 photo + text", extra "0" with "yes" gives "text", and extra "0" otherwise gives
            // "0 photo".
            String suffix = results.get(position).getExtra() + " photo";

            if (results.get(position).getExtra().equals("0"))
            {
                if (results.get(position).getTextCustom().equals("yes"))
                    suffix = "text";
            }
            else
            {
                if (results.get(position).getTextCustom().equals("yes"))
                    suffix += " + " + "text";
            }

            holder.descText.setText("" + suffix);

            // A tap fetches the item's details and opens DetailActivity with them, holding the
            // blocking spinner while the request runs.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showProgress();

                    Map<String, String> params = new HashMap<String, String>();
                    // The key and the path both come from apiStrings[11].
                    params.put(config.apiStrings[11], results.get(position).getValue());
                    // The request uses apiStrings[11] as its path, with the item's value as the
                    // only parameter.
                    String url = ApiHelper.buildUrl(getApplicationContext(), config.apiStrings[11], params);

                    httpClient.get(getApplicationContext(), url, new ApiResponseHandler()
                    {
                        @Override
                        public void onStart()
                        {
                            super.onStart();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                        {
                            super.onSuccess(statusCode, headers, response);

                            // The spinner is dismissed before starting DetailActivity, so it is
                            // not left showing when the user comes back.
                            hideProgress();

                            Intent intent = new Intent(getApplicationContext(), DetailActivity.class);

                            // The whole response goes to DetailActivity as a JSON string under the
                            // "JSON" extra.
                            intent.putExtra("JSON", response.toString());
                            startActivity(intent);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
                        {
                            super.onFailure(statusCode, headers, responseString, throwable);

                            // On failure the user stays on the grid and can tap again.
                            hideProgress();
                            Toast.makeText(SearchActivity.this, "Oops! Please try again!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });

            return convertView;
        }

        class ResultViewHolder
        {
            LinearLayout mainLayout;
            FrameLayout mainFrame;
            FrameLayout imageFrame;
            LinearLayout textLayout;
            ImageView image;
            TextView nameText;
            ProgressBar loadingBar;
            TextView descText;
            LinearLayout lockLayout;
            ImageView lockIcon;
            TextView lockText;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Matches onBackPressed: while results show, home returns to the top searches and
                // consumes the event.
                if (clearButton.getVisibility() == View.VISIBLE)
                {
                    searchInput.setText("");

                    noResultText.setVisibility(View.GONE);
                    topSearchList.setVisibility(View.VISIBLE);
                    resultGrid.setVisibility(View.GONE);
                    clearButton.setVisibility(View.GONE);

                    results.clear();
                    gridAdapter = null;

                    return true;
                }
                else
                    super.onBackPressed();

                // After the back step, the value of the default handler is returned.
                return super.onOptionsItemSelected(item);

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
