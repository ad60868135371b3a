/*
 * Builds the threads for an executor, naming each from a shared counter and marking it daemon or
 * not as the constructor was told.
 */
package app.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the manager's task threads "name-1", "name-2", ... with the given daemon flag.
 */
public class NamedThreadFactory implements ThreadFactory {

    public final String name;
    public final boolean daemon;
    /**
     * Starts at 0 and incrementAndGet runs before use, so the first thread ends in -1; because the
     * counter is atomic, threads created at the same time never share a number.
     */
    public final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(DownloadManager manager, String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
