package com.solrolio.lockscreen.customComponents;

/**
 * Holds whether one of the app's screens is in front. The screens set it in onResume and
 * onUserLeaveHint; NLService reads it to decide whether starting the lock clears the task.
 */
public class AppState
{
    private static AppState _appStateInstance;
    private boolean visible;

    /**
     * The instance is created on the first call and kept for the life of the process; visible
     * starts false.
     */
    public static AppState getInstance()
    {
        if (_appStateInstance == null)
        {
            _appStateInstance = new AppState();
        }
        return _appStateInstance;
    }

    public void SetVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean GetVisible()
    {
        return visible;
    }
}
