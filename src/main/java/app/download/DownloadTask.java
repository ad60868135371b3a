/*
 * Coordinates one HTTP download: run() sends a GET, reads the size from the response, and then
 * does one of three things. It finishes at once when saved progress already covers the size,
 * starts a single whole-body part when ThumbUtils.isThumb accepts the name or the length is
 * unknown but the response is chunked, or otherwise splits the file into ten byte ranges run on a
 * cached thread pool. Parts report back through addProgress and the onThread* methods, which share
 * the threads and pendingThreads lists and the state field under this object's lock. Those
 * callbacks decide when the whole download counts as paused, cancelled, failed or finished, save
 * the record and notify the listener. pause() and cancel() only flag the state and each part; the
 * parts then call back.
 */
package app.download;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.download.model.DownloadInfo;
import app.download.util.ThumbUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;

public class DownloadTask extends Thread {
    private static final String TAG = "DownLoadTask";

    public DownloadInfo task;

    public DownloadListener listener;

    public DownloadDbHelper dbHelper;
    public SQLiteDatabase db;

    /**
     * Parts that were started and have not yet finished, paused or cancelled; the worker threads
     * change it concurrently, hence the synchronized list.
     */
    public List<DownloadThread> threads;
    /**
     * Parts that reported failure and wait to be resubmitted when another part finishes.
     */
    public List<DownloadThread> pendingThreads;
    public ExecutorService executor;
    public DownloadState state;
    public int responseCode = 0;

    /**
     * Whole-request retries left; with 5, the sixth consecutive failure is reported instead of
     * retried.
     */
    public int retryCount = 5;
    /**
     * Bytes written so far across all parts, seeded from the saved task so progress continues
     * after a restart.
     */
    public long finishedLength = 0;

    /**
     * Returns the body length in bytes, or -1 when it cannot be read, and on success also stores
     * it in task.totalLength and creates the save directory.
     */
    public final long readFileLength (HttpURLConnection conn) {
        long length = -1;
        if (conn == null) return length;
        try {
            String len = conn.getHeaderField("Content-Length");
            Log.e(TAG, "ETag: " + conn.getHeaderField("ETag"));
            Log.e(TAG, "url: " + task.url);
            Log.e(TAG, "Content-type: " + conn.getHeaderField("Content-type"));
            Log.e(TAG, "Accept-Ranges: " + conn.getHeaderField("Accept-Ranges"));
            Log.e(TAG, "Content-Encoding: " + conn.getHeaderField("Content-Encoding"));
            Log.e(TAG, "Transfer-Encoding: " + conn.getHeaderField("Transfer-Encoding"));
            Log.e(TAG, "Content-Length: " + len);
            // getContentLength is trusted only for a 200 reply; otherwise, or when it gives 0 or
            // less, the raw header text is parsed below.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                length = conn.getContentLength();
                Log.e(TAG, "getLength: " + length);
            }
            if (length <= 0) {
                if ("null".equalsIgnoreCase(len)) {
                    return length;
                }
                try {
                    // A missing header makes parseLong throw, so the catch returns -1; a header of
                    // "12345" yields 12345.
                    length = Long.parseLong(len);
                } catch (Exception e){
                    Log.e(TAG, "parseLong Length fail");
                    return length;
                }
            }
            File file = new File(task.saveDir);
            if (!file.exists()) {
                file.mkdirs();
            }
            task.totalLength = length;
            return length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Opens the writable database once here; every later record update through DownloadRecords
     * reuses db.
     */
    public DownloadTask(DownloadInfo task, DownloadDbHelper dbHelper, DownloadListener listener) {
        threads = Collections.synchronizedList(new ArrayList<DownloadThread>());
        pendingThreads = Collections.synchronizedList(new ArrayList<DownloadThread>());
        // A cached pool grows to run all ten range parts at once and reuses idle threads for
        // resubmitted parts.
        executor = Executors.newCachedThreadPool();
        this.task = task;
        this.dbHelper = dbHelper;
        db = this.dbHelper.getWritableDatabase();
        this.listener = listener;
        state = DownloadState.IDLE;
    }

    @Override
    public void run() {
        Log.e(TAG, "run: " + task.url + " , finish: " + task.getFinishedLength());
        state = DownloadState.LOADING;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(task.url);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoInput(true);
            // Asks the server not to compress, so Content-Length and byte ranges count the same
            // bytes that end up in the file.
            conn.setRequestProperty("Accept-Encoding", "identity");

            if (!ThumbUtils.isThumb(task.fileName)) {
                Log.e(TAG, "File is not a Thumb: ");
                Thread.sleep(1000);
            }

            responseCode = conn.getResponseCode();
            Log.e(TAG, "responseCode: " + responseCode);
            String transferEncoding = conn.getHeaderField("Transfer-Encoding");

            // pause() or cancel() may have run on another thread while the connection was opening;
            // shouldContinue also tells the listener.
            if (!shouldContinue()) {
                return;
            }

            if (responseCode == HttpURLConnection.HTTP_OK) {
                long length = readFileLength(conn);
                Log.e(TAG, "length: " + length);

                // readFileLength may take time, so the state is checked again before any part is
                // created.
                if (state != DownloadState.LOADING) {
                    return;
                }

                finishedLength = task.getFinishedLength();

                if (length > 0) {
                    Log.e(TAG, "finished: " + finishedLength);
                    // Saved progress already covers the whole body, for example 2048 of 2048
                    // bytes, so nothing is fetched.
                    if (finishedLength >= length) {
                        onFinished();
                        return;
                    }
                    File dir = new File(task.saveDir);
                    if (!dir.exists()) {
                        Log.e(TAG, task.saveDir + " is not exists");
                        boolean ret = dir.mkdirs();
                        Log.e(TAG, "file mkdir: " + ret);
                    }

                    if (!ThumbUtils.isThumb(task.fileName)) {
                        Thread.sleep(500);
                    }

                    // Such names are always fetched as one part with chunked set, which drops the
                    // Range header and accepts a plain 200 reply.
                    if (ThumbUtils.isThumb(task.fileName)) {
                        DownloadThread thread;
                        thread = new DownloadThread(task, 0, 0, 0, 0, this, dbHelper);
                        thread.chunked = true;
                        threads.add(thread);
                        executor.execute(thread);
                        return;
                    }

                    // Split the file into ten ranges, one thread per range
                    long block = (length / 10);
                    int id = 0;
                    for (long i = 0; i < 10; i++) {
                        long start = block * i;
                        long end;
                        if (i == 9) {
                            end = length - 1;
                        } else {
                            end = block * (i + 1) - 1;
                        }
                        // Ids 0 to 9 are stable across restarts, which lets each part find its
                        // saved row by url and threadId.
                        DownloadThread thread = new DownloadThread(task, end,0, start, id++, this, dbHelper);
                        threads.add(thread);
                    }
                    // Iterates a copy because parts can remove themselves from threads through
                    // callbacks while this loop submits them.
                    for (DownloadThread thread : new ArrayList<>(threads)) {
                        if (shouldContinue()) {
                            executor.execute(thread);
                        }
                    }
                } else {
                    if ("chunked".equals(transferEncoding)) {
                        // A chunked body has no known length, so saved progress is dropped and the
                        // single part writes from offset 0.
                        finishedLength = 0;

                        DownloadThread thread = new DownloadThread(
                                task, 0, 0, 0, 0, this, dbHelper);
                        thread.chunked = true;
                        threads.add(thread);
                        if (shouldContinue()) {
                            executor.execute(thread);
                        }
                    } else {
                        // A 200 reply with no usable length and no chunked encoding is retried by
                        // running the whole request again.
                        retryCount--;
                        if (retryCount < 0) {
                            responseCode = -1;
                            onFailed();
                        } else if (shouldContinue()) {
                            conn.disconnect();
                            run();
                        }
                    }
                }
            } else {
                onFailed();
            }
        } catch (SSLHandshakeException e) {
            // A failed handshake uses the same retry budget as a missing length; the connection is
            // closed before run() repeats the request.
            retryCount--;
            if (retryCount < 0) {
                onFailed();
            } else if (shouldContinue()) {
                if (conn != null) {
                    conn.disconnect();
                }
                run();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "fail: " + task.fileName);
            onFailed();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns true only while LOADING; in PAUSE or CANCEL it also notifies the listener on each
     * call, and any other state returns false silently.
     */
    public final boolean shouldContinue() {
        if (state == DownloadState.LOADING) {
            return true;
        }
        if (state == DownloadState.PAUSE) {
            if (listener != null) {
                listener.onPause(task.url);
            }
        }
        if (state == DownloadState.CANCEL) {
            if (listener != null) {
                listener.onCancel(task.url);
            }
        }
        return false;
    }

    /**
     * Called by parts for every block written; the total is copied into task so a later save
     * records it, but the listener hears of it only while LOADING.
     */
    public synchronized void addProgress(int inc) {
        finishedLength += inc;
        task.setFinishedLength(finishedLength);

        if (state == DownloadState.LOADING) {
            notifyProgress(inc);
        }
    }

    public final synchronized void notifyProgress(long inc) {
        if (listener != null) {
            listener.onProgress(task.fileName, task.url, inc, task.totalLength, task.getFinishedLength(), "0.00 KB/s");
        }
    }

    /**
     * True when every started part is also in pendingThreads, which includes the case where both
     * lists are empty.
     */
    public final synchronized boolean allThreadsStopped() {
        return threads.size() == pendingThreads.size();
    }

    public final synchronized boolean allThreadsPaused() {
        return threads.size() == pendingThreads.size();
    }

    /**
     * Also true when threads is empty, since no part contradicts it.
     */
    public final synchronized boolean allThreadsFailed() {
        for (DownloadThread thread: threads) {
            if (thread.state != DownloadState.FAILED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only when no part is running and none waits to be resubmitted.
     */
    public final synchronized boolean allThreadsFinished() {
        return !(threads.size() > 0 || pendingThreads.size() > 0);
    }

    /**
     * Removing the part first means the last paused part leaves threads empty, so the count check
     * passes and the record is saved once.
     */
    public synchronized void onThreadPause(DownloadThread thread) {
        threads.remove(thread);
        if (allThreadsPaused()) {
            Log.e(TAG, "updataThreadPause: " + task.fileName);
            DownloadRecords.INSTANCE.updateFile(db, task);

            onPause();
        }
    }

    public synchronized void onThreadFailed(DownloadThread thread) {
        // The contains check keeps a part that fails repeatedly from being queued twice.
        if (!pendingThreads.contains(thread)) {
            pendingThreads.add(thread);
        }
        if (allThreadsFailed()) {
            DownloadRecords.INSTANCE.updateFile(db, task);
            onFailed();
        }
    }

    public synchronized void onThreadFinished(DownloadThread thread) {
        threads.remove(thread);
        pendingThreads.remove(thread);
        // A finished part gives queued failed parts another run while the download is still
        // LOADING, and the pending list is emptied because they are now executing again.
        if (pendingThreads.size() != 0 && state == DownloadState.LOADING) {
            for (DownloadThread t : pendingThreads) {
                executor.execute(t);
            }
            pendingThreads.clear();
            return;
        }

        if (allThreadsFinished()) {
            Log.e(TAG, "ThreadSuccess: " + task.fileName);
            onFinished();
        }
    }

    /**
     * rmFile comes from the part and decides whether the partly written file is deleted along with
     * the file and thread records.
     */
    public synchronized void onThreadCancel(DownloadThread thread, boolean rmFile) {
        threads.remove(thread);
        if (allThreadsStopped()) {
            Log.e(TAG, "ThreadCancel: " + task.fileName);
            DownloadRecords.INSTANCE.deleteFile(db, task.url);
            DownloadRecords.INSTANCE.deleteThreads(db, task.url);
            if (rmFile) {
                File file = new File(task.saveDir,task.fileName);
                if (file.exists()) {
                    file.delete();
                }
            }
            onCancel();
        }
    }

    public final synchronized void onPause() {
        state = DownloadState.PAUSE;
        DownloadRecords.INSTANCE.updateFile(db, task);
        if (listener != null) {
            listener.onPause(task.url);
        }
    }

    public final synchronized void onCancel() {
        state = DownloadState.CANCEL;
        if (listener != null) {
            listener.onCancel(task.url);
        }
    }

    public final synchronized void onFinished() {
        state = DownloadState.FINISHED;
        DownloadRecords.INSTANCE.updateFile(db, task);
        if (listener != null) {
            listener.onFinished(task.url);
        }
    }

    public final synchronized void onFailed() {
        state = DownloadState.FAILED;
        if (listener != null) {
            listener.onFailed(task.url, responseCode, task.fileName);
        }
    }

    /**
     * Only sets the flag on the task and on each part; the parts notice at their next state check
     * and report through onThreadPause.
     */
    public void pause() {
        if (state == DownloadState.PAUSE
                || state == DownloadState.FINISHED) {
            return;
        }
        state = DownloadState.PAUSE;
        // Copies the list because parts remove themselves from threads while reacting.
        List<DownloadThread> ts = new ArrayList<>();
        ts.addAll(threads);
        for(DownloadThread thread: ts) {
            Log.e(TAG, "pause: ");
            thread.pause();
        }
        ts.clear();
    }

    /**
     * Like pause(), this only flags the parts; records and the file are removed in onThreadCancel
     * once they stop.
     */
    public void cancel(boolean rmFile) {
        if (state == DownloadState.CANCEL
                || state == DownloadState.FINISHED) {
            return;
        }
        state = DownloadState.CANCEL;
        List<DownloadThread> ts = new ArrayList<>();
        ts.addAll(threads);
        for(DownloadThread thread: ts) {
            Log.e(TAG, "cancel: " );
            thread.cancel(rmFile);
        }
        ts.clear();
    }
}
