package com.tappx.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Tappx ad SDK, which is not served here: it never has an ad, so a load always
 * fails with NO_FILL and show does nothing.
 */
public class TappxInterstitial {
    private TappxInterstitialListener listener;

    public TappxInterstitial(Context context, String key) {
    }

    /**
     * The failure is reported inside this call, while Tappx reports a load's outcome later, once
     * its request ends.
     */
    public void loadAd() {
        if (listener != null) {
            listener.onInterstitialLoadFailed(this, TappxAdError.NO_FILL);
        }
    }

    public boolean isReady() {
        return false;
    }

    public void show() {
    }

    public void setListener(TappxInterstitialListener listener) {
        this.listener = listener;
    }

    public void setAutoShowWhenReady(boolean autoShow) {
    }

    public void destroy() {
        listener = null;
    }
}
