/*
 * Settings screen where the user picks a 12-hour or 24-hour clock and switches the date, battery,
 * missed-call and SMS items on or off, storing the choices in the app's private shared
 * preferences. initialize loads the stored values into fields, wires each button to onClick and
 * paints the widgets from those fields. Taps only change fields and widgets; nothing is written
 * until the done button commits all five values together. Leaving goes through onBackPressed,
 * which may first show a ThaliaAdManager interstitial and then finish either at once or from
 * interstitialClosed. The banner ad follows the activity's pause, resume and destroy callbacks.
 */
package com.solrolio.lockscreen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.solrolio.lockscreen.customComponents.AppState;
import com.solrolio.lockscreen.customComponents.DateFormatDialog;

public class DateTimeFormatActivity extends Activity implements View.OnClickListener, ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.BannerListenerInterface {
    /**
     * Static, so it is shared by every instance, and it is reassigned on each initialize.
     */
    static SharedPreferences spf;
    /**
     * Preference keys read from string resources in initialize; they are null until then, so no
     * read or write may happen earlier.
     */
    String
            TIME_FORMAT_PREF_KEY,
            DATE_FORMAT_PREF_KEY,
            TIME_ON_PREF_KEY,
            DATE_ON_PREF_KEY,
            BATTERY_ON_PREF_KEY,
            MISSED_CALL_ON_PREF_KEY,
            SMS_ON_PREF_KEY;

    AdView Banner;
    RelativeLayout BannerHolder;

    View headerLayout;

    Typeface typeface;
    ImageView headerBackBtn;
    RelativeLayout
            timeAmBtn,
            time24Btn,
            enableDateBtn,
            timeDoneBtn,
            dateFormat,
            enableBatteryBtn,
            enableMissedCallBtn,
            enableSMSBtn;
    TextView
            timeAmPmText,
            time24hText,
            timeDoneText, dateFormatTxt,
            enableDateText, enableBatteryText,
            enableMissedCallText,
            enableSMSText;

    CheckBox
            enableDateCheckBox,
            enableBatteryCheckBox,
            enableMissedCallCheckBox,
            enableSMSCheckBox;

    private boolean am;
    /**
     * Pending on/off choices held in memory only; backing out without pressing done discards them.
     */
    boolean
            dateEnabled,
            batteryEnabled,
            missedCallEnabled,
            smsEnabled;
    /**
     * 0 selects the AM/PM button and 1 the 24-hour button, matching the ids handled in onClick.
     */
    int timeFormatMode;
    /**
     * Created once in initialize and reused for the commit on done.
     */
    SharedPreferences.Editor spfEdit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_time_format);
        initialize();
    }

    void initialize() {
        typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_name));
        spf = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        spfEdit = spf.edit();
        TIME_ON_PREF_KEY = getString(R.string.TIME_ON_PREF_KEY);
        DATE_ON_PREF_KEY = getString(R.string.DATE_ON_PREF_KEY);
        BATTERY_ON_PREF_KEY = getString(R.string.BATTERY_ON_PREF_KEY);
        TIME_FORMAT_PREF_KEY = getString(R.string.TIME_FORMAT_PREF_KEY);
        DATE_FORMAT_PREF_KEY = getString(R.string.DATE_FORMAT_PREF_KEY);
        MISSED_CALL_ON_PREF_KEY = getString(R.string.MISSED_CALL_ON_PREF_KEY);
        SMS_ON_PREF_KEY = getString(R.string.SMS_ON_PREF_KEY);
        // With no stored value this falls back to 1, so a first run starts in 24-hour mode.
        timeFormatMode = spf.getInt(TIME_FORMAT_PREF_KEY, 1);
        am = (timeFormatMode == 0);

        // All four default to true, so on first run every item shows as enabled.
        dateEnabled = spf.getBoolean(DATE_ON_PREF_KEY, true);
        batteryEnabled = spf.getBoolean(BATTERY_ON_PREF_KEY, true);
        missedCallEnabled = spf.getBoolean(MISSED_CALL_ON_PREF_KEY, true);
        smsEnabled = spf.getBoolean(SMS_ON_PREF_KEY, true);

        BannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);
        // The banner is not placed in the layout here; bannerLoaded adds it to BannerHolder once a
        // load succeeds.
        Banner = ThaliaAdManager.getInstance().createBanner(this, this);

        headerLayout = findViewById(R.id.header_layout);
        headerBackBtn = (ImageView) headerLayout.findViewById(R.id.header_back_btn);
        headerBackBtn.setOnClickListener(this);
        timeAmBtn = (RelativeLayout) findViewById(R.id.time_am_pm_btn);
        time24Btn = (RelativeLayout) findViewById(R.id.time_24h_btn);
        timeDoneBtn = (RelativeLayout) findViewById(R.id.date_done_btn);
        dateFormat = (RelativeLayout) findViewById(R.id.set_date_format_btn);
        enableDateBtn = (RelativeLayout) findViewById(R.id.enable_date_btn);
        enableBatteryBtn = (RelativeLayout) findViewById(R.id.enable_battery_btn);
        enableMissedCallBtn = (RelativeLayout) findViewById(R.id.enable_missed_call_btn);
        enableSMSBtn = (RelativeLayout) findViewById(R.id.enable_sms_btn);

        timeAmBtn.setOnClickListener(this);
        time24Btn.setOnClickListener(this);
        timeDoneBtn.setOnClickListener(this);
        dateFormat.setOnClickListener(this);
        enableDateBtn.setOnClickListener(this);
        enableBatteryBtn.setOnClickListener(this);
        enableMissedCallBtn.setOnClickListener(this);
        enableSMSBtn.setOnClickListener(this);

        timeAmPmText = (TextView) findViewById(R.id.time_am_pm_text);
        time24hText = (TextView) findViewById(R.id.time_24h_text);
        timeDoneText = (TextView) findViewById(R.id.date_done_txt);
        dateFormatTxt = (TextView) findViewById(R.id.set_date_format_text);
        enableDateText = (TextView) findViewById(R.id.enable_date_text);
        enableBatteryText = (TextView) findViewById(R.id.enable_battery_text);
        enableMissedCallText = (TextView) findViewById(R.id.enable_missed_call_text);
        enableSMSText = (TextView) findViewById(R.id.enable_sms_text);

        enableDateText.setTypeface(typeface);
        enableBatteryText.setTypeface(typeface);

        timeAmPmText.setTypeface(typeface);
        time24hText.setTypeface(typeface);
        timeDoneText.setTypeface(typeface);
        dateFormatTxt.setTypeface(typeface);
        enableMissedCallText.setTypeface(typeface);
        enableSMSText.setTypeface(typeface);

        // Must run after timeAmBtn and time24Btn are found, because setTimeFormat changes their
        // backgrounds.
        setTimeFormat(timeFormatMode);

        enableDateCheckBox = (CheckBox) findViewById(R.id.enable_date_checkbox);
        enableBatteryCheckBox = (CheckBox) findViewById(R.id.enable_battery_checkbox);
        enableMissedCallCheckBox = (CheckBox) findViewById(R.id.enable_missed_call_checkbox);
        enableSMSCheckBox = (CheckBox) findViewById(R.id.enable_sms_checkbox);


        // Checkboxes start from the loaded fields; later clicks on the surrounding buttons keep
        // field and checkbox equal.
        enableDateCheckBox.setChecked(dateEnabled);
        enableBatteryCheckBox.setChecked(batteryEnabled);
        enableMissedCallCheckBox.setChecked(missedCallEnabled);
        enableSMSCheckBox.setChecked(smsEnabled);

    }

    /**
     * Gives the chosen button the btn_sel background and the other btn_normal. For example, a
     * stored 0 highlights the AM/PM button. Any mode other than 0 or 1 leaves both the field and
     * the backgrounds unchanged.
     */
    void setTimeFormat(int mode) {
        if (mode == 1) {
            timeFormatMode = 1;
            timeAmBtn.setBackgroundResource(R.drawable.btn_normal);
            time24Btn.setBackgroundResource(R.drawable.btn_sel);
        } else if (mode == 0) {
            timeFormatMode = 0;
            time24Btn.setBackgroundResource(R.drawable.btn_normal);
            timeAmBtn.setBackgroundResource(R.drawable.btn_sel);
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on view id; every wired button shares this listener.
        switch (v.getId()){
            // Leaves without saving, so toggles made since the screen opened are lost.
            case R.id.header_back_btn:
                onBackPressed();
                break;
            case R.id.time_am_pm_btn:
                setTimeFormat(0);
                break;
            case R.id.time_24h_btn:
                setTimeFormat(1);
                break;
            // Writes all five pending values in one editor and commits them synchronously before
            // leaving. Exiting through onBackPressed means the same interstitial rule applies as
            // for the back button.
            case R.id.date_done_btn:
                spfEdit.putBoolean(BATTERY_ON_PREF_KEY, batteryEnabled);
                spfEdit.putBoolean(DATE_ON_PREF_KEY, dateEnabled);
                spfEdit.putBoolean(MISSED_CALL_ON_PREF_KEY, missedCallEnabled);
                spfEdit.putBoolean(SMS_ON_PREF_KEY, smsEnabled);
                spfEdit.putInt(TIME_FORMAT_PREF_KEY, timeFormatMode);
                spfEdit.commit();
                Log.e("TimeFormat", String.valueOf(timeFormatMode));
                onBackPressed();
                break;
            case R.id.enable_date_btn:
                toggleDateEnabled();
                break;
            case R.id.enable_battery_btn:
                toggleBatteryEnabled();
                break;
            case R.id.enable_missed_call_btn:
                toggleMissedCallEnabled();
                break;
            case R.id.enable_sms_btn:
                toggleSMSEnabled();
                break;
            case R.id.set_date_format_btn:
                showDateFormatDialog();
                break;
            default:
                break;
        }
    }
    /**
     * Each toggle flips its field and mirrors it into the checkbox; nothing is persisted until
     * done.
     */
    void toggleDateEnabled() {
        dateEnabled = !dateEnabled;
        enableDateCheckBox.setChecked(dateEnabled);
    }
    void toggleBatteryEnabled() {
        batteryEnabled = !batteryEnabled;
        enableBatteryCheckBox.setChecked(batteryEnabled);
    }
    void toggleMissedCallEnabled() {
        missedCallEnabled = !missedCallEnabled;
        enableMissedCallCheckBox.setChecked(missedCallEnabled);
    }
    void toggleSMSEnabled() {
        smsEnabled = !smsEnabled;
        enableSMSCheckBox.setChecked(smsEnabled);
    }

    /**
     * Opens the date format dialog with this screen's typeface.
     */
    void showDateFormatDialog() {
        DateFormatDialog dialog = new DateFormatDialog(DateTimeFormatActivity.this, typeface);
        dialog.show();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        AppState.getInstance().SetVisible(false);
    }

    @Override
    protected void onPause() {
        // Banner is checked for null before each lifecycle call.
        if (Banner != null)
            Banner.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (Banner != null)
            Banner.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Banner != null)
            Banner.resume();
        AppState.getInstance().SetVisible(true);
    }
    @Override
    public void onBackPressed() {
        // showInterstitial returns false when no ad is shown, so the activity finishes now. When
        // it returns true, finishing waits for interstitialClosed with the Back type.
        if (!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this))
            finish();
    }

    @Override
    public void interstitialClosed(int type) {
        // Only a close event tagged with the Back integer resource finishes the activity; other
        // types are ignored.
        if (type == getResources().getInteger(R.integer.Back))
            finish();
    }

    @Override
    public void bannerLoaded(boolean isLoaded) {
        // The holder is cleared before adding, so a repeated load callback re-adds the same Banner
        // rather than adding a view that already has a parent.
        if (isLoaded && BannerHolder != null && Banner != null) {
            BannerHolder.removeAllViews();
            BannerHolder.addView(Banner);
            BannerHolder.setVisibility(View.VISIBLE);
        }
    }
}
