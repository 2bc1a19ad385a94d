/*
 * Robolectric tests for the main screen's enable flow. Enabling first needs notification listener
 * access, then the overlay permission, and then a confirmed PIN. Only after that are the lock_on
 * flag and the package-named int set and LockScreenService started; turning the lock off stops the
 * service. reset clears the statics MainActivity.CURRENT_PASSWORD, RESUME_FROM_SERVICE and
 * OverlayPermissionIntentService.isPermissionEnabled, plus the overlay permission, because they
 * outlive a single activity. Helpers grant access through the secure setting, tap and then idle
 * the looper, and fill in the latest PIN dialog.
 */
package com.solrolio.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solrolio.lockscreen.customComponents.NotificationDialog;
import com.solrolio.lockscreen.customComponents.PasswordDialog;
import com.solrolio.lockscreen.services.LockScreenService;
import com.solrolio.lockscreen.services.OverlayPermissionIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * PKG serves as the preferences file name, as the key of the on/off int, and as the expected
     * notification channel id.
     */
    private static final String PKG = "com.solrolio.lockscreen";
    private Application app;
    private ShadowApplication shadowApp;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        MainActivity.CURRENT_PASSWORD = "";
        MainActivity.RESUME_FROM_SERVICE = false;
        OverlayPermissionIntentService.isPermissionEnabled = false;
        ShadowSettings.setCanDrawOverlays(false);
    }

    private void grantAccess() {
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                PKG + "/" + PKG + ".services.NLService");
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PKG, Activity.MODE_PRIVATE);
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fields of the most recent dialog are filled in and OK is pressed. The dialog is returned
     * so the caller can check whether it stayed open.
     */
    private Dialog enterPin(String pin, String repeat) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_field)).setText(pin);
        ((EditText) dialog.findViewById(R.id.password_repeat_field)).setText(repeat);
        tap(dialog, R.id.password_ok_btn);
        return dialog;
    }

    private boolean lockOn() {
        return prefs().getBoolean(app.getString(R.string.lock_on_key), false);
    }

    private CheckBox checkBox(Activity activity) {
        return activity.findViewById(R.id.enable_lockscreen_checkbox);
    }

    private void assertNextService(Class<?> service, Intent intent) {
        assertEquals(service.getName(), intent.getComponent().getClassName());
    }

    private void assertOverlaySettingsOpened() {
        // The permission intent service is started before the settings screen is opened. Each
        // getNext call removes the intent it returns from the queue.
        assertNextService(OverlayPermissionIntentService.class, shadowApp.getNextStartedService());
        Intent settings = shadowApp.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The "package:" data scopes the overlay settings screen to this app.
        assertEquals("package:" + PKG, settings.getDataString());
    }

    @Test
    public void enableWithAccessAndOverlayTurnsLockOnWithPinThenOff() {
        grantAccess();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        // Any stop recorded while the activity opened is discarded, so the later stopped-service
        // check sees only the stop caused by disabling.
        shadowApp.getNextStoppedService();

        tap(activity, R.id.enable_lockscreen_btn);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PasswordDialog);
        enterPin("2580", "2580");

        assertTrue(checkBox(activity).isChecked());
        assertNextService(LockScreenService.class, shadowApp.getNextStartedService());
        assertTrue(lockOn());
        // The int under the package-name key is 1 while the lock is on and 0 after it is turned
        // off.
        assertEquals(1, prefs().getInt(PKG, -1));

        // Building HomeActivity creates the notification channel that the service's foreground
        // notification uses.
        Robolectric.buildActivity(HomeActivity.class).setup();
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(PKG, notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getName());

        // With the lock on, a second tap disables it straight away, with no dialog.
        tap(activity, R.id.enable_lockscreen_btn);
        assertFalse(checkBox(activity).isChecked());
        assertNextService(LockScreenService.class, shadowApp.getNextStoppedService());
        assertFalse(lockOn());
        assertEquals(0, prefs().getInt(PKG, -1));
    }

    @Test
    public void withoutAccessEnableAsksForListenerSettingsThenGoesOnToOverlay() {
        MainActivity activity = open();
        tap(activity, R.id.enable_lockscreen_btn);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without listener access, the notification dialog is shown and the checkbox stays
        // unchecked.
        assertTrue(dialog instanceof NotificationDialog);
        assertFalse(checkBox(activity).isChecked());

        tap(dialog, R.id.btnDialogNotificationYes);
        assertFalse(dialog.isShowing());
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", forResult.intent.getAction());
        // The listener settings screen is started for a result with request code 1234, which the
        // activity's result handling receives.
        assertEquals(1234, forResult.requestCode);
        // Clearing the queue leaves only the intents that follow the result for
        // assertOverlaySettingsOpened.
        shadowApp.clearNextStartedActivities();

        grantAccess();
        // Once access is granted, an OK result moves the flow on to the overlay permission
        // request.
        shadowOf(activity).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        assertOverlaySettingsOpened();
    }

    @Test
    public void overlayGrantBringsMainActivityBackToPinDialog() {
        grantAccess();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tap(controller.get(), R.id.enable_lockscreen_btn);
        assertOverlaySettingsOpened();
        // With access but no overlay permission, no PIN dialog is shown yet.
        assertNull(ShadowDialog.getLatestDialog());

        ShadowSettings.setCanDrawOverlays(true);
        // Running the intent service once, with the permission now granted, sets both static flags
        // and brings MainActivity back to the front.
        Robolectric.buildIntentService(OverlayPermissionIntentService.class, new Intent())
                .create().handleIntent();
        assertTrue(OverlayPermissionIntentService.isPermissionEnabled);
        assertTrue(MainActivity.RESUME_FROM_SERVICE);
        Intent back = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // On resume, the activity reads and clears RESUME_FROM_SERVICE and shows the PIN dialog.
        controller.pause().resume();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PasswordDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(MainActivity.RESUME_FROM_SERVICE);
    }

    @Test
    public void newMainActivityShowsSavedStateOnlyWithAccess() {
        // A saved lock_on is not trusted without listener access. The new activity shows unchecked
        // and writes lock_on false and the int 0.
        prefs().edit().putBoolean(app.getString(R.string.lock_on_key), true).commit();
        MainActivity activity = open();
        assertFalse(checkBox(activity).isChecked());
        assertFalse(lockOn());
        assertEquals(0, prefs().getInt(PKG, -1));

        prefs().edit().putBoolean(app.getString(R.string.lock_on_key), true).commit();
        grantAccess();
        // Clearing the started services ensures that the next started service comes from this
        // open.
        shadowApp.clearStartedServices();
        activity = open();
        assertTrue(checkBox(activity).isChecked());
        assertNextService(LockScreenService.class, shadowApp.getNextStartedService());
        assertTrue(lockOn());
    }

    @Test
    public void setPasswordWhileLockCheckedSavesPinReadBackByNewActivity() {
        grantAccess();
        ShadowSettings.setCanDrawOverlays(true);
        prefs().edit().putBoolean(app.getString(R.string.lock_on_key), true).commit();
        MainActivity activity = open();

        // With the lock already on, setting a password saves the PIN and leaves the checkbox
        // checked.
        tap(activity, R.id.set_password_btn);
        Dialog dialog = enterPin("2580", "2580");
        assertFalse(dialog.isShowing());
        assertEquals("2580", prefs().getString(app.getString(R.string.PIN_PREF_KEY), null));
        assertTrue(checkBox(activity).isChecked());

        shadowApp.clearStartedServices();
        tap(activity, R.id.set_password_btn);
        tap(ShadowDialog.getLatestDialog(), R.id.password_cancel_btn);
        // Cancelling the dialog starts no service.
        assertNull(shadowApp.getNextStartedService());

        // Setting the static to null and opening a new activity shows that the PIN is loaded back
        // from the preferences.
        MainActivity.CURRENT_PASSWORD = null;
        open();
        assertEquals("2580", MainActivity.CURRENT_PASSWORD);
    }

    @Test
    public void setPasswordNeedsLockAndBadPinsOrCancelSaveNothing() {
        grantAccess();
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = open();
        tap(activity, R.id.set_password_btn);
        // The toast text is a literal string, not a string resource.
        assertEquals("Enable lock screen first", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        tap(activity, R.id.enable_lockscreen_btn);
        // An empty PIN gives the pin_empty toast and keeps the dialog open for another try.
        Dialog dialog = enterPin("", "");
        assertEquals(app.getString(R.string.pin_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        enterPin("1234", "1243");
        assertEquals(app.getString(R.string.pin_mismatch), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Neither the empty nor the mismatched attempt stored a PIN.
        assertFalse(prefs().contains(app.getString(R.string.PIN_PREF_KEY)));

        shadowApp.clearStartedServices();
        // Cancelling during enabling leaves the lock off, starts no service, and keeps
        // CURRENT_PASSWORD as the empty string.
        tap(dialog, R.id.password_cancel_btn);
        assertFalse(dialog.isShowing());
        assertFalse(lockOn());
        assertFalse(checkBox(activity).isChecked());
        assertNull(shadowApp.getNextStartedService());
        assertEquals("", MainActivity.CURRENT_PASSWORD);
    }
}
