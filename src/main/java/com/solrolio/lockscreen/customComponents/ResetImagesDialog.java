/*
 * Shows a confirmation dialog whose positive button turns off every custom PIN image flag in the
 * app's preferences, so BitmapPool falls back to the bundled pictures; either button dismisses it.
 * The constructor opens the preference store and clears YES_CLICKED, and onCreate wires the
 * layout. YES_CLICKED stays readable from outside after the dialog closes.
 */
package com.solrolio.lockscreen.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solrolio.lockscreen.R;

public class ResetImagesDialog extends Dialog
{
    TextView dialogText, positiveText, negativeText;
    Typeface typeface;
    Context context;
    /**
     * Static, so all instances share one handle; each constructor call reassigns it to the
     * package-named store.
     */
    static SharedPreferences spf;
    SharedPreferences.Editor spfEdit;
    RelativeLayout positiveBtn, negativeBtn;
    /**
     * Static flag that is false from each construction until the positive button runs resetImages,
     * so a caller can check it after dismissal to learn which choice was made.
     */
    public static boolean YES_CLICKED;

    public ResetImagesDialog(Context context, Typeface typeface)
    {
        super(context);
        this.context = context;
        spf = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        spfEdit = spf.edit();
        YES_CLICKED = false;
        this.typeface = typeface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.reset_images_dialog);
        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialogText = (TextView) findViewById(R.id.reset_images_dialog_text);
        dialogText.setTypeface(typeface);

        positiveText = (TextView) findViewById(R.id.reset_images_positive_btn_text);
        positiveText.setTypeface(typeface);

        negativeText = (TextView) findViewById(R.id.reset_images_negative_btn_text);
        negativeText.setTypeface(typeface);

        positiveBtn = (RelativeLayout) findViewById(R.id.reset_images_positive_btn_text_btn);
        positiveBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                resetImages();
                dismiss();
            }
        });

        negativeBtn = (RelativeLayout) findViewById(R.id.reset_images_negative_btn);
        negativeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    /**
     * Writes false under every key in PIN_IMAGES_PREF_KEYS, the same keys BitmapPool checks before
     * loading pin_image_N files. commit writes synchronously, so a later populateBitmaps call sees
     * the reset.
     */
    private void resetImages()
    {
        YES_CLICKED = true;
        for (int c = 0; c < context.getResources().getStringArray(R.array.PIN_IMAGES_PREF_KEYS).length; c++)
        {
            spfEdit.putBoolean(context.getResources().getStringArray(R.array.PIN_IMAGES_PREF_KEYS)[c], false);
        }
        spfEdit.commit();
    }
}
