/*
 * Translates the start, pause and resume requests a client sends into calls on the shared
 * DownloadManager singleton, built over a database helper for the given context. New downloads are
 * saved in the app's external Downloads folder. Resumed downloads go back to the folder stored
 * with them.
 */
package com.velvidex.downloader.service;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import app.download.DownloadDbHelper;
import app.download.DownloadManager;
import app.download.DownloadRecords;

/**
 * Turns the service's transactions into DownloadManager calls; files go to the service's download
 * folder.
 */
public class Downloader {

    private static final String TAG = "Downloader";
    public final DownloadManager manager;
    public final String folder;

    public Downloader(Context context) {
        manager = DownloadManager.getInstance(DownloadDbHelper.getInstance(context));
        folder = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
    }

    /**
     * "clip" with "video/mp4" is saved as clip.mp4.
     */
    public void start(String url, String videoName, String mimeType) {
        // indexOf('/') + 1 takes the subtype, so "video/mp4" gives "mp4". With no slash, indexOf
        // is -1 and the whole mimeType becomes the extension.
        String fileName = videoName + "." + mimeType.substring(mimeType.indexOf('/') + 1);
        manager.download(fileName, url, folder);
    }

    public void pause(String url) {
        manager.pauseTask(url);
    }

    /**
     * Continues from the url's stored progress; with restart, its records are dropped first so the
     * download starts over from byte 0.
     */
    public void resume(String url, boolean restart) {
        // The stored row supplies the name and folder, so a resume needs only the url.
        Cursor cursor = manager.readDb.query("file", new String[]{"fileName", "savePath"}, "url = ?",
                new String[]{url}, null, null, null);
        if (!cursor.moveToNext()) {
            cursor.close();
            Log.e(TAG, "resume: no stored download for " + url);
            return;
        }
        // Columns are read by position, in the order the projection above lists them.
        String fileName = cursor.getString(0);
        String savePath = cursor.getString(1);
        cursor.close();
        // The row is read before any records are dropped, since the name and folder come from it.
        // Without restart, the kept rows let the manager continue from the stored progress.
        if (restart) {
            DownloadRecords.INSTANCE.deleteFile(manager.writeDb, url);
            DownloadRecords.INSTANCE.deleteThreads(manager.writeDb, url);
        }
        manager.download(fileName, url, savePath);
    }
}
