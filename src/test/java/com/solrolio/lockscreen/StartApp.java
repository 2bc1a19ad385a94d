/*
 * Finds the activity the manifest marks as launcher, builds it by class name through reflection
 * and drives it to resumed. It then advances the simulated main-thread clock so delayed work can
 * run before the screen is read. Printing walks the decor view tree, and the picture comes from
 * drawing that same tree into a bitmap.
 */
package com.solrolio.lockscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as Android does: the package's launch intent, its activity, the loading screen
 * let run out. Prints the texts on the screen and writes target/start-screen.png. Not part of the
 * default test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // Returns null when no activity has a launcher intent filter, which would then fail with a
        // NullPointerException on the next line.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // The Robolectric main looper is paused, so delayed posts run only when its clock moves;
        // five seconds runs everything posted for up to that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(screen);

        // The size comes from layout; if the decor view was never measured and is 0 wide or high,
        // createBitmap throws IllegalArgumentException.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream throws
        // FileNotFoundException if target does not exist there.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + png.getAbsolutePath());
    }

    /**
     * Depth-first, parent before children. isShown is false when this view or any ancestor is not
     * visible, so a hidden subtree is skipped whole. Buttons are TextViews, so their labels print
     * too.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
