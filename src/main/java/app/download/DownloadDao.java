package app.download;

public interface DownloadDao {
    void deleteTask(String url);

    void deleteThread(String url, int threadId, String fileName);

    void createTask(String url);

    void clearTask(String url);

    void insertThread(String url,String fileName,long threadId, long start, long end, String savePath);
}
