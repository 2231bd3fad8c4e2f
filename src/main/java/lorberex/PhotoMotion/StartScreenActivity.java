package lorberex.PhotoMotion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Entry screen with a banner ad and two image buttons; each button requests an interstitial and
 * opens its screen straight away.
 */
public class StartScreenActivity extends Activity {

    InterstitialAd interstitialAd;
    ImageView myWorkButton,createPictureButton;
    private AdView adView;

    /**
     * Shows the ad only when interstitialAd.isLoaded() returns true. It is reached only from a
     * listener set in a click handler, so interstitialAd is assigned by then.
     */
    private void showInterstitial() {
        // Show the ad if it's ready
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_screen);

        adView = findViewById(R.id.ad_view);
            //Ad Request Builder for create an ad request
        AdRequest adrequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();
          //placing ad request to ad_view
        adView.loadAd(adrequest);

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();

            //add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // The colour is drawn only because FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS was added just
            // above.
            window.setStatusBarColor(Color.BLACK);

        }
        myWorkButton=findViewById(R.id.mywork);
        createPictureButton=findViewById(R.id.createpicture);
        // Each click replaces interstitialAd with a new instance, so showInterstitial always acts
        // on the newest one.
        createPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdRequest adRequest = new AdRequest.Builder()
                       .build();
                // Prepare the Interstitial Ad
                interstitialAd = new InterstitialAd(
                        getApplicationContext());
// Insert the Ad Unit ID
                interstitialAd.setAdUnitId("YOUR_START_SCREEN_AD_UNIT_ID");

                interstitialAd.loadAd(adRequest);
// Prepare an Interstitial Ad Listener
                interstitialAd.setAdListener(new AdListener() {


                    @Override
                    public void onAdLoaded() {
                        // Call showInterstitial() function
                        showInterstitial();
                    }
                });
                // The next screen starts without waiting for the ad request to complete.
                Intent createpictureintent=new Intent(StartScreenActivity.this, JavaActivity.class);
                startActivity(createpictureintent);
            }
        });
        // Same ad steps as the create button, but opens MainActivity.
        myWorkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdRequest adRequest = new AdRequest.Builder()
                       .build();
                // Prepare the Interstitial Ad
                interstitialAd = new InterstitialAd(
                        getApplicationContext());
// Insert the Ad Unit ID
                interstitialAd.setAdUnitId("YOUR_START_SCREEN_AD_UNIT_ID");

                interstitialAd.loadAd(adRequest);
// Prepare an Interstitial Ad Listener
                interstitialAd.setAdListener(new AdListener() {


                    @Override
                    public void onAdLoaded() {
                        // Call showInterstitial() function
                        showInterstitial();
                    }
                });
                Intent Mainintent=new Intent(StartScreenActivity.this, MainActivity.class);
                startActivity(Mainintent);
            }
        });
    }

    @Override
    public void onDestroy() {
        // adView is assigned in onCreate, so this check covers a destroy that happens before that
        // assignment.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }
}
