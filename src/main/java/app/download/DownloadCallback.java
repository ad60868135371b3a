/*
 * Runs one file download on its own thread. run() sends a GET, works out the length, and then does
 * one of four things: finishes at once, starts one DownloadThread, splits the file into ten ranged
 * workers, or retries. Workers report back through addProgress and the onThread* callbacks. These
 * move workers between runningThreads and pausedThreads, persist through DownloadRecords and reach
 * the DownloadDao listener via the mark* methods. pauseAll and cancelAll set state and forward to
 * each running worker. canContinue reads that same state to stop run() early.
 */
package app.download;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.download.model.FileInfo;
import app.download.util.UrlUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLHandshakeException;

/**
 * Every callback and mark* method is synchronized on this instance, so worker threads reporting at
 * the same time update the two lists and state one at a time.
 */
public class DownloadCallback extends Thread {

    public FileInfo taskInfo;
    public DownloadDbHelper dbHelper;
    /**
     * Starts as IDLE and becomes LOADING only when run() begins; every other method reads it to
     * decide whether work continues.
     */
    public TaskStatus state;
    public int responseCode = 0;
    public SQLiteDatabase database;
    public DownloadDao listener;
    /**
     * Reloaded from taskInfo.getFinished() in run(), so a resumed download counts on from the
     * stored total.
     */
    public long downloadedBytes = 0;
    /**
     * Files of 50 MiB (52428800 bytes) or more are split across ten workers; smaller ones use a
     * single worker.
     */
    public long minSplitSize = 50*1024*1024;
    public List<DownloadThread> runningThreads = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds workers that reported through onThreadWaiting, not only paused ones; onThreadSuccess
     * resubmits them while the task is loading.
     */
    public List<DownloadThread> pausedThreads = Collections.synchronizedList(new ArrayList<>());
    public ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Shared by the SSL-handshake path and the missing-length path, so together they allow five
     * retries after the first attempt before markFailed.
     */
    public int retryCount = 5;

    public DownloadCallback(FileInfo info, DownloadDbHelper dbHelper, DownloadDao listener){
        this.taskInfo = info;
        this.dbHelper = dbHelper;
        // One writable database is opened here and passed to every DownloadRecords call.
        this.database = dbHelper.getWritableDatabase();
        this.listener = listener;
        this.state = TaskStatus.IDLE;
    }

    public final synchronized void notifyProgress(long increment) {
        if (listener != null)
            listener.insertThread(
                    taskInfo.fileName,
                    taskInfo.url,
                    increment,
                    taskInfo.length,
                    taskInfo.getFinished(),
                    "0.00 KB/s"
            );
    }

    /**
     * Returns the body length, or -1 (or a non-positive value) when it cannot be found. A positive
     * result is also stored in taskInfo.length, and the save folder is created if missing.
     */
    public final long contentLength(HttpURLConnection conn) {
        if (conn == null) {
            return -1;
        }
        try {
            String contentLengthStr = conn.getHeaderField("Content-Length");
            Log.e("DownLoadTask", "ETag: " + conn.getHeaderField("ETag"));
            Log.e("DownLoadTask", "url: " + taskInfo.url);
            Log.e("DownLoadTask", "Content-type: " + conn.getHeaderField("Content-type"));
            Log.e("DownLoadTask", "Accept-Ranges: " + conn.getHeaderField("Accept-Ranges"));
            Log.e("DownLoadTask", "Content-Encoding: " + conn.getHeaderField("Content-Encoding"));
            Log.e("DownLoadTask", "Transfer-Encoding: " + conn.getHeaderField("Transfer-Encoding"));
            Log.e("DownLoadTask", "Content-Length: " + contentLengthStr);
            long currentFileSize;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                currentFileSize = conn.getContentLength();
                Log.e("DownLoadTask", "getLength: " + currentFileSize);
            } else
                currentFileSize = -1;

            // Falls back to parsing the raw header when getContentLength gave nothing usable. A
            // missing header makes parseLong throw, and the catch returns the non-positive size.
            if (currentFileSize <= 0) {
                if ("null".equalsIgnoreCase(contentLengthStr)) {
                    return currentFileSize;
                }
                try {
                    currentFileSize = Long.parseLong(contentLengthStr);
                } catch (Exception e) {
                    Log.e("DownLoadTask", "parseLong Length fail");
                    return currentFileSize;
                }
            }
            File downloadFolder = new File(taskInfo.savePath);
            if (!downloadFolder.exists()) {
                downloadFolder.mkdirs();
            }
            taskInfo.length = currentFileSize;
            return currentFileSize;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns true only while LOADING. For PAUSE or CANCEL it makes the same listener call as
     * markPaused or markCancelled, so run() can stop without a separate notification.
     */
    public final boolean canContinue() {
        if (state == TaskStatus.LOADING) {
            return true;
        }
        if (state == TaskStatus.PAUSE) {
            if (listener != null)
                listener.deleteTask(taskInfo.url);
        }
        if (state == TaskStatus.CANCEL) {
            if (listener != null)
                listener.clearTask(taskInfo.url);
        }
        return false;
    }

    public final synchronized boolean isAllFinished() {
        return runningThreads.size() <= 0 && pausedThreads.size() <= 0;
    }

    /**
     * True when both lists have the same size.
     */
    public final synchronized boolean isAllPaused() {
        return runningThreads.size() == pausedThreads.size();
    }

    public final synchronized boolean isAllCancelled() {
        return runningThreads.size() == pausedThreads.size();
    }

    /**
     * Also returns true when runningThreads is empty.
     */
    public final synchronized boolean allFailed() {
        for (DownloadThread thread : runningThreads) {
            if (thread.state != TaskStatus.FAILED) {
                return false;
            }
        }
        return true;
    }

    public final synchronized void markFailed() {
        state = TaskStatus.FAILED;
        if (listener != null)
            listener.deleteThread(taskInfo.url, responseCode, taskInfo.fileName);
    }

    public final synchronized void markFinished() {
        state = TaskStatus.FINISHED;
        DownloadRecords.INSTANCE.updateFile(database, this.taskInfo);
        if (listener != null)
            listener.createTask(taskInfo.url);
    }

    public final synchronized void markPaused() {
        state = TaskStatus.PAUSE;
        DownloadRecords.INSTANCE.updateFile(database, this.taskInfo);
        if (listener != null)
            listener.deleteTask(taskInfo.url);
    }

    public final synchronized void markCancelled() {
        state = TaskStatus.CANCEL;
        if (listener != null)
            listener.clearTask(taskInfo.url);
    }

    /**
     * Removes the finished worker from both lists. If workers are waiting and the task still
     * loads, they are resubmitted and the waiting list is emptied. Otherwise, once both lists are
     * empty, the stored records are deleted and the task is marked finished.
     */
    public synchronized void onThreadSuccess(DownloadThread thread) {
        runningThreads.remove(thread);
        pausedThreads.remove(thread);
        if (pausedThreads.size() != 0 && state == TaskStatus.LOADING) {
            for (DownloadThread t : pausedThreads) {
                threadPool.execute(t);
            }
            pausedThreads.clear();
        } else {
            if (isAllFinished()) {
                Log.e("DownLoadTask", "ThreadSuccess: " + taskInfo.fileName);
                DownloadRecords.INSTANCE.deleteFile(database, this.taskInfo.url);
                DownloadRecords.INSTANCE.deleteThreads(database, this.taskInfo.url);
                markFinished();
            }
        }
    }

    /**
     * The list check keeps a worker from being recorded twice if it reports waiting more than
     * once.
     */
    public synchronized void onThreadWaiting(DownloadThread thread) {
        if (!pausedThreads.contains(thread)) {
            pausedThreads.add(thread);
        }
        if (allFailed()) {
            DownloadRecords.INSTANCE.updateFile(database, this.taskInfo);
            markFailed();
        }
    }

    public synchronized void onThreadPaused(DownloadThread thread) {
        runningThreads.remove(thread);
        if (isAllPaused()) {
            Log.e("DownLoadTask", "updataThreadPause: " + taskInfo.fileName);
            DownloadRecords.INSTANCE.updateFile(database, this.taskInfo);
            markPaused();
        }
    }

    /**
     * Once the lists match, the database rows go. When deleteFile is set, the partial file under
     * savePath is removed as well.
     */
    public synchronized void onThreadCancelled(DownloadThread thread, boolean deleteFile) {
        runningThreads.remove(thread);

        if (isAllCancelled()) {
            Log.e("DownLoadTask", "ThreadCancel: " + taskInfo.fileName);
            DownloadRecords.INSTANCE.deleteFile(database, this.taskInfo.url);
            DownloadRecords.INSTANCE.deleteThreads(database, this.taskInfo.url);
            if (deleteFile) {
                File deleteTargetFile = new File(taskInfo.savePath, taskInfo.fileName);
                if (deleteTargetFile.exists())
                    deleteTargetFile.delete();
            }
            markCancelled();
        }
    }

    /**
     * downloadedBytes is the running total. The listener gets this call's increment and
     * the total through getFinished().
     */
    public synchronized void addProgress(int progress) {
        downloadedBytes += progress;
        taskInfo.setFinished(downloadedBytes);
        // Bytes are still added to the total when not loading; only the listener notification is
        // skipped.
        if (state == TaskStatus.LOADING) {
            notifyProgress(progress);
        }
    }

    public void pauseAll() {
        if (state == TaskStatus.PAUSE || state == TaskStatus.FINISHED) {
            return;
        }
        state = TaskStatus.PAUSE;
        // Iterates over a copy, so removals made by onThreadPaused during the loop do not disturb
        // the walk.
        List<DownloadThread> list = new ArrayList<>();
        list.addAll(runningThreads);
        for (DownloadThread thread : list) {
            Log.e("DownLoadTask", "pause: ");
            thread.pause();
        }
        list.clear();
    }

    /**
     * Ignored once cancelled or finished; otherwise each running worker is told to cancel with the
     * same deleteFile flag.
     */
    public void cancelAll(boolean deleteFile) {
        if (state == TaskStatus.CANCEL || state == TaskStatus.FINISHED) {
            return;
        }
        state = TaskStatus.CANCEL;
        List<DownloadThread> list = new ArrayList<>();
        list.addAll(runningThreads);
        for (DownloadThread thread : list) {
            Log.e("DownLoadTask", "cancel: ");
            thread.cancel(deleteFile);
        }
        list.clear();
    }

    @Override
    public void run() {
        Log.e("DownLoadTask", "run: " + taskInfo.url + " , finish: " + taskInfo.getFinished());
        HttpURLConnection http = null;
        // Set on each entry, including the recursive retries, which are only made after
        // canContinue confirmed LOADING.
        state = TaskStatus.LOADING;
        try {
            try {
                http = (HttpURLConnection) new URL(taskInfo.url).openConnection();

                http.setRequestMethod("GET");
                http.setConnectTimeout(5000);
                http.setReadTimeout(5000);
                http.setDoInput(true);
                // Asks for an uncompressed body so the advertised length matches the bytes written
                // to disk.
                http.setRequestProperty("Accept-Encoding", "identity");
                if (!UrlUtils.isThumb(taskInfo.fileName)) {
                    Log.e("DownLoadTask", "File is not a Thumb: ");
                    Thread.sleep(1000);
                }

                responseCode = http.getResponseCode();

                Log.e("DownLoadTask", "responseCode: " + responseCode);
                String transferEncoding = http.getHeaderField("Transfer-Encoding");
                // Stops here if pauseAll or cancelAll ran while the request was connecting.
                if (!canContinue()) {
                    return;
                }
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    long length = contentLength(http);
                    Log.e("DownLoadTask", "length: " + length);
                    // Another thread may have paused or cancelled while the headers were read.
                    if (state != TaskStatus.LOADING)
                        return;
                    downloadedBytes = taskInfo.getFinished();
                    if (length > 0) {
                        Log.e("DownLoadTask", "finished: " + downloadedBytes);
                        // A resumed download whose stored progress already reaches the length is
                        // finished without opening a worker.
                        if (downloadedBytes >= length) {
                            markFinished();
                            return;
                        }
                        File storeFile = new File(taskInfo.savePath);
                        if (!storeFile.exists()) {
                            Log.e("DownLoadTask", taskInfo.savePath + " is not exists");
                            Log.e("DownLoadTask", "file mkdir: " + storeFile.mkdirs());
                        }
                        if (!UrlUtils.isThumb(taskInfo.fileName)) {
                            Thread.sleep(500);
                        }
                        // The single worker gets the full length in the argument that carries a
                        // range end in the split case, and it starts at position 0.
                        if (UrlUtils.isThumb(taskInfo.fileName) || length < minSplitSize) {
                            DownloadThread individualDownloadThread =
                                    new DownloadThread(taskInfo, length, 0, 0, 0, this, dbHelper);
                            runningThreads.add(individualDownloadThread);
                            threadPool.execute(individualDownloadThread);
                            return;
                        }

                        // large files are split into 10 ranges, the last one ending at the final byte
                        long threadDownloadLength = length / 10;
                        for (int i = 0; i < 10; i++) {
                            long startPos = i * threadDownloadLength;
                            long endPos = i != 10 - 1 ? (i + 1) * threadDownloadLength - 1 : length - 1;
                            DownloadThread target = new DownloadThread(taskInfo, endPos, 0, startPos, i, this, dbHelper);
                            runningThreads.add(target);
                        }
                        // Submits from a copy of the list while checking canContinue before each
                        // worker, so a pause during startup leaves later ranges unsubmitted.
                        for (DownloadThread d : new ArrayList<>(runningThreads)) {
                            if (canContinue())
                                threadPool.execute(d);
                        }
                    } else {
                        // With no length but chunked transfer, the download restarts from zero in
                        // one worker flagged as chunked, since progress cannot be matched to
                        // ranges.
                        if ("chunked".equals(transferEncoding)) {
                            downloadedBytes = 0;
                            taskInfo.setFinished(0);
                            DownloadThread d = new DownloadThread(taskInfo, 0, 0, 0, 0, this, dbHelper);
                            runningThreads.add(d);
                            d.chunked = true;
                            if (canContinue())
                                threadPool.execute(d);
                        } else {
                            retryCount --;
                            if (retryCount < 0) {
                                // -1 tells the listener, through markFailed, that retries ran out
                                // rather than the server returning an error status.
                                responseCode = -1;
                                markFailed();
                                return;
                            }
                            if (canContinue()) {
                                // Closes this connection before the recursive run() opens a new
                                // one.
                                http.disconnect();
                                run();
                            }
                        }
                    }
                } else {
                    // Any status other than 200 fails at once, and the listener receives the
                    // stored responseCode.
                    markFailed();
                }
            } catch (SSLHandshakeException e) {
                // a failed handshake uses one try of the retry budget
                retryCount--;
                if (retryCount < 0) {
                    markFailed();
                    return;
                }
                if (canContinue()) {
                    if (http != null) {
                        http.disconnect();
                    }
                    run();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DownLoadTask", "fail: " + taskInfo.fileName);
            markFailed();
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

}
