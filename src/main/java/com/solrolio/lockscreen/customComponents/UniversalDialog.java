/*
 * Generic yes/no dialog that reports which button was tapped through OnDialogClickInterface,
 * passing that button's view id, and then closes itself. A checkbox stores its current state under
 * DONT_SHOW_AUTO_DIALOG in the MY_PREF preferences each time it is tapped, whichever button is
 * pressed later.
 */
package com.solrolio.lockscreen.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import com.solrolio.lockscreen.R;

public class UniversalDialog extends Dialog
{
    private Context mContext;
    /**
     * Must be non-null, because both button handlers call it before dismissing.
     */
    private OnDialogClickInterface mOnDialogClickInterface;
    private String title;
    CheckBox checkBox;

    public UniversalDialog(@NonNull Context context, OnDialogClickInterface onDialogClickInterface, String title)
    {
        super(context);
        this.mOnDialogClickInterface = onDialogClickInterface;
        this.title = title;
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_universal);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((Button)findViewById(R.id.btnDialogUniversalYes)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The callback runs before dismiss. The receiver tells Yes from No by comparing
                // the id with R.id.btnDialogUniversalYes or R.id.btnDialogUniversalNo.
                mOnDialogClickInterface.onDialogItemClick(R.id.btnDialogUniversalYes);
                dismiss();
            }
        });
        ((Button)findViewById(R.id.btnDialogUniversalNo)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mOnDialogClickInterface.onDialogItemClick(R.id.btnDialogUniversalNo);
                dismiss();
            }
        });
        checkBox = (CheckBox) findViewById(R.id.cbxDontShowAgain);
        checkBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Saved on every tap rather than on close, so the preference follows the box even
                // if the dialog is later cancelled; apply writes asynchronously.
                mContext.getSharedPreferences("MY_PREF", Context.MODE_PRIVATE).edit().putBoolean
                        ("DONT_SHOW_AUTO_DIALOG", checkBox.isChecked()).apply();
            }
        });
    }
}
