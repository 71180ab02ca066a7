/*
 * Timer task that moves work off the timer thread by posting the given runnable to the Handler, so
 * the runnable runs on that handler's thread.
 */
package com.Zallezo.Activities;

import android.os.Handler;

import java.util.TimerTask;

class SwipeTutorialTimerTask extends TimerTask {
    Handler handler;
    Runnable runnable;

    @Override
    public void run() {
        handler.post(runnable);
    }
}
