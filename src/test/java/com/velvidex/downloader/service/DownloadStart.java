/*
 * A manual runner that starts a download the way a client app does. It builds DownloadService
 * under Robolectric, binds it, and sends transaction 1 with the url, name and MIME type taken from
 * system properties. A listener prints every event and counts down two latches, one for the pause
 * report and one for the end. With a pause given, it sleeps, sends transaction 2, waits for the
 * pause, then sends transaction 3 without restart.
 */
package com.velvidex.downloader.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.download.DownloadDao;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, as a client app uses the service: binds DownloadService and sends it transaction 1.
 * mvn -q test -Dtest=DownloadStart -Durl=URL -Dname=NAME -Dmime=TYPE [-Dpause=MS]
 * With -Dpause, transaction 2 follows after MS milliseconds, and transaction 3 once the pause is
 * reported. Every event the download manager's listener hears is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadStart {

    /**
     * Written at the head of every parcel, ahead of the arguments.
     */
    private static final String DESCRIPTOR = "com.velvidex.downloader.IDownloadAidlInterface";

    @Test
    public void start() throws Exception {
        String url = System.getProperty("url");
        // A missing pause property gives -1, which skips the pause and the resume.
        long pause = Long.getLong("pause", -1);
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        // onBind does not read the intent, so any intent works here.
        IBinder binder = service.onBind(new Intent(DESCRIPTOR));
        CountDownLatch paused = new CountDownLatch(1);
        CountDownLatch ended = new CountDownLatch(1);
        String[] fileName = new String[1];
        // The listener is replaced before the start is sent, so the first events are printed too.
        service.downloader.manager.listener = new DownloadDao() {
            @Override
            public void deleteTask(String url) {
                System.out.println("deleteTask " + url);
                // deleteTask is taken as the sign that the pause is done.
                paused.countDown();
            }

            @Override
            public void deleteThread(String url, int code, String name) {
                System.out.println("deleteThread " + url + " " + code + " " + name);
                // Failure, completion and removal all release the wait for the end.
                ended.countDown();
            }

            @Override
            public void createTask(String url) {
                System.out.println("createTask " + url);
                ended.countDown();
            }

            @Override
            public void clearTask(String url) {
                System.out.println("clearTask " + url);
                ended.countDown();
            }

            @Override
            public void insertThread(String name, String url, long increment, long length, long finished, String speed) {
                System.out.println("insertThread " + name + " +" + increment + " " + finished + "/" + length + " " + speed);
                // The name comes only from progress reports, so the saved size is printed only if
                // at least one report arrived.
                fileName[0] = name;
            }
        };
        send(binder, 1, url, System.getProperty("name"), System.getProperty("mime"));
        if (pause >= 0) {
            Thread.sleep(pause);
            send(binder, 2, url);
            // The await result is not checked; after a minute the resume is sent regardless.
            paused.await(1, TimeUnit.MINUTES);
            // 0 is the restart flag, so the download continues from its stored progress.
            send(binder, 3, url, 0);
        }
        if (!ended.await(30, TimeUnit.MINUTES)) {
            System.out.println("no end after 30 minutes");
        } else if (fileName[0] != null) {
            File file = new File(service.downloader.folder, fileName[0]);
            System.out.println("saved " + file.getPath() + " " + file.length() + " bytes");
        }
    }

    /** The interface token, then the arguments in the order IDownloadAidl.Stub reads them. */
    static void send(IBinder binder, int code, Object... args) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token goes first, then each argument in call order.
            data.writeInterfaceToken(DESCRIPTOR);
            for (Object arg : args) {
                // Only String and Integer arguments are handled; any other type fails the cast.
                if (arg instanceof String) data.writeString((String) arg);
                else data.writeInt((Integer) arg);
            }
            binder.transact(code, data, reply, 0);
            // readException rethrows an exception the service wrote into the reply.
            reply.readException();
        } catch (RemoteException e) {
            // The checked RemoteException is wrapped, so callers and lambdas need not declare it.
            throw new IllegalStateException(e);
        } finally {
            // Both parcels are recycled on every path.
            reply.recycle();
            data.recycle();
        }
    }
}
