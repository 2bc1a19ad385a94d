/*
 * Hosts the settings screen that turns the lock screen on and off, sets its PIN and opens
 * customization. Enabling runs as a chain: notification-listener access must be granted, then
 * below Android O an optional vendor auto-start screen is offered, then overlay permission is
 * checked, then checkForPass either asks for a PIN or flips the checkbox. ChangeCheckBoxValue then
 * stores the state and starts or stops LockScreenService. The static CURRENT_PASSWORD and
 * RESUME_FROM_SERVICE are shared state, and the shared preferences hold both the lock flag and the
 * PIN. Banner and interstitial ads are wired in through the ad manager callbacks.
 */
package com.solrolio.lockscreen;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.solrolio.lockscreen.customComponents.AppState;
import com.solrolio.lockscreen.customComponents.NotificationDialog;
import com.solrolio.lockscreen.customComponents.OnDialogClickInterface;
import com.solrolio.lockscreen.customComponents.PasswordDialog;
import com.solrolio.lockscreen.customComponents.UniversalDialog;
import com.solrolio.lockscreen.services.LockScreenService;
import com.solrolio.lockscreen.services.OverlayPermissionIntentService;

public class MainActivity extends Activity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener, OnDialogClickInterface, ThaliaAdManager.BannerListenerInterface,
        ThaliaAdManager.OnInterstitialClosed {

    /**
     * PIN loaded from preferences in onCreate; an empty string means no PIN has been set, which
     * checkForPass and the password dialog's dismiss handler both test.
     */
    public static String CURRENT_PASSWORD;
    /**
     * Cleared by loadApp and read in onResume: only when it is true and the overlay service
     * reports the permission does resuming continue the enable chain, and it is cleared there so
     * that happens once.
     */
    public static boolean RESUME_FROM_SERVICE;

    RelativeLayout BannerHolder;
    AdView Banner;

    /**
     * True only when this package appears among the enabled notification listeners; it gates the
     * enable button and is refreshed when the notification settings screen returns.
     */
    private boolean appIsUsable;
    Toast mToast;
    /**
     * Built by CheckDevices and launched later from onDialogItemClick when the user accepts the
     * auto-start dialog.
     */
    Intent startAutoStartActivity = null;
    boolean lockIsOn;
    ImageLoader imageLoader;
    Typeface typeface;
    /**
     * Static, so it is shared across instances and reassigned on every onCreate.
     */
    static SharedPreferences spf;
    SharedPreferences.Editor spfEdit;


    RelativeLayout NativeHolder;

    View headerLayout;
    ImageView headerBackBtn;

    RelativeLayout enableLockScreenBtn;
    TextView enableLockScreenText;
    CheckBox enableLockScreenCheckBox;

    RelativeLayout setPasswordBtn;
    TextView setPasswordText;

    RelativeLayout customizeBtn;
    TextView customizeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Preferences must be read before loadApp and initialize, because both depend on lockIsOn.
        spf = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        spfEdit = spf.edit();

        lockIsOn = spf.getBoolean(getString(R.string.lock_on_key), false);
        CURRENT_PASSWORD = spf.getString(getString(R.string.PIN_PREF_KEY), "");

        typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_name));

        // Computed before initialize, which uses it to decide whether the stored lock flag may be
        // shown in the checkbox.
        appIsUsable = checkNotificationEnabled();

        loadApp();
        initImageLoader();
        initialize();

        // A failure while loading interstitials is only logged, so the screen still opens.
        try {
            ThaliaAdManager.getInstance().LoadAllInterstititials();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the secure setting that lists enabled notification listeners and checks whether it
     * contains this package name; a null setting throws inside the try and yields false, as does
     * any other failure.
     */
    public boolean checkNotificationEnabled() {

        try {
            String notificationListeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");

            return notificationListeners.contains(getPackageName());
        } catch (Exception e) {
            e.printStackTrace();

            return false;
        }
    }


    /**
     * Sets up the shared image loader singleton with disk caching, exact stretched scaling,
     * full-colour bitmaps and a weak-reference memory cache.
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .memoryCache(new WeakMemoryCache())
                .build();

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    /**
     * Restarts LockScreenService at launch when the stored flag says the lock is on, and clears
     * RESUME_FROM_SERVICE so a stale value cannot trigger checkForPass on the first resume.
     */
    private void loadApp() {

        Log.e("TAG","Load App is Called");

        MainActivity.RESUME_FROM_SERVICE = false;

        if (lockIsOn) {
            startService(new Intent(MainActivity.this, LockScreenService.class));
        }
    }


    private void initialize() {

        Log.e("TAG","initialize()");

        BannerHolder = (RelativeLayout) findViewById(R.id.BannerHolder);
        // The banner is created now but only attached to BannerHolder once bannerLoaded reports
        // success.
        Banner = ThaliaAdManager.getInstance().createBanner(MainActivity.this, MainActivity.this);

        NativeHolder = (RelativeLayout) findViewById(R.id.main_native_ad_holder);

        headerLayout = findViewById(R.id.header_layout);

        headerBackBtn = (ImageView) headerLayout.findViewById(R.id.header_back_btn);
        headerBackBtn.setOnClickListener(this);

        enableLockScreenBtn = (RelativeLayout) findViewById(R.id.enable_lockscreen_btn);
        enableLockScreenBtn.setOnClickListener(this);

        setPasswordBtn = (RelativeLayout) findViewById(R.id.set_password_btn);
        setPasswordBtn.setOnClickListener(this);

        customizeBtn = (RelativeLayout) findViewById(R.id.customize_btn);
        customizeBtn.setOnClickListener(this);

        enableLockScreenText = (TextView) findViewById(R.id.enable_lockscreen_text);
        enableLockScreenText.setTypeface(typeface);

        setPasswordText = (TextView) findViewById(R.id.set_password_text);
        setPasswordText.setTypeface(typeface);

        customizeText = (TextView) findViewById(R.id.customize_text);
        customizeText.setTypeface(typeface);

        enableLockScreenCheckBox = (CheckBox) findViewById(R.id.enable_lockscreen_checkbox);
        enableLockScreenCheckBox.setOnCheckedChangeListener(this);

        // Without notification access the checkbox is forced off and ChangeCheckBoxValue stores
        // that, which stops the service and clears the stored lock flag even if it was on. With
        // access, the stored flag is reapplied and the service started or stopped to match.
        if (appIsUsable) {

            enableLockScreenCheckBox.setChecked(lockIsOn);
            ChangeCheckBoxValue(enableLockScreenCheckBox);
            Log.e("TAG","App Is Usable");

        } else {

            enableLockScreenCheckBox.setChecked(false);
            ChangeCheckBoxValue(enableLockScreenCheckBox);
            Log.e("TAG","App Is Not Usable");
        }
    }

    /**
     * Shows the PIN dialog. The outcome is decided in the dismiss handler, which reads
     * CURRENT_PASSWORD and PasswordDialog.OK_CLICKED as the dialog left them.
     */
    void showPasswordDialog() {

        Log.e("TAG","Show Dialog Password");

        final PasswordDialog pd = new PasswordDialog(MainActivity.this, typeface);
        pd.setCancelable(true);
        pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // No PIN after dismissal means the lock cannot be used, so the stored lock flag is
                // cleared; the checkbox itself is not changed here.
                if (CURRENT_PASSWORD.equals("")) {
                    lockIsOn = false;
                    spfEdit.putBoolean(getString(R.string.lock_on_key), lockIsOn);
                    spfEdit.commit();
                } else {
                    // With a PIN and OK pressed, the lock is enabled only once overlay permission
                    // exists. Otherwise the overlay service is started and the settings screen
                    // opened, and the chain can continue in onResume when RESUME_FROM_SERVICE is
                    // set.
                    if (PasswordDialog.OK_CLICKED) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!Settings.canDrawOverlays(getApplicationContext())) {

                                Intent intentHome = new Intent(MainActivity.this, OverlayPermissionIntentService.class);
                                startService(intentHome);

                                //If the draw over permission is not available open the settings screen to grant the permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + getPackageName()));
                                startActivity(intent);
                            } else {
                                //If the draw over permission is available enable the lock screen
                                enableLockScreenCheckBox.setChecked(true);
                                ChangeCheckBoxValue(enableLockScreenCheckBox);
                            }
                        } else {
                            //No runtime overlay permission needed: enable the lock screen
                            enableLockScreenCheckBox.setChecked(true);
                            ChangeCheckBoxValue(enableLockScreenCheckBox);
                        }
                    }
                }
            }
        });
        pd.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_back_btn: {
                onBackPressed();
                break;
            }
            // With notification access, the auto-start prompt is offered only while the lock is
            // off and the user has not opted out through DONT_SHOW_AUTO_DIALOG in MY_PREF; in
            // every other case it goes straight to the overlay check. Without access the
            // notification dialog is shown, and its Yes button is handled in onDialogItemClick.
            case R.id.enable_lockscreen_btn: {

                if(appIsUsable) {
                    if (!getSharedPreferences("MY_PREF",
                            Context.MODE_PRIVATE).getBoolean("DONT_SHOW_AUTO_DIALOG", false)
                            && !enableLockScreenCheckBox.isChecked()) {
                        CheckDevices();
                    } else {
                        checkDrawOverlayPermission();
                    }
                } else {
                    new NotificationDialog(MainActivity.this,MainActivity.this).show();
                }


                break;
            }
            // The PIN can only be changed while the lock is on. Any earlier toast is cancelled so
            // repeated taps do not queue up messages.
            case R.id.set_password_btn: {
                if (enableLockScreenCheckBox.isChecked()) {
                    showPasswordDialog();
                } else {
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(MainActivity.this, "Enable lock screen first", Toast.LENGTH_SHORT);
                    mToast.show();
                }
                break;
            }
            case R.id.customize_btn: {
                Intent intent = new Intent(MainActivity.this, CustomizeActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Applies the enabled state read from the checkbox, so callers set the checkbox first. It
     * stores 1 or 0 under the package-name key and starts or stops LockScreenService. On disable
     * it also sends a broadcast whose action is the package name. Last, it stores the boolean lock
     * flag.
     */
    private void ChangeCheckBoxValue(CheckBox view) {

        Log.e("TAG","Change Check Box Value: "+view.isChecked());

        if (view.isChecked()) {
            spfEdit.putInt(getPackageName(), 1);
            spfEdit.commit();
            startService(new Intent(MainActivity.this, LockScreenService.class));
        } else {
            spfEdit.putInt(getPackageName(), 0);
            spfEdit.commit();
            stopService(new Intent(MainActivity.this, LockScreenService.class));

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(getPackageName());
            sendBroadcast(broadcastIntent);
        }

        spfEdit.putBoolean(getString(R.string.lock_on_key), view.isChecked());
        spfEdit.commit();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        Log.e("TAG","onCheckChanged Is called: "+b);

    }

    /**
     * Last step of the enable chain, reached once overlay permission is confirmed. With no PIN it
     * opens the PIN dialog, which enables the lock on OK. With a PIN it flips the checkbox, so the
     * same path both enables and disables. Example: with the lock on and a PIN set, tapping enable
     * on Android M or later with the overlay grant leads here, checked becomes false and the
     * service stops.
     */
    void checkForPass() {

        Log.e("TAG","Check For Pass");

        if (CURRENT_PASSWORD.equals("")) {
            showPasswordDialog();
        } else {
            enableLockScreenCheckBox.setChecked( !enableLockScreenCheckBox.isChecked());
            ChangeCheckBoxValue(enableLockScreenCheckBox);
        }
    }

    // Offers the vendor-specific auto-start settings screen on known manufacturers
    private void CheckDevices() {

        // Empty strings mean the manufacturer matches none of the five known auto-start screens;
        // matching ignores case.
        String packageName = "";
        String activity = "";
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            packageName = "com.miui.securitycenter";
            activity = "com.miui.permcenter.autostart.AutoStartManagementActivity";
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
            packageName = "com.huawei.systemmanager";
            activity = "com.huawei.systemmanager.optimize.process.ProtectActivity";
        } else if (Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            packageName = "com.coloros.safecenter";
            activity = "com.coloros.safecenter.permission.startup.StartupAppListActivity";
        } else if (Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            packageName = "com.vivo.permissionmanager";
            activity = "com.vivo.permissionmanager.activity.BgStartUpManagerActivity";
        } else if (Build.MANUFACTURER.equalsIgnoreCase("Letv")) {
            packageName = "com.letv.android.letvsafe";
            activity = "com.letv.android.letvsafe.AutobootManageActivity";
        }

        // The prompt is offered only below Android O. Other devices, and any failure while
        // building the intent or dialog, fall through to the overlay check so the enable chain
        // continues.
        if (!packageName.equals("") && !activity.equals("") && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                startAutoStartActivity = new Intent();
                startAutoStartActivity.setComponent(new ComponentName(packageName, activity));
                new UniversalDialog(MainActivity.this, MainActivity.this, "").show();
            } catch (Throwable t) {
                t.printStackTrace();
                checkDrawOverlayPermission();
            }
        } else {
            checkDrawOverlayPermission();
        }
    }

    /**
     * Handles buttons of both the auto-start and notification dialogs by view id. Accepting
     * auto-start launches the vendor screen with request 963258, which onActivityResult turns into
     * the overlay check; declining goes to the overlay check directly. Accepting notification
     * access opens the listener settings with request 1234.
     */
    @Override
    public void onDialogItemClick(int id) {
        if (id == R.id.btnDialogUniversalYes) {
            try {
                startActivityForResult(startAutoStartActivity, 963258);
                Toast.makeText(MainActivity.this, "Enable this for " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
                checkDrawOverlayPermission();
            }
        } else if (id == R.id.btnDialogUniversalNo) {
            Toast.makeText(MainActivity.this, "Without this, the app might not work properly", Toast.LENGTH_SHORT).show();
            checkDrawOverlayPermission();
        }
        else if (id == R.id.btnDialogNotificationYes) {
            startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),1234);
            Toast.makeText(MainActivity.this, "Enable this for " + getString(R.string.app_name), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Request 963258 resumes after the vendor screen. Request 1234 re-reads notification access
     * and, if it is now granted, restarts the chain at CheckDevices. Request 987456321 continues
     * to checkForPass only when overlay permission is held on Android M or later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 987456321) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(getApplicationContext())) {
                    checkForPass();
                }
            }

        } else if (requestCode == 963258) {
            checkDrawOverlayPermission();
        }
        else if (requestCode == 1234)
        {
            appIsUsable = checkNotificationEnabled();

            if(appIsUsable)
            {
                CheckDevices();
            }
        }
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Marks the app as not visible when the user navigates away; onResume sets it visible
        // again.
        AppState.getInstance().SetVisible(false);
    }

    @Override
    protected void onPause() {
        // The banner is paused here, resumed in onResume and destroyed in onDestroy. The null
        // checks cover a null return from createBanner.
        if (Banner != null) {
            Banner.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (Banner != null) {
            Banner.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.getInstance().SetVisible(true);
        // Continues the enable chain after the user returns from the overlay settings screen, but
        // only if the overlay service reports the permission and the resume flag is set.
        if (OverlayPermissionIntentService.isPermissionEnabled && RESUME_FROM_SERVICE) {
            RESUME_FROM_SERVICE = false;

            checkForPass();
        }

        if (Banner != null) {
            Banner.resume();
        }
    }

    /**
     * Below Android M overlays need no runtime grant, so the flow goes straight to checkForPass.
     * On M and later without the grant it starts OverlayPermissionIntentService and opens the
     * overlay settings for this package, leaving the chain to resume from onResume.
     */
    public void checkDrawOverlayPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent intentHome = new Intent(MainActivity.this, OverlayPermissionIntentService.class);
                startService(intentHome);

                //If the draw over permission is not available open the settings screen to grant the permission.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()));
                startActivity(intent);


            } else {
                checkForPass();
            }
        } else {
            checkForPass();
        }
    }



    @Override
    public void onBackPressed() {
        // If the ad manager shows the interstitial for the Back slot, finishing waits for
        // interstitialClosed; if it returns false the activity finishes at once.
        if(!ThaliaAdManager.getInstance().showInterstitial
                (getResources().getInteger(R.integer.Back),MainActivity.this))
        {
            finish();
        }
    }

    @Override
    public void interstitialClosed(int interstitialId) {
        // Only the Back interstitial finishes the activity; other slots closing leave it open.
        if(interstitialId==getResources().getInteger(R.integer.Back))
        {
            finish();
        }
    }

    @Override
    public void bannerLoaded(boolean loaded) {
        // Removes any earlier child so repeated load callbacks do not add the banner twice, then
        // shows the holder. A failed load leaves the holder untouched.
        if(loaded && BannerHolder!=null && Banner!=null)
        {
            BannerHolder.removeAllViews();
            BannerHolder.addView(Banner);
            BannerHolder.setVisibility(View.VISIBLE);
        }
    }
}
