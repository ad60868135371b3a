/*
 * A DownloadDao for tests that records every callback as a string and every progress report as an
 * array, so a test can block until a given event arrives. add and await share this object's
 * monitor: add appends an event and wakes waiters, and await rechecks the list on each wake.
 * Download threads call in while the test thread waits.
 */
package app.download;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A listener that keeps what the manager tells it, and lets a test wait for an event.
 */
public class Events implements DownloadDao {

    public final List<String> events = new ArrayList<>();
    /** each progress report: increment, length, finished, speed */
    public final List<Object[]> progress = new ArrayList<>();
    /** runs on the downloading thread at the first progress report */
    public volatile Consumer<Object[]> onFirstProgress;

    public synchronized void add(String event) {
        events.add(event);
        notifyAll();
    }

    public synchronized void await(String event) throws InterruptedException {
        // The deadline is fixed once and each wait uses only the time left, so spurious or
        // unrelated wakeups never stretch the 60-second limit.
        long end = System.currentTimeMillis() + 60_000;
        while (!events.contains(event)) {
            long left = end - System.currentTimeMillis();
            // fail throws, so on timeout the loop ends here with the events seen so far in the
            // message.
            if (left <= 0) fail("no '" + event + "' in " + events);
            wait(left);
        }
    }

    @Override
    public void deleteTask(String url) {
        add("deleteTask " + url);
    }

    @Override
    public void deleteThread(String url, int code, String fileName) {
        add("deleteThread " + url + " " + code + " " + fileName);
    }

    @Override
    public void createTask(String url) {
        add("createTask " + url);
    }

    @Override
    public void clearTask(String url) {
        add("clearTask " + url);
    }

    @Override
    public void insertThread(String fileName, String url, long increment, long length, long finished, String speed) {
        Object[] report = {increment, length, finished, speed};
        boolean first;
        // Whether this is the first report is decided under the lock, but the hook runs outside
        // it. A hook that blocks or calls back into the manager therefore does not hold up add and
        // await on other threads.
        synchronized (this) {
            first = progress.isEmpty();
            progress.add(report);
        }
        // The volatile field is read once so the null check and the call use the same hook.
        Consumer<Object[]> hook = onFirstProgress;
        if (first && hook != null) hook.accept(report);
    }
}
