package com.solrolio.lockscreen.customComponents;

/**
 * Callback of the app's dialogs; viewId is the id of the button that was clicked.
 */
public interface OnDialogClickInterface
{
    /**
     * NotificationDialog calls this only for its Yes button, before dismissing.
     */
    void onDialogItemClick(int viewId);
}
