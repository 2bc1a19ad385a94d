// Stand-in for the app's ad manager over the Google Mobile Ads SDK: no ad network exists here, so
// no ad ever loads or shows. Listeners are told at once that nothing loaded, and every show call
// returns false so screens go on (or finish) at once.
package com.solrolio.lockscreen;

import android.app.Activity;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class ThaliaAdManager {
    private static ThaliaAdManager instance;

    public interface BannerListenerInterface {
        void bannerLoaded(boolean loaded);
    }

    public interface OnInterstitialClosed {
        void interstitialClosed(int adType);
    }

    public interface NativeListenerInterface {
        void nativeLoaded(UnifiedNativeAd ad);
    }

    public interface OnInterstitialLoaded {
        void interstitialLoaded(boolean loaded);
    }

    private ThaliaAdManager() {
    }

    public static synchronized ThaliaAdManager getInstance() {
        if (instance == null) {
            instance = new ThaliaAdManager();
        }
        return instance;
    }

    public void destroyInstance() {
        synchronized (ThaliaAdManager.class) {
            instance = null;
        }
    }

    public void setTestDevice(String deviceId) {
    }

    /**
     * Nothing is kept: with no ad network the start interstitial never loads, which is reported
     * to the given listener at once.
     */
    public void setContext(Activity activity, OnInterstitialClosed closedListener, OnInterstitialLoaded loadedListener) {
        if (loadedListener != null) {
            loadedListener.interstitialLoaded(false);
        }
    }

    public void setLogOnOf(boolean on) {
    }

    /**
     * No native ad ever arrives, so the listener is never called.
     */
    public void loadNativeAd(NativeListenerInterface listener) {
    }

    public void LoadAllInterstititials() {
    }

    public boolean showInterstitial(int adType, Activity activity) {
        return false;
    }

    public boolean showStartInterstitial(Activity activity) {
        return false;
    }

    public boolean showExitInterstitial(int adType, Activity activity) {
        return false;
    }

    /**
     * Returns an empty banner view and reports at once that no banner ad loaded.
     */
    public AdView createBanner(Activity activity, BannerListenerInterface listener) {
        AdView banner = new AdView(activity);
        if (listener != null) {
            listener.bannerLoaded(false);
        }
        return banner;
    }
}
