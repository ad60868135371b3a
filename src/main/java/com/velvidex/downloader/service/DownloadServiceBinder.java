/*
 * The binder handed to bound clients; it keeps its DownloadService so the transactions the stub
 * decodes can reach that service's downloader.
 */
package com.velvidex.downloader.service;

import app.download.ipc.IDownloadAidl;

/**
 * What a client app gets when it binds DownloadService; IDownloadAidl.Stub hands its transactions
 * to the service's downloader.
 */
public class DownloadServiceBinder extends IDownloadAidl.Stub {

    public final DownloadService service;

    public DownloadServiceBinder(DownloadService service) {
        this.service = service;
    }
}
