// Stand-in for the Google Mobile Ads SDK's NativeAd: no ad network exists here; only the Image type
// that callers read is kept.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
