/*
 * Robolectric tests for the date and time format screen. They check that row toggles are written
 * to the preferences only when the done button is pressed, and that the date format dialog saves
 * and marks the chosen pattern. Each test starts from cleared preferences, builds fresh
 * activities, clicks views by id and reads the package-named preferences back. changeAll is the
 * shared first step: it clicks every row and confirms that all four checkboxes end up unchecked.
 */
package com.solrolio.lockscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.solrolio.lockscreen.customComponents.DateFormatDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DateTimeFormatActivityTest {
    /**
     * Five rows are clicked but only four checkboxes are checked, because the time AM/PM row has
     * no entry in CHECKS.
     */
    private static final int[] ROWS = {R.id.time_am_pm_btn, R.id.enable_date_btn, R.id.enable_battery_btn,
            R.id.enable_missed_call_btn, R.id.enable_sms_btn};
    private static final int[] CHECKS = {R.id.enable_date_checkbox, R.id.enable_battery_checkbox,
            R.id.enable_missed_call_checkbox, R.id.enable_sms_checkbox};
    /**
     * KEYS pairs by index with CHECKS, so each checkbox's saved value can be read back under the
     * matching key.
     */
    private static final int[] KEYS = {R.string.DATE_ON_PREF_KEY, R.string.BATTERY_ON_PREF_KEY,
            R.string.MISSED_CALL_ON_PREF_KEY, R.string.SMS_ON_PREF_KEY};
    private Context ctx;
    private SharedPreferences spf;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        spf = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        // commit writes synchronously, so the clear is done before any activity reads the
        // preferences.
        spf.edit().clear().commit();
    }

    private static DateTimeFormatActivity changeAll() {
        DateTimeFormatActivity a = Robolectric.buildActivity(DateTimeFormatActivity.class).setup().get();
        for (int id : ROWS) a.findViewById(id).performClick();
        // A single click on each row leaves every box unchecked, so with empty preferences all
        // four boxes start checked.
        for (int id : CHECKS) assertFalse(((CheckBox) a.findViewById(id)).isChecked());
        return a;
    }

    @Test
    public void settingsSavedOnlyOnDone() {
        DateTimeFormatActivity a = changeAll();
        a.findViewById(R.id.header_back_btn).performClick();
        assertTrue(a.isFinishing());
        // Leaving by the back button must write nothing at all, not even unchanged values.
        assertTrue(spf.getAll().isEmpty());

        DateTimeFormatActivity b = changeAll();
        b.findViewById(R.id.date_done_btn).performClick();
        assertTrue(b.isFinishing());
        // The default of -1 makes a missing key fail. After one AM/PM tap from the default, the
        // stored time format is 0.
        assertEquals(0, spf.getInt(ctx.getString(R.string.TIME_FORMAT_PREF_KEY), -1));
        // The default of true makes a missing key fail as well as a stored true value.
        for (int k : KEYS) assertFalse(spf.getBoolean(ctx.getString(k), true));

        // A new activity must read the saved false values back instead of its checked defaults.
        DateTimeFormatActivity c = Robolectric.buildActivity(DateTimeFormatActivity.class).setup().get();
        for (int id : CHECKS) assertFalse(((CheckBox) c.findViewById(id)).isChecked());
    }

    private static RadioGroup openDialog(DateTimeFormatActivity a) {
        a.findViewById(R.id.set_date_format_btn).performClick();
        // Idling the main looper runs the posted work, so the dialog is already showing when
        // getLatestDialog is called.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof DateFormatDialog && d.isShowing());
        return d.findViewById(R.id.date_format_group);
    }

    @Test
    public void dateFormatDialogSavesChosenPatternAndMarksIt() {
        String[] formats = ctx.getResources().getStringArray(R.array.date_formats);
        DateTimeFormatActivity a = Robolectric.buildActivity(DateTimeFormatActivity.class).setup().get();
        RadioGroup group = openDialog(a);
        assertEquals(formats.length, group.getChildCount());
        // With no saved format, the first pattern in the array is the checked one.
        assertTrue(((RadioButton) group.getChildAt(0)).isChecked());
        RadioButton second = (RadioButton) group.getChildAt(1);
        // Each option's label is today's date rendered with its pattern in the default locale, not
        // the raw pattern string.
        assertEquals(new SimpleDateFormat(formats[1], Locale.getDefault()).format(new Date()), second.getText().toString());

        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(formats[1], spf.getString(ctx.getString(R.string.DATE_FORMAT_PREF_KEY), null));
        // Choosing an option also dismisses the dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // When the dialog is reopened, the saved pattern at index 1 is checked and the former
        // default at index 0 is not.
        group = openDialog(a);
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        assertFalse(((RadioButton) group.getChildAt(0)).isChecked());
    }
}
