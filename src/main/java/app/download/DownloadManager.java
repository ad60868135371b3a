/*
 * Keeps the in-memory task registry and forwards progress events from running tasks to an optional
 * listener. download matches a url against the file table, creating or reusing a record, then
 * enqueue stores the task in one of two maps. Large files, as judged by UrlUtils.isLargeFile, run
 * one at a time, and other files up to six. When an event reports a url as finished, cancelled,
 * failed or paused, the matching removeX method frees its entry and starts one PENDING task from
 * the same map. insertThread sums progress per speed key, and a Timer with SpeedTimerTask flags
 * each entry once a second so the next event recomputes its speed.
 */
package app.download;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.download.model.FileInfo;
import app.download.model.SpeedInfo;
import app.download.util.UrlUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadManager implements DownloadDao{

    private static final String TAG = "DTaskManager";
    public DownloadDbHelper dbHelper;
    public SQLiteDatabase readDb;
    public SQLiteDatabase writeDb;
    public static DownloadManager instance;
    public ExecutorService executor;

    //任务集合
    public Map<String, DownloadCallback> tasks = Collections.synchronizedMap(new HashMap<String, DownloadCallback>());
    //单独排队的任务集合
    public Map<String, DownloadCallback> queuedTasks = Collections.synchronizedMap(new HashMap<String, DownloadCallback>());
    //速度信息
    public final Map<String, SpeedInfo> speedInfos = Collections.synchronizedMap(new HashMap<String, SpeedInfo>());

    /**
     * Optional receiver of forwarded events; each forwarding method returns early when it is null,
     * after the manager's own state has been updated.
     */
    public DownloadDao listener;
    /**
     * Created on the first progress event and cancelled by removeSpeedRecord once speedInfos is
     * empty.
     */
    public Timer speedTimer;
    public TimerTask speedTimerTask;

    @Override
    public void insertThread(String fileName, String url, long increment, long length, long finished, String speed) {
        // Calls whose file name maps to the same speed key add to one shared SpeedInfo.
        String speedUrl = UrlUtils.toSpeedKey(fileName);
        SpeedInfo info = speedInfos.get(speedUrl);
        if (info == null) {
            info = new SpeedInfo(speedUrl, 0, 0, System.currentTimeMillis());
            speedInfos.put(speedUrl, info);
        }
        // Each url is listed once; removeSpeedRecord drops the entry when this list becomes
        // empty.
        if (!info.urls.contains(url)) {
            info.urls.add(url);
        }
        // curLength is a running byte total for the key; refreshSpeed measures how far it has
        // moved since preLength.
        info.curLength += increment;
        if (speedTimer == null) {
            Log.e(TAG, "startSpeedTimer: ");
            speedTimer = new Timer();
            speedTimerTask = new SpeedTimerTask(this);
            // First run after 200 ms, then every 1000 ms; each run only sets calculateSpeed, so
            // the speed is recomputed here on the next progress event rather than on the timer
            // thread.
            speedTimer.schedule(speedTimerTask, 200, 1000);
        }
        if (info.calculateSpeed) {
            refreshSpeed(info);
        }
        if (listener == null) {
            return;
        }

        // The caller's speed argument is not forwarded; the listener receives the key's latest
        // formatted speed, which stays the same between timer ticks.
        listener.insertThread(fileName, url, increment, length, finished, info.speed);
    }

    @Override
    public void deleteThread(String url, int code, String fileName) {
        // The speed entry is dropped before removeFailed takes the task out of the maps, because
        // removeSpeedRecord finds the file name through those maps; createTask, clearTask and
        // deleteTask keep the same order.
        removeSpeedRecord(url);

        removeFailed(url);
        if (listener == null) return;
        listener.deleteThread(url, code, fileName);
    }

    @Override
    public void createTask(String url) {
        removeSpeedRecord(url);
        removeFinished(url);
        if (listener == null) return;
        listener.createTask(url);
    }

    @Override
    public void clearTask(String url) {

        removeSpeedRecord(url);
        removeCancelled(url);
        if (listener == null) return;
        listener.clearTask(url);
    }

    @Override
    public void deleteTask(String url) {
        removeSpeedRecord(url);
        removePaused(url);
        if (listener == null) return;
        listener.deleteTask(url);
    }

    /**
     * Computes bytes per second since the last refresh and triples the result before formatting
     * it. Example: preLength 0, curLength 200000 and 1000 ms elapsed give 200000 * 1000 / 1000 =
     * 200000, and 600000 is passed to formatSize.
     */
    public final synchronized void refreshSpeed(SpeedInfo info) {
        info.calculateSpeed = false;
        long deltaMillis = System.currentTimeMillis() - info.preTime;
        // A zero interval keeps the old speed text but still moves the baseline forward below.
        if (deltaMillis != 0) {
            long speed = (info.curLength - info.preLength) * 1000 / deltaMillis;
            speed = speed * 3;
            info.speed = DownloadRecords.INSTANCE.formatSize(speed) + "/s";
        }
        info.preTime = System.currentTimeMillis();
        info.preLength = info.curLength;
    }


    /**
     * Takes tag out of its speed entry's url list, drops the entry when no url remains, and stops
     * the timer once no entry remains at all. The file name comes from the task in tasks or
     * queuedTasks, so this must run while the task is still in one of them.
     */
    public final void removeSpeedRecord(String tag) {
        DownloadCallback task = tasks.get(tag);
        if (task == null) {
            task = queuedTasks.get(tag);
        }
        String speedKey = "";
        if (task != null) {
            speedKey = UrlUtils.toSpeedKey(task.taskInfo.fileName);
        }
        SpeedInfo info = speedInfos.get(speedKey);
        if (info != null) {
            if (info.urls.contains(tag)) {
                info.urls.remove(tag);
            }
            if (info.urls.size() == 0) {
                speedInfos.remove(speedKey);
                Log.e(TAG, "removeSpeedUrl: " + speedKey);
            }
        }
        // The Timer and its task are both cancelled and nulled, so the next insertThread starts a
        // fresh pair.
        if (speedInfos.size() == 0 && speedTimer != null) {
            Log.e(TAG, "stopSpeedTimer: ");
            speedTimer.cancel();
            speedTimer = null;
            speedTimerTask.cancel();
            speedTimerTask = null;
        }
    }

    /**
     * Opens both database handles once; every later query and write in this class goes through
     * them.
     */
    public DownloadManager(DownloadDbHelper dbHelper) {
        this.dbHelper = dbHelper;
        readDb = this.dbHelper.getReadableDatabase();
        writeDb = this.dbHelper.getWritableDatabase();
    }


    /**
     * Only the helper from the first call is used; once the instance exists, later arguments are
     * ignored.
     */
    public static DownloadManager getInstance(DownloadDbHelper dbHelper) {
        synchronized (DownloadManager.class) {
            if (instance == null) {
                instance = new DownloadManager(dbHelper);
            }
        }
        return instance;
    }

    public final ExecutorService getExecutor() {
        if (executor == null) {
            // With no core threads and a SynchronousQueue, each execute hands the task to an idle
            // thread or starts a new one, and idle threads end after 60 seconds. The pool sets no
            // limit, so the six-task and one-large-file caps come only from enqueue.
            executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
                    60L, TimeUnit.SECONDS,
                    new SynchronousQueue<Runnable>(),
                    new NamedThreadFactory(this, "download task manager", false));
        }
        return executor;
    }

    /**
     * 下载
     *
     * @param fileName 文件名
     * @param url      url
     * @param savePath 保存路径
     */
    public synchronized void download(String fileName, String url, String savePath) {
        Log.e(TAG, "download: " + fileName);
        // A url already held in either map is ignored, so repeated calls never create a second
        // task for it.
        if (tasks.containsKey(url)) return;
        if (queuedTasks.containsKey(url)) return;
        final FileInfo callInfo = new FileInfo();
        callInfo.fileName = fileName;
        callInfo.url = url;
        callInfo.savePath = savePath;
        Log.e(TAG, "download: ");
        boolean recordExists = false;
        // A record matches only when both url and file name agree.
        Cursor cursor = readDb.query("file",null,"url = ? and fileName = ?",
                new String[]{callInfo.url,callInfo.fileName},null,null,null,null);
        if(cursor.moveToNext()){
            recordExists = true;
        }
        cursor.close();
        if (!recordExists) {
            DownloadRecords.INSTANCE.insertFile(writeDb,callInfo);
            Log.e(TAG, "download: helper not exiset");
            enqueue(url, new DownloadCallback(callInfo, dbHelper, this), fileName);
        }
        else {
            Log.e(TAG, "download: helper exiset");
            File tempFile = new File(savePath,fileName);
            // A stored record whose file is missing from disk is deleted together with its thread
            // rows, and the method calls itself to start over. Synchronized methods are reentrant,
            // so the nested call does not block.
            if (!tempFile.exists()){
                DownloadRecords.INSTANCE.deleteFile(writeDb,callInfo.url);
                DownloadRecords.INSTANCE.deleteThreads(writeDb,callInfo.url);
                download(fileName,url,savePath);
                return;
            }
            // The stored record replaces the new FileInfo, so the task is built from what the
            // database holds rather than from the arguments.
            FileInfo queryTask = DownloadRecords.INSTANCE.queryFile(
                    readDb,callInfo.url,callInfo.fileName);
            Log.e(TAG, "download: task is action");
            enqueue(url, new DownloadCallback(queryTask, dbHelper, this), fileName);
        }

    }

    /**
     * 取消下载
     *
     * @param tag 任务标记
     */
    public synchronized void removeTask(String tag, boolean clear) {
        DownloadCallback task = tasks.get(tag);
        if (task == null) task = queuedTasks.get(tag);
        if (task != null) {
            Log.e(TAG, "deleteTask: " + clear);
            // A running task is only told to cancel and stays in its map here; a task in any other
            // state is removed at once.
            if (task.state == TaskStatus.LOADING) {
                task.cancelAll(clear);
            } else {
                tasks.remove(tag);
                queuedTasks.remove(tag);
                if (listener == null) return;
                // Notifies the listener directly instead of through this.clearTask, so no speed
                // record is touched and no pending task is started.
                listener.clearTask(tag);
            }
        } else {
            // With no task in memory, the file and thread rows stored for the url are deleted.
            Cursor cursor = readDb.query("file",null,"url = ?",
                    new String[]{tag},null,null,null,null);
            boolean recordExists = false;
            if (cursor.moveToNext()) {
                recordExists = true;
            }
            cursor.close();
            if (recordExists){
                DownloadRecords.INSTANCE.deleteFile(writeDb,tag);
                DownloadRecords.INSTANCE.deleteThreads(writeDb,tag);
            }
        }
    }


    /**
     * 切下一个任务
     */
    public final synchronized void startNextTask() {
        // Starts at most one PENDING task per call. HashMap iteration order is unspecified, so the
        // task chosen is not necessarily the one enqueued first.
        for (DownloadCallback task : tasks.values()) {
            if (task.state == TaskStatus.PENDING) {
                getExecutor().execute(task);
                break;
            }
        }
    }

    public final synchronized void startNextQueued() {
        // Same selection as startNextTask, applied to the large-file map.
        for (DownloadCallback task : queuedTasks.values()) {
            if (task.state == TaskStatus.PENDING) {
                getExecutor().execute(task);
                break;
            }
        }
    }

    /**
     * 下载
     *
     * @param tag      任务标记
     * @param callback 下载回调
     * @return 插入任务结果
     */
    public synchronized boolean enqueue(String tag, DownloadCallback callback, String filename) {
        // A tag found in either map is rejected with false. A null callback still returns true
        // without storing anything.
        if (tasks.containsKey(tag)||queuedTasks.containsKey(tag)) {
            Log.e(TAG, "enqueue false: ");
            return false;
        }
        if (callback != null) {
            Log.e(TAG, "file name: "+filename );
            if (UrlUtils.isLargeFile(filename)) {

                // The first large file is executed at once; later ones wait as PENDING until a
                // removeX method takes an entry out and calls startNextQueued.
                if (queuedTasks.size() < 1) {
                    queuedTasks.put(tag, callback);
                    Log.e(TAG, "enqueue true: ");
                    getExecutor().execute(callback);
                } else {
                    callback.state = TaskStatus.PENDING;
                    queuedTasks.put(tag, callback);
                }

            } else {
                // The count covers every entry in the map, including PENDING and stopped ones, not
                // just running tasks. Example: with six entries held, a seventh is stored as
                // PENDING and starts only after a removeX method takes an entry out and calls
                // startNextTask.
                if (tasks.size() < 6) {
                    tasks.put(tag, callback);
                    Log.e(TAG, "enqueue true: ");
                    getExecutor().execute(callback);
                } else {
                    callback.state = TaskStatus.PENDING;
                    tasks.put(tag, callback);
                }
            }

        }
        return true;
    }


    /**
     * 暂停下载
     *
     * @param tag 任务标记
     */
    public synchronized void pauseTask(String tag) {
        DownloadCallback task = tasks.get(tag);

        if (task == null) task = queuedTasks.get(tag);
        if (task != null) {
            Log.e(TAG, "pause: ");
            // A running task is asked to pause. A task in any other state is dropped from both
            // maps and reported through listener.deleteTask, without starting another task.
            if (task.state == TaskStatus.LOADING) {
                task.pauseAll();
            } else {
                tasks.remove(tag);
                queuedTasks.remove(tag);
                if (listener == null) return;
                listener.deleteTask(tag);
            }
        }
    }

    /**
     * 删除下载
     *
     * @param tag 任务标记
     */
    public synchronized void deleteTask(String tag, boolean clear) {
        removeTask(tag, clear);
    }





    /**
     * 移除已完成的任务
     */
    public synchronized void removeFinished(String url) {
        // Reached from createTask. Each removeX method frees an entry only when the task is in the
        // matching state. It checks the regular map first, returns once it has handled a task
        // there, and starts one PENDING task from the same map it removed from.
        DownloadCallback task = tasks.get(url);
        if (task != null && task.state == TaskStatus.FINISHED) {
            tasks.remove(url);
            startNextTask();
            return;
        }
        DownloadCallback queued = queuedTasks.get(url);
        if (queued != null && queued.state == TaskStatus.FINISHED) {
            queuedTasks.remove(url);
            startNextQueued();
        }
    }

    /**
     * 移除被取消的任务
     */
    public synchronized void removeCancelled(String url) {
        // Reached from clearTask.
        DownloadCallback task = tasks.get(url);
        if (task != null && task.state == TaskStatus.CANCEL) {
            tasks.remove(url);
            startNextTask();
            return;
        }
        DownloadCallback queued = queuedTasks.get(url);
        if (queued != null && queued.state == TaskStatus.CANCEL) {
            queuedTasks.remove(url);
            startNextQueued();
        }
    }

    /**
     * 移除失败的任务
     */
    public synchronized void removeFailed(String url) {
        // Reached from deleteThread.
        DownloadCallback task = tasks.get(url);
        if (task != null && task.state == TaskStatus.FAILED) {
            tasks.remove(url);
            startNextTask();
            return;
        }
        DownloadCallback queued = queuedTasks.get(url);
        if (queued != null && queued.state == TaskStatus.FAILED) {
            queuedTasks.remove(url);
            startNextQueued();
        }
    }

    /**
     * 移除暂停的任务
     */
    public synchronized void removePaused(String url) {
        // Reached from deleteTask(String).
        DownloadCallback task = tasks.get(url);
        if (task != null && task.state == TaskStatus.PAUSE) {
            tasks.remove(url);
            startNextTask();
            return;
        }
        DownloadCallback queued = queuedTasks.get(url);
        if (queued != null && queued.state == TaskStatus.PAUSE) {
            queuedTasks.remove(url);
            startNextQueued();
        }
    }
}
