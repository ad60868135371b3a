/*
 * Declares persistence operations for download tasks and their per-thread records, keyed by the
 * download URL.
 */
package app.download;

public interface DownloadDao {
    void deleteTask(String url);

    void deleteThread(String url, int code, String fileName);

    void createTask(String url);

    void clearTask(String url);

    void insertThread(String fileName,String url,long increment, long length, long finished, String speed);
}
