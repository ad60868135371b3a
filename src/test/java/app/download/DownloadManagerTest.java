/*
 * Robolectric tests of DownloadManager against a local FileServer that serves files from a
 * temporary folder, with Events as the listener. Each test resets the manager and database
 * singletons, builds them on the test application, and saves into a second temporary folder. A
 * completed download shows up as a createTask event, a failure as deleteThread with a code, and a
 * cancel as clearTask. Afterwards the tests count rows in the file and thread tables and look up
 * keys in the manager's maps.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.DatabaseUtils;

import app.download.model.FileInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import webhost.FileServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private FileServer server;
    private File served;
    private String saved;
    private DownloadManager manager;
    private final Events events = new Events();

    @Before
    public void setUp() throws IOException {
        // Without clearing both, getInstance would hand back the previous test's manager, bound to
        // a database helper that tearDown closed.
        DownloadManager.instance = null;
        DownloadDbHelper.instance = null;
        manager = DownloadManager.getInstance(DownloadDbHelper.getInstance(RuntimeEnvironment.getApplication()));
        // The listener is set before the first download so no event is missed.
        manager.listener = events;
        served = temp.newFolder("served");
        saved = temp.newFolder("saved").getPath();
        server = new FileServer(served, 0);
    }

    @After
    public void tearDown() {
        server.stop();
        // Closing the helper ends this test's database connection; the next setUp builds a new
        // one.
        DownloadDbHelper.instance.close();
    }

    /** A file of that many bytes in the served folder, its content random. */
    static byte[] serve(File folder, String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeded with the size, so a given size always yields the same bytes; the returned array
        // is what the saved file must match.
        new Random(size).nextBytes(bytes);
        Files.write(new File(folder, name).toPath(), bytes);
        return bytes;
    }

    /** A host that ends every connection at once, so each TLS handshake fails. */
    private static ServerSocket endsEveryHandshake() throws IOException {
        // Port 0 lets the system pick a free port, bound to loopback only.
        ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try {
                    // Each connection is closed as soon as it is accepted, before any TLS bytes
                    // are exchanged.
                    socket.accept().close();
                } catch (IOException e) {
                    // Closing the server socket makes accept throw, which ends this thread; the
                    // try-with-resources around each use does that.
                    return;
                }
            }
        }).start();
        return socket;
    }

    private long rows(String table, String url) {
        // Counts the rows of the table whose url column equals url.
        return DatabaseUtils.queryNumEntries(manager.readDb, table, "url = ?", new String[]{url});
    }

    private void assertDownloaded(byte[] expected, String name, String url) throws Exception {
        events.await("createTask " + url);
        assertArrayEquals(expected, Files.readAllBytes(new File(saved, name).toPath()));
        // A finished download leaves no file or thread rows and no entry in tasks.
        assertEquals(0, rows("file", url));
        assertEquals(0, rows("thread", url));
        assertFalse(manager.tasks.containsKey(url));
    }

    @Test
    public void smallFileArrivesWhole() throws Exception {
        byte[] bytes = serve(served, "small.bin", 300_000);
        String url = server.url("small.bin");
        // Captured before the download so the check at the end can prove the same verifier object
        // is still installed.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        manager.download("small.bin", url, saved);
        assertDownloaded(bytes, "small.bin", url);
        // the process-wide certificate and host checks stay as they were
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void chunkedBodyArrivesWhole() throws Exception {
        byte[] bytes = serve(served, "body.bin", 300_000);
        // The ?chunked query asks the test server for a chunked body, so no Content-Length header
        // gives the size up front.
        String url = server.url("body.bin?chunked");
        manager.download("body.bin", url, saved);
        assertDownloaded(bytes, "body.bin", url);
    }

    @Test
    public void largeFileArrivesThroughTenRanges() throws Exception {
        // 50 MiB plus 7 bytes is 52428807, which does not divide evenly by ten, so one range must
        // take the remainder.
        byte[] bytes = serve(served, "large.bin", 50 * 1024 * 1024 + 7);
        String url = server.url("large.bin");
        long[] threadRows = new long[1];
        // Counted at the first progress report, when all thread rows already exist; the test
        // expects 10.
        events.onFirstProgress = report -> threadRows[0] = rows("thread", url);
        manager.download("large.bin", url, saved);
        assertDownloaded(bytes, "large.bin", url);
        assertEquals(10, threadRows[0]);
    }

    @Test
    public void cancelDropsRecordsAndRemovesTheFileOnlyWhenAsked() throws Exception {
        serve(served, "clear.bin", 2_000_000);
        serve(served, "keep.bin", 2_000_000);
        String clear = server.url("clear.bin");
        String keep = server.url("keep.bin");
        // Removing the task from the first report cancels it mid-download, and the true argument
        // also deletes the partial file.
        events.onFirstProgress = report -> manager.removeTask(clear, true);
        manager.download("clear.bin", clear, saved);
        events.await("clearTask " + clear);
        assertFalse(new File(saved, "clear.bin").exists());
        assertEquals(0, rows("file", clear));
        assertEquals(0, rows("thread", clear));
        assertFalse(manager.tasks.containsKey(clear));

        // Reset so the next download's first report counts as first again and triggers the second
        // hook.
        events.progress.clear();
        // deleteTask with false drops the records but leaves the file on disk.
        events.onFirstProgress = report -> manager.deleteTask(keep, false);
        manager.download("keep.bin", keep, saved);
        events.await("clearTask " + keep);
        assertTrue(new File(saved, "keep.bin").exists());
        assertEquals(0, rows("file", keep));

        // a url known only from its stored records
        String stored = server.url("stored.bin");
        FileInfo info = new FileInfo();
        info.url = stored;
        info.fileName = "stored.bin";
        info.savePath = saved;
        // Only a file row is inserted and no task runs, showing that removeTask clears the records
        // of a url the manager is not downloading.
        DownloadRecords.INSTANCE.insertFile(manager.writeDb, info);
        manager.removeTask(stored, true);
        assertEquals(0, rows("file", stored));
    }

    @Test
    public void secondVideoWaitsForTheFirst() throws Exception {
        byte[] first = serve(served, "first.mp4", 200_000);
        byte[] second = serve(served, "second.mp4", 200_000);
        String firstUrl = server.url("first.mp4");
        String secondUrl = server.url("second.mp4");
        manager.download("first.mp4", firstUrl, saved);
        // Both names end in .mp4, so the second waits as PENDING in queuedTasks while the first
        // runs.
        manager.download("second.mp4", secondUrl, saved);
        assertEquals(TaskStatus.PENDING, manager.queuedTasks.get(secondUrl).state);
        assertDownloaded(first, "first.mp4", firstUrl);
        assertDownloaded(second, "second.mp4", secondUrl);
        // The first video completes before the second.
        assertTrue(events.events.indexOf("createTask " + firstUrl) < events.events.indexOf("createTask " + secondUrl));
    }

    @Test
    public void progressCarriesSpeedUntilTheEnd() throws Exception {
        byte[] bytes = serve(served, "clip.mp4", 2_000_000);
        String url = server.url("clip.mp4");
        // holds the download until the timer asks for a new speed, so a later report carries it
        events.onFirstProgress = report -> {
            long end = System.currentTimeMillis() + 10_000;
            // speedInfos is keyed by toSpeedKey of the file name, so "clip.mp4" is stored under
            // "clip".
            while (!manager.speedInfos.get("clip").calculateSpeed) {
                // The spin is bounded at 10 seconds, so a timer that never fires fails the test
                // instead of hanging it.
                if (System.currentTimeMillis() > end) fail("speed timer never fired");
                Thread.yield();
            }
        };
        manager.download("clip.mp4", url, saved);
        assertDownloaded(bytes, "clip.mp4", url);
        boolean measured = false;
        for (Object[] report : events.progress) {
            assertEquals(2_000_000L, report[1]);
            // Every speed must be two-decimal formatSize text with /s appended.
            assertTrue((String) report[3], ((String) report[3]).matches("\\d+\\.\\d\\d (KB|MB|GB)/s"));
            // At least one report must carry a measured, nonzero speed.
            measured |= !"0.00 KB/s".equals(report[3]);
        }
        assertTrue(measured);
        // Once the download ends, the speed entries are removed and the timer is cleared to null.
        assertTrue(manager.speedInfos.isEmpty());
        assertNull(manager.speedTimer);
    }

    @Test
    public void failuresReachTheListener() throws Exception {
        String missing = server.url("missing.bin");
        manager.download("missing.bin", missing, saved);
        // A 404 answer reaches the listener with 404 as its code.
        events.await("deleteThread " + missing + " 404 missing.bin");
        assertFalse(manager.tasks.containsKey(missing));

        int closedPort;
        // The port is reserved and then released, so a connection to it is refused; that failure
        // reports code 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/a.bin";
        manager.download("a.bin", unreachable, saved);
        events.await("deleteThread " + unreachable + " 0 a.bin");

        try (ServerSocket tls = endsEveryHandshake()) {
            // The handshake ends at once, before any HTTP status is received, so this failure also
            // reports code 0.
            String refused = "https://127.0.0.1:" + tls.getLocalPort() + "/b.jpg";
            manager.download("b.jpg", refused, saved);
            events.await("deleteThread " + refused + " 0 b.jpg");
        }
    }

    @Test
    public void aPartThatCannotLoadFailsItsTask() throws Exception {
        try (ServerSocket tls = endsEveryHandshake()) {
            // a range answered 404, and a host whose handshake always fails
            String handshake = "https://127.0.0.1:" + tls.getLocalPort() + "/gone.bin";
            for (String url : new String[]{server.url("gone.bin"), handshake}) {
                FileInfo info = new FileInfo();
                info.url = url;
                info.fileName = "gone.bin";
                info.savePath = saved;
                // The task and one part are built directly, without the manager. The part is
                // registered in runningThreads and the task is put in LOADING first, as a running
                // download would be.
                DownloadCallback task = new DownloadCallback(info, manager.dbHelper, events);
                task.state = TaskStatus.LOADING;
                DownloadThread part = new DownloadThread(info, 1000, 0, 0, 0, task, manager.dbHelper);
                task.runningThreads.add(part);
                part.start();
                // join waits up to 30 seconds; the assert then names the url whose part did not
                // fail the task.
                part.join(30_000);
                assertEquals(url, TaskStatus.FAILED, task.state);
            }
        }
    }

    @Test
    public void emptyAnswerFailsAfterItsRetries() throws Exception {
        // A zero-byte file: the download gives up after its retries and reports code -1.
        serve(served, "empty.bin", 0);
        String url = server.url("empty.bin");
        manager.download("empty.bin", url, saved);
        events.await("deleteThread " + url + " -1 empty.bin");
        assertFalse(manager.tasks.containsKey(url));
    }

    @Test
    public void sizesAreFormatted() {
        // 0, 1536, 3 MiB and 2.5 GiB fall into the KB, KB, MB and GB branches.
        assertEquals("0.00 KB", DownloadRecords.INSTANCE.formatSize(0));
        assertEquals("1.50 KB", DownloadRecords.INSTANCE.formatSize(1536));
        assertEquals("3.00 MB", DownloadRecords.INSTANCE.formatSize(3L * 1024 * 1024));
        assertEquals("2.50 GB", DownloadRecords.INSTANCE.formatSize(5L * 512 * 1024 * 1024));
    }
}
