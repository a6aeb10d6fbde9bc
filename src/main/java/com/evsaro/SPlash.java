/*
 * Runs a full-screen splash that stores the screen size in the shared AdManager, starts ad
 * loading, decrypts an asset into the config's API strings, and restores or seeds two lock arrays.
 * A timer then fills a progress bar. When the bar reaches 100, or when the Facebook interstitial
 * finishes loading first, openNextScreen either starts LauncherSCreen and finishes, or shows a
 * no-internet dialog whose OK button closes the splash. All later sizing reads config.screenWidth
 * and screenHeight, so the metrics must be stored before any layout code runs.
 */
package com.evsaro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import app.util.CryptoUtil;
import helper.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class SPlash extends AppCompatActivity {

    /**
     * Shared singleton: the screen size, interstitialId, apiStrings and lock arrays written below
     * are kept on this instance, not on the activity.
     */
    AdManager config = AdManager.getInstance();
    ImageView img;
    TextView name,footer;
    Dialog exit;
    ProgressBar progressBar;
    Timer progressTimer;
    /**
     * Percent shown on the bar, from 0 to 100, advanced by one on each timer tick.
     */
    int progressStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Remove notification bar
        setContentView(R.layout.splash);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics displayMetrics=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Sizes below scale from a 720 by 1280 reference layout. A 1080-pixel-wide screen gives a
        // logo of 1080*300/720 = 450 px square; integer division truncates any remainder.
        config.screenHeight =displayMetrics.heightPixels;
        config.screenWidth =displayMetrics.widthPixels;
        config.startCooldown();
        config.loadGoogleInterstitial(getApplicationContext());
        config.loadFbInterstitial(getApplicationContext());

        LinearLayout.LayoutParams parames;
        FrameLayout.LayoutParams frameParams;
        img = (ImageView)findViewById(R.id.logo);
        name = (TextView)findViewById(R.id.name);
        footer = (TextView)findViewById(R.id.levis);
        progressBar = (ProgressBar)findViewById(R.id.customProgress);


        parames = new LinearLayout.LayoutParams(config.screenWidth*300/720, config.screenWidth*300/720);
        parames.bottomMargin = config.screenHeight*15/1280;
        img.setLayoutParams(parames);

        config.interstitialId = getResources().getString(R.string.google_interstitial);

        frameParams = new FrameLayout.LayoutParams(config.screenWidth*650/720, config.screenHeight*20/1280, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        frameParams.bottomMargin = config.screenHeight*25/1280;
        progressBar.setLayoutParams(frameParams);

        // interstitialId still holds the google_interstitial string here and is passed to decrypt.
        // The config's values are one a line. If decrypt throws, apiStrings keeps whatever it held before.
        try {
            config.apiStrings = CryptoUtil.decrypt(config.interstitialId,readAssetFile(getApplicationContext())).split("\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // interstitialId is overwritten with the banner string only after decryption has used the
        // earlier value. Swapping these two steps would hand decrypt the banner string instead.
        config.interstitialId = getResources().getString(R.string.google_banner);



        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth*35/720);
        footer.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth*30/720);

        // Each lock array holds one "0" or "1" string per slot, with 1000 slots when freshly
        // built.
        config.topLocks = new String[1000];
        config.latestLocks = new String[1000];
        // An empty stored value means nothing has been saved yet. Both arrays are seeded so that
        // every seventh slot after the first (indexes 7, 14, 21, ...) is "1", while index 0 and
        // all others are "0", and then both are persisted.
        if(MyApplication.getLockTop().equals("")){
            for(int i=0; i<config.topLocks.length; i++)
            {
                if(i!=0 && i%7==0){
                    config.topLocks[i]="1";
                    config.latestLocks[i]="1";
                } else {
                    config.topLocks[i]="0";
                    config.latestLocks[i]="0";
                }
            }
            // Arrays.toString stores the form "[0, 0, ..., 1, ...]", which the else branch parses
            // back.
            MyApplication.setLockTop(Arrays.toString(config.topLocks));
            MyApplication.setLockLatest(Arrays.toString(config.latestLocks));
        } else {
            // Strips the brackets and the spaces Arrays.toString inserted, then splits on commas:
            // "[0, 1]" becomes "0,1" and then {"0","1"}. The array length follows the stored
            // string, replacing the 1000-slot arrays made above.
            String s = MyApplication.getLockTop();
            s = s.replace("[","").replace("]","");
            s = s.replace(" ","");
            config.topLocks = s.split(",");
            s = MyApplication.getLockLatest();
            s = s.replace("[","").replace("]","");
            s = s.replace(" ","");
            config.latestLocks = s.split(",");
        }

        // Starts a Facebook interstitial load whose success can end the splash before the bar
        // fills.
        loadInterstitialAd(getApplicationContext());

        progressBar.setMax(100);
        progressBar.setProgress(progressStatus);
        progressTimer = new Timer();
        // Ticks every 60 ms after a 60 ms delay. One hundred increments reach 100 at about 6 s,
        // and the following tick, at about 6.06 s, cancels the timer and moves on. TimerTask runs
        // on a background thread, so the UI work is posted with runOnUiThread.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // A splash already left opens nothing, even from a tick queued before
                        // onDestroy cancelled the timer.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        if (progressStatus >= 100) {
                            progressTimer.cancel();
                            openNextScreen();
                        } else {
                            progressStatus = progressStatus + 1;
                            progressBar.setProgress(progressStatus);
                        }
                    }
                });
            }
        }, 60, 60);
    }

    @Override
    protected void onDestroy() {
        // A splash left before the bar is full opens nothing.
        progressTimer.cancel();
        super.onDestroy();
    }

    /**
     * Connectivity is checked only at the moment of leaving. Without a network the splash stays
     * open behind the dialog instead of starting the launcher.
     */
    private void openNextScreen() {
        if(config.isNetworkAvailable(getApplicationContext())){
            startActivity(new Intent(getApplicationContext(), LauncherSCreen.class));
            finish();
        } else {
            showNoInternetDialog();
        }
    }

    /**
     * Errors from the ad SDK, whether reported to onError or thrown during setup, are swallowed. A
     * failed load therefore leaves the progress timer to end the splash.
     */
    public void loadInterstitialAd(final Context mContext) {
        try {

            final InterstitialAd interstitialAd = new InterstitialAd(mContext, getResources().getString(R.string.fb_interstitial));
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                }
                @Override
                public void onAdLoaded(Ad placementId) {
                    try {
                        // On load the timer is stopped so it cannot also call openNextScreen; then
                        // the splash moves on and the ad is shown. This check tests only
                        // isFinishing, unlike the timer's tick.
                        if (!SPlash.this.isFinishing()) {
                            if (progressTimer != null) {
                                progressTimer.cancel();
                            }
                            openNextScreen();
                            interstitialAd.show();
                        }
                    } catch (Exception kk) {
                        kk.printStackTrace();
                    }
                }
                @Override
                public void onAdClicked(Ad ad) {
                }
                @Override
                public void onLoggingImpression(Ad ad) {
                }
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                }
                @Override
                public void onInterstitialDismissed(Ad ad) {
                }
            };
            interstitialAd.setAdListener(interstitialAdListener);
            interstitialAd.loadAd();
        } catch (Exception e) {
        }
    }

    /**
     * Reads files/mxpro from assets with a single read into a buffer sized by available(), and
     * decodes it as UTF-8. On IOException it returns the empty string, which onCreate still passes
     * to decrypt.
     */
    public String readAssetFile(Context context){

        String json = "";
        try {
            InputStream inputStream = context.getAssets().open("files/mxpro");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;

    }

    /**
     * Builds the dialog only on the first call and reuses it afterwards. The show step runs on
     * every call, but only when the activity is not finishing and the dialog is not already
     * visible.
     */
    private void showNoInternetDialog(){
        if (exit == null) {
            exit = new Dialog(this, R.style.Theme_Transparent);
            exit.requestWindowFeature(Window.FEATURE_NO_TITLE);
            exit.setContentView(R.layout.exit);
            // Back dismisses only the dialog and leaves the splash open, with its timer already
            // cancelled on both paths that reach here.
            exit.setCancelable(true);
            TextView title, desc,exit1,exit2,exit3;
            FrameLayout.LayoutParams params;
            LinearLayout.LayoutParams parameters,parames;
            LinearLayout main,buttonLinear;

            main = (LinearLayout) exit.findViewById(R.id.main_linear);
            title = (TextView) exit.findViewById(R.id.title);
            desc = (TextView) exit.findViewById(R.id.desc);
            buttonLinear = (LinearLayout) exit.findViewById(R.id.button_linear);
            exit1 = (TextView) exit.findViewById(R.id.exit);
            exit2 = (TextView) exit.findViewById(R.id.rate);
            exit3 = (TextView) exit.findViewById(R.id.later);

            // Dialog text and margins use the same 720 by 1280 scaling as the splash; for example,
            // a 1080-pixel width gives a title of 1080*45/720 = 67 px.
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth*45/720);
            desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth*35/720);
            exit1.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth*33/720);
            exit2.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth*33/720);
            exit3.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.screenWidth*33/720);

            parames = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, config.screenHeight*100/1280);
            parames.bottomMargin = config.screenHeight*15/1280;
            title.setLayoutParams(parames);

            parameters = new LinearLayout.LayoutParams(config.screenWidth*670/720, LinearLayout.LayoutParams.WRAP_CONTENT);
            parameters.bottomMargin = config.screenHeight*15/1280;
            parameters.topMargin = config.screenHeight*55/1280;
            buttonLinear.setLayoutParams(parameters);

            // exit1 and exit3 share one weight-1 params object, while exit2 gets its own so that
            // its side margins apply to it alone.
            parames = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
            exit1.setLayoutParams(parames);
            exit3.setLayoutParams(parames);
            parames = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT,1);
            int margain = config.screenWidth*20/720;
            parames.leftMargin = margain;
            parames.rightMargin = margain;
            exit2.setLayoutParams(parames);

            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.CENTER);
            margain = config.screenWidth*10/720;
            params.leftMargin = margain;
            params.rightMargin = margain;
            main.setLayoutParams(params);

            desc.setPadding(config.screenWidth*7/720, 0, config.screenWidth*7/720,0);

            title.setText("No Internet Connection");
            desc.setText("It looks like your internet connection is off. Please turn it on and try again");
            exit3.setText("OK");

            // Only the OK button is usable. The other two are INVISIBLE, so they still take their
            // share of the button row.
            exit1.setVisibility(View.INVISIBLE);
            exit2.setVisibility(View.INVISIBLE);

            // OK dismisses the dialog and finishes the splash, so no launcher is started on this
            // path.
            exit3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exit != null) {
                        if (exit.isShowing()) {
                            exit.dismiss();
                        }
                    }
                    finish();
                }
            });
        }
        try {
            if (!SPlash.this.isFinishing()) {
                if (exit != null) {
                    if (!exit.isShowing()) {
                        exit.show();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
