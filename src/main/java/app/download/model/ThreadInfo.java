/*
 * Describes one download thread: its byte range from start to end within a URL, how many bytes it
 * has received, and whether it has finished.
 */
package app.download.model;

/**
 * 下载线程信息
 */
public class ThreadInfo {
    public int threadId;
    public String url;
    public long start;  //起始位置
    public long end;  //结束位置
    public long downLength;  //已下载的大小
    public boolean finish;  //线程是否完成下载

    /**
     * Leaves the numeric fields at zero, url null and finish false, so callers must fill the
     * public fields themselves.
     */
    public ThreadInfo() {}

    public ThreadInfo(int threadId, String url, long start, long end, long downLength,boolean finish) {
        this.threadId = threadId;
        this.url = url;
        this.start = start;
        this.end = end;
        this.downLength = downLength;
        this.finish = finish;
    }

    /**
     * Only downLength has a setter; the other fields are assigned directly.
     */
    public void setDownLength(long downLength) {
        this.downLength = downLength;
    }

    @Override
    public String toString() {
        return "ThreadInfo{" +
                "threadId=" + threadId +
                ", end=" + end +
                ", start=" + start +
                ", downLength=" + downLength +
                ", finish=" + finish +
                ", url='" + url + '\'' +
                '}';
    }
}
