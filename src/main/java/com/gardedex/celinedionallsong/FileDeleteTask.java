/*
 * Deletes the given paths on a background thread and tells the callback, on the main thread,
 * whether every file is gone.
 */
package com.gardedex.celinedionallsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports whether none of them is left.
 */
public final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // The return value of delete() is not used; checking exists() afterwards also counts a
            // path that was already missing as success, and an empty argument list gives true.
            file.delete();
            if (file.exists()) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(final Boolean ok) {
        callback.onResult(ok);
    }
} // class FileDeleteTask
