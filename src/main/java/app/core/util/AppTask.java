/*
 * Runs a task once: execute moves it from PENDING to RUNNING, and the worker posts its result to
 * the main looper. That post calls either onCancelled or onPostExecute, then marks the task
 * FINISHED.
 */
package app.core.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Background work in the shape of AsyncTask: onPreExecute on the calling thread, doInBackground on a
 * worker thread, onPostExecute (or onCancelled) on the main looper. Nothing publishes progress, so
 * onProgressUpdate is never called.
 */
public abstract class AppTask<Params, Progress, Result> {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * A cached pool, so tasks run in parallel on idle or new threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Volatile because the worker, the main thread and callers all read these fields.
     */
    private volatile Status status = Status.PENDING;
    private volatile boolean cancelled;
    private Future<?> future;

    public final Status getStatus() {
        return status;
    }

    /**
     * Before execute this returns false, but the flag stays set, so a later execute skips
     * doInBackground and calls onCancelled.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return future != null && future.cancel(mayInterruptIfRunning);
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled() {
    }

    @SafeVarargs
    public final AppTask<Params, Progress, Result> execute(final Params... params) {
        if (status != Status.PENDING)
            throw new IllegalStateException("Task already " + status);
        status = Status.RUNNING;
        onPreExecute();
        future = EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                Result result = null;
                // Exceptions are logged and end as a null result, so onPostExecute sees null on
                // failure.
                try {
                    if (!cancelled)
                        result = doInBackground(params);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
                final Result done = result;
                HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read on the main thread, so a cancel that arrives after doInBackground
                        // finished still leads to onCancelled.
                        if (cancelled)
                            onCancelled();
                        else
                            onPostExecute(done);
                        status = Status.FINISHED;
                    }
                });
            }
        });
        return this;
    }
}
