/*
 * Wraps Google Mobile Ads for one activity. init builds the single instance, which starts the SDK,
 * requests an interstitial and, through a listener, requests a new one each time a shown ad is
 * closed, so showInterstitial has a loaded ad again later. getInstance returns null until init has
 * run, and a second init replaces the instance and repeats SDK setup. The banner methods forward
 * pause, resume, destroy and load to bannerView only when it is non-null.
 */
package lorberex.PhotoMotion.engine;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdManager {
    private static AdManager instance;
	/**
	 * The app and unit IDs are static and read in the constructor, so they must be assigned before
	 * init to take effect.
	 */
	public static String appId = "YOUR_ADMOB_APP_ID";
	public static String interstitialUnitId = "YOUR_AD_UNIT_ID_1";
	public static String nativeUnitId = "YOUR_AD_UNIT_ID_2";
	public static String bannerUnitId = "YOUR_AD_UNIT_ID_3";
    private Activity activity;
    private AdView bannerView;
    private InterstitialAd interstitialAd;
    /**
     * One builder is shared, and each load builds a fresh request from it.
     */
    private AdRequest.Builder requestBuilder = new AdRequest.Builder();

    private AdManager(Activity activity) {
        this.activity = activity;
        MobileAds.initialize(this.activity, appId);
        this.interstitialAd = new InterstitialAd(this.activity);
        this.interstitialAd.setAdUnitId(interstitialUnitId);
        this.interstitialAd.loadAd(this.requestBuilder.build());
        // Loading again on close is what keeps an ad ready, because a shown interstitial is not
        // loaded any more.
        this.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                AdManager.this.loadInterstitial();
            }
        });
        loadBanner();
    }

    static public void init(Activity activity) {
        AdManager.instance = new AdManager(activity);
    }

    static public AdManager getInstance() {
        return instance;
    }

    private void loadBanner() {
        if (bannerView != null) {
            bannerView.loadAd(requestBuilder.build());
        }
    }

    public void loadInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.loadAd(requestBuilder.build());
        }
    }

    public void pauseBanner(Context context) {
        if (this.bannerView != null) {
            this.bannerView.pause();
        }
    }

    /**
     * Does nothing when no ad has finished loading yet.
     */
    public void showInterstitial() {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    public void resumeBanner(Context context) {
        if (this.bannerView != null) {
            this.bannerView.resume();
        }
    }

    public void destroyBanner(Context context) {
        if (this.bannerView != null) {
            this.bannerView.destroy();
        }
    }
}
