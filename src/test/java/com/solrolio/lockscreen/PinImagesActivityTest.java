/*
 * Robolectric tests for the screen that lets each PIN key show its own picture. Clicking a key
 * opens the picker panel, and a gallery or camera result opens the crop panel. Finishing the crop
 * saves images/pin_image_N.png and sets entry N of PIN_IMAGES_PREF_KEYS. State lives in
 * SharedPreferences, files on disk and the BitmapPool singleton, so tests call start() again
 * mid-test to check that a fresh activity reads it back. The helpers pickFromGallery, awaitCrop,
 * shown and writePicture come from BackgroundActivityTest.
 */
package com.solrolio.lockscreen;

import static com.solrolio.lockscreen.BackgroundActivityTest.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.solrolio.lockscreen.customComponents.ResetImagesDialog;
import com.solrolio.lockscreen.helpers.BitmapPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PinImagesActivityTest {
    ActivityController<PinImagesActivity> c;
    PinImagesActivity a;
    SharedPreferences spf;
    String[] flags;

    @Before
    public void start() {
        // PIN_SELECTED is static, so a value left by an earlier test or an earlier start() call
        // would carry into the new activity unless it is reset before building.
        PinImagesActivity.PIN_SELECTED = -1;
        forgetFileProviderRoots();
        // setup() runs the activity through create, start and resume; the controller is kept so
        // one test can recreate the activity.
        c = Robolectric.buildActivity(PinImagesActivity.class).setup();
        a = c.get();
        spf = a.getSharedPreferences(a.getPackageName(), 0);
        // The array is indexed by key number, so flags[3] is the flag for pin_btn_3, as the
        // assertions below rely on.
        flags = a.getResources().getStringArray(R.array.PIN_IMAGES_PREF_KEYS);
    }

    View view(int id) {
        return a.findViewById(id);
    }

    /**
     * Checks each panel change on the way and then waits for flags[3] to become true. The crop
     * result arrives on the main thread only after work on another thread, so the flag is not set
     * when the click returns.
     */
    void pickForKey3() throws Exception {
        view(R.id.pin_btn_3).performClick();
        assertEquals(View.VISIBLE, view(R.id.image_picker_holder).getVisibility());
        pickFromGallery(a);
        assertEquals(View.GONE, view(R.id.image_picker_holder).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.crop_holder_layout).getVisibility());
        view(R.id.image_crop_done_btn).performClick();
        awaitCrop(() -> spf.getBoolean(flags[3], false));
    }

    @Test
    public void croppedPictureBecomesTheKeysPicture() throws Exception {
        Bitmap before = shown(a, R.id.pin_btn_3);
        pickForKey3();
        File dir = a.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath());
        Bitmap saved = BitmapFactory.decodeFile(new File(dir, "images/pin_image_3.png").getPath());
        // The saved file is expected to be exactly 250 by 250 pixels.
        assertEquals(250, saved.getWidth());
        assertEquals(250, saved.getHeight());
        // Only key 3 was picked, so key 4's flag must stay false.
        assertFalse(spf.getBoolean(flags[4], false));
        Bitmap key = shown(a, R.id.pin_btn_3);
        assertFalse(key.sameAs(before));
        // assertSame, not sameAs: the key must show the very Bitmap object held in the pool for
        // slot 3.
        assertSame(BitmapPool.getInstance().getOnePinBitmap(3), key);
        assertTrue(shown(a, R.id.pin_btn_4).sameAs(BitmapPool.getInstance().getOnePinBitmap(4)));

        // A second activity must load the saved picture from disk and show pixels equal to those
        // of the first.
        start();
        assertTrue(shown(a, R.id.pin_btn_3).sameAs(key));
    }

    @Test
    public void cameraPhotoAfterRecreationBecomesTheKeysPicture() throws Exception {
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        view(R.id.pin_btn_3).performClick();
        view(R.id.camera_image_btn).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        // The activity is recreated while the camera intent is outstanding, so the result must
        // still reach key 3 and its output Uri after recreation.
        a = c.recreate().get();
        writePicture(a.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)));
        // The result carries no data intent, so the picture can only come from the EXTRA_OUTPUT
        // Uri written just above.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, view(R.id.crop_holder_layout).getVisibility());
        view(R.id.image_crop_done_btn).performClick();
        awaitCrop(() -> spf.getBoolean(flags[3], false));
    }

    @Test
    public void unreadablePicturesLeaveKeysWithBundledOnes() throws Exception {
        Bitmap bundled = shown(a, R.id.pin_btn_3);
        File dir = new File(a.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()), "images");
        // An empty file, with the flag claiming it exists, must make key 3 fall back to its
        // bundled picture instead of failing.
        new FileOutputStream(new File(dir, "pin_image_3.png")).close();
        spf.edit().putBoolean(flags[3], true).commit();
        start();
        assertTrue(shown(a, R.id.pin_btn_3).sameAs(bundled));
        assertNotNull(shown(a, R.id.pin_btn_9));

        view(R.id.pin_btn_3).performClick();
        // Permission is granted before the gallery click, so the next started activity fetched
        // below is the gallery request.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        view(R.id.gallery_image_btn).performClick();
        File picture = new File(dir, "gallery.png");
        writePicture(new FileOutputStream(picture));
        Uri uri = FileProvider.getUriForFile(a, a.getString(R.string.app_id_string), picture);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(View.GONE, view(R.id.crop_holder_layout).getVisibility());
    }

    @Test
    public void showNumbersTogglesDigitsAndLabel() {
        TextView label = (TextView) view(R.id.show_pin_text_text);
        view(R.id.show_pin_text_btn).performClick();
        assertEquals(View.VISIBLE, view(R.id.pin_txt_7).getVisibility());
        assertEquals(a.getString(R.string.hide_pin_text_text), label.getText().toString());
        view(R.id.show_pin_text_btn).performClick();
        // Hidden digits are INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view(R.id.pin_txt_7).getVisibility());
        assertEquals(a.getString(R.string.show_pin_text_text), label.getText().toString());
    }

    @Test
    public void resetBringsBackBundledPictures() throws Exception {
        Bitmap bundled = shown(a, R.id.pin_btn_3);
        pickForKey3();
        view(R.id.reset_images_btn).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ResetImagesDialog);
        // Cancelling must change nothing; the looper is idled so the dialog's dismissal runs
        // before isShowing is checked.
        d.findViewById(R.id.reset_images_negative_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(d.isShowing());
        assertTrue(spf.getBoolean(flags[3], false));
        assertFalse(shown(a, R.id.pin_btn_3).sameAs(bundled));

        view(R.id.reset_images_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.reset_images_positive_btn_text_btn).performClick();
        shadowOf(getMainLooper()).idle();
        // The default passed is true, so this fails both when a flag is true and when it is
        // missing: every flag must be stored as false.
        for (String flag : flags) assertFalse(spf.getBoolean(flag, true));
        assertTrue(shown(a, R.id.pin_btn_3).sameAs(bundled));
        // The pool must be reset too, not only the key views.
        assertTrue(BitmapPool.getInstance().getOnePinBitmap(3).sameAs(bundled));
    }

    @Test
    public void backClosesPickerThenCropPanelThenScreen() throws Exception {
        view(R.id.pin_btn_5).performClick();
        // With the picker open, back closes only the picker.
        a.onBackPressed();
        assertEquals(View.GONE, view(R.id.image_picker_holder).getVisibility());
        view(R.id.pin_btn_5).performClick();
        pickFromGallery(a);
        // The header back button closes the crop panel but leaves the activity running; only a
        // further back press finishes it.
        view(R.id.header_back_btn).performClick();
        assertEquals(View.GONE, view(R.id.crop_holder_layout).getVisibility());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        start();
        view(R.id.set_pin_images_done_btn).performClick();
        assertTrue(a.isFinishing());
    }
}
