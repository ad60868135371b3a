/*
 * Tracks progress samples for speed display: a previous length and timestamp, the current length,
 * the formatted speed text, a flag and a list of URLs.
 */
package app.download.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录速度的模型
 */
public class SpeedInfo {
    public String simpleName;
    public long preLength;
    public long curLength;
    public long preTime;
    public String speed;
    public boolean calculateSpeed = false;
    /**
     * Each instance creates its own list, so instances never share one, and it starts empty.
     */
    public List<String> urls = new ArrayList<>();

    public SpeedInfo(String simpleName, long preLength, long curLength,long preTime) {
        this.simpleName = simpleName;
        this.preLength = preLength;
        this.curLength = curLength;
        this.preTime = preTime;
        // speed starts as a zero rate in display form, so the text is usable before any sample is
        // taken.
        this.speed = "0.00 KB/s";
    }

    @Override
    public String toString() {
        return "SpeedInfo{" +
                "simpleName='" + simpleName + '\'' +
                ", preLength=" + preLength +
                ", curLength=" + curLength +
                ", preTime=" + preTime +
                ", speed='" + speed + '\'' +
                ", isCalculateSpeed=" + calculateSpeed +
                ", urls=" + urls +
                '}';
    }
}
