/*
 * Puts a lock screen built by LockScreenUtils over other apps by adding its wrapperView to the
 * window manager as an overlay window. onCreate builds the lock and the overlay window parameters,
 * onResume calls resumeLock, the unlock button calls unlockScreen, and onDestroy destroys the lock
 * and removes the overlay. If any setup step throws, the activity finishes.
 */
package com.solrolio.lockscreen;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.solrolio.lockscreen.utils.LockScreenUtils;

public class LockActivity extends Activity implements View.OnClickListener {
    SharedPreferences prefs;
    LockScreenUtils lockScreen;
    WindowManager winManager;
    ViewPager lockPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            lockScreen = new LockScreenUtils(this);
            lockScreen.createLock();

            WindowManager.LayoutParams params;

            // From Android O on, TYPE_APPLICATION_OVERLAY is the overlay window type open to apps,
            // and older versions use TYPE_SYSTEM_ERROR; not-focusable plus not-touch-modal let
            // touches outside the view reach the windows behind it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            } else {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            // On KitKat and later the status bar is made translucent and the view asks for
            // immersive full-screen mode with the navigation bar hidden.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

                lockScreen.wrapperView.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE
                );
            }

            params.flags |= WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;

            // The view is added through the application context's window manager, and onDestroy
            // must remove it from that same manager.
            winManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            getWindow().setAttributes(params);
            winManager.addView(lockScreen.wrapperView, params);

            prefs = getSharedPreferences((String) null, MODE_PRIVATE);
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Every setContentView call also rebuilds the lock through createLock, so lockScreen must
     * already be assigned by onCreate.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        lockScreen.createLock();
        Log.v("LOCK_TEST", "lock created!");
    }

    @Override
    public void onClick(View v) {
        Log.v("KEY_DOWN_TEST", "onClick: " + v.getId());
        switch (v.getId()) {
            case R.id.unlock_button: {
                lockScreen.unlockScreen();
            }
            break;
        }
    }

    /**
     * The lock is destroyed before its view is removed, and failures are caught so super.onDestroy
     * still runs.
     */
    @Override
    protected void onDestroy() {
        try {
            lockScreen.destroyLock();
            winManager.removeView(lockScreen.wrapperView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        lockScreen.resumeLock();
        super.onResume();
    }
}
