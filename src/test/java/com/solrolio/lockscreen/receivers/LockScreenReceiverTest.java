/*
 * Drives the app's broadcast handling through real broadcasts on the Robolectric main looper and
 * watches which activity gets started. The first test shows that screen-off and boot-completed
 * start LockActivity only while a LockScreenService exists and no call is ringing or active, and
 * that destroying the service re-enables the keyguard. The second checks that screen-on makes
 * NLService send one local broadcast for an active SMS notification.
 */
package com.solrolio.lockscreen.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.solrolio.lockscreen.LockActivity;
import com.solrolio.lockscreen.services.LockScreenService;
import com.solrolio.lockscreen.services.NLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class LockScreenReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the receivers.
     * getNextStartedActivity then takes the oldest started intent off the shadow's queue, or
     * returns null, so each call sees what came after the previous one.
     */
    private Intent send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    private Intent screenOff() {
        return send(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    private void phone(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    private boolean keyguardEnabled() {
        // The service is expected to disable the keyguard while it exists and re-enable it when
        // destroyed; this reads that enabled state through the shadow.
        return shadowOf(app.getSystemService(KeyguardManager.class).newKeyguardLock("test")).isEnabled();
    }

    private static void assertLock(Intent started) {
        assertEquals(LockActivity.class.getName(), started.getComponent().getClassName());
        // Only these two bits are compared, so extra flags pass. For example, NEW_TASK |
        // EXCLUDE_FROM_RECENTS | CLEAR_TOP masked with flags gives flags.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS;
        assertEquals(flags, started.getFlags() & flags);
    }

    @Test
    public void screenOffLocksWhileServiceRunsButNotDuringCall() {
        // The service is only created, never started.
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        assertFalse(keyguardEnabled());
        assertLock(screenOff());

        // Phone state persists between broadcasts: after RINGING, and then OFFHOOK, every
        // screen-off is ignored until IDLE arrives.
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertNull(screenOff());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertNull(screenOff());
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertLock(screenOff());
        assertLock(send(new Intent(Intent.ACTION_BOOT_COMPLETED)));

        service.destroy();
        // After destroy, screen-off must start nothing.
        assertNull(screenOff());
        assertTrue(keyguardEnabled());
    }

    @Test
    public void screenOnMakesNLServiceScanForMessages() {
        // Listing NLService in this secure setting marks it as an enabled notification listener
        // for the app's package.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NLService.class.getName());
        // Makes the notification posted below come from the default SMS app's package, so it
        // counts as a message.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        NLService listener = Robolectric.buildService(NLService.class).create().get();
        shadowOf(listener).addActiveNotification("com.example.sms", 1, new Notification());
        Robolectric.buildService(LockScreenService.class).create();
        // A one-element array lets the anonymous receiver change the count, since captured locals
        // must be effectively final.
        final int[] smsBroadcasts = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                smsBroadcasts[0]++;
            }
        }, new IntentFilter("NOTIFICATION_LISTENER_SERVICE_SMS"));

        send(new Intent(Intent.ACTION_SCREEN_ON));
        // One screen-on with one active SMS notification must give exactly one broadcast.
        assertEquals(1, smsBroadcasts[0]);
    }
}
