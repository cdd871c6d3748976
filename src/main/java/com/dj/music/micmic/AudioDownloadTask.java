/*
 * Wraps a one-argument fetch in an AsyncTask. fetch runs on a worker thread, and any exception is
 * kept in a field. onPostExecute, on the main thread, then picks the callback by that field. A
 * fetch that returns null without throwing therefore reaches onSuccess with null.
 */
package com.dj.music.micmic;

import android.os.AsyncTask;

import java.util.concurrent.CancellationException;

/**
 * Fetches a track's information in the background and reports to its callback on the main
 * thread: onSuccess with the result, or onFailure with what went wrong. A cancelled task reports
 * through onFailure too.
 */
public abstract class AudioDownloadTask<P> extends AsyncTask<P, Void, StreamMetadata> {
    public interface Callback<T> {
        void onSuccess(T result);

        void onFailure(Throwable t);
    }

    private final Callback<StreamMetadata> callback;
    /**
     * Stays null unless fetch threw; it is set before doInBackground returns.
     */
    private Throwable failure;

    AudioDownloadTask(Callback<StreamMetadata> callback) {
        this.callback = callback;
    }

    protected abstract StreamMetadata fetch(P source) throws Exception;

    @SafeVarargs
    @Override
    protected final StreamMetadata doInBackground(P... sources) {
        try {
            // Only the first argument is used; execute() with no arguments throws
            // ArrayIndexOutOfBoundsException, which is caught and reported like a failed fetch.
            return fetch(sources[0]);
        }
        catch (Exception e) {
            failure = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (failure != null) {
            callback.onFailure(failure);
        } else {
            callback.onSuccess(result);
        }
    }

    @Override
    protected void onCancelled() {
        // For a cancelled task AsyncTask calls this instead of onPostExecute, so the callback
        // hears back once either way.
        callback.onFailure(new CancellationException());
    }
}
