/*
 * An Android service that creates one Downloader when it starts and gives every client that binds
 * a new binder over that same Downloader.
 */
package com.velvidex.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service that other apps send downloads to, through IDownloadAidl.
 */
public class DownloadService extends Service {

    public Downloader downloader;

    @Override
    public void onCreate() {
        super.onCreate();
        downloader = new Downloader(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent is not read, so any intent, or null as in the tests, yields a working binder.
        return new DownloadServiceBinder(this);
    }
}
