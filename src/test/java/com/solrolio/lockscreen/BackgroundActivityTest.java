/*
 * Robolectric tests of BackgroundActivity's background picker. They cover the storage-permission
 * flow before a gallery pick, the route to app settings after a denial, the camera path through a
 * FileProvider content Uri across a recreated activity, and the two buttons that close the screen.
 * The static helpers draw a known two-colour PNG, return it as a pick result and poll the main
 * looper until the crop is stored. The tests can then check the saved file's size, orientation and
 * the bitmap shown.
 */
package com.solrolio.lockscreen;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

/**
 * NATIVE graphics mode gives real Bitmap pixels, PNG compression and decoding, which the pixel and
 * sameAs checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundActivityTest {
    /**
     * The permission array the activity is expected to request, and the one fed back in results.
     */
    static final String[] STORAGE = {READ_EXTERNAL_STORAGE};

    /**
     * Draws a 1000×800 blue picture with a yellow 500×400 top-left quarter. The orientation can
     * then be read from two pixels, and PNG keeps the colours exact. The stream is closed here.
     */
    static void writePicture(OutputStream out) throws Exception {
        Bitmap b = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Paint yellow = new Paint();
        yellow.setColor(Color.YELLOW);
        new Canvas(b).drawRect(0, 0, 500, 400, yellow);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /**
     * Grants the permission first, so the click goes straight to the ACTION_PICK intent. The
     * picture written to the cache dir is then returned as a file Uri result.
     */
    static void pickFromGallery(Activity a) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        a.findViewById(R.id.gallery_image_btn).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File f = new File(a.getCacheDir(), "gallery.png");
        writePicture(new FileOutputStream(f));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    static void awaitCrop(Callable<Boolean> done) throws Exception {
        // Polls up to 400 times at 25 ms each, about 10 s in all, idling the main looper between
        // checks so that posted work can run. The final assert fails if the condition never became
        // true.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /** FileProvider keeps the roots of the first test's files folder, and each test has its own. */
    static void forgetFileProviderRoots() {
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static Bitmap shown(Activity a, int id) {
        // Assumes the ImageView holds a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) a.findViewById(id)).getDrawable()).getBitmap();
    }

    /**
     * After a quarter turn clockwise, the yellow top-left quarter of the landscape picture lies at
     * the top right, so (600,100) is yellow and (100,100) is blue.
     */
    static void assertTurnedRight(Bitmap b) {
        assertEquals(Color.YELLOW, b.getPixel(600, 100));
        assertEquals(Color.BLUE, b.getPixel(100, 100));
    }

    @Test
    public void galleryPictureRotatedAndCroppedBecomesBackground() throws Exception {
        BackgroundActivity a = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
        a.findViewById(R.id.gallery_image_btn).performClick();
        // Without the permission, the first click only requests it and starts no pick.
        assertArrayEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertNotEquals(Intent.ACTION_PICK, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
        // The grant is made and then reported back, after which the activity starts the image
        // pick.
        a.onRequestPermissionsResult(0, STORAGE, new int[]{PERMISSION_GRANTED});
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        View crop = a.findViewById(R.id.crop_holder_layout);
        // The crop panel stays hidden until a picture arrives.
        assertEquals(View.GONE, crop.getVisibility());
        pickFromGallery(a);
        assertEquals(View.VISIBLE, crop.getVisibility());
        a.findViewById(R.id.rotate_right_btn).performClick();
        a.findViewById(R.id.image_crop_done_btn).performClick();
        assertEquals(View.GONE, crop.getVisibility());
        SharedPreferences spf = a.getSharedPreferences(a.getPackageName(), Context.MODE_PRIVATE);
        String key = a.getString(R.string.BG_IMAGE_PREF_KEY);
        // Polls until the preference key is stored.
        awaitCrop(() -> spf.contains(key));

        File png = new File(a.getFilesDir(), "com.solrolio.lockscreen/lockscreen_background.png");
        // The saved path points into the app's files dir.
        assertEquals(png.getAbsolutePath(), spf.getString(key, null));
        Bitmap saved = BitmapFactory.decodeFile(png.getPath());
        // The rotated 800×1000 source comes out as 720×1280.
        assertEquals(720, saved.getWidth());
        assertEquals(1280, saved.getHeight());
        assertTurnedRight(saved);
        assertTrue(saved.sameAs(shown(a, R.id.current_bg_image)));

        // A fresh activity shows the same bitmap, so the stored path is read back on creation.
        Activity again = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
        assertTrue(saved.sameAs(shown(again, R.id.current_bg_image)));
    }

    @Test
    public void deniedStoragePermissionLeadsToSettings() {
        BackgroundActivity a = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
        // A denial shows an AlertDialog. Its negative button opens this package's app details
        // settings.
        a.onRequestPermissionsResult(0, STORAGE, new int[]{PERMISSION_DENIED});
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.solrolio.lockscreen", settings.getDataString());

        // With the rationale flag set, the click shows an explanation dialog and requests nothing
        // until its positive button is pressed.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, true);
        a.findViewById(R.id.gallery_image_btn).performClick();
        assertNull(shadowOf(a).getLastRequestedPermission());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void cameraPhotoGoesThroughFileProviderToCropPanel() throws Exception {
        // Done before the activity is built, so the FileProvider roots come from this test's files
        // dir.
        forgetFileProviderRoots();
        ActivityController<BackgroundActivity> c = Robolectric.buildActivity(BackgroundActivity.class).setup();
        BackgroundActivity a = c.get();
        a.findViewById(R.id.camera_image_btn).performClick();
        // Without FEATURE_CAMERA, the click only shows a toast and starts nothing.
        assertEquals(a.getString(R.string.toast_no_camera_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());

        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        a.findViewById(R.id.camera_image_btn).performClick();
        Intent camera = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The photo target must be a content Uri under the app_id_string authority.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", out.getScheme());
        assertEquals(a.getString(R.string.app_id_string), out.getAuthority());
        // The result arrives at a recreated activity, so the crop panel showing proves the output
        // Uri survived the old instance.
        a = c.recreate().get();
        // Writes the picture through the content resolver to the output Uri, as a camera app
        // would.
        writePicture(a.getContentResolver().openOutputStream(out));
        // The result carries no data: the picture is in the output Uri.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.crop_holder_layout).getVisibility());
    }

    @Test
    public void backAndDoneLeaveAtOnce() {
        Activity a = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
        // Both the done button and the back button finish the activity immediately.
        a.findViewById(R.id.bg_set_done_btn).performClick();
        assertTrue(a.isFinishing());
        a = Robolectric.buildActivity(BackgroundActivity.class).setup().get();
        a.findViewById(R.id.header_back_btn).performClick();
        assertTrue(a.isFinishing());
    }
}
