package com.torletro.gridview.util;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs (thumbnail decodes) on a few background threads and hands each result to its listener.
 */
public class ThreadPool {
    private static final String TAG = "ThreadPool";
    private static final int CORE_POOL_SIZE = 2;
    private static final int KEEP_ALIVE_SECONDS = 10;

    public interface Job<T> {
        public T run(JobContext jc);
    }

    public interface JobContext {
        public boolean isCancelled();
    }

    private final ThreadPoolExecutor mExecutor;

    public ThreadPool() {
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, CORE_POOL_SIZE, KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /** The listener, if any, is called on the pool thread when the job ends. */
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    public void shutdown() {
        mExecutor.shutdownNow();
    }

    private static class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            if (!mIsCancelled) {
                try {
                    result = mJob.run(this);
                } catch (Throwable t) {
                    Log.w(TAG, "Exception in running a job", t);
                }
            }
            synchronized (this) {
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            if (mListener != null) mListener.onFutureDone(this);
        }

        public void cancel() {
            mIsCancelled = true;
        }

        public boolean isCancelled() {
            return mIsCancelled;
        }

        public synchronized boolean isDone() {
            return mIsDone;
        }

        public synchronized T get() {
            while (!mIsDone) {
                Utils.waitWithoutInterrupt(this);
            }
            return mResult;
        }
    }
}
