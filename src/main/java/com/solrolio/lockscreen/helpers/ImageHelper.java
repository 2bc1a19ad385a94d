/*
 * Supplies image utilities for PIN pictures: a camera check, a fixed capture file in the app's
 * images folder, and a decoder that loads a content URI downsampled toward a requested size and
 * rotated upright from its EXIF tag. decodeSampledBitmapFromResource reads the whole stream into
 * memory with convertInputStreamToByteArray and measures it in a bounds-only pass. It then picks a
 * power-of-two sample with calculateInSampleSize and decodes for real. getPath turns a media URI
 * into a file path so the EXIF data can be read.
 */
package com.solrolio.lockscreen.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ImageHelper
{
    public static boolean hasCamera(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Returns the same camera_photo.jpg path on every call, in the images folder BitmapPool reads,
     * so each capture replaces the last. Only the folder is created, not the file.
     */
    public static File createCameraFile(Context context) throws IOException
    {
        File fl = new File(context.getExternalFilesDir(Environment.getDataDirectory().getAbsolutePath()).
                getAbsolutePath() + File.separator + "images");

        if (!fl.exists())
            fl.mkdirs();

        File resultFile = new File(fl, "camera_photo.jpg");
        return resultFile;
    }

    public static Bitmap decodeSampledBitmapFromResource(Uri res, int reqWidth, int reqHeight, int pathSource, String path, Context context) throws IOException
    {
        InputStream stream = null;
        try
        {
            String thePath = "";
            // pathSource 1 means the URI is looked up through the media store. Any other value
            // uses the given path, which must point at the same image for the EXIF tag to match.
            if(pathSource == 1)
                thePath = getPath(res, context);
            else
                thePath = path;
            ExifInterface exif = new ExifInterface(thePath);
            Log.v("ROTATION_TEST", "res.getPath() = " + res.getPath());
            String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            // A missing tag counts as normal orientation. A non-numeric tag throws, and the catch
            // turns it into an IOException.
            int orientation = orientString != null ? Integer.parseInt(orientString) : ExifInterface.ORIENTATION_NORMAL;

            // EXIF comes from the file path, while the pixels come from the URI through the
            // content resolver.
            stream = context.getContentResolver().openInputStream(res);
            // Returns null if reading fails; the next use of byte_array.length then throws, and
            // the catch turns that into an IOException.
            byte[] byte_array = convertInputStreamToByteArray(stream);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this pass only fills outWidth and outHeight and returns
            // no bitmap.
            BitmapFactory.decodeByteArray(byte_array, 0, byte_array.length, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            stream.close();
            options.inJustDecodeBounds = false;
            // Rotate according to the EXIF orientation
            int rotationAngle = 0;
            // Only the three rotation values are handled; mirrored or transposed orientations
            // decode without rotation.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
            Log.v("ROTATION_TEST", "rotation angle = " + rotationAngle);

            Bitmap srcBitmap = BitmapFactory.decodeByteArray(byte_array, 0, byte_array.length, options);
            if (srcBitmap == null) throw new IOException("Cannot decode " + res);
            if(rotationAngle != 0)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotationAngle);
                // For 90 or 270 degrees the new bitmap has its width and height swapped.
                srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            }
            return srcBitmap;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            if (stream != null) stream.close();
            // On any failure the caller gets an IOException.
            throw new IOException(ex);
        }
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        Log.v("CROP_TEST", width + "x" + height);

        // Example: a 4000x3000 image requested at 500x500 gives halves 2000 and 1500. The loop
        // doubles to 2 because 1000 and 750 are both above 500, then to 4; at 4 the check 500 >
        // 500 fails, so it returns 4 and decodes at 1000x750. An image already within the request
        // keeps 1.
        if (height > reqHeight || width > reqWidth)
        {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        Log.v("CROP_TEST", "inSampleSize = " + inSampleSize);
        return inSampleSize;
    }

    /**
     * Copies the stream in 1 KB chunks and closes it. On an IOException it prints the trace and
     * returns null instead of throwing.
     */
    public static byte[] convertInputStreamToByteArray(InputStream inputStream)
    {
        byte[] bytes = null;
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1)
            {
                bos.write(buffer, 0, length);
            }
            bos.flush();
            bos.close();
            inputStream.close();
            bytes = bos.toByteArray();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return bytes;

    }


    /**
     * Reads the DATA column of the first row. Any exception, such as one from a null cursor, falls
     * back to uri.getPath(), and a query with no rows returns null.
     */
    private static String getPath(Uri uri, Context context)
    {
        String path = null;
        Cursor cursor = null;
        try
        {
            String[] projection = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor.moveToFirst())
            {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = cursor.getString(column_index);
            }
            cursor.close();
        }
        catch (Exception ex)
        {
            if (cursor != null) cursor.close();
            path = uri.getPath();
        }
        return path;
    }
}
