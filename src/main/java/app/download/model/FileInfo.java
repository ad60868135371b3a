/*
 * Holds one file's download state: name, source URL, save path, total length, and bytes finished
 * so far.
 */
package app.download.model;

/**
 * 文件信息
 */
public class FileInfo {
    public String fileName;
    public String url;
    public String savePath;
    public long length;
    /**
     * finished is volatile and its accessors synchronize on this instance, so progress written by
     * one thread is visible to readers on other threads.
     */
    public volatile long finished;

    synchronized public long getFinished() {
        return finished;
    }

    synchronized public void setFinished(long finished) {
        this.finished = finished;
    }

    @Override
    public String toString() {
        return "FileInfo{" +
                "fileName='" + fileName + '\'' +
                ", url='" + url + '\'' +
                ", savePath='" + savePath + '\'' +
                ", length=" + length +
                ", finished=" + finished +
                '}';
    }
}
