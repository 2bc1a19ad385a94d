/*
 * Runs as a long-lived service that turns off the system keyguard while it is alive and passes
 * screen, boot and phone-state broadcasts to a LockScreenReceiver it registers when created.
 * onCreate disables the keyguard, registers the receiver and, on Android O and later, moves the
 * service to the foreground with a notification. onDestroy undoes the registration and the
 * keyguard change, and onStartCommand asks the system to restart the service after it is killed.
 */
package com.solrolio.lockscreen.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solrolio.lockscreen.R;
import com.solrolio.lockscreen.receivers.LockScreenReceiver;

public class LockScreenService extends Service {
    /**
     * Registered in onCreate and unregistered in onDestroy, so the same instance must reach both
     * calls.
     */
    BroadcastReceiver mReceiver;
    KeyguardManager.KeyguardLock mLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        // A failure here is only printed; mLock may then stay null while setup goes on, which is
        // why onDestroy checks it before re-enabling.
        try {
            KeyguardManager mKeyGuardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            // The lock is kept so that onDestroy can give the keyguard back.
            mLock = mKeyGuardManager.newKeyguardLock("IN");
            mLock.disableKeyguard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime, so the receiver has
        // to be registered here while the service lives.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_BOOT_COMPLETED);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        mReceiver = new LockScreenReceiver();
        registerReceiver(mReceiver, filter);
        // On O and later a started service must call startForeground soon after starting, so the
        // notification is built only on those versions; the package name serves as the channel id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANNEL_ID = getPackageName();
            int NOTIFICATION_ID = 9789;
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setContentTitle("Your phone is protected with: "+getString(R.string.app_name))
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.notification_color))
                    .build();

            startForeground(NOTIFICATION_ID, notification);
            Log.e("LockScreenService", "StartForeground!!!");
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d("SERVICE_TEST", "onStartCommand");
        // START_STICKY makes the system recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        if (mLock != null) mLock.reenableKeyguard();
        Log.d("SERVICE_TEST", "onDestroy");
        super .onDestroy();
    }
}
