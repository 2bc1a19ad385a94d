/*
 * Shows a titleless two-button prompt. Yes passes its own view id to the OnDialogClickInterface
 * given to the constructor and then closes. No closes without any callback, so the caller only
 * learns of a Yes.
 */
package com.solrolio.lockscreen.customComponents;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.solrolio.lockscreen.R;

/**
 * Asks for notification access, which the app needs to mark calls and messages. Yes reports
 * R.id.btnDialogNotificationYes to the callback; both buttons dismiss the dialog.
 */
public class NotificationDialog extends Dialog
{
    /**
     * Called without a null check in the Yes handler, so the constructor must receive a listener.
     */
    private OnDialogClickInterface mOnDialogClickInterface;

    public NotificationDialog(Context context, OnDialogClickInterface onDialogClickInterface)
    {
        super(context);
        this.mOnDialogClickInterface = onDialogClickInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires for window features.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notification);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((Button) findViewById(R.id.btnDialogNotificationYes)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The callback runs before dismiss, while the dialog is still showing.
                mOnDialogClickInterface.onDialogItemClick(R.id.btnDialogNotificationYes);
                dismiss();
            }
        });
        ((Button) findViewById(R.id.btnDialogNotificationNo)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Declining sends nothing, so to the caller it looks the same as closing the
                // dialog with back.
                dismiss();
            }
        });
    }
}
