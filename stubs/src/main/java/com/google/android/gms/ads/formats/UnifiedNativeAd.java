// Stand-in for the Google Mobile Ads SDK's UnifiedNativeAd: no ad network exists here, so no ad is
// ever made and nothing implements this.
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.VideoController;

import java.util.List;

public abstract class UnifiedNativeAd {

    public abstract VideoController getVideoController();

    public abstract List<NativeAd.Image> getImages();

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract void destroy();
}
