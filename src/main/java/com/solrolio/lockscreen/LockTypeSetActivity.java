/*
 * Lets the user pick a lock type from a two-column grid and saves the pick when the done button is
 * pressed. Until then the choice lives in selectedLockType and the adapter highlights it. Done
 * writes it to preferences named after the package, refreshes BitmapPool and goes back. Going back
 * may first show a Back interstitial, and interstitialClosed finishes the activity when it closes.
 * A banner from the ad manager goes into BannerHolder when bannerLoaded reports success, and its
 * pause, resume and destroy follow the activity lifecycle.
 */
package com.solrolio.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.solrolio.lockscreen.adapters.LtItemAdapter;
import com.solrolio.lockscreen.customComponents.AppState;
import com.solrolio.lockscreen.helpers.BitmapPool;

public class LockTypeSetActivity extends Activity implements View.OnClickListener, LtItemAdapter.LtItemViewClickListener, ThaliaAdManager.BannerListenerInterface, ThaliaAdManager.OnInterstitialClosed {
    ImageView headerBackBtn;
    View headerLayout;
    RelativeLayout bgDoneBtn, BannerHolder;
    TextView bgDoneText;
    /**
     * Static, so it outlives the instance and is reassigned by every initialize call.
     */
    static SharedPreferences spf;
    SharedPreferences.Editor spfEdit;
    Typeface typeface;
    RecyclerView bgRecyclerView;
    GridLayoutManager gridLayoutManager;
    LtItemAdapter mLtItemAdapter;
    /**
     * Current choice, read from preferences with 0 as the default and changed by grid clicks; it
     * is saved only when done is pressed.
     */
    int selectedLockType;

    AdView Banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_type_set);
        initialize();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppState.getInstance().SetVisible(false);
    }

    @Override
    protected void onPause() {
        if (Banner != null) Banner.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (Banner != null) Banner.destroy();
        super.onDestroy();
    }

    /**
     * Marks the app visible again on every resume, undoing what onUserLeaveHint sets.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Banner != null) Banner.resume();

        AppState.getInstance().SetVisible(true);
    }

    /**
     * If the Back interstitial is not shown the activity finishes now; otherwise
     * interstitialClosed finishes it when the Back ad closes.
     */
    @Override
    public void onBackPressed() {
        if (!(ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), LockTypeSetActivity.this))) {
            finish();
        }
    }

    @Override
    public void interstitialClosed(int adType) {
        if (adType == getResources().getInteger(R.integer.Back)) {
            finish();
        }
    }

    /**
     * The banner is added only after it has loaded and both views exist; removeAllViews keeps a
     * repeated load from adding the same view a second time.
     */
    @Override
    public void bannerLoaded(boolean loaded) {
        if (loaded && BannerHolder != null && Banner != null) {
            BannerHolder.removeAllViews();
            BannerHolder.addView(Banner);
            BannerHolder.setVisibility(View.VISIBLE);
        }
    }

    void initialize() {
        spf = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        spfEdit = spf.edit();
        typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_name));

        BannerHolder = findViewById(R.id.BannerHolder);
        Banner = ThaliaAdManager.getInstance().createBanner(this, this);


        headerLayout = findViewById(R.id.header_layout);
        headerBackBtn = headerLayout.findViewById(R.id.header_back_btn);
        headerBackBtn.setOnClickListener(this);

        selectedLockType = spf.getInt(getString(R.string.LOCK_TYPE_PREF_KEY), 0);

        bgRecyclerView = findViewById(R.id.bg_recycler_view);
        mLtItemAdapter = new LtItemAdapter(this, this, selectedLockType);
        gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);

        // Any view type other than 0 takes one of the two columns, so those items sit two per row.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = mLtItemAdapter.getItemViewType(position);

                // view type 0 spans the full row
                if (viewType == 0) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });

        bgRecyclerView.setAdapter(mLtItemAdapter);
        bgRecyclerView.setHasFixedSize(true);
        bgRecyclerView.setLayoutManager(gridLayoutManager);
        bgRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Scrolls to the adapter position whose index equals the stored lock type value.
        bgRecyclerView.scrollToPosition(selectedLockType);

        bgDoneBtn = findViewById(R.id.bg_done_btn);
        bgDoneBtn.setOnClickListener(this);

        bgDoneText = findViewById(R.id.bg_done_text);
        bgDoneText.setTypeface(typeface);
    }

    /**
     * Only changes the highlighted choice; nothing is saved, so leaving with back discards it.
     */
    @Override
    public void listViewClickListener(View view, int lockType) {
        mLtItemAdapter.setSelectedLockType(lockType);
        selectedLockType = lockType;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back_btn: {
                onBackPressed();
            }
            break;

            case R.id.bg_done_btn: {
                // commit writes synchronously, so the new value is stored before BitmapPool
                // repopulates and before leaving through onBackPressed, which may show an
                // interstitial first.
                spfEdit.putInt(getString(R.string.LOCK_TYPE_PREF_KEY), selectedLockType);
                spfEdit.commit();
                BitmapPool.getInstance().populateBitmaps();
                onBackPressed();
            }
            break;
        }
    }
}
