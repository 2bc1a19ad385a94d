/*
 * Robolectric tests for the lock screen, which LockActivity attaches as an overlay view through
 * the window manager. They write settings to the preferences, build the activity, and read the
 * time text, the background, the keypad arrangement, the pin images and the info marks from the
 * overlay. They also check PIN entry and unlocking, and how notifications posted to NLService
 * light the SMS and missed-call marks, or finish the lock when a call is answered. setUp resets
 * the static WAS_ACTIVE flag so that one test's value cannot carry into the next.
 */
package com.solrolio.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrolio.lockscreen.helpers.BitmapPool;
import com.solrolio.lockscreen.services.NLService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LockActivityTest {
    /**
     * H12 matches for example "9:05 PM" and H24 matches "21:05", so each pattern tells which clock
     * mode the time text used.
     */
    private static final String H12 = "(1[0-2]|[1-9]):[0-5]\\d [AP]M", H24 = "([01]\\d|2[0-3]):[0-5]\\d";
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LockActivity> controller;
    private View lock;

    @Before
    public void setUp() {
        NLService.WAS_ACTIVE = false;
    }

    /**
     * The value's runtime type chooses the setter: String, then Integer, otherwise a Boolean cast,
     * which fails for any other type.
     */
    private void put(int keyId, Object value) {
        android.content.SharedPreferences.Editor e = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit();
        String key = app.getString(keyId);
        if (value instanceof String) e.putString(key, (String) value);
        else if (value instanceof Integer) e.putInt(key, (Integer) value);
        else e.putBoolean(key, (Boolean) value);
        e.apply();
    }

    private void showLock() {
        controller = Robolectric.buildActivity(LockActivity.class).setup();
        // The tests inspect the overlay's wrapper view and not the activity's content view,
        // because the lock UI lives in the overlay.
        lock = controller.get().lockScreen.wrapperView;
    }

    private View view(String name) {
        // Views are looked up by resource name, so each name passed in must exist as an id in the
        // app's resources.
        return lock.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
    }

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    private void tap(String... names) {
        for (String name : names) view(name).performClick();
        // Idling after the clicks runs any posted work, such as toasts and entry updates, before
        // the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For each digit 0 to 9, the key is the button's parent and the row is the key's parent. The
     * row's index in the pad and the key's index in the row are appended. For example, "01 " means
     * row 0, position 1. Two pads give equal strings only when every digit sits in the same place.
     */
    private static String arrangement(View root) {
        StringBuilder s = new StringBuilder();
        for (int d = 0; d < 10; d++) {
            View key = (View) root.findViewById(root.getResources().getIdentifier("pin_btn_" + d, "id",
                    root.getContext().getPackageName())).getParent();
            ViewGroup row = (ViewGroup) key.getParent();
            s.append(((ViewGroup) row.getParent()).indexOfChild(row)).append(row.indexOfChild(key)).append(' ');
        }
        return s.toString();
    }

    private String arrangementOf(int layout) {
        // Inflating with a null parent gives a detached copy of the layout whose key positions can
        // be compared with the live overlay.
        return arrangement(LayoutInflater.from(app).inflate(layout, null));
    }

    private Bitmap bitmapOf(String name) {
        return ((BitmapDrawable) ((ImageView) view(name)).getDrawable()).getBitmap();
    }

    private java.util.List<View> overlays() {
        // The shadow window manager lists every view added through it, which shows whether the
        // overlay is currently attached.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void savedSettingsShowAndOnlyTheRightPinUnlocks() throws Exception {
        File bg = new File(app.getFilesDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(bg)) {
            // An odd 72 by 128 size lets the width and height checks tell this file apart from the
            // default background drawable.
            Bitmap.createBitmap(72, 128, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        put(R.string.PIN_PREF_KEY, "2580");
        put(R.string.BG_IMAGE_PREF_KEY, bg.getPath());
        // Lock type 2 must give pin_layout_3, while the unset default gives pin_layout_1.
        put(R.string.LOCK_TYPE_PREF_KEY, 2);
        // Time format 0 gives 12-hour text matching H12. With the key left unset, the time text
        // matches H24.
        put(R.string.TIME_FORMAT_PREF_KEY, 0);
        showLock();

        assertTrue(overlays().contains(lock));
        int flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Masking with the expected flags checks only that all four are set, and ignores any other
        // flags on the window.
        assertEquals(flags, ((WindowManager.LayoutParams) lock.getLayoutParams()).flags & flags);
        // WAS_ACTIVE is true while the lock shows and false again after the activity is destroyed.
        assertTrue(NLService.WAS_ACTIVE);
        assertEquals(72, bitmapOf("lock_bg_image").getWidth());
        assertEquals(128, bitmapOf("lock_bg_image").getHeight());
        assertTrue(text("lock_time_text"), text("lock_time_text").matches(H12));
        for (String name : new String[]{"lock_date_text", "lock_battery_text", "lock_missed_call_mark", "lock_sms_mark"})
            assertEquals(name, View.VISIBLE, view(name).getVisibility());
        assertEquals(arrangementOf(R.layout.pin_layout_3), arrangement(lock));
        assertNotEquals(arrangementOf(R.layout.pin_layout_1), arrangement(lock));
        // assertSame requires that the key images hold the very bitmaps held by the pool for each
        // digit.
        for (int d = 0; d < 10; d++)
            assertSame(BitmapPool.getInstance().getOnePinBitmap(d), bitmapOf("pin_btn_" + d));

        tap("pin_btn_1", "pin_btn_2", "pin_btn_3");
        // Each tap adds one character, so three taps give an entry of length 3.
        assertEquals(3, text("lock_pin_entry").length());
        tap("unlock_button");
        assertEquals(app.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        // A wrong PIN shows the wrong_pin toast and empties the entry.
        assertEquals("", text("lock_pin_entry"));
        tap("unlock_button");
        // Pressing unlock with an empty entry also shows a toast, which brings the count to 2
        // without finishing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(controller.get().isFinishing());

        // The saved PIN 2580 followed by unlock finishes the activity.
        tap("pin_btn_2", "pin_btn_5", "pin_btn_8", "pin_btn_0", "unlock_button");
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertFalse(NLService.WAS_ACTIVE);
        // Destroying the activity removes the overlay view from the window manager.
        assertFalse(overlays().contains(lock));
    }

    @Test
    public void defaultsTogglesOffAndNoPinSaved() {
        // The background path points to a file that was never written, so the lock must fall back
        // to the lock_bg drawable.
        put(R.string.BG_IMAGE_PREF_KEY, new File(app.getFilesDir(), "gone.png").getPath());
        for (int key : new int[]{R.string.DATE_ON_PREF_KEY, R.string.BATTERY_ON_PREF_KEY,
                R.string.MISSED_CALL_ON_PREF_KEY, R.string.SMS_ON_PREF_KEY})
            put(key, false);
        showLock();

        assertEquals(R.drawable.lock_bg,
                shadowOf(((ImageView) view("lock_bg_image")).getDrawable()).getCreatedFromResId());
        assertTrue(text("lock_time_text"), text("lock_time_text").matches(H24));
        assertEquals(arrangementOf(R.layout.pin_layout_1), arrangement(lock));
        for (String name : new String[]{"lock_date_text", "lock_battery_text", "lock_missed_call_mark", "lock_sms_mark"})
            assertEquals(name, View.GONE, view(name).getVisibility());
        // With no PIN saved, unlock on an empty entry does not finish the lock.
        tap("unlock_button");
        assertFalse(controller.get().isFinishing());
        controller.destroy();
    }

    private NLService post(NLService listener, String pkg) {
        // The posting package is used as both package and op package, with id 1 and an empty
        // Notification.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, 0, 0, new Notification(),
                Process.myUserHandle(), null, 0);
        // The notification is added to the shadow's active list before the callback, so the
        // listener's active notifications include it when onNotificationPosted runs.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }

    private NLService newListener() {
        return Robolectric.buildService(NLService.class).create().get();
    }

    @Test
    public void messagesAndCallsLightMarksAndAnsweringUnlocksUntilCallEnds() {
        // The secure setting lists this app's NLService as "package/class", which marks the
        // listener as enabled.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NLService.class.getName());
        // Making this package the default SMS app is what lets its notification count as a
        // message.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        showLock();
        View sms = view("lock_sms_mark"), call = view("lock_missed_call_mark");
        // Both marks start dimmed, with alpha below 1, until a matching notification arrives.
        assertTrue(sms.getAlpha() < 1 && call.getAlpha() < 1);

        post(newListener(), "com.example.sms");
        assertEquals(1f, sms.getAlpha(), 0);
        assertTrue(call.getAlpha() < 1);
        // A notification from the telecom package lights the missed-call mark.
        post(newListener(), "com.android.server.telecom");
        assertEquals(1f, call.getAlpha(), 0);

        // A notification from the in-call UI package finishes the lock activity.
        NLService listener = post(newListener(), "com.android.incallui");
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // The same listener then sees a telecom post after the lock is gone, and LockActivity is
        // started again.
        post(listener, "com.android.server.telecom");
        assertEquals(LockActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
