/*
 * Deletes the given paths on a background thread and hands one combined result to the listener on
 * the main thread; the paths are passed to execute().
 */
package com.dj.music.micmic;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its listener, on the main thread, whether all of them
 * are gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean success);
    }

    private final Listener listener;

    public DeleteTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already gone counts as deleted. The &= still evaluates every delete,
            // so one failure does not skip the other paths, but it makes the result false.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onDeleted(success);
    }
}
