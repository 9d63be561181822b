/*
 * AsyncTask helpers that run on the shared thread pool instead of the default serial executor. The
 * delayed variants sleep on a pool thread and then continue on the main thread.
 */
package com.jalvotec.android.common.utils;

import android.os.AsyncTask;

public abstract class SimpleAsyncTask<Result> extends AsyncTask<Void, Void, Result> {

	public static final void execute(SimpleAsyncTask<?> task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The Runnable runs in onPostExecute, on the main thread, once the delay has passed. An
     * interrupted sleep becomes a RuntimeException, and the task then never runs.
     */
    public static final void executeDelayed(final Runnable task, final long delay) {
        SimpleAsyncTask<Void> innerTask = new SimpleAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                task.run();
            }
        };

        innerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static final void executeDelayed(final SimpleAsyncTask<Void> task, final long delay) {
        SimpleAsyncTask<Void> innerTask = new SimpleAsyncTask<Void>() {
            @Override
            protected Void doInBackground(Void... unused) {
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // This calls the task's own AsyncTask.execute(), not the static helper, so the
                // delayed task runs on the default executor rather than the thread pool.
                task.execute();
            }
        };

        innerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
