/*
 * Builds and runs the lock view for one Activity. createLock inflates the view, fills it from
 * SharedPreferences and registers three receivers; resumeLock refreshes the time and PIN dots;
 * destroyLock clears NLService.WAS_ACTIVE and unregisters the receivers. Digit buttons append to
 * enteredPin, and unlockScreen compares it with the saved PIN. The receivers keep the view
 * current: the minute tick rewrites time and date, battery changes rewrite the percentage, and
 * NLService's local broadcasts light the marks or finish the activity. createLock must run first,
 * since it finds the views the other methods use and registers what destroyLock unregisters.
 */
package com.solrolio.lockscreen.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrolio.lockscreen.R;
import com.solrolio.lockscreen.customComponents.DateFormatDialog;
import com.solrolio.lockscreen.helpers.BitmapPool;
import com.solrolio.lockscreen.services.NLService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds the lock view that LockActivity puts in its overlay window: the saved background, time,
 * date, battery, the missed-call and SMS marks, and the PIN pad of the saved lock type. The
 * activity is the click listener of unlock_button and calls unlockScreen from it.
 */
public class LockScreenUtils {
    /**
     * Indexed by the saved lock type, in the same order as LtItemAdapter's previews, so type 0
     * gets pin_layout_1. The saved type must therefore be 0..5.
     */
    private static final int[] PIN_LAYOUTS = {
            R.layout.pin_layout_1, R.layout.pin_layout_2, R.layout.pin_layout_3,
            R.layout.pin_layout_4, R.layout.pin_layout_5, R.layout.pin_layout_6
    };
    /**
     * Index i is the digit the button types. Every pin layout must contain all ten ids as
     * ImageViews, since createLock looks each one up and casts it.
     */
    private static final int[] PIN_BUTTONS = {
            R.id.pin_btn_0, R.id.pin_btn_1, R.id.pin_btn_2, R.id.pin_btn_3, R.id.pin_btn_4,
            R.id.pin_btn_5, R.id.pin_btn_6, R.id.pin_btn_7, R.id.pin_btn_8, R.id.pin_btn_9
    };
    /**
     * Alpha of a mark while nothing new has come in; a call or SMS lights it fully.
     */
    private static final float MARK_UNLIT = 0.3f;

    /**
     * Null until createLock inflates it.
     */
    public View wrapperView;

    private Activity activity;
    private SharedPreferences spf;
    /**
     * Digits typed so far. Only a failed unlockScreen clears them.
     */
    private String enteredPin = "";

    private TextView timeText, dateText, batteryText, pinEntryText;
    private ImageView missedCallMark, smsMark;

    /**
     * ACTION_TIME_TICK arrives once a minute, and updateTime rewrites the date along with the
     * time.
     */
    private BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The -1 default and the scale check skip broadcasts that lack the extras and avoid
            // dividing by zero. For example, level 45 of scale 50 shows "90%".
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                batteryText.setText(level * 100 / scale + "%");
            }
        }
    };

    /**
     * NLService's local broadcasts: an SMS or a call lights its mark, and an answered call ends
     * the lock without a PIN.
     */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("NOTIFICATION_LISTENER_SERVICE_SMS".equals(action)) {
                smsMark.setAlpha(1f);
            } else if ("NOTIFICATION_LISTENER_SERVICE_CALL".equals(action)) {
                missedCallMark.setAlpha(1f);
            } else if ("NOTIFICATION_LISTENER_SERVICE_UNLOCK".equals(action)) {
                // Ends the lock without any PIN check.
                activity.finish();
            }
        }
    };

    public LockScreenUtils(Activity activity) {
        this.activity = activity;
        spf = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    public void createLock() {
        // With a null parent, the attributes on the layout root are not applied by the inflater.
        wrapperView = LayoutInflater.from(activity).inflate(R.layout.lock_screen, null);

        ImageView bgImage = (ImageView) wrapperView.findViewById(R.id.lock_bg_image);
        String bgImagePath = spf.getString(activity.getString(R.string.BG_IMAGE_PREF_KEY), "");
        // An unset path or a file that has since been deleted falls back to the bundled lock_bg.
        if (!bgImagePath.equals("") && new File(bgImagePath).exists()) {
            bgImage.setImageBitmap(BitmapFactory.decodeFile(bgImagePath));
        } else {
            bgImage.setImageResource(R.drawable.lock_bg);
        }

        timeText = (TextView) wrapperView.findViewById(R.id.lock_time_text);
        dateText = (TextView) wrapperView.findViewById(R.id.lock_date_text);
        batteryText = (TextView) wrapperView.findViewById(R.id.lock_battery_text);
        missedCallMark = (ImageView) wrapperView.findViewById(R.id.lock_missed_call_mark);
        smsMark = (ImageView) wrapperView.findViewById(R.id.lock_sms_mark);
        pinEntryText = (TextView) wrapperView.findViewById(R.id.lock_pin_entry);
        // Each item defaults to true, so it is shown until its setting is switched off.
        showIfOn(dateText, R.string.DATE_ON_PREF_KEY);
        showIfOn(batteryText, R.string.BATTERY_ON_PREF_KEY);
        showIfOn(missedCallMark, R.string.MISSED_CALL_ON_PREF_KEY);
        showIfOn(smsMark, R.string.SMS_ON_PREF_KEY);
        // Both marks start dim each time the lock is built, whatever came in before.
        missedCallMark.setAlpha(MARK_UNLIT);
        smsMark.setAlpha(MARK_UNLIT);

        LinearLayout pinHolder = (LinearLayout) wrapperView.findViewById(R.id.lock_pin_holder);
        // Defaults to type 0, the first pin layout.
        int lockType = spf.getInt(activity.getString(R.string.LOCK_TYPE_PREF_KEY), 0);
        // Added before the loop because the digit buttons are looked up through wrapperView and
        // exist only once this layout is inside it.
        pinHolder.addView(LayoutInflater.from(activity).inflate(PIN_LAYOUTS[lockType], null));
        // init runs before any getOnePinBitmap call in the loop below.
        BitmapPool.getInstance().init(activity);
        for (int i = 0; i < PIN_BUTTONS.length; i++) {
            ImageView pinBtn = (ImageView) wrapperView.findViewById(PIN_BUTTONS[i]);
            pinBtn.setImageBitmap(BitmapPool.getInstance().getOnePinBitmap(i));
            // Each listener captures its own final digit string, so button 7 always appends "7".
            final String digit = String.valueOf(i);
            pinBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enteredPin += digit;
                    showEnteredPin();
                }
            });
        }
        // The cast requires the activity to implement View.OnClickListener; unlockScreen is
        // reached through that listener.
        wrapperView.findViewById(R.id.unlock_button).setOnClickListener((View.OnClickListener) activity);

        // Fills time, date and an empty dot row at once, rather than waiting up to a minute for
        // the first tick.
        updateTime();
        showEnteredPin();

        NLService.WAS_ACTIVE = true;
        activity.registerReceiver(timeReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the last known level as soon as
        // it is registered.
        activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("NOTIFICATION_LISTENER_SERVICE_SMS");
        notificationFilter.addAction("NOTIFICATION_LISTENER_SERVICE_CALL");
        notificationFilter.addAction("NOTIFICATION_LISTENER_SERVICE_UNLOCK");
        LocalBroadcastManager.getInstance(activity).registerReceiver(notificationReceiver, notificationFilter);
    }

    /**
     * Receivers stay registered from createLock until destroyLock, so resuming only refreshes what
     * may have gone stale.
     */
    public void resumeLock() {
        updateTime();
        showEnteredPin();
    }

    /**
     * Ends the lock when the digits entered match the saved PIN; otherwise, an empty entry
     * included, clears the entry and shows the wrong-PIN message.
     */
    public void unlockScreen() {
        String pin = spf.getString(activity.getString(R.string.PIN_PREF_KEY), "");
        // With no PIN saved, the default is "", and the empty-entry check keeps an empty entry
        // from matching it. With "1234" saved, entering "1234" finishes the activity, while "123"
        // clears the entry and shows the message.
        if (!enteredPin.equals("") && enteredPin.equals(pin)) {
            activity.finish();
        } else {
            enteredPin = "";
            showEnteredPin();
            Toast.makeText(activity, R.string.wrong_pin, Toast.LENGTH_SHORT).show();
        }
    }

    public void destroyLock() {
        NLService.WAS_ACTIVE = false;
        // Unregistering a receiver that is not registered throws, so destroyLock has to follow
        // exactly one createLock.
        activity.unregisterReceiver(timeReceiver);
        activity.unregisterReceiver(batteryReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notificationReceiver);
    }

    private void showIfOn(View view, int prefKeyId) {
        view.setVisibility(spf.getBoolean(activity.getString(prefKeyId), true) ? View.VISIBLE : View.GONE);
    }

    /**
     * TIME_FORMAT_PREF_KEY 1, the default, is 24 h; 0 is AM/PM.
     */
    private void updateTime() {
        Date now = new Date();
        // At 13:05, "HH:mm" shows "13:05", and "h:mm a" shows "1:05 PM" in an English locale.
        String timePattern = spf.getInt(activity.getString(R.string.TIME_FORMAT_PREF_KEY), 1) == 0 ? "h:mm a" : "HH:mm";
        timeText.setText(new SimpleDateFormat(timePattern, Locale.getDefault()).format(now));
        // The date pattern is read again on every update, so a new choice in DateFormatDialog
        // shows on the next minute tick or resume.
        dateText.setText(new SimpleDateFormat(DateFormatDialog.getDateFormat(activity), Locale.getDefault()).format(now));
    }

    private void showEnteredPin() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < enteredPin.length(); i++) {
            // One bullet per digit, so only the length of the entry is visible.
            dots.append('\u2022');
        }
        pinEntryText.setText(dots);
    }
}
