/*
 * Watches posted status-bar notifications to spot calls and SMS, and reports them to the rest of
 * the app through local broadcasts. onNotificationPosted sends an unlock broadcast for in-call UI
 * or Google dialer notifications while WAS_ACTIVE is set, and records this in lockScreenDisabled.
 * A later telecom or dialer-app notification clears that flag and relaunches LockActivity.
 * CheckNotifications scans all active notifications and sends SMS and CALL broadcasts. It runs
 * when the listener connects, at most once per five seconds from posted notifications, 500 ms
 * after each relaunch, and whenever the NOTIFICATION_LISTENER_SERVICE_SCREEN_ON broadcast arrives.
 */
package com.solrolio.lockscreen.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.solrolio.lockscreen.LockActivity;
import com.solrolio.lockscreen.customComponents.AppState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NLService extends NotificationListenerService {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Set after an unlock broadcast and cleared when the lock screen is relaunched; it is what
     * pairs the first branch of onNotificationPosted with the two later ones.
     */
    private boolean lockScreenDisabled = false;
    private NLServiceReceiver nlServiceReceiver;
    /**
     * Nothing in this class writes this flag, so the unlock broadcast depends on state set by
     * other code.
     */
    public static boolean WAS_ACTIVE;

    /**
     * Millisecond time of the last throttled scan; starting at 0 makes the first posted
     * notification always pass the five-second check.
     */
    long lastTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        nlServiceReceiver = new NLServiceReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("NOTIFICATION_LISTENER_SERVICE_SCREEN_ON");
        // This is a global, not a LocalBroadcastManager, registration, so the SCREEN_ON action
        // must be sent with Context.sendBroadcast to reach it.
        registerReceiver(nlServiceReceiver,filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(nlServiceReceiver);
    }

    @Override
    public void onListenerConnected() {
        // requestRebind and this startup scan are used only from N on; on older versions
        // connecting and disconnecting do nothing here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Log.e("NLService", "onListenerConnected");
            try {
                CheckNotifications(this);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Log.e("NLService", "onListenerDisconnected");
            // Notification listener disconnected - requesting rebind
            requestRebind(new ComponentName(this, NLService.class));
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The dialer list is resolved on every notification, though only the last else branch
        // reads it.
        ArrayList<String> callApps = getPackagesOfDialerApps(this);
        // A substring match, so any package whose name contains incallui counts; the Google dialer
        // must match exactly.
        if (sbn.getPackageName().contains("incallui") || (sbn.getPackageName().equals("com.google.android.dialer"))){
            if (WAS_ACTIVE) {
                Log.e("NLService", "**************************************************");
                Log.e("NLService", "Package: " + sbn.getPackageName());
                Intent intent = new Intent("NOTIFICATION_LISTENER_SERVICE_UNLOCK");
                intent.putExtra("UNLOCK", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                Log.e("NLService", "SEND UNLOCK BROADCAST!");
                Log.e("NLService", "**************************************************");
                lockScreenDisabled = true;
            }
        } else if (("com.android.server.telecom".equals(sbn.getPackageName())) && (lockScreenDisabled)) {
            Log.e("NLService", "**************************************************");
            Log.e("NLService", "Package: " + sbn.getPackageName());
            startLockScreenActivity(this);
            Log.e("NLService", "START LOCK SCREEN FROM NLService");
            Log.e("NLService", "**************************************************");
            lockScreenDisabled = false;
        }else {
            // Dialer packages are those resolving ACTION_DIAL; the first match relaunches the lock
            // screen, and break stops a second launch for the same notification.
            for (String callPkg:
                    callApps) {
                if ((sbn.getPackageName().equals(callPkg) && lockScreenDisabled)){
                    Log.e("NLService", "**************************************************");
                    Log.e("NLService", "Package: " + sbn.getPackageName());
                    startLockScreenActivity(this);
                    Log.e("NLService", "SEND LOCK BROADCAST!");
                    Log.e("NLService", "**************************************************");
                    lockScreenDisabled = false;
                    break;
                }
            }
        }
        try {
            // Example: lastTime 0, so the first notification scans; one 3000 ms later is skipped
            // and one 6000 ms later scans again. lastTime advances even when the listener check
            // fails.
            if ((Calendar.getInstance().getTimeInMillis() - lastTime) > 5*1000) {
                if (checkNotificationEnabled()) {
                    CheckNotifications(this);
                }
                lastTime = Calendar.getInstance().getTimeInMillis();
                Log.e("NLService", "onNotificationPosted: "+sbn.getPackageName());
            }
        }catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    private void CheckNotifications(Context context) {
        // Returns early when the system gives no active notifications or there is no context.
        if (getActiveNotifications() == null || context == null) {
            return;
        }
        StatusBarNotification[] statusBarNotifications = null;
        try {
            statusBarNotifications = getActiveNotifications();
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
        }
        // A null default SMS package never equals a package name, so no SMS broadcast is sent in
        // that case.
        String pnSms = getPackageOfSms(context);
        Log.e("NLService", "pnSms: " + pnSms);
        ArrayList<String> callApps = getPackagesOfDialerApps(context);
        if (statusBarNotifications != null) {
            // The break limits the scan to one SMS broadcast, however many SMS notifications are
            // shown.
            for (StatusBarNotification sbn : statusBarNotifications) {
                try {
                    String actPkName = sbn.getPackageName();
                    if (actPkName.equals(pnSms)) {
                        Log.e("NLService", "**************************************************");
                        Log.e("NLService", "Package: " + actPkName);
                        Intent intent = new Intent("NOTIFICATION_LISTENER_SERVICE_SMS");
                        intent.putExtra("SMS", true);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        Log.e("NLService", "SEND SMS BROADCAST!");
                        Log.e("NLService", "**************************************************");
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Each telecom notification sends its own CALL broadcast and moves on, so several can
            // fire; the first dialer-app match sends one more and ends the whole scan with return.
            for (StatusBarNotification sbn : statusBarNotifications) {
                try {
                    String actPkName = sbn.getPackageName();
                    if ("com.android.server.telecom".equals(actPkName))
                    {
                        Log.e("NLService", "**************************************************");
                        Log.e("NLService", "Package: " + actPkName);
                        Intent intent = new Intent("NOTIFICATION_LISTENER_SERVICE_CALL");
                        intent.putExtra("CALL", true);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        Log.e("NLService", "SEND CALL BROADCAST!");
                        Log.e("NLService", "**************************************************");
                        continue;
                    }
                    for (String callPkg:
                            callApps) {
                        if (actPkName.equals(callPkg)) {
                            Log.e("NLService", "**************************************************");
                            Log.e("NLService", "Package: " + actPkName);
                            Intent intent = new Intent("NOTIFICATION_LISTENER_SERVICE_CALL");
                            intent.putExtra("CALL", true);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            Log.e("NLService", "SEND CALL BROADCAST!");
                            Log.e("NLService", "**************************************************");
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Collects the package of every activity that handles ACTION_DIAL, so a package with several
     * such activities appears more than once; any RuntimeException yields an empty list.
     */
    public ArrayList<String> getPackagesOfDialerApps(Context context){
        try {
            ArrayList<String> packages = new ArrayList<String>();
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo:
                    list) {
                packages.add(resolveInfo.activityInfo.applicationInfo.packageName);
            }
            return packages;
        }catch (RuntimeException e){
            e.printStackTrace();
            return new ArrayList<>();
        }
    }
    public String getPackageOfSms(Context context) {
        // From KitKat the platform reports the default SMS package, which may be null. The older
        // path reads a secure setting and resolves its launch activity, and an exception there
        // goes up to the callers' catch blocks.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);
            return defaultSmsPackageName;
        } else
        {
            String defaultSmsPackageName = Settings.Secure.getString(getContentResolver(),"sms_default_application");
            PackageManager pm = getApplicationContext().getPackageManager();
            ActivityInfo activityInfo = pm.resolveActivity(pm.getLaunchIntentForPackage(defaultSmsPackageName), 0).activityInfo;
            return activityInfo.packageName;
        }
    }

    /**
     * The lint suppression covers the raw int flag added below.
     */
    @SuppressLint("WrongConstant")
    private void startLockScreenActivity(Context context) {
        ComponentName cn = new ComponentName(context.getApplicationContext(),LockActivity.class);
        Intent lockActivity = new Intent();
        lockActivity.setComponent(cn);
        lockActivity.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        lockActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        lockActivity.addFlags(2010);
        Log.e("APP STATE",String.valueOf(AppState.getInstance().GetVisible()));
        // When AppState reports the app as not visible, CLEAR_TOP and CLEAR_TASK start
        // LockActivity in a fresh task and drop the activities the task held.
        if (!AppState.getInstance().GetVisible()) {
            lockActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        try {
            context.startActivity(lockActivity);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The re-scan runs on the main looper 500 ms after the start request, so the SMS and CALL
        // broadcasts follow the relaunch instead of coming in the same call.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (checkNotificationEnabled()) {
                        CheckNotifications(context);
                    }
                }catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        },500);
    }
    /**
     * An inner class so it can call the service's scan and listener check; the received action is
     * only logged, so the scan runs the same way for every intent.
     */
    class NLServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent i) {
            Log.e("NLService", "BROADCAST onReceived - " + i.getAction());
            try {
                if (checkNotificationEnabled()) {
                    CheckNotifications(context);
                }
            }catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Checks whether this package's name appears in the secure list of enabled notification
     * listeners; a missing setting raises an exception that is caught, giving false.
     */
    public boolean checkNotificationEnabled() {
        try {
            return Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners").contains(getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
