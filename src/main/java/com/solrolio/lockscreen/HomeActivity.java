/*
 * Shows the app's home screen behind a loading overlay while a start interstitial loads, using a
 * ten-second countdown that ticks once a second. The countdown callbacks, interstitialLoaded and
 * interstitialClosed share minTimePassed, startIsLoaded, showAppStart and mCountDownTimer to
 * decide whether to show the ad or fade the overlay. Every path that dismisses the overlay also
 * cancels and nulls the timer. onCreate also stores the screen size in preferences, wires the
 * buttons, sets up the image loader, requests a native ad that nativeLoaded places in a holder,
 * and creates a notification channel. onPause pauses the countdown and onResume resumes it.
 */
package com.solrolio.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.solrolio.lockscreen.customComponents.AppState;
import com.solrolio.lockscreen.customComponents.CountDownTimer;
import com.solrolio.lockscreen.promotion.PromoWall;
import com.wang.avi.AVLoadingIndicatorView;

public class HomeActivity extends Activity implements View.OnClickListener, ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.NativeListenerInterface, ThaliaAdManager.OnInterstitialLoaded {
    RelativeLayout setLockScreenBtn, moreAppsBtn;
    TextView setLockScreenText, moreAppsText;
    public static Typeface typeface;

    ImageLoader imageLoader;
    AVLoadingIndicatorView avi;
    RelativeLayout loadingHolder;
    /**
     * True while the loading overlay is up and a start interstitial may still be shown; whichever
     * path dismisses the overlay or hands it to the ad clears it, and interstitialLoaded checks it
     * before showing an ad that arrives late.
     */
    boolean showAppStart = true;
    /**
     * Created and started in initLoading and set to null once cancelled, so the null checks in
     * onPause, onResume and the dismiss paths skip it from then on.
     */
    CountDownTimer mCountDownTimer;
    /**
     * Set by the first onPause, so onResume only resumes a timer that was paused; the onResume
     * right after onCreate finds it false and leaves the freshly started timer alone.
     */
    boolean resumeCounter = false;

    boolean inFocus = true;

    RelativeLayout NativeHolder;
    /**
     * Current native ad, kept so it can be destroyed when a new one replaces it or when the
     * activity is destroyed.
     */
    UnifiedNativeAd mUnifiedNativeAd = null;

    /**
     * set once the loading screen has been shown for at least three seconds
     */
    boolean minTimePassed = false;

    /*0 - nothing, 1 - was loaded, 2 - was not loaded*/
    int startIsLoaded = 0;

    /**
     * Needs the content view already set, since it looks up loading_holder and avi, and it starts
     * a countdown of 10000 ms that ticks every 1000 ms.
     */
    private void initLoading() {
        showAppStart = true;

        loadingHolder = (RelativeLayout) findViewById(R.id.loading_holder);
        avi = (AVLoadingIndicatorView) findViewById(R.id.avi);

        mCountDownTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Log.v("TIMER_TEST", "onTick: " + millisUntilFinished);

                // Example: with 7000 ms left, elapsed is 10000 - 7000 = 3000, the first tick at
                // which the minimum time counts as passed.
                long elapsed = 10_000 - millisUntilFinished;

                // Ticks before three seconds do nothing, and an interstitial result that arrived
                // earlier waits in startIsLoaded to be acted on here.
                if (elapsed >= 3000) {
                    minTimePassed = true;

                    // A value of 1 means the ad reported loaded before the minimum time passed, so
                    // the start interstitial is tried now.
                    if (startIsLoaded == 1) {
                        avi.hide();
                        showAppStart = false;

                        // When showStartInterstitial returns true, the overlay and timer are left
                        // for interstitialClosed to remove; only a false result fades the overlay
                        // here.
                        if (!(ThaliaAdManager.getInstance().showStartInterstitial(HomeActivity.this))) {
                            // Fades alpha to 0 over 500 ms and then sets GONE, so the hidden
                            // overlay stops taking touches and layout space.
                            loadingHolder.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    loadingHolder.setVisibility(View.GONE);
                                }
                            });

                            // Cancelling and nulling stops later ticks from running this branch
                            // again and makes the later null checks skip the timer.
                            if (mCountDownTimer != null) {
                                mCountDownTimer.cancel();
                                mCountDownTimer = null;
                            }
                        }

                    } else if (startIsLoaded == 2) {
                        // A value of 2 means the ad failed before three seconds, so the overlay is
                        // dismissed without trying to show anything.
                        Log.v("TIMER_TEST", "onTick: not loaded > 3 sec");
                        loadingHolder.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                loadingHolder.setVisibility(View.GONE);
                            }
                        });

                        if (mCountDownTimer != null) {
                            mCountDownTimer.cancel();
                            mCountDownTimer = null;
                        }
                    }
                }
            }

            // Runs when the full ten seconds pass without a dismiss path cancelling the timer, for
            // example when no interstitialLoaded result ever came; it tries the start ad whatever
            // startIsLoaded holds and fades only if that call returns false.
            @Override
            public void onFinish() {
                Log.v("TIMER_TEST", "counter finished");

                avi.hide();
                showAppStart = false;

                if (!(ThaliaAdManager.getInstance().showStartInterstitial(HomeActivity.this))) {
                    loadingHolder.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            loadingHolder.setVisibility(View.GONE);
                        }
                    });

                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                        mCountDownTimer = null;
                    }
                }
            }
        };


        // Started only after the anonymous timer is assigned, because onTick and onFinish read
        // mCountDownTimer to cancel it.
        mCountDownTimer.start();
    }

    /**
     * Order matters: NativeHolder is looked up before loadNativeAd so nativeLoaded can place the
     * ad, and initialize and initLoading both need the content view set first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        //saving screen height in shared pref.
        DisplayMetrics realMetrics = new DisplayMetrics();
        // getMetrics gives the usable display size; on API 17 and later getRealMetrics overwrites
        // it with the full physical size including system bars, and that height is what gets
        // stored.
        getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
        int screenHeight = realMetrics.heightPixels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
            screenHeight = realMetrics.heightPixels;
            SharedPreferences prefs = this.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE);
            prefs.edit().putInt("SCREEN_HEIGHT", screenHeight).apply();
        } else {
            SharedPreferences prefs = this.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE);
            prefs.edit().putInt("SCREEN_HEIGHT", screenHeight).apply();
        }
        // The width comes from whichever metrics call ran last, so it is the real width on API 17
        // and later and the usable width before that.
        getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putInt("SCREEN_WIDTH", realMetrics.widthPixels).apply();

        NativeHolder = findViewById(R.id.home_native_ad_holder);

        initImageLoader();
        initialize();

        // Sets the ad manager's test device and logging, hands it this activity, then requests a
        // native ad that this activity receives as NativeListenerInterface.
        ThaliaAdManager.getInstance().setTestDevice("YOUR_TEST_DEVICE_ID");
        ThaliaAdManager.getInstance().setContext(this, this, this);
        ThaliaAdManager.getInstance().setLogOnOf(true);
        ThaliaAdManager.getInstance().loadNativeAd(this);

        initLoading();

        // Notification channels are required from Android O on; this one uses the package name as
        // its ID and low importance, so notifications posted to it make no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = getPackageName();
            final String channelName = getString(R.string.app_name);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Wires the two buttons and the privacy-policy link, and loads the typeface into a static
     * field that other classes can read.
     */
    void initialize() {
        typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_name));

        setLockScreenBtn = (RelativeLayout) findViewById(R.id.set_lockscreen_btn);
        setLockScreenBtn.setOnClickListener(this);

        moreAppsBtn = (RelativeLayout) findViewById(R.id.more_apps_btn);
        moreAppsBtn.setOnClickListener(this);

        setLockScreenText = (TextView) findViewById(R.id.set_lockscreen_text);
        setLockScreenText.setTypeface(typeface);

        moreAppsText = (TextView) findViewById(R.id.more_apps_text);
        moreAppsText.setTypeface(typeface);

        // has_more_apps is parsed as an integer, so a non-numeric value throws; 0 hides the
        // button, any other value shows it, and onClick acts only on 1 or 2.
        if (Integer.parseInt(getString(R.string.has_more_apps)) == 0) {
            moreAppsBtn.setVisibility(View.GONE);
        } else {
            moreAppsBtn.setVisibility(View.VISIBLE);
        }

        TextView privacyPolicy = (TextView) findViewById(R.id.privacy_policy_text);
        privacyPolicy.setTypeface(typeface);
        privacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, PrivacyPolicyActivity.class));
            }
        });
    }

    /**
     * Sets up the global ImageLoader singleton with disc caching, exact stretched scaling, 32-bit
     * ARGB bitmaps and a weak-reference memory cache whose images the garbage collector can
     * reclaim.
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(imageLoaderConfiguration);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_lockscreen_btn: {
                startActivity(new Intent(this, MainActivity.class));
            }
            break;

            // A value of 1 opens the in-app promotion wall and 2 opens the link_to_channel URI in
            // whatever app handles ACTION_VIEW; a visible button with any other value does
            // nothing.
            case R.id.more_apps_btn: {
                if (Integer.parseInt(getString(R.string.has_more_apps)) == 1) {
                    startActivity(new Intent(this, PromoWall.class));
                } else if (Integer.parseInt(getString(R.string.has_more_apps)) == 2) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.link_to_channel)));
                    startActivity(intent);
                }
            }
            break;
        }
    }

    /**
     * The system calls this when the user leaves on their own, for example with Home, but not on
     * back; it marks the shared AppState as not visible.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppState.getInstance().SetVisible(false);
    }

    /**
     * Tries the exit interstitial first and finishes here only if that call returns false;
     * otherwise interstitialClosed finishes the activity when the Exit ad closes.
     */
    @Override
    public void onBackPressed() {
        if (!(ThaliaAdManager.getInstance().showExitInterstitial(getResources().getInteger(R.integer.Exit), this))) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("TAG", "On Resume");
        Log.e("TAG", "resumeCounter: " + resumeCounter);
        Log.e("TAG", "showAppStart: " + showAppStart);

        inFocus = true;

        // Resumes the countdown only if it still exists and onPause has paused it.
        if (mCountDownTimer != null) {
            if (resumeCounter) {
                mCountDownTimer.resume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        inFocus = false;

        Log.e("TAG", "On Pause");

        // Pausing keeps the loading countdown from running out while the activity is not in the
        // foreground.
        if (mCountDownTimer != null) {
            mCountDownTimer.pause();
            resumeCounter = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the native ad, then tears down the ad manager singleton, whose exceptions are
        // caught so destruction completes.
        if (mUnifiedNativeAd != null) {
            mUnifiedNativeAd.destroy();
        }

        try {
            ThaliaAdManager.getInstance().destroyInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A closing Exit ad finishes the activity; any other type counts as the start ad, so the
     * overlay is hidden at once without the fade and the timer is stopped.
     */
    @Override
    public void interstitialClosed(int adType) {
        if (adType == getResources().getInteger(R.integer.Exit)) {
            finish();
        } else {
            avi.hide();
            showAppStart = false;
            loadingHolder.setVisibility(View.GONE);

            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }
        }
    }

    @Override
    public void nativeLoaded(UnifiedNativeAd ad) {
        // The previous ad is destroyed before the new one replaces it, so only one native ad is
        // held at a time.
        if (mUnifiedNativeAd != null) {
            mUnifiedNativeAd.destroy();
        }
        // Inflated with no parent and attached to NativeHolder only after population succeeds, so
        // an exception during population leaves the holder unchanged.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.native_ad_app_install, null);

        mUnifiedNativeAd = ad;

        Log.e("Native", "ID: " + mUnifiedNativeAd.toString());
        try {
            populateUnifiedNativeAdView(ad, adView);
            if (NativeHolder != null) {
                NativeHolder.removeAllViews();
                NativeHolder.addView(adView);
                NativeHolder.setVisibility(View.VISIBLE);
                Log.e("NATIVE", "ADDED!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the MediaView when the ad has video and otherwise the ImageView with the first image,
     * hiding whichever is unused, then binds the headline, body and call-to-action text.
     */
    private void populateUnifiedNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        VideoController vc = nativeAd.getVideoController();

        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        });

        MediaView mediaView = (MediaView) adView.findViewById(R.id.mediaView);
        ImageView imageView = (ImageView) adView.findViewById(R.id.imgMainImage);
        if (vc.hasVideoContent()) {
            adView.setMediaView(mediaView);
            imageView.setVisibility(View.GONE);
        } else {
            adView.setImageView(imageView);
            mediaView.setVisibility(View.GONE);

            try {
                // An empty image list throws here, and the catch leaves the image view blank
                // instead of failing the whole ad.
                NativeAd.Image image = nativeAd.getImages().get(0);
                imageView.setImageDrawable(image.getDrawable());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Registering these views tells the ad view which views hold the ad's assets; the casts
        // below require txtTittle and txtBody to be TextViews and btnCTA a Button.
        adView.setHeadlineView(adView.findViewById(R.id.txtTittle));
        adView.setBodyView(adView.findViewById(R.id.txtBody));
        adView.setCallToActionView(adView.findViewById(R.id.btnCTA));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        /**
         * This method tells the Google Mobile Ads SDK that you have finished populating your
         * native ad view with this native ad. The SDK will populate the adView's MediaView
         * if we used the <com.google.android.gms.ads.formats.MediaView/> and not ImageView
         */
        adView.setNativeAd(nativeAd);
    }

    /**
     * Before the three-second minimum the result is only recorded in startIsLoaded for onTick to
     * use; after it, the result is acted on at once.
     */
    @Override
    public void interstitialLoaded(boolean loaded) {
        Log.v("TIMER_TEST", "interstitialLoaded " + loaded);

        if (minTimePassed) {
            // An ad is shown only if it loaded and the overlay is still up; a failure, or an ad
            // arriving after onFinish already cleared showAppStart, fades the overlay and stops
            // the timer instead.
            if (loaded && showAppStart) {
                Log.v("TIMER_TEST", "interstitialLoaded 3sec show ad");

                ThaliaAdManager.getInstance().showStartInterstitial(this);
            } else {
                Log.v("TIMER_TEST", "interstitialLoaded 3sec don't show ad");
                showAppStart = false;
                loadingHolder.animate().alpha(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        loadingHolder.setVisibility(View.GONE);
                    }
                });

                if (mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer = null;
                }
            }
        } else {
            Log.v("TIMER_TEST", "interstitialLoaded < 3sec");
            if (loaded) {
                startIsLoaded = 1;
            } else {
                startIsLoaded = 2;
            }
        }
    }
}
