/*
 * Plays the video whose path arrives in the launching intent, shows a banner ad, and offers
 * buttons that share that file or navigate away. Sharing takes three forms: a general chooser over
 * any app that accepts ACTION_SEND; three buttons that aim the send at one fixed package and open
 * that package's store listing when a later package lookup throws; and one that first checks which
 * activities can take the intent and shows a toast when none can. Going back, that last share
 * button and two navigation buttons each build a fresh interstitial, load it, and show it from
 * onAdLoaded through showInterstitial.
 */
package lorberex.PhotoMotion;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ViewImage extends Activity {
    /**
     * Banner ad loaded in onCreate, resumed in onResume and destroyed in onDestroy.
     */
    private AdView adView;

    /**
     * Replaced by every ad-triggering action, so showInterstitial always checks whichever
     * interstitial was created last.
     */
    InterstitialAd interstitialAd;
    /**
     * Filled from the bitmap extra that AlbumAdapter puts on the intent.
     */
    ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
    ImageView whatsappButton, googleButton, fbButton, instaButton, topNameButton, moreButton;
    ImageView homeButton;
    VideoView videoView;
    /**
     * Taken from the filepath extra; it is both the video source and the file every share button
     * sends.
     */
    String filePath;
    int position;

    /**
     * Called only from onAdLoaded listeners; the isLoaded check keeps show from running on an ad
     * that is not ready.
     */
    private void showInterstitial() {
        // Show the ad if it's ready
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Loading is asynchronous, so super.onBackPressed runs before the ad can be ready; the ad
     * appears, if at all, when onAdLoaded fires later.
     */
    @Override
    public void onBackPressed() {
          /*Ad Request Builder for create an ad request*/
        AdRequest adRequest = new AdRequest.Builder()

                .build();

        // Prepare the Interstitial Ad

        interstitialAd = new InterstitialAd(getApplicationContext());
// Insert the Ad Unit ID
        interstitialAd.setAdUnitId("YOUR_VIEW_IMAGE_AD_UNIT_ID");


        interstitialAd.loadAd(adRequest);
// Prepare an Interstitial Ad Listener
        interstitialAd.setAdListener(new AdListener() {


            @Override
            public void onAdLoaded() {
                // Call showInterstitial() function
                showInterstitial();
            }
        });

        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        adView = findViewById(R.id.ad_view);
           /*Ad Request Builder for create an ad request*/
        AdRequest adrequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();
        /*placing ad request to ad_view*/
        adView.loadAd(adrequest);
        Intent intent = getIntent();
        // getExtras returns null for an intent with no extras, so this activity must be started
        // with extras, as AlbumAdapter does; getInt gives 0 when position is absent.
        position = intent.getExtras().getInt("position");
        bitmaps = intent.getParcelableArrayListExtra("bitmap");
        filePath = getIntent().getExtras().getString("filepath");
        Log.e("---------vediopath", String.valueOf(filePath));
        videoView = findViewById(R.id.full_video_view);
        // Playback starts as soon as the player has prepared the file at this path.
        videoView.setVideoPath(filePath);
        // The controller adds the play, pause and seek overlay shown when the video is tapped.
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.start();
        moreButton = findViewById(R.id.more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uri.fromFile turns the path into a file-scheme URI.
                Uri uri = Uri.fromFile(new File(filePath));
                Intent share = new Intent(Intent.ACTION_SEND);
                // A wildcard type lets the chooser list any app that accepts ACTION_SEND.
                share.setType("*/*");
                Log.w("---uri", "" + uri);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                startActivity(Intent.createChooser(share, "Share Image Tutorial"));
            }
        });
        whatsappButton = findViewById(R.id.whatsup);
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager pacman = getApplicationContext().getPackageManager();
                try {
                    Uri uri = Uri.fromFile(new File(filePath));
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    // setPackage limits the send to that one package, so the chooser lists only
                    // its activities.
                    share.setPackage("com.whatsapp");
                    share.putExtra(Intent.EXTRA_TEXT,
                            "Text");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setType("*/*");
                    // Grants the receiving app read access to the URI in EXTRA_STREAM.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share,
                            "send"));
                    Log.w("---fd----asa---file---dsfsd-----", "" + uri);
                    // This lookup runs after the chooser has already been started; it throws
                    // NameNotFoundException when the package is not installed, which sends control
                    // to the store fallback.
                    pacman.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    // The fallback opens the store listing for the same package through
                    // ACTION_VIEW.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp&hl=en"));
                    // FLAG_ACTIVITY_NEW_TASK is needed because the start goes through the
                    // application context, not an activity.
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(browserIntent);
                }

            }


        });
        // Same send-then-lookup pattern as the button above, aimed at a different fixed package.
        googleButton = findViewById(R.id.google);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager pacman = getApplicationContext().getPackageManager();
                try {
                    Uri uri = Uri.fromFile(new File(filePath));
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setPackage("com.google.android.apps.plus");
                    share.putExtra(Intent.EXTRA_TEXT,
                            "Text");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setType("*/*");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share,
                            "send"));
                    Log.w("---fd----asa---file---dsfsd-----", "" + uri);
                    pacman.getPackageInfo("com.google.android.apps.plus", PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.plus&hl=en"));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(browserIntent);
                }

            }

        });
        // Same send-then-lookup pattern again, with its own package and store listing.
        fbButton = findViewById(R.id.fb);
        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PackageManager pacman = getApplicationContext().getPackageManager();
                try {
                    Uri uri = Uri.fromFile(new File(filePath));
                    Intent share = new Intent();
                    share.setAction(Intent.ACTION_SEND);
                    share.setPackage("com.facebook.katana");
                    share.putExtra(Intent.EXTRA_TEXT,
                            "Text");
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setType("*/*");
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(share,
                            "send"));
                    Log.w("---fd----asa---file---dsfsd-----", "" + uri);
                    pacman.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.facebook.katana&hl=en"));
                    browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(browserIntent);
                }

            }

        });
        // Besides sharing, this button also starts an interstitial load, like the navigation
        // buttons below.
        instaButton = findViewById(R.id.insta);
        instaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AdRequest adRequest = new AdRequest.Builder()

                        .build();

                // Prepare the Interstitial Ad

                interstitialAd = new InterstitialAd(getApplicationContext());
// Insert the Ad Unit ID
                interstitialAd.setAdUnitId("YOUR_VIEW_IMAGE_AD_UNIT_ID");


                interstitialAd.loadAd(adRequest);
// Prepare an Interstitial Ad Listener
                interstitialAd.setAdListener(new AdListener() {


                    @Override
                    public void onAdLoaded() {
                        // Call showInterstitial() function
                        showInterstitial();
                    }
                });
                Intent share = new Intent(Intent.ACTION_SEND);
                // Unlike the other share buttons, this send declares a video type and no chooser
                // is used.
                share.setType("video/*");
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
                share.setPackage("com.instagram.android");
                boolean instagramExists = false;
                PackageManager manager = getPackageManager();

                // Lists the activities that accept this exact intent; setPackage confines the
                // result to the target package and MATCH_DEFAULT_ONLY keeps only those in the
                // default category.
                List<ResolveInfo> list = manager.queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo info : list) {
                    // The first matching activity is pinned with setClassName, so startActivity
                    // goes straight to it without a chooser.
                    if (info.activityInfo.packageName.startsWith("com.instagram.android")) {
                        instagramExists = true;
                        share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        break;
                    }
                }

                // With no match, only a toast is shown; there is no store fallback here, unlike
                // the three package-lookup buttons.
                if (instagramExists) {
                    startActivity(share);
                } else {
                    Toast.makeText(ViewImage.this, "Instagram App is not installed", Toast.LENGTH_LONG).show();
                }
            }
        });
        // Shows an interstitial, then opens MainActivity.
        topNameButton = findViewById(R.id.ivNomeTopo);
        topNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AdRequest adRequest = new AdRequest.Builder()

                        .build();

                // Prepare the Interstitial Ad

                interstitialAd = new InterstitialAd(getApplicationContext());
// Insert the Ad Unit ID
                interstitialAd.setAdUnitId("YOUR_VIEW_IMAGE_AD_UNIT_ID");


                interstitialAd.loadAd(adRequest);
// Prepare an Interstitial Ad Listener
                interstitialAd.setAdListener(new AdListener() {


                    @Override
                    public void onAdLoaded() {
                        // Call showInterstitial() function
                        showInterstitial();
                    }
                });
                // This activity is not finished, so pressing back from MainActivity can return
                // here.
                Intent mainscreenIntent = new Intent(ViewImage.this, MainActivity.class);
                startActivity(mainscreenIntent);
            }
        });
        // Shows an interstitial, then opens StartScreenActivity.
        homeButton = findViewById(R.id.ivHome);
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /*Ad Request Builder for create an ad request*/
                AdRequest adRequest = new AdRequest.Builder()

                        .build();

                // Prepare the Interstitial Ad

                interstitialAd = new InterstitialAd(getApplicationContext());
// Insert the Ad Unit ID
                interstitialAd.setAdUnitId("YOUR_VIEW_IMAGE_AD_UNIT_ID");


                interstitialAd.loadAd(adRequest);
// Prepare an Interstitial Ad Listener
                interstitialAd.setAdListener(new AdListener() {


                    @Override
                    public void onAdLoaded() {
                        // Call showInterstitial() function
                        showInterstitial();
                    }
                });
                // As with the button above, this activity stays on the back stack.
                Intent startScreenIntent = new Intent(ViewImage.this, StartScreenActivity.class);
                startActivity(startScreenIntent);
            }
        });
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            // Releases the banner's resources before the activity is torn down.
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            // Resumes the banner after the activity's own resume has run.
            adView.resume();
        }
    }

}
