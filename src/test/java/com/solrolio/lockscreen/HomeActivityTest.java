/*
 * Robolectric tests for the home screen's timed loading cover, the values it saves on start, and
 * the navigation from the home, customize and privacy policy screens. Timing is driven by
 * advancing the main looper clock through idleMs, so the delayed tasks run only when a test moves
 * time on. clicked performs a click and returns the next intent recorded on the activity's shadow.
 * Each such call removes that intent from the queue, so button checks must follow the order of the
 * clicks.
 */
package com.solrolio.lockscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private static void idleMs(long ms) {
        // idleFor moves the paused looper's clock forward and runs every task that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static int loading(Activity a) {
        return a.findViewById(R.id.loading_holder).getVisibility();
    }

    private static Intent clicked(Activity a, int id) {
        a.findViewById(id).performClick();
        // Each call takes the intent off the shadow's queue, so a second call returns the next
        // started activity, not the same one.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void startShowsLoadingForThreeSecondsThenHome() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, loading(a));

        DisplayMetrics m = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        // Mode 0 is MODE_PRIVATE. The screen size is kept under these fixed names, separate from
        // the package-named preferences.
        SharedPreferences my = a.getSharedPreferences("MY_PREF", 0);
        // getRealMetrics includes the system bars, so these are the full display dimensions.
        assertEquals(m.heightPixels, my.getInt("SCREEN_HEIGHT", -1));
        assertEquals(m.widthPixels, my.getInt("SCREEN_WIDTH", -1));
        // The notification channel is created with the package name as its id.
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(a.getPackageName()));

        // The cover is still visible at 2900 ms and gone by 3600 ms, so the loading ends between
        // those two points.
        idleMs(2900);
        assertEquals(View.VISIBLE, loading(a));
        idleMs(700);
        assertEquals(View.GONE, loading(a));
        assertTrue(a.findViewById(R.id.set_lockscreen_btn).isShown());
        assertTrue(a.findViewById(R.id.more_apps_btn).isShown());

        // Showing the cover again by hand and waiting 10 s proves that no further timer tick hides
        // it a second time.
        View holder = a.findViewById(R.id.loading_holder);
        holder.setAlpha(1f);
        holder.setVisibility(View.VISIBLE);
        idleMs(10000);
        assertEquals("cancelled timer must not tick again", View.VISIBLE, loading(a));
    }

    @Test
    public void pauseHoldsTheLoadingTimeAndResumeGoesOn() {
        // Time counts only while the activity is resumed. After 1000 ms before the pause, the 5000
        // ms paused span adds nothing. The 1900 ms after resume brings the total to 2900 ms with
        // the cover still shown, and the next 700 ms (3600 ms) hides it.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        idleMs(1000);
        c.pause();
        idleMs(5000);
        assertEquals(View.VISIBLE, loading(c.get()));
        c.resume();
        idleMs(1900);
        assertEquals(View.VISIBLE, loading(c.get()));
        idleMs(700);
        assertEquals(View.GONE, loading(c.get()));
    }

    @Test
    public void homeButtonsOpenTheirScreensAndBackFinishes() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waiting 4000 ms passes the loading cover, so the buttons are shown and clickable.
        idleMs(4000);
        Intent more = clicked(a, R.id.more_apps_btn);
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals(a.getString(R.string.link_to_channel), more.getDataString());
        assertEquals(PrivacyPolicyActivity.class.getName(), clicked(a, R.id.privacy_policy_text).getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), clicked(a, R.id.set_lockscreen_btn).getComponent().getClassName());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void customizeOpensItsFourScreensAndDoneOrBackLeaves() {
        CustomizeActivity a = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
        // ids and screens pair by index, so each button is checked against the activity it must
        // open.
        int[] ids = {R.id.set_bg_btn, R.id.set_lock_type_btn, R.id.set_pin_image_btn, R.id.set_lock_screen_details_btn};
        Class<?>[] screens = {BackgroundActivity.class, LockTypeSetActivity.class, PinImagesActivity.class, DateTimeFormatActivity.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), clicked(a, ids[i]).getComponent().getClassName());
        }
        a.findViewById(R.id.customize_done_btn).performClick();
        assertTrue(a.isFinishing());

        CustomizeActivity b = Robolectric.buildActivity(CustomizeActivity.class).setup().get();
        b.findViewById(R.id.header_back_btn).performClick();
        assertTrue(b.isFinishing());
    }

    @Test
    public void privacyPolicyShowsBodyAndLink() {
        PrivacyPolicyActivity a = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        TextView body = a.findViewById(R.id.txtPrivacyPolicyBody);
        TextView link = a.findViewById(R.id.txtPrivacyPolicyLink);
        assertEquals(a.getString(R.string.privacy_policy_body), body.getText().toString());
        assertTrue(body.isShown() && link.isShown());
        // A non-empty getUrls result means the link text carries at least one URL span, so the
        // text is a clickable link and not plain text.
        assertTrue(link.getUrls().length > 0);
    }
}
