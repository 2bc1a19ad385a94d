// Stand-in for the Android Image Cropper library's CropImageView: a small working replacement with
// no crop-window control. It keeps the picture it is given, turns it on request, and its crop is a
// copy of the whole picture as turned, made off the main thread and handed back on the main thread.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private Bitmap bitmap;
    private OnCropImageCompleteListener onCropImageCompleteListener;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the picture (null clears it) and shows it.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    /**
     * Turns the kept picture by the given degrees (clockwise for positive values) and shows the
     * turned picture. Does nothing when no picture is kept.
     */
    public void rotateImage(int degrees) {
        Bitmap source = bitmap;
        if (source == null || degrees % 360 == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap turned = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        setImageBitmap(turned);
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        onCropImageCompleteListener = listener;
    }

    /**
     * Copies the whole kept picture on a background thread and hands the copy to the listener on
     * the main thread. Does nothing when no picture is kept.
     */
    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        if (source == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
                Bitmap copy = source.copy(config, false);
                final CropResult result = new CropResult(copy != null ? copy : source);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        OnCropImageCompleteListener listener = onCropImageCompleteListener;
                        if (listener != null) {
                            listener.onCropImageComplete(CropImageView.this, result);
                        }
                    }
                });
            }
        }, "CropImageView-crop").start();
    }

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;

        CropResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
