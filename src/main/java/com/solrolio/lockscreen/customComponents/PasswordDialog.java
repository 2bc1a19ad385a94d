/*
 * Collects a new PIN in two fields and, on OK, runs savePassword. That method validates the input,
 * then stores the PIN in the app's SharedPreferences and in MainActivity.CURRENT_PASSWORD.
 * OK_CLICKED is the only result the caller gets: it is reset in the constructor and set just
 * before dismiss on success, so Cancel, back or a failed check leave it false. The stored value is
 * what LockScreenUtils.unlockScreen compares the entered digits with.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrolio.lockscreen.MainActivity;
import com.solrolio.lockscreen.R;

/**
 * Asks for the PIN twice. OK saves it under PIN_PREF_KEY and in MainActivity.CURRENT_PASSWORD;
 * an empty PIN or a repeat that differs only shows a message and keeps the dialog open.
 */
public class PasswordDialog extends Dialog
{
    /**
     * Static so the caller can read, once the dialog is dismissed, whether a PIN was saved. Each
     * new dialog sets it back to false.
     */
    public static boolean OK_CLICKED;
    Context context;
    Typeface typeface;
    /**
     * Assigned in onCreate. savePassword reads them and is only reached from the OK button, which
     * exists only after onCreate.
     */
    EditText passwordField, passwordRepeatField;

    public PasswordDialog(Context context, Typeface typeface)
    {
        super(context);
        this.context = context;
        this.typeface = typeface;
        // Reset when the dialog is constructed, not when it is shown, so a result not yet read
        // from a previous dialog is lost once a new one is built.
        OK_CLICKED = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.password_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        passwordField = (EditText) findViewById(R.id.password_field);
        passwordRepeatField = (EditText) findViewById(R.id.password_repeat_field);
        Button okBtn = (Button) findViewById(R.id.password_ok_btn);
        Button cancelBtn = (Button) findViewById(R.id.password_cancel_btn);
        ((TextView) findViewById(R.id.password_dialog_text)).setTypeface(typeface);
        passwordField.setTypeface(typeface);
        passwordRepeatField.setTypeface(typeface);
        okBtn.setTypeface(typeface);
        cancelBtn.setTypeface(typeface);

        okBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                savePassword();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }

    /**
     * The empty check comes first, so two empty fields show pin_empty rather than a mismatch. For
     * example, "1234" and "1243" show pin_mismatch, save nothing and leave both fields as typed.
     */
    private void savePassword()
    {
        String password = passwordField.getText().toString();
        if (password.equals(""))
        {
            Toast.makeText(context, R.string.pin_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(passwordRepeatField.getText().toString()))
        {
            Toast.makeText(context, R.string.pin_mismatch, Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences spf = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The PIN is stored as the plain entered string under PIN_PREF_KEY, and commit writes it
        // before the dialog closes.
        spf.edit().putString(context.getString(R.string.PIN_PREF_KEY), password).commit();
        MainActivity.CURRENT_PASSWORD = password;
        // Set before dismiss, so code reacting to the dismissal already sees true.
        OK_CLICKED = true;
        dismiss();
    }
}
