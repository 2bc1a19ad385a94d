package com.solrolio.lockscreen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.solrolio.lockscreen.LockActivity;

/**
 * Registered by LockScreenService. Screen off and boot start the lock, unless a call is ringing or
 * going on; screen on asks NLService to scan the notifications again.
 */
public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * Kept per receiver instance and false at first. It only blocks the lock if this same
     * registered instance also receives the phone-state broadcasts.
     */
    private boolean inCall = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (!inCall) {
                Intent lockActivity = new Intent(context, LockActivity.class);
                // NEW_TASK is required when starting an activity from a receiver's context.
                // EXCLUDE_FROM_RECENTS keeps the lock out of the recent apps.
                lockActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(lockActivity);
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Any other state, idle or a missing extra, clears the flag.
            inCall = TelephonyManager.EXTRA_STATE_RINGING.equals(state)
                    || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // This is a system-wide broadcast, not a local one.
            context.sendBroadcast(new Intent("NOTIFICATION_LISTENER_SERVICE_SCREEN_ON"));
        }
    }
}
