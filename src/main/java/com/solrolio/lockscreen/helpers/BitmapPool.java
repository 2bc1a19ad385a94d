/*
 * Keeps one process-wide set of ten PIN button bitmaps, each cut to the shape of a mask chosen by
 * the stored lock type. init must run first: it stores the context, allocates the array, opens the
 * preferences and calls populateBitmaps. populateBitmaps loads the mask through updateMask and
 * then fills each slot from a custom file or a bundled drawable. setPinBitmap replaces one slot
 * with a newly masked image, and the getters hand out the shared array or one entry.
 */
package com.solrolio.lockscreen.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;

import com.solrolio.lockscreen.R;

import java.io.File;

public class BitmapPool
{
    private static BitmapPool _bitmapPoolInstance;
    static SharedPreferences spf;
    SharedPreferences.Editor spfEdit;

    Context context;
    Bitmap maskBitmap;
    Bitmap [] pinBitmaps;

    public static BitmapPool  getInstance()
    {
        if(_bitmapPoolInstance == null)
        {
            _bitmapPoolInstance = new BitmapPool();
        }
        return _bitmapPoolInstance;
    }

    public void init(Context context)
    {
        this.context = context;
        // Ten slots, one per digit. PIN_IMAGES_PREF_KEYS and the lock_btn_N drawables are indexed
        // by the same position.
        pinBitmaps = new Bitmap[10];
        spf = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        spfEdit = spf.edit();
        populateBitmaps();
    }

    public void updateMask()
    {
        // Lock type 0, or any value outside 1 to 5, falls to the default branch and uses mask1,
        // the same mask as type 3.
        int maskId = spf.getInt(context.getString(R.string.LOCK_TYPE_PREF_KEY), 0);
        switch (maskId)
        {
            case 1:
                maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask2);
                break;
            case 2:
                maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask5);
                break;
            case 3:
                maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask1);
                break;
            case 4:
                maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask4);
                break;
            case 5:
                maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask3);
                break;
            default:
                maskBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mask1);
        }
    }

    public void populateBitmaps()
    {
        try
        {
            // The mask must be loaded first because drawMaskedBitmap sizes every result from it.
            updateMask();
            File fl = new File(context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).
                    getAbsolutePath() + File.separator + "images");

            if (!fl.exists())
                fl.mkdirs();

            // If anything throws, the loop stops silently and the remaining slots keep their
            // previous contents, which are null right after init.
            for (int c = 0; c < pinBitmaps.length; c++)
            {
                File imageFile = new File(fl, "pin_image_" + c + ".png");
                Bitmap originalBitmap = null;
                // A custom file is used only when it exists and its preference flag is true, so
                // ResetImagesDialog can revert to the bundled images without deleting any files.
                if (imageFile.exists() && spf.getBoolean(context.getResources().getStringArray(R.array.PIN_IMAGES_PREF_KEYS)[c], false))
                    originalBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                // Without a custom image, or with an unreadable one, the bundled picture is used.
                if (originalBitmap == null)
                    originalBitmap = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("lock_btn_" + c, "drawable", context.getPackageName()));
                pinBitmaps[c] = drawMaskedBitmap(originalBitmap);
            }
            System.gc();
        }
        catch (Exception ex){}
    }

    public Bitmap [] getPinBitmaps()
    {
        return pinBitmaps;
    }

    public Bitmap getOnePinBitmap(int index)
    {
        return pinBitmaps[index];
    }

    public void setPinBitmap(int index, Bitmap bitmap)
    {
        try
        {
            // An out-of-range index or a null bitmap throws here; the trace is printed and the
            // slot is left unchanged.
            pinBitmaps[index] = drawMaskedBitmap(bitmap);
        }catch (Exception ex){ex.printStackTrace();}
    }

    /**
     * Scales the image to the mask's exact size and draws it, then draws the mask with DST_IN. The
     * image keeps its pixels only where the mask is opaque and takes the mask's alpha, so a round
     * mask gives a round button with transparent corners.
     */
    private Bitmap drawMaskedBitmap(Bitmap bitmap)
    {
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, maskBitmap.getWidth(), maskBitmap.getHeight(), false);
        Bitmap resultBitmap = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas mCanvas = new Canvas(resultBitmap);
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        mCanvas.drawBitmap(scaledBitmap, 0, 0, null);
        mCanvas.drawBitmap(maskBitmap, 0, 0, mPaint);
        mPaint.setXfermode(null);
        return resultBitmap;
    }
}
