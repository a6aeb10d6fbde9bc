/*
 * Shows a paged grid of result items fetched from an API, with a banner ad slot above it and a
 * loading row as the grid footer. onCreateView sizes views from the screen dimensions, requests
 * the first page through loadPage, and adds a scroll listener that requests the next page when the
 * last row comes into view. Every page response goes to PageCallback, which builds the adapter on
 * the first success and appends items after that. GridAdapter shows each item either open or
 * locked according to the shared settings.topLocks array. A locked tap opens VideoScreen, and an
 * OK result unlocks that position; an open tap fetches detail JSON for DetailActivity.
 */
package fragment;

import cz.msebera.android.httpclient.Header;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.model.ResultItem;
import app.util.ApiHelper;
import app.util.ApiResponseHandler;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.java.FooterGridView;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.evsaro.AdManager;
import com.evsaro.DetailActivity;
import com.evsaro.R;
import com.evsaro.VideoScreen;
import com.loopj.android.http.AsyncHttpClient;

import helper.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GridFragment extends Fragment {

    FrameLayout adBar;
    View rootView;
    KProgressHUD progressHud;
    /**
     * Replaced outright by the first successful page, then only appended to; GridAdapter reads it
     * by grid position.
     */
    ArrayList<ResultItem> items = new ArrayList<>();
    AdManager settings = AdManager.getInstance();
    /**
     * A new client is created on each loadPage call, and the scroll and click requests use
     * whichever one loadPage made last, so loadPage must run before either of them.
     */
    AsyncHttpClient httpClient;
    /**
     * One-based page number sent with every page request; only the scroll listener increments it.
     */
    int page = 1;
    FooterGridView gridView;
    GridAdapter adapter;
    /**
     * Position of the locked item whose video screen was launched, read back when result 701
     * arrives.
     */
    int selectedIndex = 0;
    Handler handler;
    ProgressBar progressBar;
    View loadingView;
    /**
     * Total item count when the last scroll-triggered request was sent, so reaching the same
     * bottom again does not request the same page twice.
     */
    int lastItemCount;
    /**
     * Set by a failed page response and cleared by RETRY; showRetry does nothing while it is
     * false.
     */
    boolean pageFailed;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.top_fragment, container, false);
        gridView = rootView.findViewById(R.id.footergridview);
        progressBar = rootView.findViewById(R.id.progressBar5);
        adBar = rootView.findViewById(R.id.adbar);
        progressHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).setCancellable(false).setAnimationSpeed(2).setDimAmount(0.5f);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Integer division truncates; on a 1920-pixel-tall screen the top margin is 1920*12/1280 =
        // 18 and the bottom is 1920*7/1280 = 10.
        params.topMargin = settings.screenHeight * 12 / 1280;
        params.bottomMargin = settings.screenHeight * 7 / 1280;
        gridView.setLayoutParams(params);

        // sizes scaled from a 720x1280 reference screen
        int size = settings.screenHeight * 100 / 1280;
        // On a 1920-pixel-tall screen size is 150, so the first-page spinner is 150 by 150,
        // centred at the top.
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params1.topMargin = settings.screenHeight * 25 / 1280;
        progressBar.setLayoutParams(params1);
        gridView.setVerticalSpacing(settings.screenHeight * 12 / 1280);


        // Handed to showBanner below; only a message whose what is 123 makes the banner container
        // visible, and returning false lets the Handler's own handleMessage run too.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 123) {
                    adBar.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        // Hidden before showBanner is called, so the slot takes no space until the handler
        // receives message 123.
        adBar.setVisibility(View.GONE);

        settings.showBanner(getActivity(), adBar, handler);
        loadPage();
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Worked case: firstVisibleItem 10, visibleItemCount 6, totalItemCount 16 and
                // lastItemCount 0 send one request and set lastItemCount to 16; later scroll
                // events with a total of 16 send nothing until appended items change the total.
                if (firstVisibleItem + visibleItemCount == totalItemCount && lastItemCount != totalItemCount) {//最后一个Item且请求数据已经处理完成
                    lastItemCount = totalItemCount;
                    // The page number advances before the request. A failed page keeps its number,
                    // and its RETRY asks for it again.
                    page += 1;
                    Map<String, String> params = new HashMap<String, String>();
                    // Same two query parameters as loadPage, so a scrolled page and a retried page
                    // build the same kind of URL and differ only by page.
                    params.put(settings.apiStrings[7], settings.apiStrings[9]);
                    params.put(settings.apiStrings[8], page + "");
                    String url = ApiHelper.buildUrl(getActivity(), settings.apiStrings[10], params);
                    // Shows the footer row rather than the centred spinner; PageCallback hides
                    // both, whichever one was shown.
                    loadingView.setVisibility(View.VISIBLE);
                    httpClient.get(getActivity(), url, new PageCallback());

                }
            }

        });

        // Inflated with no parent, so its layout params are set by hand below before it is added
        // as the footer.
        loadingView = LayoutInflater.from(getActivity()).inflate(R.layout.loading, null);
        LinearLayout main_linear = loadingView.findViewById(R.id.main_linear);
        ProgressBar progressBar = loadingView.findViewById(R.id.progressBar);
        TextView title1 = loadingView.findViewById(R.id.title1);

        // sizes scaled from a 720x1280 reference screen
        int w = settings.screenWidth * 703 / 720;
        int h = settings.screenHeight * 100 / 1280;
        LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(w, h);
        params4.gravity = Gravity.CENTER_HORIZONTAL;
        main_linear.setLayoutParams(params4);

        int s = settings.screenHeight * 60 / 1280;
        LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(s, s);
        params5.rightMargin = settings.screenWidth * 15 / 720;
        progressBar.setLayoutParams(params5);
        title1.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth * 25 / 720);

        gridView.addFooterView(loadingView);
        // Stays hidden until a scroll-triggered request shows it.
        loadingView.setVisibility(View.GONE);
        return rootView;
    }

    private void showProgress() {
        // Checking isShowing means repeated taps neither show the HUD twice nor dismiss one that
        // is not open.
        if (progressHud != null && !progressHud.isShowing()) {
            progressHud.show();
        }
    }

    private void hideProgress() {
        if (progressHud != null && progressHud.isShowing()) {
            progressHud.dismiss();
        }
    }

    // A failed page is told, with a RETRY that asks for it again, while this tab is shown.
    private void showRetry() {
        // isAdded keeps a Snackbar from being built after the fragment is detached, and
        // getUserVisibleHint keeps a hidden tab from showing one; a failure that happens while the
        // tab is hidden is shown later by setUserVisibleHint.
        if (pageFailed && isAdded() && getUserVisibleHint()) {
            Snackbar.make(rootView, "Oops! Please try again!", Snackbar.LENGTH_INDEFINITE).setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cleared first, so switching tabs while the retried request is in flight does
                    // not show a second Snackbar.
                    pageFailed = false;
                    // Requests the current page value; after a failed scroll request that value
                    // was already advanced, so the retry asks for the same failed page.
                    loadPage();
                }
            }).show();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView, but pageFailed starts false, so rootView is never read
        // before it exists.
        showRetry();
    }

    private void loadPage() {
        progressBar.setVisibility(View.VISIBLE);
        // A fresh client with a 60-second timeout replaces the previous field value, and later
        // scroll and click requests use this one.
        httpClient = new AsyncHttpClient();
        httpClient.setTimeout(60000);
        Map<String, String> params = new HashMap<String, String>();
        params.put(settings.apiStrings[7], settings.apiStrings[9]);
        params.put(settings.apiStrings[8], page + "");
        String url = ApiHelper.buildUrl(getActivity(), settings.apiStrings[10], params);
        httpClient.get(getActivity(), url, new PageCallback());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 701 is the request code used when a locked item opens VideoScreen, so only that result
        // unlocks anything.
        if (requestCode == 701) {
            if (resultCode == Activity.RESULT_OK) {
                // Marks only the position saved at launch time as open, then persists the array in
                // its Arrays.toString form, for example "[0, 1, 1]".
                settings.topLocks[selectedIndex] = "0";
                MyApplication.setLockTop(Arrays.toString(settings.topLocks));
                // The adapter can still be null if no page has loaded yet, so it is created here
                // rather than notified.
                if (adapter == null) {
                    adapter = new GridAdapter();
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private class PageCallback extends ApiResponseHandler {
        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            super.onSuccess(statusCode, headers, response);
            // Both loading indicators are hidden because either one may have started this request.
            progressBar.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            // A null adapter means this is the first successful page, so its items replace the
            // list and the adapter is attached; later pages are appended and the grid is
            // refreshed.
            if (adapter == null) {
                items = ApiHelper.parseResultItems(response);
                adapter = new GridAdapter();
                gridView.setAdapter(adapter);
            } else {
                items.addAll(ApiHelper.parseResultItems(response));
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            super.onFailure(statusCode, headers, responseString, throwable);
            progressBar.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            // The flag is set before showRetry because showRetry checks it; if this tab is hidden,
            // the Snackbar waits for setUserVisibleHint.
            pageFailed = true;
            showRetry();
        }
    }

    private class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            // Returns the position, not the ResultItem; the grid code here reads items directly by
            // position.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Sizes are computed only when a row is inflated; a recycled row keeps its holder and
            // sizes through setTag and getTag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.grid_list_item, viewGroup, false);
                holder = new ViewHolder();
                holder.mainFrame = view.findViewById(R.id.main_frame);
                holder.mainLayout = view.findViewById(R.id.main_linear);
                holder.imageFrame = view.findViewById(R.id.image_frame);
                holder.imageView = view.findViewById(R.id.imageView);
                holder.imageProgress = view.findViewById(R.id.progressBar4);
                holder.textLayout = view.findViewById(R.id.text_linear);
                holder.nameView = view.findViewById(R.id.name);
                holder.descView = view.findViewById(R.id.desc);
                holder.lockLayout = view.findViewById(R.id.lock_linear);
                holder.lockIcon = view.findViewById(R.id.lock_icon);
                holder.lockText = view.findViewById(R.id.lock_text);

                // sizes scaled from a 720x1280 reference screen
                int w = (int) (settings.screenWidth / 2.1);
                int h = w / 2;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
                params.gravity = Gravity.CENTER;
                holder.mainFrame.setLayoutParams(params);

                int s = (int) (w / 2.2);
                LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(s, s);
                params1.leftMargin = params1.rightMargin = settings.screenWidth * 7 / 720;
                params1.gravity = Gravity.CENTER_VERTICAL;
                holder.imageFrame.setLayoutParams(params1);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                holder.textLayout.setLayoutParams(params2);

                s = w / 4;
                FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(s, s, Gravity.CENTER);
                holder.imageProgress.setLayoutParams(params3);

                s = w / 5;
                int width = s * 72 / 94;
                LinearLayout.LayoutParams params4 = new LinearLayout.LayoutParams(width, s);
                holder.lockIcon.setLayoutParams(params4);
                holder.lockText.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth * 20 / 720);

                holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth * 25 / 720);
                holder.descView.setTextSize(TypedValue.COMPLEX_UNIT_PX, settings.screenWidth * 25 / 720);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }
            // topLocks is indexed by grid position, so it needs at least as many entries as
            // items. "0" shows the text block; any other value shows the lock.
            if (settings.topLocks[position].equalsIgnoreCase("0")) {
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.lockLayout.setVisibility(View.GONE);
            } else {
                holder.textLayout.setVisibility(View.GONE);
                holder.lockLayout.setVisibility(View.VISIBLE);
            }

            // Upper-cases only the first character of the name; a name must hold at least one
            // character, or substring(0, 1) throws StringIndexOutOfBoundsException.
            String title = items.get(position).getName().substring(0, 1).toUpperCase()
                    + items.get(position).getName().substring(1);
            holder.nameView.setText(title + "");

            // Shown again on every bind because a recycled row may carry the hidden spinner of an
            // earlier load; each Glide listener hides it on success or error.
            holder.imageProgress.setVisibility(View.VISIBLE);
            // An image URL ending in "gif" takes the drawable path; all
            // others take the Bitmap path.
            if (items.get(position).getImageUrl().endsWith("gif")) {
                // A final copy of the holder so the anonymous listener can reach this row's
                // spinner.
                final ViewHolder tmp = holder;
                Glide.with(getActivity())
                        .load(items.get(position).getImageUrl())
                        .asGif()
                        .listener(new RequestListener<String, GifDrawable>() {
                            @Override
                            public boolean onException(Exception e, String s, Target<GifDrawable> target, boolean b) {
                                tmp.imageProgress.setVisibility(View.GONE);
                                // Returning false lets Glide carry on with its normal handling
                                // after the spinner is hidden.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable drawable, String s, Target<GifDrawable> target, boolean b, boolean b1) {
                                tmp.imageProgress.setVisibility(View.GONE);
                                return false;
                            }
                        })
                        .into(holder.imageView);
            } else {
                // This one item value shows a bundled drawable straight away, with no network
                // load.
                if (items.get(position).getValue().equals("t2247")) {
                    holder.imageProgress.setVisibility(View.GONE);
                    holder.imageView.setImageResource(R.drawable.t2247);
                } else {

                    final ViewHolder tmp = holder;
                    Glide.with(getActivity())
                            .load(items.get(position).getImageUrl())
                            .asBitmap()
                            .listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, String s, Target<Bitmap> target, boolean b) {
                                    tmp.imageProgress.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap bitmap, String s, Target<Bitmap> target, boolean b, boolean b1) {
                                    tmp.imageProgress.setVisibility(View.GONE);
                                    return false;
                                }
                            })
                            .into(holder.imageView);
                }
            }

            // Worked cases: extra "3" with textCustom "yes" gives "3 photo + text", extra "0" with
            // "yes" gives "text", and extra "0" with any other textCustom stays "0 photo".
            String extra = items.get(position).getExtra() + " photo";
            if (items.get(position).getExtra().equals("0")) {
                if (items.get(position).getTextCustom().equals("yes"))
                    extra = "text";
            } else {
                if (items.get(position).getTextCustom().equals("yes"))
                    extra += " + text";
            }
            holder.descView.setText(extra + "");

            // A new listener is set on every bind, so a recycled row always acts for its current
            // position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only "1" opens the video screen; a value that is neither "0" nor "1" shows
                    // the lock but takes the detail-request path when tapped.
                    if (settings.topLocks[position].equalsIgnoreCase("1")) {
                        // Saved before launching so onActivityResult knows which position to
                        // unlock.
                        selectedIndex = position;
                        Intent intent = new Intent(getActivity(), VideoScreen.class);
                        startActivityForResult(intent, 701);
                    } else {
                        // Checks connectivity first, so offline taps show a toast and send no
                        // request.
                        if (settings.isNetworkAvailable(getActivity())) {
                            showProgress();
                            Map<String, String> params = new HashMap<String, String>();
                            // settings.apiStrings[11] is used both as the parameter key and as the
                            // endpoint passed to buildUrl, with the item value as the parameter.
                            params.put(settings.apiStrings[11], items.get(position).getValue());
                            String url = ApiHelper.buildUrl(getActivity(), settings.apiStrings[11], params);
                            // Uses the client made by the most recent loadPage call, so a tap
                            // before loadPage has run would find httpClient null.
                            httpClient.get(getActivity(), url, new ApiResponseHandler() {
                                @Override
                                public void onStart() {
                                    super.onStart();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    // The blocking HUD is dismissed on both outcomes, so a failure
                                    // never leaves the screen dimmed.
                                    hideProgress();
                                    Intent intent = new Intent(GridFragment.this.getActivity(), DetailActivity.class);
                                    // The whole response is passed as a string extra under "JSON"
                                    // for DetailActivity to parse.
                                    intent.putExtra("JSON", response.toString());
                                    GridFragment.this.startActivity(intent);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                    super.onFailure(statusCode, headers, responseString, throwable);
                                    hideProgress();
                                    Toast.makeText(getActivity(), "Oops! Please try again!", Toast.LENGTH_SHORT).show();
                                }
                            });

                        } else
                            Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_LONG).show();
                    }
                }
            });

            return view;
        }

        /**
         * Holds the row's child views, looked up once when the row is inflated and stored in the
         * row's tag.
         */
        class ViewHolder {
            LinearLayout mainLayout;
            FrameLayout mainFrame;
            FrameLayout imageFrame;
            ImageView imageView;
            LinearLayout textLayout;
            TextView nameView;
            TextView descView;
            ProgressBar imageProgress;
            LinearLayout lockLayout;
            ImageView lockIcon;
            TextView lockText;
        }
    }
}
