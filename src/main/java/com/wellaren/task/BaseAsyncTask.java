/*
 * Moves a task's status from PENDING to RUNNING to FINISHED while handing its steps between
 * threads. The result of doInBackground reaches the main looper through a posted Runnable, so
 * onPostExecute can touch views. All tasks share one thread, so a slow doInBackground delays every
 * task started after it.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task: onPreExecute runs on the caller's thread, doInBackground on the tasks' thread,
 * onPostExecute on the main thread. All tasks share one thread, so they run one at a time in the
 * order they were started.
 */
public abstract class BaseAsyncTask
{
    public enum Status
    {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Static, so one thread serves every task in the process and outlives any activity.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public volatile Status status = Status.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onCancelled();

    protected abstract void onPostExecute(Object result);

    public final void execute(Void... params)
    {
        // Set before onPreExecute runs; volatile so that both the tasks' thread and the main
        // thread see each change.
        status = Status.RUNNING;
        onPreExecute();
        // Created on each call from the main looper, so onPostExecute runs on the main thread
        // whichever thread called execute.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        executor.execute(new Runnable()
        {
            @Override
            public final void run()
            {
                final Object result = doInBackground();
                mainHandler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        onPostExecute(result);
                        status = Status.FINISHED;
                    }
                });
            }
        });
    }
}
