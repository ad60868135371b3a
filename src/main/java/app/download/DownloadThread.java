/*
 * Downloads one part of a file: a byte range fetched with a Range request and written at its
 * offset in the target file, or, when chunked is set, the whole response body written from the
 * start. The constructor loads or creates the part's row in the thread table so that a restarted
 * part resumes after the bytes it already saved. run() streams data, reports each block to
 * parentTask through addDownloaded, and checks its own and the parent's state after every block,
 * so pause or cancel stop it at a block boundary. Failures are retried by running run() again on
 * the same object, and the final outcome goes to parentTask through finish, fail or the pause and
 * cancel callbacks.
 */
package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.download.model.FileInfo;
import app.download.model.ThreadInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

public class DownloadThread extends Thread {
    private static final String TAG = "DownloadThread";

    public FileInfo task;

    public ThreadInfo threadInfo;

    /**
     * First byte of this part's inclusive range in the file.
     */
    public long startPosition;

    /**
     * Last byte of the inclusive range, sent as the end of the Range header.
     */
    public long endPosition;

    /**
     * Bytes of this range already written; run() resumes at startPosition plus this value.
     */
    public long downLength;

    public int threadId = -1;

    /**
     * Holds the rmFile flag from cancel(), later passed to the parent so it knows whether to
     * delete the file.
     */
    public boolean canceled;

    public DownloadCallback parentTask;

    public TaskStatus state = TaskStatus.IDLE;

    public SQLiteDatabase readDb;

    public SQLiteDatabase writeDb;

    /**
     * Retries left for this part; it is reset to 3 after every block read, so only consecutive
     * failures use it up.
     */
    public int retryCount = 3;

    /**
     * When true, no Range header is sent, writing starts at offset 0 and a plain 200 reply is
     * accepted.
     */
    public boolean chunked = false;

    public DownloadThread(FileInfo task, long end, long downLength, long start, int threadId,
                   DownloadCallback parentTask, DownloadDbHelper dbHelper) {
        this.task = task;
        endPosition = end;
        this.threadId = threadId;
        startPosition = start;
        this.downLength = downLength;
        this.parentTask = parentTask;
        readDb = dbHelper.getReadableDatabase();
        writeDb = dbHelper.getWritableDatabase();

        threadInfo = new ThreadInfo(threadId, task.url, start, end, downLength, false);
        Cursor cur = readDb.query("thread",
                null,
                "url = ? and threadId = ?",
                new String[]{threadInfo.url, String.valueOf(threadInfo.threadId)},
                null, null, null, null);
        // Only checks whether a saved row exists for this url and threadId; a second query reads
        // its values.
        boolean contains = cur.moveToNext();
        cur.close();
        if (contains) {
            cur = readDb.query("thread",
                    null,
                    "url = ? and threadId = ?",
                    new String[]{task.url, String.valueOf(threadId)},
                    null, null, null, null);
            ThreadInfo stored = new ThreadInfo();
            if (cur != null) {
                // If several rows match, the last one read wins.
                while (cur.moveToNext()) {
                    stored.threadId = threadId;
                    stored.url = task.url;
                    stored.start = cur.getLong(cur.getColumnIndex("start"));
                    stored.end = cur.getLong(cur.getColumnIndex("end"));
                    stored.setDownLength(cur.getLong(cur.getColumnIndex("downLength")));
                    stored.finish = cur.getInt(cur.getColumnIndex("finish")) > 0;
                }
                cur.close();
            }
            // Resume from the saved record only when its range is unchanged
            if (stored.start == start && stored.end == end) {
                // For example, a saved row for 0-99 with downLength 40 makes run() request
                // bytes=40-99.
                threadInfo = stored;
                this.downLength = threadInfo.downLength;
                return;
            } else {
                // A row for a different range is removed and a fresh row with the new range is
                // inserted below.
                DownloadRecords.INSTANCE.deleteThread(writeDb, task.url, threadId);
            }
        }
        DownloadRecords.INSTANCE.insertThread(writeDb, threadInfo);
    }

    @Override
    public void run() {
        // Resume offset: with startPosition 200 and downLength 50, the request starts at byte 250.
        long start = startPosition + downLength;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // For example, startPosition 0, endPosition 99 and downLength 100 give start 100, so the
        // part counts as done without a request.
        if (start >= endPosition && !chunked) {
            Log.e(TAG, "start >= downEnd: " + start + " >= " + endPosition + " --------- " + threadId);
            finish();
            return;
        }
        state = TaskStatus.LOADING;
        HttpURLConnection conn = null;
        RandomAccessFile raf = null;
        try {
            URL url = new URL(task.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoInput(true);
            conn.setRequestProperty("Accept-Encoding", "identity");

            File file = new File(task.savePath, task.fileName);
            // "rwd" writes each file change to storage synchronously, so bytes counted in
            // downLength are on disk when progress is saved.
            raf = new RandomAccessFile(file, "rwd");
            if (!chunked) {
                conn.setRequestProperty("Range", "bytes=" + start + "-" + endPosition);
                // Seeking places the range's bytes at their own offset, letting the ten parts fill
                // one file independently.
                raf.seek(start);
            }

            int code = conn.getResponseCode();
            if (!checkState()) return;
            // A range request must get 206; a 200 would carry the whole body and is accepted only
            // for a chunked part.
            if (code == HttpURLConnection.HTTP_PARTIAL || (chunked && code == HttpURLConnection.HTTP_OK)) {
                InputStream is = conn.getInputStream();

                int len;
                byte[] buff = new byte[1024 * 100];
                boolean first = true;
                while ((len = is.read(buff)) != -1) {
                    raf.write(buff, 0, len);

                    // Stopping before addDownloaded leaves the last block uncounted, so a resumed
                    // part fetches and overwrites it again.
                    if (!checkState()) return;

                    addDownloaded(len);
                    if (first) {
                        Log.e(TAG, task.fileName + " threadId: " + threadId + " ,start: " + start + " - " + endPosition);
                        first = false;
                    }

                    retryCount = 3;
                }
                Log.e(TAG, task.fileName + " Success threadId: " + threadId + " ------ downLength: " + downLength);
                finish();
            } else {
                fail();
            }
        } catch (SSLHandshakeException | ProtocolException e) {
            if (checkState()) {
                if (conn != null) {
                    conn.disconnect();
                }
                // each failed handshake uses one try; when none is left the part fails
                if (retryCount-- > 0) {
                    run();
                } else {
                    fail();
                }
            }
        } catch (Exception e) {
            // Other errors retry up to three times while the state still allows it; otherwise
            // fail() is reported only if the part is still loading.
            if (retryCount > 0 ) {
                retryCount--;
                if (checkState()) {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    run();
                } else {
                    Log.e(TAG, "Exception: " + task.fileName);
                    e.printStackTrace();
                }
            } else {
                if (checkState()) {
                    Log.e(TAG, task.fileName + " fail ---: " + threadId);
                    fail();
                }
                Log.e(TAG, "Exception: " + task.fileName);
                e.printStackTrace();
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when both this part and its parent are loading; cancel takes precedence
     * over pause, and any other state returns false with no callback.
     */
    public final boolean checkState() {
        if (state == TaskStatus.LOADING
                && parentTask.state == TaskStatus.LOADING) {
            return true;
        } else if (state == TaskStatus.CANCEL
                || parentTask.state == TaskStatus.CANCEL){
            cancelThread();
            return false;
        } else if (state == TaskStatus.PAUSE
                || parentTask.state == TaskStatus.PAUSE){
            pauseThread();
            return false;
        }
        return false;
    }

    public final synchronized void  cancelThread(){
        Log.e(TAG, task.fileName + " CANCEL threadId: " + threadId);

        // A cancelled part's row is removed, so a new part with this id starts from zero.
        DownloadRecords.INSTANCE.deleteThread(writeDb,task.url,threadId);

        parentTask.onThreadCancelled(this, canceled);
    }

    public final synchronized void pauseThread(){
        Log.e(TAG, task.fileName + " PAUSE threadId: " + threadId);

        // Saving threadInfo with its downLength is what lets the constructor resume this range
        // later.
        DownloadRecords.INSTANCE.updateThread(writeDb, threadInfo);

        parentTask.onThreadPaused(this);
    }

    /**
     * Keeps the part's count, the file's total and the saved threadInfo in step, then passes the
     * same increment to the parent.
     */
    public final synchronized void addDownloaded(int inc) {
        downLength += inc;
        task.setFinished(task.getFinished() + inc);
        threadInfo.downLength = this.downLength;

        if (parentTask != null) {
            parentTask.addProgress(inc);
        }
    }

    /**
     * Only sets flags; the loop in run() sees them at the next checkState and then calls
     * cancelThread.
     */
    public synchronized void cancel(boolean rmFile) {
        canceled = rmFile;
        state = TaskStatus.CANCEL;
    }

    public synchronized void pause() {
        state = TaskStatus.PAUSE;
    }

    public final synchronized void fail() {
        state = TaskStatus.FAILED;

        // Progress is saved before the parent is told, so a resubmitted part resumes after the
        // bytes already written.
        DownloadRecords.INSTANCE.updateThread(writeDb, threadInfo);

        if (parentTask != null) {
            parentTask.onThreadWaiting(this);
        }
    }

    public final synchronized void finish() {
        state = TaskStatus.FINISHED;

        // Saved before the parent is told, so the row shows the full downLength when the parent
        // decides whether the whole download is done.
        DownloadRecords.INSTANCE.updateThread(writeDb, threadInfo);

        if (parentTask != null) {
            parentTask.onThreadSuccess(this);
        }
    }
}
