package com.solrolio.lockscreen.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

import com.solrolio.lockscreen.MainActivity;

/**
 * Started while the overlay settings screen is open. Checks about once a second, for at most a
 * minute, whether drawing over other apps has been granted; once it has, it brings the existing
 * MainActivity back to the front, whose onResume then goes on with the PIN check.
 */
public class OverlayPermissionIntentService extends IntentService {
    public static boolean isPermissionEnabled;

    public OverlayPermissionIntentService() {
        super("OverlayPermissionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Sixty checks one second apart. After about a minute it stops without bringing
        // MainActivity back. The sleep runs on IntentService's worker thread, not the main thread.
        for (int second = 0; second < 60; second++) {
            if (Settings.canDrawOverlays(getApplicationContext())) {
                isPermissionEnabled = true;
                // Set before the start, so MainActivity's onResume sees it.
                MainActivity.RESUME_FROM_SERVICE = true;
                Intent mainActivity = new Intent(this, MainActivity.class);
                // REORDER_TO_FRONT brings the existing MainActivity forward instead of stacking a
                // new one. NEW_TASK is needed because a service is starting an activity.
                mainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(mainActivity);
                return;
            }
            SystemClock.sleep(1000);
        }
    }
}
