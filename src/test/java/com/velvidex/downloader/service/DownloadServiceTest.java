/*
 * Drives DownloadService as a client would, sending start, pause and resume as binder transactions
 * 1, 2 and 3 through DownloadStart.send, then checks the saved file and the stored progress. Each
 * test resets the manager and database singletons so Robolectric's service gets fresh ones, then
 * swaps the manager's listener for an Events recorder. The served file is a megabyte of seeded
 * random bytes named clip.mp4. A last test checks the IVideoInfoAidl stub's local lookup and the
 * transaction format its proxy sends.
 */
package com.velvidex.downloader.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import app.download.DownloadDbHelper;
import app.download.DownloadManager;
import app.download.DownloadRecords;
import app.download.Events;
import app.download.ipc.IVideoInfoAidl;
import app.download.model.FileInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webhost.FileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FileServer server;
    private IBinder binder;
    private Downloader downloader;
    private final Events events = new Events();
    private byte[] bytes;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Cleared before the service is created, since Downloader's constructor calls both
        // getInstance methods.
        DownloadManager.instance = null;
        DownloadDbHelper.instance = null;
        File served = temp.newFolder("served");
        bytes = new byte[1_000_000];
        new Random(1).nextBytes(bytes);
        Files.write(new File(served, "clip.mp4").toPath(), bytes);
        server = new FileServer(served, 0);
        url = server.url("clip.mp4");
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        binder = service.onBind(null);
        downloader = service.downloader;
        // Set after creation and before any transaction, so no event is missed.
        downloader.manager.listener = events;
    }

    @After
    public void tearDown() {
        server.stop();
        DownloadDbHelper.instance.close();
    }

    private void send(int code, Object... args) {
        DownloadStart.send(binder, code, args);
    }

    private void assertSaved() throws Exception {
        events.await("createTask " + url);
        assertArrayEquals(bytes, Files.readAllBytes(new File(downloader.folder, "clip.mp4").toPath()));
    }

    /** Pauses on the first progress report and checks what is stored. */
    private void startAndPause() throws Exception {
        // Pausing from the first progress report stops the download partway; the pause is sent
        // from the downloading thread.
        events.onFirstProgress = report -> send(2, url);
        send(1, url, "clip", "video/mp4");
        // The tests take deleteTask as the sign that the pause is done.
        events.await("deleteTask " + url);
        assertFalse(downloader.manager.queuedTasks.containsKey(url));
        FileInfo stored = DownloadRecords.INSTANCE.queryFile(downloader.manager.readDb, url, "clip.mp4");
        // A partial count proves the pause came mid-download and that the row kept its progress.
        assertTrue(stored.getFinished() > 0 && stored.getFinished() < bytes.length);
        // Cleared so the resumed download's reports start a fresh list and no second pause is
        // sent.
        events.onFirstProgress = null;
        events.progress.clear();
    }

    @Test
    public void startDownloadsTheFile() throws Exception {
        send(1, url, "clip", "video/mp4");
        assertSaved();
    }

    @Test
    public void pauseThenResumeContinues() throws Exception {
        startAndPause();
        // The last argument is the restart flag as an int; 0 here keeps the stored progress.
        send(3, url, 0);
        assertSaved();
        Object[] first = events.progress.get(0);
        // Report fields are increment, length, finished and speed; a finished count above the
        // first increment shows earlier bytes were counted.
        assertTrue((long) first[2] > (long) first[0]);
    }

    @Test
    public void resumeWithRestartStartsFromZero() throws Exception {
        startAndPause();
        send(3, url, 1);
        assertSaved();
        Object[] first = events.progress.get(0);
        // With restart set to 1 the records are dropped, so the first report's finished equals its
        // own increment, as when starting from byte 0.
        assertEquals(first[0], first[2]);
    }

    @Test
    public void videoInfoReachesItsService() throws Exception {
        // asInterface gives null for a null binder.
        assertNull(IVideoInfoAidl.Stub.asInterface(null));
        IVideoInfoAidl.Stub local = new IVideoInfoAidl.Stub() {
            @Override
            public IBinder asBinder() {
                return this;
            }
        };
        // Once the stub is attached under its descriptor, asInterface finds it locally and returns
        // it instead of a proxy.
        local.attachInterface(local, "com.velvidex.downloader.IVideoInfoAidlInterface");
        assertSame(local, IVideoInfoAidl.Stub.asInterface(local));

        String[] received = new String[2];
        // This binder plays the remote side: it checks the token, then records the code and the
        // string argument.
        Binder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                data.enforceInterface("com.velvidex.downloader.IVideoInfoAidlInterface");
                received[0] = String.valueOf(code);
                received[1] = data.readString();
                reply.writeNoException();
                return true;
            }
        };
        IVideoInfoAidl proxy = IVideoInfoAidl.Stub.asInterface(remote);
        ((IVideoInfoAidl.Stub.Proxy) proxy).requestInfo("https://example.com/v/1");
        // requestInfo goes out as transaction 1, carrying the interface token followed by the url.
        assertArrayEquals(new String[]{"1", "https://example.com/v/1"}, received);
    }
}
