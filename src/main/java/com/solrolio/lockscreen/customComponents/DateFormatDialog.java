/*
 * Offers one radio button per pattern in R.array.date_formats, each labelled with today's date in
 * that pattern, and saves the clicked pattern in the app's SharedPreferences. The static
 * getDateFormat is the single reader of that value, used both here to check the saved button and
 * by LockScreenUtils for the lock screen's date. Because of this, the default (the array's first
 * pattern) is the same everywhere.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrolio.lockscreen.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lists the date patterns of R.array.date_formats, each shown as today's date, with the saved one
 * checked. Choosing one saves its pattern under DATE_FORMAT_PREF_KEY and dismisses the dialog.
 */
public class DateFormatDialog extends Dialog
{
    Context context;
    Typeface typeface;

    public DateFormatDialog(Context context, Typeface typeface)
    {
        super(context);
        this.context = context;
        this.typeface = typeface;
    }

    /**
     * The saved pattern, or the first of R.array.date_formats when none is saved.
     */
    public static String getDateFormat(Context context)
    {
        // Uses the preferences file named after the package, the same one PasswordDialog and
        // LockScreenUtils use.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(context.getString(R.string.DATE_FORMAT_PREF_KEY),
                        context.getResources().getStringArray(R.array.date_formats)[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.date_format_dialog);
        // A transparent window lets the layout's own background show instead of the default dialog
        // frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) findViewById(R.id.date_format_dialog_text)).setTypeface(typeface);

        final SharedPreferences spf = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String savedFormat = getDateFormat(context);
        RadioGroup group = (RadioGroup) findViewById(R.id.date_format_group);
        Date today = new Date();
        for (final String pattern : context.getResources().getStringArray(R.array.date_formats))
        {
            RadioButton radioButton = new RadioButton(context);
            // Each label is produced from the current date with the default locale, so month and
            // day names follow the device language.
            radioButton.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(today));
            radioButton.setTypeface(typeface);
            group.addView(radioButton);
            // Only the button whose pattern equals the saved one is checked. If the saved value
            // matches no array entry, none is checked.
            radioButton.setChecked(pattern.equals(savedFormat));
            radioButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // commit writes before dismiss, so any getDateFormat call after the dialog
                    // closes reads the new pattern.
                    spf.edit().putString(context.getString(R.string.DATE_FORMAT_PREF_KEY), pattern).commit();
                    dismiss();
                }
            });
        }
    }
}
