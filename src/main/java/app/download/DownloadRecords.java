/*
 * Maps FileInfo and ThreadInfo objects to rows of the file and thread tables through whatever
 * SQLiteDatabase the caller passes in, so the caller chooses the readable or writable handle and
 * no connection is held here. A file row is found by url and fileName, and a thread row by url and
 * threadId. deleteFile and deleteThreads drop every row of a url. formatSize is separate and only
 * turns a byte count into text.
 */
package app.download;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.download.model.FileInfo;
import app.download.model.ThreadInfo;

import java.util.Locale;

/**
 * Reads and writes DownloadDbHelper's tables file and thread, and formats byte counts.
 */
public class DownloadRecords {

    /**
     * Shared instance; the class keeps no state, so one object serves every caller.
     */
    public static final DownloadRecords INSTANCE = new DownloadRecords();

    public void insertFile(SQLiteDatabase db, FileInfo info) {
        ContentValues values = new ContentValues();
        values.put("fileName", info.fileName);
        values.put("url", info.url);
        values.put("length", info.length);
        values.put("finished", info.getFinished());
        values.put("savePath", info.savePath);
        db.insert("file", null, values);
    }

    public void updateFile(SQLiteDatabase db, FileInfo info) {
        ContentValues values = new ContentValues();
        values.put("length", info.length);
        values.put("finished", info.getFinished());
        // Only length and finished change, while fileName, url and savePath stay as inserted. An
        // update that matches no row changes nothing and raises no error.
        db.update("file", values, "url = ? and fileName = ?", new String[]{info.url, info.fileName});
    }

    public FileInfo queryFile(SQLiteDatabase db, String url, String fileName) {
        Cursor cursor = db.query("file", null, "url = ? and fileName = ?",
                new String[]{url, fileName}, null, null, null);
        try {
            // No matching row gives null; with several matches, only the first row the query
            // returns is read.
            if (!cursor.moveToNext()) {
                return null;
            }
            FileInfo info = new FileInfo();
            info.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
            info.url = cursor.getString(cursor.getColumnIndex("url"));
            info.savePath = cursor.getString(cursor.getColumnIndex("savePath"));
            info.length = cursor.getLong(cursor.getColumnIndex("length"));
            info.setFinished(cursor.getLong(cursor.getColumnIndex("finished")));
            return info;
        } finally {
            // The finally closes the cursor on both the null return and the filled one.
            cursor.close();
        }
    }

    public void deleteFile(SQLiteDatabase db, String url) {
        // Matches on url alone, so every file row of that url is removed, whatever its fileName.
        db.delete("file", "url = ?", new String[]{url});
    }

    public void deleteThreads(SQLiteDatabase db, String url) {
        db.delete("thread", "url = ?", new String[]{url});
    }

    public void insertThread(SQLiteDatabase db, ThreadInfo info) {
        ContentValues values = new ContentValues();
        values.put("threadId", info.threadId);
        values.put("url", info.url);
        values.put("start", info.start);
        values.put("end", info.end);
        values.put("downLength", info.downLength);
        // The boolean is stored as 1 or 0.
        values.put("finish", info.finish ? 1 : 0);
        db.insert("thread", null, values);
    }

    public void updateThread(SQLiteDatabase db, ThreadInfo info) {
        ContentValues values = new ContentValues();
        values.put("downLength", info.downLength);
        values.put("finish", info.finish ? 1 : 0);
        // Only progress and the finish flag change; start and end stay as insertThread set them.
        // threadId is bound as text.
        db.update("thread", values, "url = ? and threadId = ?",
                new String[]{info.url, String.valueOf(info.threadId)});
    }

    public void deleteThread(SQLiteDatabase db, String url, int threadId) {
        db.delete("thread", "url = ? and threadId = ?", new String[]{url, String.valueOf(threadId)});
    }

    /**
     * KB below 1 MiB, MB below 1 GiB, then GB, with two decimals.
     */
    public String formatSize(long bytes) {
        // 1536 bytes gives 1536 / 1024.0 = 1.5, printed as 1.50 KB; 0 also lands here, as 0.00 KB.
        if (bytes < 1024L * 1024) {
            return String.format(Locale.US, "%.2f KB", bytes / 1024.0);
        }
        // 3 MiB = 3145728 bytes passes the first bound and divides to 3.00 MB; Locale.US keeps the
        // decimal point a dot.
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024));
        }
        // 5 * 512 MiB = 2684354560 bytes gives 2.50 GB.
        return String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
