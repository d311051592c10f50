package com.tappx.sdk.android;

/**
 * Stand-in (see TappxInterstitial): why no ad came.
 */
public enum TappxAdError {
    NO_FILL
}
