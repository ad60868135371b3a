package app.download;

/**
 * Lifecycle of a download; the manager starts only PENDING tasks.
 */
public enum TaskStatus {

    /**
     * 闲置
     */
    IDLE,

    /**
     * 待执行
     */
    PENDING,

    /**
     * 正在下载
     */
    LOADING,

    /**
     * 下载失败
     */
    FAILED,

    /**
     * 下载完成
     */
    FINISHED,

    /**
     * 已暂停
     */
    PAUSE,

    /**
     * 已取消
     */
    CANCEL,

    /**
     * 未知状态
     */
    UNKNOWN
}
