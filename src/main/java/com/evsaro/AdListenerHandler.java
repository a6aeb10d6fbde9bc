/*
 * Forwards one Google Mobile Ads banner event, a successful load, to a caller-supplied Handler as
 * a message whose what is 123. The failure, open, close and leave callbacks are empty, so those
 * events produce nothing.
 */
package com.evsaro;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.AdListener;

public class AdListenerHandler extends AdListener {
    private Context context;
    Handler handler;
    public AdListenerHandler(Context context, Handler handler) {
        this.context=context;
        this.handler=handler;
    }
    @Override
    public void onAdLoaded() {

        // Notify the caller that the banner has loaded
        Message message = new Message();
        message.what=123;
        if(handler!=null){
            handler.sendMessage(message);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onAdOpened() {
    }
    @Override
    public void onAdClosed() {
    }

    @Override
    public void onAdLeftApplication() {
    }
}
