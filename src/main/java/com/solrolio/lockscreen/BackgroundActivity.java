/*
 * Lets the user pick a lock-screen background from the gallery or the camera, crop and rotate it,
 * and keep it as a PNG in app storage. The gallery button goes through requestPermission to
 * openGallery, and the camera button goes to openCamera. Both results return to onActivityResult,
 * which decodes a downsampled bitmap and shows the crop panel. The crop-done button starts an
 * async crop, and its listener scales the result, shows it and calls setStoredImage, which writes
 * the file and records its path in shared preferences that getStoredImage reads on the next
 * onCreate. Back navigation may show an interstitial ad first and then finishes.
 */
package com.solrolio.lockscreen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.solrolio.lockscreen.customComponents.AppState;
import com.solrolio.lockscreen.helpers.BitmapPool;
import com.solrolio.lockscreen.helpers.ImageHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackgroundActivity extends Activity implements View.OnClickListener, ThaliaAdManager.OnInterstitialClosed, ThaliaAdManager.BannerListenerInterface {

    CropImageView cropImageView;
    RelativeLayout cropDoneBtn, cropRotateLeftBtn, cropRotateRightBtn;
    RelativeLayout galleryBtn;
    RelativeLayout cameraBtn;
    RelativeLayout bgSetDoneBtn ;
    /**
     * Static, so it is shared across instances and outlives the activity. It holds the last
     * cropped or reloaded bitmap, and setStoredImage writes nothing while it is null.
     */
    public static Bitmap croppedImage;
    ImageView currentBgImage;
    RelativeLayout cropHolder;

    TextView lockScreenBgText;
    TextView bgSetDoneText;
    TextView cropDoneText;
    /**
     * Absolute path of the file the camera app is asked to write into. It is set in openCamera,
     * saved and restored across recreation, and read back in the camera branch of
     * onActivityResult.
     */
    String chosenImagePath;

    /**
     * CAMERA_REQUEST and PERMISSION_REQUEST are both 0, but they reach different callbacks
     * (onActivityResult and onRequestPermissionsResult), so they do not collide.
     */
    private static final int CAMERA_REQUEST = 0;
    private static final int GALLERY_REQUEST = 1;
    private static final int PERMISSION_REQUEST = 0;

    /**
     * Absolute path of the stored background file, or "" when the preference is set but the file
     * is gone.
     */
    String imagePath;

    /**
     * Only index 0 is checked and requested, and permission results are matched by comparing their
     * length against this array.
     */
    private static String[] PERMISSION_LIST = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    Typeface typeface;

    AdView Banner;
    RelativeLayout BannerHolder;

    View headerLayout;
    ImageView headerBackBtn;

    /**
     * Static and reassigned on every onCreate. getStoredImage and setStoredImage both depend on it
     * being set first.
     */
    static SharedPreferences spf;
    SharedPreferences.Editor spfEdit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the camera result is delivered, because the activity may be recreated
        // while the camera app is in front.
        if (savedInstanceState != null) chosenImagePath = savedInstanceState.getString("chosenImagePath");
        setContentView(R.layout.activity_background);

        spf = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        spfEdit = spf.edit();

        typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_name));
        BannerHolder=(RelativeLayout) findViewById(R.id.BannerHolder);
        // The banner is only created here. It is placed into BannerHolder later, in bannerLoaded,
        // once an ad arrives.
        Banner= ThaliaAdManager.getInstance().createBanner(this,this);
        headerLayout = findViewById(R.id.header_layout);
        headerBackBtn = (ImageView) headerLayout.findViewById(R.id.header_back_btn);
        headerBackBtn.setOnClickListener(this);

        lockScreenBgText = (TextView) findViewById(R.id.current_bg_image_text);
        bgSetDoneText = (TextView) findViewById(R.id.bg_set_done_text);

        lockScreenBgText.setTypeface(typeface);
        bgSetDoneText.setTypeface(typeface);

        galleryBtn = (RelativeLayout) findViewById(R.id.gallery_image_btn);
        cameraBtn  = (RelativeLayout)findViewById(R.id.camera_image_btn);
        bgSetDoneBtn = (RelativeLayout) findViewById(R.id.bg_set_done_btn);

        galleryBtn.setOnClickListener(this);
        cameraBtn.setOnClickListener(this);
        bgSetDoneBtn.setOnClickListener(this);


        currentBgImage = (ImageView) findViewById(R.id.current_bg_image);
        // Must run after currentBgImage and spf are assigned above, since it reads the preference
        // and writes into the image view.
        getStoredImage();
        cropHolder = (RelativeLayout) findViewById(R.id.crop_holder_layout);
        // The crop panel stays hidden until onActivityResult has decoded a picked or captured
        // image.
        cropHolder.setVisibility(View.GONE);
        //popup layout


        cropDoneBtn = (RelativeLayout)findViewById(R.id.image_crop_done_btn);
        cropRotateLeftBtn = (RelativeLayout)findViewById(R.id.rotate_left_btn);
        cropRotateRightBtn = (RelativeLayout)findViewById(R.id.rotate_right_btn);
        cropDoneBtn.setOnClickListener(this);
        cropRotateLeftBtn.setOnClickListener(this);
        cropRotateRightBtn.setOnClickListener(this);

        cropDoneText = (TextView) findViewById(R.id.image_crop_done_text);
        cropDoneText.setTypeface(typeface);

        cropImageView = (CropImageView) findViewById(R.id.crop_image_view);
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // Scales to exactly 720x1280 whatever the crop shape, so a 1000x1000 crop is
                // stretched to 720x1280. A false filter flag means no bilinear smoothing. The
                // scaled bitmap is then persisted right away.
                croppedImage = Bitmap.createScaledBitmap(result.getBitmap(), 720, 1280, false);
                currentBgImage.setImageBitmap(croppedImage);
                setStoredImage();
            }
        });


    }

    /**
     * A non-empty preference only signals that a background was saved. The stored path itself is
     * not used, and the fixed file path is rebuilt instead. If the file is missing, imagePath
     * becomes "" and the view keeps its layout image. An empty preference shows the bundled
     * default drawable.
     */
    private void getStoredImage(){
        if(!spf.getString(getString(R.string.BG_IMAGE_PREF_KEY),"").equalsIgnoreCase("")){
            File dir = getFilesDir();
            File bgImageDir = new File(dir.getAbsolutePath() + File.separator + getPackageName());
            // The directory is created even on this read path, so later lookups and writes find
            // it.
            if(!bgImageDir.exists()){
                bgImageDir.mkdirs();
            }
            File bgImageFile = new File(bgImageDir, "lockscreen_background.png");
            if(bgImageFile.exists()){
                croppedImage = BitmapFactory.decodeFile(bgImageFile.getAbsolutePath());
                currentBgImage.setImageBitmap(croppedImage);
                imagePath = bgImageFile.getAbsolutePath();
            }else{
                imagePath = "";
            }
        }else{
            currentBgImage.setImageResource(R.drawable.lock_bg);
        }
    }

    /**
     * Overwrites the same fixed file on every crop. The preference is written only after the PNG
     * is fully written. Any exception is just logged, leaving the preference and the previous
     * image path unchanged.
     */
    private void setStoredImage(){
        if(croppedImage!=null){
            File dir = getFilesDir();
            File bgImageDir = new File(dir.getAbsolutePath() + File.separator + getPackageName());
            if(!bgImageDir.exists()){
                bgImageDir.mkdirs();
            }
            File bgImageFile = new File(bgImageDir, "lockscreen_background.png");
            try {
                FileOutputStream out = new FileOutputStream(bgImageFile);
                try {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    croppedImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                } finally {
                    // Closing in finally releases the stream even when compress or flush throws.
                    // The outer catch then logs the error.
                    out.close();
                }


                imagePath = bgImageFile.getAbsolutePath();

                // Asks the media scanner to index the new file. The completion callback does
                // nothing.
                MediaScannerConnection.scanFile(this,
                        new String[] { bgImageFile.toString() }, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

                spfEdit.putString(getString(R.string.BG_IMAGE_PREF_KEY), imagePath);
                // commit writes synchronously, so the path is on disk before the method returns.
                spfEdit.commit();

            } catch (Exception e) {
                Log.e("CROP_TEST", e.toString());
            }
        }
    }

    void openGallery() {
        // The picked image's URI comes back in onActivityResult under GALLERY_REQUEST.
        Intent galleryPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryPickerIntent.setType("image/*");
        startActivityForResult(galleryPickerIntent, GALLERY_REQUEST);
    }

    /**
     * Not calling super means no view or fragment state is saved across recreation, so the crop
     * panel is not restored. Only chosenImagePath is kept, for a camera result that arrives later.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("chosenImagePath", chosenImagePath);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Marks the app as not visible when the user leaves, for example with Home. onResume sets
        // it back to true.
        AppState.getInstance().SetVisible(false);
    }
    @Override
    protected void onPause() {
        if(Banner!=null) {
            Banner.pause();
        }
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        if(Banner!=null) {
            Banner.destroy();
        }
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if(Banner!=null) {
            Banner.resume();
        }
        // Called on every resume, not only the first.
        BitmapPool.getInstance().init(this);
        AppState.getInstance().SetVisible(true);
    }

    @Override
    public void onBackPressed() {
        // showInterstitial returns false when no ad is shown, and the activity then finishes at
        // once. Otherwise finishing waits for interstitialClosed with the same Back code.
        if(!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back),this))  {
            finish();
        }
    }

    @Override
    public void interstitialClosed(int requestCode) {
        // Only the Back request code finishes the activity. Other codes are ignored.
        if(requestCode==getResources().getInteger(R.integer.Back)){
            finish();
        }
    }
    @Override
    public void bannerLoaded(boolean gotAd) {
        if (gotAd) {
            if(BannerHolder!=null&&Banner!=null ){
                // Clearing the holder first stops the same banner from being added twice when
                // several ads load.
                BannerHolder.removeAllViews();
                BannerHolder.addView(Banner);
                BannerHolder.setVisibility(View.VISIBLE);
            }
        }

    }
    private void openCamera() {
        if (ImageHelper.hasCamera(this)) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File imageFile = null;
            try {
                imageFile = ImageHelper.createCameraFile(this);
                chosenImagePath = imageFile.getAbsolutePath();
                Log.v("CAMERA_TEST", chosenImagePath);
                Uri imageUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    imageUri = FileProvider.getUriForFile(this, getString(R.string.app_id_string), imageFile);
                } else {
                    imageUri = Uri.fromFile(imageFile);
                }
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_no_camera_text), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.header_back_btn:
                onBackPressed();
                break;
            case R.id.gallery_image_btn:
                // The gallery path goes through a storage permission check first. The camera path
                // does not.
                requestPermission();
                break;
            case R.id.camera_image_btn:
                openCamera();
                break;
            case R.id.bg_set_done_btn:
                onBackPressed();
                break;
            case R.id.rotate_left_btn:
                // -90 rotates counterclockwise and 90 clockwise. The crop view keeps the rotation
                // for the next crop.
                cropImageView.rotateImage(-90);
                break;
            case R.id.rotate_right_btn:
                cropImageView.rotateImage(90);
                break;
            case R.id.image_crop_done_btn:
                // The crop result arrives later in the listener set in onCreate. The panel is
                // hidden right away, without waiting.
                cropImageView.getCroppedImageAsync();
                cropHolder.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, and the crop panel stays hidden.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case CAMERA_REQUEST:
                    // Broadcasts a media scan of the captured file so it shows up in the gallery.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    File file = new File(chosenImagePath);
                    Log.v("CROP_TEST", "chosenImagePath = "+chosenImagePath);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                    try {
                        // Decodes a downsampled bitmap aimed at 720x1280. The fourth argument is 0
                        // here and 1 in the gallery branch. If decoding throws an IOException, a
                        // toast is shown and the crop panel is not opened.
                        Bitmap bitmap = ImageHelper.decodeSampledBitmapFromResource(contentUri, 720, 1280, 0, chosenImagePath, this);
                        Log.v("BITMAP_DECODE_TEST",bitmap.getWidth()+"x"+bitmap.getHeight());
                        cropHolder.setVisibility(View.VISIBLE);
                        cropImageView.setImageBitmap(bitmap);
                    } catch (IOException ioe) {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_text), Toast.LENGTH_LONG).show();
                    }
                    break;
                case GALLERY_REQUEST:
                    try {
                        Uri imageUri = data.getData();
                        Bitmap bitmap = ImageHelper.decodeSampledBitmapFromResource(imageUri, 720, 1280, 1, chosenImagePath, this);
                        cropHolder.setVisibility(View.VISIBLE);
                        cropImageView.setImageBitmap(bitmap);
                    } catch (FileNotFoundException fileNotFoundException) {
                        fileNotFoundException.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    break;
            }
        }
    }

    /**
     * Below API 23, permissions are granted at install, so the gallery opens directly. Otherwise,
     * if the permission is missing, a rationale dialog is shown first when the system asks for it,
     * and only its OK button requests the permission. The answer arrives in
     * onRequestPermissionsResult.
     */
    void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, PERMISSION_LIST[0]) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_LIST[0])) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(getString(R.string.permission_have_to_grant));
                    alertDialogBuilder.setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    ActivityCompat.requestPermissions(BackgroundActivity.this, PERMISSION_LIST, PERMISSION_REQUEST);
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    ActivityCompat.requestPermissions(this, PERMISSION_LIST, PERMISSION_REQUEST);
                }
            } else {
                openGallery();
            }
        } else {
            openGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST: {
                // A denial with no rationale to show means the system will no longer prompt, so a
                // dialog offers the app's settings page instead.
                if (grantResults.length == PERMISSION_LIST.length
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getString(R.string.permission_have_to_grant));
                        builder.setNegativeButton(getString(R.string.settings),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opens this package's app-details settings in a new task,
                                        // kept out of history and recents.
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setData(Uri.parse("package:" + getPackageName()));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        startActivity(intent);

                                    }
                                });
                        builder.setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                } else {
                    // An empty result array, as when the request is interrupted, matches neither
                    // branch, and nothing happens.
                    if (grantResults.length == PERMISSION_LIST.length
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        openGallery();
                    }
                }
                return;
            }
        }
    }

}
