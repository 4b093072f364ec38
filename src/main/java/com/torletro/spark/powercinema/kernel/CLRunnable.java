/*
 * Runnable base with an atomic interruption flag that subclasses poll; stop only sets the flag,
 * and reset clears it.
 */
package com.torletro.spark.powercinema.kernel;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CLRunnable implements Runnable
{
    private AtomicBoolean mIsInterrupted = new AtomicBoolean(false);

    public void interrupt()
    {
        mIsInterrupted.set(true);
    }

    public boolean isInterrupted()
    {
        return mIsInterrupted.get();
    }

    public void stop()
    {
        interrupt();
    }

    public void reset()
    {
        mIsInterrupted.set(false);
    }

}
