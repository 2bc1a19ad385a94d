/*
 * Lets the user pick a custom image for each of the ten keys of the lock layout chosen in
 * preferences. Tapping a key stores its index in PIN_SELECTED and shows the picker overlay. A
 * gallery pick (after the read-storage permission on API 23+) or a camera shot comes back through
 * onActivityResult, is decoded at about 400x400 and is shown in the crop overlay. Pressing crop
 * done copies the index into cropPinIndex and crops in the background. The completion listener
 * scales the result to 250x250, writes it as a PNG, sets that key's preference flag, updates
 * BitmapPool and redraws the keys.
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
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.solrolio.lockscreen.customComponents.AppState;
import com.solrolio.lockscreen.customComponents.ResetImagesDialog;
import com.solrolio.lockscreen.helpers.BitmapPool;
import com.solrolio.lockscreen.helpers.ImageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PinImagesActivity extends Activity implements View.OnClickListener,
		ThaliaAdManager.BannerListenerInterface,
		ThaliaAdManager.OnInterstitialClosed {

	/**
	 * Request codes that tell the gallery and camera results apart in onActivityResult.
	 */
	private final static int GALLERY_REQUEST = 1;
	private final static int CAMERA_REQUEST = 0;

	Typeface typeface;

	/**
	 * Latest crop result, already scaled to 250x250; setStoredImage reads it, and leaving the
	 * screen clears it.
	 */
	Bitmap croppedImage;

	View headerView;
	ImageView headerBackBtn;
	RelativeLayout doneBtn;
	TextView doneText;
	RelativeLayout showPinTextBtn;
	TextView showPinTextText;
	RelativeLayout resetImagesBtn;
	TextView resetImagesText;
	TextView clickOnPinText;
	RelativeLayout imagePickHolder;

	RelativeLayout cropDoneBtn;
	RelativeLayout rotateLeft;
	RelativeLayout rotateRight;

	RelativeLayout galleryImageBtn;
	RelativeLayout cameraImageBtn;

	RelativeLayout cropHolderLayout;

	RelativeLayout BannerHolder;
	AdView Banner;

	LayoutInflater mLayoutInflater;
	/**
	 * Layout ids indexed by the lock type stored in preferences, which must be 0 to 5 to stay
	 * within the six entries.
	 */
	int lockTypeViews[];
	int selectedLockType;

	ImageView pinBtn[];
	TextView pinText[];
	String storedImagePaths[];

	/**
	 * Static, so every instance shares it; -1 means no key is being edited, changePinImage sets it
	 * and closeImagePicker resets it.
	 */
	static int PIN_SELECTED = -1;

	/** Key that the crop running in the background belongs to. */
	int cropPinIndex = -1;

	/**
	 * Absolute path of the file the camera writes to, kept across recreation so a camera result
	 * that arrives later can still find the file.
	 */
	String chosenImagePath;

	boolean textVisible;

	CropImageView cropImageView;

	LinearLayout pinHolder;

	static SharedPreferences spf;
	SharedPreferences.Editor spfEdit;

	/**
	 * Same value as CAMERA_REQUEST, but permission results arrive in onRequestPermissionsResult,
	 * not onActivityResult, so the two never meet.
	 */
	private static final int PERMISSION_REQUEST = 0;
	private static String[] PERMISSION_LIST = { Manifest.permission.READ_EXTERNAL_STORAGE };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restored before any view is built, because onActivityResult for the camera reads it once
		// the activity has been recreated.
		if (savedInstanceState != null) chosenImagePath = savedInstanceState.getString("chosenImagePath");
		setContentView(R.layout.activity_pin_images);

		typeface = Typeface.createFromAsset(getAssets(), getString(R.string.font_name));
		BannerHolder = (RelativeLayout)findViewById(R.id.BannerHolder);
		// The activity is passed as the listener, so bannerLoaded places the ad once it arrives.
		Banner = ThaliaAdManager.getInstance().createBanner(this, this);

		headerView = findViewById(R.id.header_layout);
		headerBackBtn = (ImageView) headerView.findViewById(R.id.header_back_btn);
		headerBackBtn.setOnClickListener(this);

		doneBtn = (RelativeLayout) findViewById(R.id.set_pin_images_done_btn);
		doneBtn.setOnClickListener(this);

		showPinTextBtn = (RelativeLayout) findViewById(R.id.show_pin_text_btn);
		showPinTextBtn.setOnClickListener(this);

		resetImagesBtn = (RelativeLayout) findViewById(R.id.reset_images_btn);
		resetImagesBtn.setOnClickListener(this);

		doneText = (TextView) findViewById(R.id.set_pin_images_done_text);
		doneText.setTypeface(typeface);

		showPinTextText = (TextView) findViewById(R.id.show_pin_text_text);
		showPinTextText.setTypeface(typeface);

		clickOnPinText = (TextView) findViewById(R.id.click_on_pin_text);
		clickOnPinText.setTypeface(typeface);

		resetImagesText = (TextView) findViewById(R.id.reset_images_text);
		resetImagesText.setTypeface(typeface);

		pinHolder = (LinearLayout) findViewById(R.id.pin_holder);

		imagePickHolder = (RelativeLayout) findViewById(R.id.image_picker_holder);
		// Both overlays start hidden; onClick, onActivityResult and onBackPressed show and hide
		// them.
		imagePickHolder.setVisibility(View.GONE);
		imagePickHolder.setOnClickListener(this);

		galleryImageBtn = (RelativeLayout) findViewById(R.id.gallery_image_btn);
		galleryImageBtn.setOnClickListener(this);

		cameraImageBtn = (RelativeLayout) findViewById(R.id.camera_image_btn);
		cameraImageBtn.setOnClickListener(this);

		cropHolderLayout = (RelativeLayout) findViewById(R.id.crop_holder_layout);
		cropHolderLayout.setVisibility(View.GONE);

		cropDoneBtn = (RelativeLayout) findViewById(R.id.image_crop_done_btn);
		cropDoneBtn.setOnClickListener(this);

		rotateLeft = (RelativeLayout) findViewById(R.id.rotate_left_btn);
		rotateLeft.setOnClickListener(this);

		rotateRight = (RelativeLayout) findViewById(R.id.rotate_right_btn);
		rotateRight.setOnClickListener(this);

		cropImageView = (CropImageView) findViewById(R.id.crop_image_view);
		cropImageView
				.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {

					@Override
					public void onCropImageComplete(CropImageView view,
							CropImageView.CropResult result) {
						// Scaled without filtering to a fixed 250x250, so a crop that is not
						// square is stretched.
						croppedImage = Bitmap.createScaledBitmap(
								result.getBitmap(), 250, 250, false);
						// The image is saved under the key that was selected when the crop started.
						setStoredImage(cropPinIndex);
					}
				});

		// The lock type and the per-key image flags written in setStoredImage both live in this
		// package-named file.
		spf = getSharedPreferences(getPackageName(),
				MODE_PRIVATE);
		spfEdit = spf.edit();

		selectedLockType = spf.getInt(
				getString(R.string.LOCK_TYPE_PREF_KEY), 0);
		mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		lockTypeViews = new int[6];
		lockTypeViews[0] = R.layout.pin_layout_1;
		lockTypeViews[1] = R.layout.pin_layout_2;
		lockTypeViews[2] = R.layout.pin_layout_3;
		lockTypeViews[3] = R.layout.pin_layout_4;
		lockTypeViews[4] = R.layout.pin_layout_5;
		lockTypeViews[5] = R.layout.pin_layout_6;

		// Only the chosen layout stays in the holder, and the pin_btn and pin_txt lookups below
		// must follow this inflate because the ids come from it; a layout without all ten ids
		// would leave a null entry and the listener loop would throw.
		pinHolder.removeAllViews();
		pinHolder.addView(mLayoutInflater.inflate(
				lockTypeViews[selectedLockType], null));
		pinBtn = new ImageView[10];
		pinBtn[0] = (ImageView) findViewById(R.id.pin_btn_0);
		pinBtn[1] = (ImageView) findViewById(R.id.pin_btn_1);
		pinBtn[2] = (ImageView) findViewById(R.id.pin_btn_2);
		pinBtn[3] = (ImageView) findViewById(R.id.pin_btn_3);
		pinBtn[4] = (ImageView) findViewById(R.id.pin_btn_4);
		pinBtn[5] = (ImageView) findViewById(R.id.pin_btn_5);
		pinBtn[6] = (ImageView) findViewById(R.id.pin_btn_6);
		pinBtn[7] = (ImageView) findViewById(R.id.pin_btn_7);
		pinBtn[8] = (ImageView) findViewById(R.id.pin_btn_8);
		pinBtn[9] = (ImageView) findViewById(R.id.pin_btn_9);
		for (ImageView btn : pinBtn)
			btn.setOnClickListener(this);

		pinText = new TextView[10];
		pinText[0] = (TextView) findViewById(R.id.pin_txt_0);
		pinText[1] = (TextView) findViewById(R.id.pin_txt_1);
		pinText[2] = (TextView) findViewById(R.id.pin_txt_2);
		pinText[3] = (TextView) findViewById(R.id.pin_txt_3);
		pinText[4] = (TextView) findViewById(R.id.pin_txt_4);
		pinText[5] = (TextView) findViewById(R.id.pin_txt_5);
		pinText[6] = (TextView) findViewById(R.id.pin_txt_6);
		pinText[7] = (TextView) findViewById(R.id.pin_txt_7);
		pinText[8] = (TextView) findViewById(R.id.pin_txt_8);
		pinText[9] = (TextView) findViewById(R.id.pin_txt_9);

		// Digits start hidden to match textVisible being false; setTextVisibility flips both
		// together.
		textVisible = false;
		Typeface numberTypeface = Typeface.createFromAsset(getAssets(),
				getString(R.string.pin_numbers_font));
		for (TextView text : pinText) {
			text.setTypeface(numberTypeface);
			text.setVisibility(View.INVISIBLE);
		}

		storedImagePaths = new String[10];
		storedImagePaths[0] = "";
		storedImagePaths[1] = "";
		storedImagePaths[2] = "";
		storedImagePaths[3] = "";
		storedImagePaths[4] = "";
		storedImagePaths[5] = "";
		storedImagePaths[6] = "";
		storedImagePaths[7] = "";
		storedImagePaths[8] = "";
		storedImagePaths[9] = "";

		// Runs once the ten key views exist, since it fills each of them by index.
		setImagesOnPins();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Paired with onResume, which sets visibility back to true.
		AppState.getInstance().SetVisible(false);
	}

	@Override
	protected void onPause() {
		if(Banner != null)
			Banner.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(Banner != null)
			Banner.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(Banner != null)
			Banner.resume();
		// The pool is set up again on each resume before any key image is read.
		BitmapPool.getInstance().init(this);
		AppState.getInstance().SetVisible(true);
	}

	/**
	 * Without calling super, so no view state is saved when the activity is recreated. Only
	 * chosenImagePath is kept, for a camera result that arrives later.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("chosenImagePath", chosenImagePath);
	}

	@Override
	public void onBackPressed() {
		// Back closes the topmost layer first: the picker, then the crop view, and only then the
		// screen.
		if (imagePickHolder.getVisibility() == View.VISIBLE)
			imagePickHolder.setVisibility(View.GONE);
		else {
			if (cropHolderLayout.getVisibility() == View.VISIBLE) {
				cropHolderLayout.setVisibility(View.GONE);
				// Drops the bitmap from the crop view so the discarded image is not kept.
				cropImageView.setImageBitmap(null);
			} else {
            croppedImage = null;
            System.gc();
			// If no interstitial is shown, the activity finishes at once; otherwise
			// interstitialClosed finishes it once the ad is dismissed.
			if(!ThaliaAdManager.getInstance().showInterstitial(getResources().getInteger(R.integer.Back), this))
			finish();
			}
		}
	}

	@Override
	public void interstitialClosed(int interstitialId) {
		// Only the interstitial started by back press ends the screen.
		if (interstitialId == getResources().getInteger(R.integer.Back)) {
			finish();
		}
	}

	@Override
	public void bannerLoaded(boolean success) {
		if (success) {
			// Guards against a load callback arriving when the holder or banner is missing.
			if (BannerHolder == null || Banner == null) return;
			BannerHolder.removeAllViews();
			BannerHolder.addView(Banner);
			BannerHolder.setVisibility(View.VISIBLE);
		}
	}

	private void setTextVisibility() {

		// Toggles the digit labels and swaps the button caption between its show and hide strings.
		if (!textVisible) {
			textVisible = true;
			showPinTextText.setText(getString(R.string.hide_pin_text_text));
			for (TextView text : pinText) {
				text.setVisibility(View.VISIBLE);
			}
		} else if (textVisible) {
			textVisible = false;
			showPinTextText.setText(getString(R.string.show_pin_text_text));
			for (TextView text : pinText) {
				text.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Reads all ten key bitmaps from the pool, so after a save or a reset every key shows the
	 * pool's current image.
	 */
	void setImagesOnPins() {
        BitmapPool.getInstance().init(this);
        for (int i = 0; i < pinBtn.length; i++)
            pinBtn[i].setImageBitmap(BitmapPool.getInstance().getOnePinBitmap(i));
	}

	void setStoredImage(int pinIndex) {
		Log.v("GET_PIN_IMAGE", "setStoredImage " + pinIndex);
		if (croppedImage != null) {
			Log.v("GET_PIN_IMAGE", "croppedImage != null");
			// The directory comes from getExternalFilesDir given the data directory path, plus an
			// images folder; key 3, for example, is written to images/pin_image_3.png, replacing
			// any earlier file.
			File imagesDir = new File(
					getExternalFilesDir(
							Environment.getDataDirectory().getAbsolutePath())
							.getAbsolutePath() + File.separator + "images");
			if (!imagesDir.exists())
				imagesDir.mkdirs();
			File imageFile = new File(imagesDir, "pin_image_" + pinIndex
					+ ".png");
			try {
				FileOutputStream fos = new FileOutputStream(imageFile);
				// The inner finally closes the stream even if compress fails, and the outer catch
				// only logs, so a failed write does not stop the code below.
				try {
					croppedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
				} finally {
					fos.close();
				}
				// Lets the media scanner index the new file; the completion callback does nothing.
				MediaScannerConnection
						.scanFile(
								this,
								new String[] { imageFile.toString() },
								null,
								new MediaScannerConnection.OnScanCompletedListener() {

									@Override
									public void onScanCompleted(String s,
											Uri uri) {

									}
								});
				// The preference key comes from the key array by index, and commit writes it
				// before returning.
				spfEdit.putBoolean(
						(getResources().getStringArray(R.array.PIN_IMAGES_PREF_KEYS))[pinIndex],
						true);
				spfEdit.commit();
			} catch (Exception e) {
				Log.e("CROP_TEST", e.toString());
			}
			// This sits outside the try, so the pool gets the new image even when writing the file
			// or flag failed.
			BitmapPool.getInstance().setPinBitmap(pinIndex, croppedImage);
			setImagesOnPins();
		}
		// The picker closes and PIN_SELECTED is cleared even when no crop bitmap exists.
		closeImagePicker();
	}

	void closeImagePicker() {
		PIN_SELECTED = -1;
		imagePickHolder.setVisibility(View.GONE);
	}

	void changePinImage(int pinIndex) {
		// Records which key the next image belongs to before the picker is shown.
		PIN_SELECTED = pinIndex;
		imagePickHolder.setVisibility(View.VISIBLE);
	}


	void openGallery() {
		// Pick from external images; the chosen content URI returns in data under GALLERY_REQUEST.
		Intent i = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(i, GALLERY_REQUEST);
	}

	private void openCamera() {
		// Without a camera only a toast is shown, and chosenImagePath keeps its old value.
		if (ImageHelper.hasCamera(PinImagesActivity.this)) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			File f = null;
			try {
				f = ImageHelper.createCameraFile(PinImagesActivity.this);
				// Stored before launching, because the camera writes to EXTRA_OUTPUT and its
				// result carries no path.
				chosenImagePath = f.getAbsolutePath();
				Log.v("CAMERA_TEST", chosenImagePath);
				Uri imageUri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
						? Uri.fromFile(f)
						: FileProvider.getUriForFile(PinImagesActivity.this,
						getString(R.string.app_id_string), f
				);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				startActivityForResult(intent, CAMERA_REQUEST);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.toast_no_camera_text),
					Toast.LENGTH_LONG).show();
		}
	}

	void resetImages() {
		final ResetImagesDialog resetDialog = new ResetImagesDialog(this,
				typeface);
		resetDialog
				.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						// The dialog reports the user's choice through a static flag, read here
						// once it is dismissed.
						if (ResetImagesDialog.YES_CLICKED) {
							BitmapPool.getInstance().populateBitmaps();
							setImagesOnPins();
						}
					}
				});
		resetDialog.show();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.header_back_btn:
			onBackPressed();
			break;
		case R.id.set_pin_images_done_btn:
			onBackPressed();
			break;
		case R.id.show_pin_text_btn:
			setTextVisibility();
			break;
		case R.id.reset_images_btn:
			resetImages();
			break;
		case R.id.pin_btn_0:
			changePinImage(0);
			break;
		case R.id.pin_btn_1:
			changePinImage(1);
			break;
		case R.id.pin_btn_2:
			changePinImage(2);
			break;
		case R.id.pin_btn_3:
			changePinImage(3);
			break;
		case R.id.pin_btn_4:
			changePinImage(4);
			break;
		case R.id.pin_btn_5:
			changePinImage(5);
			break;
		case R.id.pin_btn_6:
			changePinImage(6);
			break;
		case R.id.pin_btn_7:
			changePinImage(7);
			break;
		case R.id.pin_btn_8:
			changePinImage(8);
			break;
		case R.id.pin_btn_9:
			changePinImage(9);
			break;
		case R.id.gallery_image_btn:
			//if user pick from gallery
			requestPermission();
			break;
		case R.id.camera_image_btn:
			openCamera();
			break;
		case R.id.image_picker_holder:
			closeImagePicker();
			break;
		case R.id.image_crop_done_btn:
			// Copied here because closeImagePicker clears PIN_SELECTED before the crop completes.
			cropPinIndex = PIN_SELECTED;
			// The crop runs in the background and finishes in the listener set in onCreate; the
			// crop view is hidden right away without waiting for it.
			cropImageView.getCroppedImageAsync();
			cropHolderLayout.setVisibility(View.GONE);
			break;
		case R.id.rotate_left_btn:
			cropImageView.rotateImage(-90);
			break;
		case R.id.rotate_right_btn:
			cropImageView.rotateImage(90);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("CROP_TEST", "onActivityResult");
		// Cancelled or failed results are ignored, so the picker stays as it was.
		if (resultCode == RESULT_OK) {
			Log.v("CROP_TEST", "result OK");
			switch (requestCode) {
			case CAMERA_REQUEST:
				Log.v("CROP_TEST", "result from camera");
				// Broadcasts the photo file to the media scanner before it is decoded.
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				File f = new File(chosenImagePath);
				Log.v("CROP_TEST", "chosenImagePath = " + chosenImagePath);
				Uri contentUri = Uri.fromFile(f);
				mediaScanIntent.setData(contentUri);
				this.sendBroadcast(mediaScanIntent);
				Bitmap tmpBitmap = null;
				try {
					// Decodes at about 400x400 using the saved path; it passes 0 here and 1 for
					// the gallery.
					tmpBitmap = ImageHelper.decodeSampledBitmapFromResource(contentUri, 400, 400, 0, chosenImagePath, this);
					Log.v("BITMAP_DECODE_TEST", "" + tmpBitmap.getWidth() + "x" + tmpBitmap.getHeight());
					imagePickHolder.setVisibility(View.GONE);
					cropHolderLayout.setVisibility(View.VISIBLE);
					cropImageView.setImageBitmap(tmpBitmap);
				} catch (IOException e) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.toast_text),
							Toast.LENGTH_LONG).show();
				}
				break;
			case GALLERY_REQUEST:
				Log.v("CROP_TEST", "result from gallery");
				try {
                    // The gallery image comes from the returned content URI rather than from a
                    // file path.
                    Bitmap tmpBitmap1 = ImageHelper.decodeSampledBitmapFromResource(data.getData(), 400, 400, 1,
                            chosenImagePath, this);
					imagePickHolder.setVisibility(View.GONE);
					cropHolderLayout.setVisibility(View.VISIBLE);
					cropImageView.setImageBitmap(tmpBitmap1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}

	void requestPermission() {
        // Below API 23 the permission is granted at install time, so the gallery opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(PinImagesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // After an earlier denial an explanation dialog is shown first, and its OK button
                // asks again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(PinImagesActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                            PinImagesActivity.this);
                    alertBuilder.setTitle(getString(R.string.permission_have_to_grant));
                    alertBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(PinImagesActivity.this, PERMISSION_LIST, PERMISSION_REQUEST);
                        }
                    });
                    final AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
                } else {
                    ActivityCompat.requestPermissions(PinImagesActivity.this, PERMISSION_LIST, PERMISSION_REQUEST);
                }
            } else {
                openGallery();
            }
        } else {
            openGallery();
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case PERMISSION_REQUEST:
				// A denial with no rationale to show means the system will not ask again, so the
				// only way forward offered is the app's settings page.
				if (grantResults.length == PERMISSION_LIST.length
						&& grantResults[0] == PackageManager.PERMISSION_DENIED) {
					if (!ActivityCompat.shouldShowRequestPermissionRationale(PinImagesActivity.this, permissions[0])) {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
								PinImagesActivity.this);
						alertBuilder.setTitle(getString(R.string.permission_have_to_grant));
						alertBuilder
								.setNegativeButton(getString(R.string.settings),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog, int which) {
												Intent intent = new Intent();
												intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
												intent.addCategory(Intent.CATEGORY_DEFAULT);
												// The package: URI points the details screen at this
												// app.
												intent.setData(Uri.parse("package:" + getPackageName()));
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
												intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
												startActivity(intent);
											}
										});
						alertBuilder.setPositiveButton(getString(R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										dialog.cancel();
									}
								});
						final AlertDialog alertDialog = alertBuilder.create();
						alertDialog.show();
					}
				} else if (grantResults.length == PERMISSION_LIST.length
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openGallery();
				}
				break;
		}
	}

}
