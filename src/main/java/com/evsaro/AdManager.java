/*
 * Keeps ad state in one shared instance: a bottom-anchored banner, Google and Facebook
 * interstitials, and screen dimensions that screens use as a scaling base. An interstitial attempt
 * passes a cooldown gate and coin flips, and every real attempt immediately requests the next ad.
 * A show method displays nothing until its load method has run, because it only shows an instance
 * that is already loaded.
 */
package com.evsaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Random;

public class AdManager {

	public String appName="Piczy";
	public String[] apiStrings;
	public String[] topLocks;
	public String[] latestLocks;
	public String bannerId;
	public String interstitialId;

	public Bitmap bitmap;

	/**
	 * At these defaults the layouts in VideoScreen come out at their design sizes, since those
	 * sizes are fractions of 720 and 1280.
	 */
	public int screenWidth=720;
	public int screenHeight=1280;
	public int defaultWidth=400;
	public int defaultHeight=400;

	public ArrayList<String> items = new ArrayList<String>();
	public int count=0;
	public int textSize=18;

	public static AdManager instance;
	/**
	 * Created on the first call and returned unchanged afterwards, so every caller shares one
	 * cooldown flag and the same loaded ads.
	 */
	public static AdManager getInstance(){
		if(instance==null){
			instance=new AdManager();

		}
		return instance;
	}

	/**
	 * Each call adds another AdView to the container, so calling twice puts two banners at the
	 * same spot.
	 */
	public void showBanner(Context context, FrameLayout container, final Handler setHandler){
		AdView adView = new AdView(context);
		adView.setAdUnitId(context.getResources().getString(R.string.google_banner));

		adView.setAdSize(AdSize.SMART_BANNER);

		adView.setAdListener(new AdListenerHandler(context, setHandler));

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.CENTER);
		container.addView(adView, params);

		AdRequest adRequest = new AdRequest.Builder().build();

		adView.loadAd(adRequest);
	}


	InterstitialAd fbInterstitial;

	// Interstitials may only be shown again 20 seconds after the last attempt
	boolean canShowAd=true;
	CountDownTimer cooldownTimer=null;
	/**
	 * A second call cancels the running timer first, so the 20-second window restarts from the
	 * latest call.
	 */
	public void startCooldown(){
		try{
			if(cooldownTimer!=null){
				cooldownTimer.cancel();
				cooldownTimer=null;
			}
		}catch(Exception e){}

		canShowAd=false;
		cooldownTimer=new CountDownTimer(20000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {

			}
			@Override
			public void onFinish() {
				canShowAd=true;
			}
		}.start();
	}

	/**
	 * With googleFirst false each network is picked half the time and then passes its own coin
	 * flip, so a call tries Google with chance 1/4, Facebook 1/4 and nothing 1/2. With true,
	 * Google is tried with chance 1/2.
	 */
	public void showInterstitial(Context context, boolean googleFirst){
		if(canShowAd){
			if(googleFirst){
				showGoogleInterstitial(context);
			}else{
				Random r=new Random();
				if(r.nextInt(2)==1){
					showGoogleInterstitial(context);
				}else{
					showFbInterstitial(context);
				}
			}
		}
	}

	public void loadFbInterstitial(Context context){
		try{
			fbInterstitial = new InterstitialAd(context, context.getResources().getString(R.string.fb_interstitial));
			fbInterstitial.loadAd();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	void showFbInterstitial(Context context){
		Random r=new Random();
		if(r.nextInt(2)==1){
			// The cooldown starts even when no ad is loaded, so an empty attempt still blocks
			// showing for 20 seconds.
			startCooldown();
			try{
				if(fbInterstitial!=null){
					if(fbInterstitial.isAdLoaded()){
						fbInterstitial.show();
					}
				}
			}catch(Exception e5){}
			loadFbInterstitial(context);
		}
	}


	com.google.android.gms.ads.InterstitialAd interstitial=null;
	public void showGoogleInterstitial(Context context){
		Random r=new Random();
		if(r.nextInt(2)==1){
			startCooldown();
			try{
				if(interstitial!=null){
					if(interstitial.isLoaded()){
						interstitial.show();
					}
				}
			}catch(Exception e5){
				e5.printStackTrace();
			}
			loadGoogleInterstitial(context);
		}
	}

	public void loadGoogleInterstitial(Context context){
		interstitial = new com.google.android.gms.ads.InterstitialAd(context);
		interstitial.setAdUnitId(context.getResources().getString(R.string.google_interstitial));
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest);

	}


	public boolean isNetworkAvailable(Context c)
	{
		// A null context gives false before getSystemService is reached.
		if(c==null){
			return false;
		}
		ConnectivityManager cm =
				(ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Returns true if mobile data or Wi-Fi is connected.
		return (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED)
				|| (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED);
	}

	/**
	 * Picks each character uniformly from 36 digits and uppercase letters. A len of 0 gives an
	 * empty string, and a negative len throws from the StringBuilder constructor.
	 */
	public String randomString( int len ){
		String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		Random rnd = new Random();

		StringBuilder sb = new StringBuilder( len );
		for( int i = 0; i < len; i++ )
			sb.append( AB.charAt( rnd.nextInt(AB.length()) ) );
		return sb.toString();
	}

}
