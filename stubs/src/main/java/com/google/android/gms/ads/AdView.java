// Stand-in for the Google Mobile Ads SDK's AdView: no ad network exists here, so this banner is an
// empty view that never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
