/*
 * Acts as a hub screen: one button each opens the background, lock-type, pin-image and
 * date/time-format screens. The done button and the header back arrow both go through
 * onBackPressed, which may show an interstitial ad before finishing. Views and click listeners are
 * wired once in initialize, and the banner is attached only after an ad loads. Resume and
 * leave-hint update the shared app visibility flag.
 */
package com.solrolio.lockscreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.solrolio.lockscreen.customComponents.AppState;
import com.solrolio.lockscreen.helpers.BitmapPool;

public class CustomizeActivity extends Activity implements View.OnClickListener, ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.BannerListenerInterface {

    RelativeLayout setBgBtn;
    RelativeLayout customizeDoneBtn;
    RelativeLayout setLockTypeBtn;
    RelativeLayout setPinImagesBtn;
    RelativeLayout setLockScreenDetails;


    TextView setBgText;
    TextView customizeDoneText;
    TextView setLockTypeText;
    TextView setPinImagesText;
    TextView setLockScreenDetailsText;

    Typeface typeface;
    AdView Banner;
    RelativeLayout BannerHolder;
    View headerLayout;
    ImageView headerBackBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);
        Log.v("PERMISSION_TEST", "customize onCreate");
        // Has to run after setContentView, because every findViewById in it needs the inflated
        // layout.
        initialize();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Clears the visibility flag when the user leaves the app. onResume sets it again.
        AppState.getInstance().SetVisible(false);
    }
    @Override
    protected void onPause() {
        if(Banner!=null) {
            Banner.pause();
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        if(Banner!=null) {
            Banner.destroy();
        }
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(Banner!=null) {
            Banner.resume();
        }
        AppState.getInstance().SetVisible(true);
        // Re-initialised on every resume, as in the other screens.
        BitmapPool.getInstance().init(this);
    }

    @Override
    public void onBackPressed() {
        // When no interstitial is shown, the screen finishes now. Otherwise interstitialClosed
        // finishes it after the ad closes with the Back code.
        if(!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back),this))  {
            finish();
        }
    }
    @Override
    public void interstitialClosed(int requestCode) {
        // Only the Back request code finishes the activity.
        if(requestCode==getResources().getInteger(R.integer.Back)){
            finish();
        }
    }
    @Override
    public void bannerLoaded(boolean gotAd) {
        if (gotAd) {
            if(BannerHolder!=null&&Banner!=null ){
                // Removing old children first keeps repeated ad loads from adding the banner
                // twice.
                BannerHolder.removeAllViews();
                BannerHolder.addView(Banner);
                BannerHolder.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Loads the font, creates the banner, wires the header back arrow, and gives all five buttons
     * this activity as click listener and their labels the custom font.
     */
    void initialize() {

        typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_name));
        BannerHolder=(RelativeLayout) findViewById(R.id.BannerHolder);
        // The banner is created now but attached in bannerLoaded only after an ad arrives. The
        // lifecycle methods null-check it.
        Banner= ThaliaAdManager.getInstance().createBanner(this,this);
        headerLayout = findViewById(R.id.header_layout);
        headerBackBtn = (ImageView) headerLayout.findViewById(R.id.header_back_btn);
        headerBackBtn.setOnClickListener(this);


        setBgBtn = (RelativeLayout) findViewById(R.id.set_bg_btn);
        customizeDoneBtn = (RelativeLayout) findViewById(R.id.customize_done_btn);
        setLockTypeBtn = (RelativeLayout) findViewById(R.id.set_lock_type_btn);
        setPinImagesBtn = (RelativeLayout) findViewById(R.id.set_pin_image_btn);
        setLockScreenDetails = (RelativeLayout) findViewById(R.id.set_lock_screen_details_btn);

        setBgBtn.setOnClickListener(this);
        customizeDoneBtn.setOnClickListener(this);
        setLockTypeBtn.setOnClickListener(this);
        setPinImagesBtn.setOnClickListener(this);
        setLockScreenDetails.setOnClickListener(this);

        setBgText = (TextView) findViewById(R.id.set_bg_text);
        customizeDoneText = (TextView) findViewById(R.id.customize_done_text);
        setLockTypeText = (TextView) findViewById(R.id.set_lock_type_text);
        setPinImagesText = (TextView) findViewById(R.id.set_pin_image_text);
        setLockScreenDetailsText = (TextView) findViewById(R.id.set_lock_screen_details_text);

        setBgText.setTypeface(typeface);
        customizeDoneText.setTypeface(typeface);
        setLockTypeText.setTypeface(typeface);
        setPinImagesText.setTypeface(typeface);
        setLockScreenDetailsText.setTypeface(typeface);

    }

    @Override
    public void onClick(View view) {
        // Each settings button starts its screen on top of this one, so finishing it returns here.
        // The done button and the header back arrow share the back path.
        switch (view.getId()) {
            case R.id.header_back_btn:
                onBackPressed();
                break;
            case R.id.set_bg_btn:
                startActivity(new Intent(this, BackgroundActivity.class));
                break;
            case R.id.set_lock_type_btn:
                startActivity(new Intent(this, LockTypeSetActivity.class));
                break;
            case R.id.set_pin_image_btn:
                startActivity(new Intent(this, PinImagesActivity.class));
                break;
            case R.id.set_lock_screen_details_btn:
                startActivity(new Intent(this, DateTimeFormatActivity.class));
                break;
            case R.id.customize_done_btn:
                onBackPressed();
                break;
        }
    }
}
