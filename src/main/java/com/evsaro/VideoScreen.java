/*
 * Asks the user to watch a rewarded video to unlock an effect and reports the outcome to the
 * launching activity through its result code. The video starts loading in onCreate. Pressing Watch
 * shows it at once if it is ready; otherwise it reissues the request and polls once a second
 * behind a progress overlay. The reward callback returns RESULT_OK and Close returns
 * RESULT_CANCELED. All sizes scale from AdManager's shared screen dimensions.
 */
package com.evsaro;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.kaopiz.kprogresshud.KProgressHUD;

public class VideoScreen extends Activity {

    AdManager adManager=AdManager.getInstance();

    /**
     * Loaded in onCreate and released in onDestroy; the Watch handler and the polling timer both
     * check isLoaded on it.
     */
    RewardedVideoAd rewardedAd;
    CountDownTimer retryTimer;
    int retryCount=0;
    KProgressHUD progressHud;

    private void showProgress(){
        if(progressHud!=null){
            if(!progressHud.isShowing()){
                progressHud.show();
            }
        }
    }
    private void hideProgress(){
        if(progressHud!=null){
            if(progressHud.isShowing()){
                progressHud.dismiss();
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exit);

        rewardedAd= MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.setRewardedVideoAdListener(rewardListener);
        rewardedAd.loadAd(getResources().getString(R.string.google_video),
                new AdRequest.Builder().build());

        // Not cancellable, so back cannot dismiss the overlay while polling. It is hidden only
        // when the video shows or polling gives up.
        progressHud=KProgressHUD.create(VideoScreen.this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Loading...")
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);


        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.main_linear);
        TextView title = (TextView)findViewById(R.id.title);
        TextView desc = (TextView)findViewById(R.id.desc);
        LinearLayout button_linear = (LinearLayout)findViewById(R.id.button_linear);
        TextView exit = (TextView)findViewById(R.id.exit);
        TextView rate = (TextView)findViewById(R.id.rate);
        TextView later = (TextView)findViewById(R.id.later);

        // Text sizes are pixels scaled from a 720-wide design. With screenWidth 1080, 1080*45/720
        // gives 67, because integer division drops the half of 67.5.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, adManager.screenWidth * 45/720);
        desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, adManager.screenWidth * 35/720);
        exit.setTextSize(TypedValue.COMPLEX_UNIT_PX, adManager.screenWidth * 33/720);
        rate.setTextSize(TypedValue.COMPLEX_UNIT_PX, adManager.screenWidth * 33/720);
        later.setTextSize(TypedValue.COMPLEX_UNIT_PX, adManager.screenWidth * 33/720);

        // Multiplying before dividing keeps precision in integer math; screenHeight 1920 gives
        // 1920*100/1280 = 150 px.
        int height=adManager.screenHeight * 100 / 1280;

        LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        titleParams.setMargins(0, 0, 0, adManager.screenHeight*15/1280);
        title.setLayoutParams(titleParams);

        int width=adManager.screenWidth * 670 / 720;
        LinearLayout.LayoutParams button_params=new LinearLayout.LayoutParams(width, height);
        button_params.setMargins(0, 0, 0, adManager.screenHeight*15/1280);
        // Overrides the zero top margin that setMargins just set, leaving 55 px top and 15 px
        // bottom at the 1280 base.
        button_params.topMargin=adManager.screenHeight*55/1280;
        button_linear.setLayoutParams(button_params);

        // One params object serves both exit and later. Exit is hidden, so only later shares the
        // row with rate, each at weight 1.
        LinearLayout.LayoutParams params1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        exit.setLayoutParams(params1);
        later.setLayoutParams(params1);

        LinearLayout.LayoutParams params2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params2.rightMargin=adManager.screenWidth*20/720;
        rate.setLayoutParams(params2);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        params.leftMargin = params.rightMargin=adManager.screenWidth*10/720;
        mainLayout.setLayoutParams(params);

        // The exit button is hidden, so its empty click handler never fires. Rate and later act as
        // Watch and Close.
        exit.setVisibility(View.GONE);

        title.setText("Unlock Effect!");
        desc.setText("Watch video to unlock this Awesome effect.");
        rate.setText("Watch");
        later.setText("Close");


        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        rate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The check comes first so an offline user gets a toast instead of a spinner that
                // would give up after about nine seconds.
                if(adManager.isNetworkAvailable(getApplicationContext())){
                    if(rewardedAd.isLoaded()){
                        rewardedAd.show();
                    }else{
                        showProgress();

                        // Resetting gives each press a full budget. Without it, a press after a
                        // timeout would start at 9 and give up on its first tick.
                        retryCount=0;
                        // A new request replaces a load that failed or a video already shown;
                        // polling then waits on it.
                        rewardedAd.loadAd(getResources().getString(R.string.google_video),
                                new AdRequest.Builder().build());
                        loadRewardedVideo();
                    }
                }else{
                    Toast.makeText(VideoScreen.this, "Please check your internet connection!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        later.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });


    }


    @Override
    protected void onDestroy() {
        // Stops the polling chain so a pending tick cannot call show after this activity is gone.
        cancelRetryTimer();
        rewardedAd.destroy(this);
        super.onDestroy();
    }

    // Polls once per second (up to 8 retries) until the rewarded video is ready, then shows it
    void loadRewardedVideo(){
        // Each tick schedules the next through this method. Cancelling first keeps a second Watch
        // press from starting a parallel chain.
        cancelRetryTimer();
        retryTimer=new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                retryCount++;
                if(rewardedAd.isLoaded()){
                    cancelRetryTimer();
                    try{hideProgress();}catch (Exception e){}
                    rewardedAd.show();
                }else if(retryCount>8){
                    try{hideProgress();}catch (Exception e){}
                    Toast.makeText(VideoScreen.this, "Sorry! No video available. Please try again!", Toast.LENGTH_SHORT).show();
                }else{
                    loadRewardedVideo();
                }
            }
        }.start();
    }

    private void cancelRetryTimer(){
        if(retryTimer!=null){
            retryTimer.cancel();
            retryTimer=null;
        }
    }

    RewardedVideoAdListener rewardListener=new RewardedVideoAdListener() {
        @Override
        public void onRewardedVideoAdLoaded() {

        }

        @Override
        public void onRewardedVideoAdOpened() {

        }

        @Override
        public void onRewarded(RewardItem p0) {
            // Success is signalled by the reward, not by the video closing: RESULT_OK goes back to
            // the caller and the prompt closes.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onRewardedVideoStarted() {

        }

        // Nothing happens here, so closing the video before the reward leaves the prompt open for
        // another try.
        @Override
        public void onRewardedVideoAdClosed() {

        }

        @Override
        public void onRewardedVideoAdLeftApplication() {

        }

        @Override
        public void onRewardedVideoCompleted() {

        }

        // A failed load is not reported here. Polling only sees isLoaded stay false and gives up
        // after its ninth tick.
        @Override
        public void onRewardedVideoAdFailedToLoad(int p0) {

        }
    };
}
