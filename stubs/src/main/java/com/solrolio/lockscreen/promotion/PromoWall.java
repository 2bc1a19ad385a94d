// Stand-in for the cross-promotion screen: it has no content of its own here.
package com.solrolio.lockscreen.promotion;

import android.app.Activity;
import android.os.Bundle;

public class PromoWall extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
