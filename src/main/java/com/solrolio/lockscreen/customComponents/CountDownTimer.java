package com.solrolio.lockscreen.customComponents;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A count-down on the main thread's Handler, like android.os.CountDownTimer, that can also be
 * paused and resumed. onTick comes once at start and then every countDownInterval, onFinish when
 * the time is up. pause keeps the time left and resume goes on from it; cancel stops it for good.
 */
public abstract class CountDownTimer
{
    private final long millisInFuture;
    private final long countDownInterval;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long stopTimeInFuture;
    private long millisLeftWhenPaused;
    private boolean cancelled;
    private boolean paused;

    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            long millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
            if (millisLeft <= 0)
            {
                // No repost happens here, so the chain ends after onFinish and there is no onTick
                // at zero.
                onFinish();
                return;
            }
            long tickStart = SystemClock.elapsedRealtime();
            onTick(millisLeft);
            // onTick may have cancelled or paused the timer.
            if (cancelled || paused)
                return;
            // This subtracts the time onTick took, so ticks stay on the interval. The last wait is
            // cut to millisLeft so onFinish comes on time. For example, with a 1000 ms interval,
            // 250 ms left and an onTick of 20 ms, the next run comes in 230 ms.
            long delay = Math.min(millisLeft, countDownInterval) - (SystemClock.elapsedRealtime() - tickStart);
            handler.postDelayed(this, Math.max(delay, 0));
        }
    };

    public CountDownTimer(long millisInFuture, long countDownInterval)
    {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public void start()
    {
        cancelled = false;
        paused = false;
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisInFuture;
        // Removing pending runs first means calling start twice restarts the timer instead of
        // running two tick chains.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void cancel()
    {
        cancelled = true;
        handler.removeCallbacks(tick);
    }

    public void pause()
    {
        if (cancelled || paused)
            return;
        paused = true;
        // This can be zero or negative if the timer is paused after time is up. resume then calls
        // onFinish on its first run.
        millisLeftWhenPaused = stopTimeInFuture - SystemClock.elapsedRealtime();
        handler.removeCallbacks(tick);
    }

    public void resume()
    {
        if (cancelled || !paused)
            return;
        paused = false;
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisLeftWhenPaused;
        handler.post(tick);
    }
}
