/*
 * Lets a CountDownTimer serve purely as a delay. onTick is final and empty, so subclasses
 * implement only onFinish, while the interval still sets how often the base class wakes.
 */
package com.dralanor.valritra.technical.helper;

import android.os.CountDownTimer;

public abstract class CountDownTimerWithNoTick extends CountDownTimer
{

    public CountDownTimerWithNoTick(long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public final void onTick(long millisUntilFinished)
    {
        // Do nothing on tick
        return;
    }


}
