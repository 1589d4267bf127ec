package com.mivorio.dev230101.app279704;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths at all counts as a failure.
        boolean success = paths.length > 0;
        // The compound &= still runs every delete, so one failure does not stop the rest. A null
        // path counts as failed.
        for (String path : paths) success &= path != null && new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) callback.onComplete(success);
    }
}
