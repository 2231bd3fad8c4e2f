// Stand-in for the ad service's listener: no ad is served, so nothing calls it.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
